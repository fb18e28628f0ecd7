/*
 * Drives the emulated phone through one account's life against the test server. Registering number
 * 111 reaches the contact list, keeps an 18-character session key and stores record "a". Logging
 * out returns to the start menu. Later steps check the alerts for a taken number and a wrong PIN,
 * and check that a login of the same account from a Peer sends this phone back to the start menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Register, log out, log in; the server's answers to a taken number, a wrong PIN and a login elsewhere **/
public class AccountTest {
    @Test
    public void registersLogsOutAndLogsIn() throws Exception {
        Phone.start();
        Phone.choose("Register");
        Phone.fill("Register", "111", "1111", "Alice");
        // The right soft key turning into the chat command is the sign that login finished and the
        // contact list is shown.
        Phone.waitFor("the contact list", () -> MainCanvas.rightCommand == CommandAction.chatCommand);
        assertEquals(18, MXit.sessionKey.length());
        Phone.waitFor("the name in the title", () -> "Alice".equals(MainCanvas.instance.rootMenu.getTitle()));
        assertNotNull(MXit.readRecord("a"));

        Phone.menu("Logout");
        Phone.waitFor("the start menu", () -> Phone.items().contains("Login"));

        Phone.choose("Register");
        Phone.fill("Register", "111", "1", "Again");
        assertEquals("This number is already registered.", Phone.alert());
        Phone.give("Back");

        Phone.choose("Login");
        Phone.fill("Login", "111", "9999");
        assertEquals("Wrong PIN.", Phone.alert());
        Phone.fill("Login", "111", "1111");
        Phone.waitFor("the contact list", () -> MainCanvas.rightCommand == CommandAction.chatCommand);

        // the same account logs in on another phone
        new Peer(Phone.server.getPort()).send(1, "111", "1111").await(1, "\0");
        // Only the start of the alert is compared, so the rest of its text may differ without
        // failing.
        assertTrue(Phone.alert().startsWith("You have signed in to MXit on another mobile"));
        Phone.waitFor("the start menu", () -> Phone.items().contains("Login"));
    }
}
