import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** One's own presence and mood reach the contacts; theirs show in the list **/
public class PresenceTest {
    @Test
    public void setsAwayAndAMoodAndSeesTheContacts() throws Exception {
        Peer bob = ChatTest.bobAsContact();
        Phone.menu("Presence");
        Phone.waitFor("the presence menu", () -> MainCanvas.current() == MainCanvas.instance.presenceMenu);
        Phone.choose("away");
        bob.await(7, "111\u00012\u00010");
        Phone.menu("Presence");
        Phone.choose("Happy");
        bob.await(7, "111\u00012\u00011");
        assertEquals(2, MXit.presence);
        assertEquals(1, MXit.mood);

        bob.send(41, "4", "2");
        Contact contact = Contact.findByAddress("222");
        Phone.waitFor("Bob busy and sad", () -> contact.status == 4 && contact.mood == 2);
        Phone.waitFor("Bob's icon", () -> ((ItemList) MainCanvas.current()).getItemAt(0).iconIndex == Contact.getStatusIcon(0, 4));
    }
}
