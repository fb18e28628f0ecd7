/*
 * Publishes a 50x40 PNG as the server's kept file and sets seven profile values for account 111,
 * then waits for them to reach MXit's fields and MainCanvas.cachedFiles before exiting. It clears
 * those fields and the cache and restarts. It then expects the profile back and a splash image
 * shown during start-up.
 */
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/** The profile the server holds is kept over a restart; a pushed splash image is shown at the next start **/
public class ProfileTest {
    @Test
    public void keepsTheProfileAndShowsTheSplash() throws Exception {
        Phone.start();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank image, used only as valid PNG bytes.
        ImageIO.write(new BufferedImage(50, 40, BufferedImage.TYPE_INT_RGB), "png", png);
        // Set before registering, because the server sends the kept file as chunk 1 with every
        // login and registering logs in.
        Phone.server.setKeptFile("splash", "splash.png", png.toByteArray());
        ContactsTest.registerAlice();
        Phone.server.setProfile("111", "firstname", "Alice");
        Phone.server.setProfile("111", "lastname", "Smith");
        Phone.server.setProfile("111", "email", "alice@example.org");
        // Only the year, 1990, is asserted after the restart, as birthYear.
        Phone.server.setProfile("111", "birthdate", "1990-05-17");
        Phone.server.setProfile("111", "gender", "1");
        Phone.server.setProfile("111", "statusmsg", "at work");
        Phone.server.setProfile("111", "hidenumber", "1");
        Phone.waitFor("the profile", () -> MXit.hideNumber && "at work".equals(MXit.statusMessage));
        Phone.waitFor("the kept file", () -> MainCanvas.cachedFiles.contains("splash"));
        Phone.menu("Exit");
        Phone.waitFor("the app to close", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != MXit.instance);

        MXit.firstName = MXit.lastName = MXit.email = MXit.birthYear = MXit.statusMessage = "";
        MXit.gender = 0;
        MXit.hideNumber = false;
        MainCanvas.cachedFiles.removeAllElements();
        // The splash may show only briefly during start-up, so a daemon thread polls without
        // sleeping and records the first sighting in a one-element array the lambda can write.
        boolean[] splashShown = new boolean[1];
        Thread watch = new Thread(() -> {
            while (!splashShown[0]) {
                splashShown[0] = MainCanvas.instance != null && MainCanvas.instance.splash != null;
                Thread.yield();
            }
        });
        watch.setDaemon(true);
        watch.start();
        // Dropping the old canvas keeps the watcher from seeing a splash left over from the first
        // run.
        MainCanvas.instance = null;
        Phone.start();
        Phone.waitFor("the splash", () -> splashShown[0]);
        // Gender "1" and hidenumber "1" are expected to come back as 1 and true.
        assertEquals("Alice Smith alice@example.org 1990 1 at work true", MXit.firstName + " " + MXit.lastName + " " + MXit.email
                + " " + MXit.birthYear + " " + MXit.gender + " " + MXit.statusMessage + " " + MXit.hideNumber);
    }
}
