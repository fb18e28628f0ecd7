import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Invites the user gets, accepted and rejected; an unknown number **/
public class InviteTest {
    @Test
    public void acceptsOneInviteRejectsAnother() throws Exception {
        Phone.start();
        Peer carol = Peer.register("333", "3333", "Carol");
        Peer dave = Peer.register("444", "4444", "Dave");
        ContactsTest.registerAlice();

        carol.send(6, "111", "Ally", "Work").await(6, "\0");
        dave.send(6, "111", "Ally", "").await(6, "\0");
        Phone.waitFor("the invites", () -> Phone.items().size() == 2);
        assertEquals(13, Contact.findByAddress("333").type);

        Phone.choose("Carol");
        Phone.fill("Accept", "Carol", "Work");
        carol.await(3, "Work\u0001111\u0001Ally\u00011\u00010");
        Phone.waitFor("Carol in Work", () -> Phone.items().toString().equals("[Dave, Work, Carol]"));

        Phone.choose("Dave");
        Phone.waitFor("the invite", () -> MainCanvas.current().getTitle().equals("Dave"));
        Phone.give("Reject");
        Phone.waitFor("Dave gone", () -> Phone.items().toString().equals("[Work, Carol]"));

        Phone.menu("Add");
        Phone.fill("Add", "999", "Nobody", "");
        assertEquals("Unknown mobile number.", Phone.alert());
    }
}
