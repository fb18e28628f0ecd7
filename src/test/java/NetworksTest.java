import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** An account on another network: registered, logged in with its contacts, logged out, unregistered **/
public class NetworksTest {
    static void network(String name, String command, String... values) throws Exception {
        Phone.menu("Networks");
        Phone.choose(name);
        Phone.fill(command, values);
    }

    @Test
    public void registersLogsInAndOutOfJabberAndSeesMsnContacts() throws Exception {
        Phone.start();
        ContactsTest.registerAlice();
        Peer bob = Peer.register("222", "2222", "Bob");
        bob.send(60, "2", "bob@jabber", "pw", "Bobby").await(60, "\0");
        bob.send(61, "2", "bob@jabber", "pw").await(61, "\0");

        network("Jabber", "Register", "alice@jabber", "secret", "Ally");
        Phone.waitFor("registered", () -> "alice@jabber".equals(MXit.getSlotNameAt(2)));
        Phone.waitFor("the list", () -> MainCanvas.current() == MainCanvas.instance.rootMenu);
        network("Jabber", "Login", "alice@jabber", "secret");
        Phone.waitFor("Bobby in Jabber", () -> Phone.items().toString().equals("[Jabber, Bobby]"));
        bob.await(7, "alice@jabber%2@gateway\u00011");

        network("Jabber", "Logout");
        Phone.waitFor("Bobby gone", () -> Phone.items().isEmpty());
        bob.await(7, "alice@jabber%2@gateway\u00010");
        network("Jabber", "Unregister");
        Phone.waitFor("unregistered", () -> "".equals(MXit.getSlotNameAt(2)));
        network("Jabber", "Login", "alice@jabber", "secret");
        assertEquals("Unknown ID.", Phone.alert());

        // an MSN contact comes in as a gateway contact with MSN's icons
        bob.send(60, "4", "bob@msn", "pw", "Bob MSN").await(60, "\0");
        bob.send(61, "4", "bob@msn", "pw").await(61, "\0");
        Phone.give("Back");
        Phone.key(Phone.RIGHT_SOFT);
        network("MSN", "Register", "alice@msn", "secret", "Ally");
        Phone.waitFor("the list", () -> MainCanvas.current() == MainCanvas.instance.rootMenu);
        network("MSN", "Login", "alice@msn", "secret");
        Phone.waitFor("Bob MSN", () -> Phone.items().contains("Bob MSN"));
        Contact contact = Contact.findByAddress("bob@msn%4@gateway");
        assertTrue(contact.isGateway() && MXit.isSlotEnabled(4));
        assertEquals(Contact.getStatusIcon(2, 1), ((ItemList) MainCanvas.current()).getItemAt(1).iconIndex);
    }
}
