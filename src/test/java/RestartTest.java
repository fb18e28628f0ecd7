/*
 * Registers account 111, turns auto login on and exits, then empties the session key and restarts.
 * The app should log in as 111 by itself and hold a new key. Stopping the server must then show
 * the connection failure alert, both for the running session and for a manual login.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** With auto login on, a restart logs in by itself; a server that goes away shows the connection failure **/
public class RestartTest {
    static final String FAILURE = "Connection failure. Click 'Help' for more information.";

    @Test
    public void logsInAfterRestartAndReportsTheServerGone() throws Exception {
        Phone.start();
        ContactsTest.registerAlice();
        Phone.menu("Auto login on");
        Phone.waitFor("auto login", () -> MainCanvas.current().getCommands().contains(CommandAction.autoLoginOffCommand));
        Phone.menu("Exit");
        Phone.waitFor("the app to close", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != MXit.instance);

        MXit.sessionKey = "";
        Phone.start();
        Phone.waitFor("the contact list", () -> MainCanvas.rightCommand == CommandAction.chatCommand);
        assertEquals("111", MXit.getCurrentSlotName());
        // 18 characters: the server's "10" prefix and 16 hex digits.
        assertEquals(18, MXit.sessionKey.length());

        // Stopping closes every connection, which the client reports as a failure.
        Phone.server.stop();
        assertEquals(FAILURE, Phone.alert());
        Phone.waitFor("the start menu", () -> Phone.items().contains("Login"));
        Phone.choose("Login");
        Phone.fill("Login", "111", "1111");
        assertEquals(FAILURE, Phone.alert());
    }
}
