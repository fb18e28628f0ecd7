import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Adding contacts, who accept; the list with its groups and live presence; logging out from a group **/
public class ContactsTest {
    static void registerAlice() throws Exception {
        Phone.choose("Register");
        Phone.fill("Register", "111", "1111", "Alice");
        Phone.waitFor("the contact list", () -> MainCanvas.rightCommand == CommandAction.chatCommand);
    }

    @Test
    public void addsAContactWhoAcceptsAndShowsPresence() throws Exception {
        Phone.start();
        Peer bob = Peer.register("222", "2222", "Bob");
        registerAlice();

        Phone.menu("Add");
        Phone.fill("Add", "222", "Bob", "Friends");
        bob.await(3, "111\u0001Alice\u00010\u000113");
        bob.send(4, "111", "Alice", "Pals");

        Phone.waitFor("Bob in Friends", () -> Phone.items().toString().equals("[Friends, Bob]"));

        // a second group stays a group of its own, not a member of the first
        ChatTest.contact("333", "Carol", "Work");
        Phone.waitFor("Carol in Work", () -> Phone.items().toString().equals("[Friends, Bob, Work, Carol]"));
        ItemList list = MainCanvas.instance.rootMenu;
        assertEquals(list, list.getItemAt(2).parent);
        assertEquals(list.getItemAt(2), list.getItemAt(3).parent);
        Contact contact = Contact.findByAddress("222");
        Phone.waitFor("Bob online", () -> contact.status == 1);
        assertEquals(Contact.getStatusIcon(0, 1), ((ItemList) MainCanvas.current()).getItemAt(1).iconIndex);

        bob.send(41, "2", "3");
        Phone.waitFor("Bob away", () -> contact.status == 2 && contact.mood == 3);
        assertEquals(Contact.getStatusIcon(0, 2), ((ItemList) MainCanvas.current()).getItemAt(1).iconIndex);

        // the group closes and opens again, and stays as it was left
        Phone.choose("Friends");
        Phone.waitFor("Friends closed", () -> Phone.items().toString().equals("[Friends, Work, Carol]"));
        assertEquals(Boolean.FALSE, Contact.groupStates.get("Friends"));
        Phone.choose("Friends");
        Phone.waitFor("Friends open", () -> Phone.items().contains("Bob"));

        bob.send(2);
        Phone.waitFor("Bob offline", () -> contact.status == 0);
        assertTrue(contact.isOffline());
        assertFalse(contact.isInvite());

        // logged out with a header selected, the start screen has its own soft keys
        Phone.menu("Logout");
        Phone.waitFor("the start menu", () -> Phone.items().contains("Login"));
        assertEquals(CommandAction.exitCommand, MainCanvas.rightCommand);
    }
}
