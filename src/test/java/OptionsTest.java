/*
 * Turns on sounds muting, alerts, auto login and large text from the Options menu, then checks
 * MXit's static fields and the medium font size. It then opens the options help form, exits,
 * clears those fields by hand and starts again in this JVM with the same record store folder.
 * Because the fields are cleared before the restart, the values asserted afterwards must come from
 * what the restart reads back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** Each option takes effect and is there again after a restart; the options' help page **/
public class OptionsTest {
    @Test
    public void keepsEachOptionOverARestartAndShowsHelp() throws Exception {
        Phone.start();
        Phone.menu("Options");
        Phone.waitFor("the options", () -> MainCanvas.current() == MainCanvas.instance.optionsMenu);
        Phone.choose("Sounds");
        Phone.choose("Alerts");
        Phone.choose("Auto login");
        Phone.choose("Large");
        // A textSize of 2 is what choosing "Large" gives.
        Phone.waitFor("the options set", () -> MXit.soundsMuted && MXit.alertsEnabled && MXit.isSlotZeroEnabled() && MXit.textSize == 2);
        assertEquals(Font.SIZE_LARGE, ItemList.mediumFont.getSize());
        // With sounds muted, the first MIDI source is expected not to play.
        assertFalse(MXit.playSource(MXit.midiSources[0]));

        // On the options menu the left soft key opens the help form instead of a command menu.
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("the help", () -> Phone.display().getCurrent() instanceof Form);
        Form help = (Form) Phone.display().getCurrent();
        assertEquals("Options Help", help.getTitle());
        assertTrue(((StringItem) help.get(0)).getText().startsWith("Sounds:"));
        Phone.give("Back");
        Phone.key(Phone.RIGHT_SOFT);
        Phone.choose("Exit");
        Phone.waitFor("the app to close", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != MXit.instance);

        // Clearing these fields before the restart means any value seen afterwards was restored by
        // start-up.
        MXit.soundsMuted = MXit.alertsEnabled = false;
        MXit.setSlotEnabled(0, false);
        MXit.textSize = -1;
        Phone.start();
        assertTrue(MXit.soundsMuted && MXit.alertsEnabled && MXit.isSlotZeroEnabled());
        assertEquals(2, MXit.textSize);
        assertEquals(Font.SIZE_LARGE, ItemList.mediumFont.getSize());
        Phone.menu("Options");
        Phone.waitFor("the options", () -> MainCanvas.current() == MainCanvas.instance.optionsMenu);
        // After the restart the first item is expected unchecked and the text size group labelled
        // Large.
        assertFalse(MainCanvas.instance.optionsMenu.getItemAt(0).isChecked());
        assertTrue(MainCanvas.instance.optionsMenu.findItemInGroup("Text size").label.equals("Large"));
    }
}
