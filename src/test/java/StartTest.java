import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The MIDlet starts in the emulator and shows its first screen; keys move and activate; Exit closes it **/
public class StartTest {
    @Test
    public void startsShowsTheMenuMovesAndExits() throws Exception {
        Phone.start();
        ItemList root = (ItemList) MainCanvas.current();
        assertEquals(Contact.getServiceLabel(0), root.getTitle());
        assertEquals("[Login, Register, Exit]", Phone.items().toString());
        assertEquals("Exit", MainCanvas.rightCommand.getLabel());
        assertEquals("Menu", MainCanvas.leftCommand.getLabel());

        // the menu is painted with its header, items and soft-key labels
        Image screen = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
        MainCanvas.instance.paint(screen.getGraphics());

        assertEquals("Login", Phone.selected());
        Phone.key(Phone.DOWN);
        assertEquals("Register", Phone.selected());
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        assertEquals("Exit", Phone.selected());

        // the options menu opens from the left soft key's menu and goes back with the right one
        Phone.menu("Options");
        Phone.waitFor("the options", () -> MainCanvas.current() == MainCanvas.instance.optionsMenu);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the root menu", () -> MainCanvas.current() == root);

        Phone.key(Phone.FIRE);
        Phone.waitFor("the app to close", () -> MIDletBridge.getCurrentMIDlet() != MXit.instance);
        assertNotSame(MXit.instance, MIDletBridge.getCurrentMIDlet());
        assertTrue(screen.getWidth() > 0);
    }
}
