import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** A photo taken in a chat at the size chosen in the settings, renamed and sent to the contact **/
public class CameraTest {
    static final String SIZES = "encoding=jpeg&width=320&height=240 encoding=jpeg&width=640&height=480 encoding=png&width=160&height=120";

    @Test
    public void takesAPhotoAndSendsIt() throws Exception {
        System.setProperty("supports.video.capture", "true");
        System.setProperty("video.snapshot.encodings", SIZES);
        Peer bob = ChatTest.bobAsContact();
        ChatHistoryView view = FilesTest.openChat("Bob", "222");
        Phone.menu("Camera");
        Phone.waitFor("the camera", () -> Phone.display().getCurrent() == CameraCanvas.instance);

        Phone.menu("Settings");
        Phone.waitFor("the settings", () -> "Settings".equals(((ItemList) MainCanvas.current()).getTitle()));
        Phone.choose("   640 x 480 pixels");
        Phone.waitFor("the size kept", () -> "encoding=jpeg&width=640&height=480".equals(MXit.imageSize));
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the camera", () -> Phone.display().getCurrent() == CameraCanvas.instance);

        Phone.key(Phone.FIRE);
        Phone.waitFor("the send form", () -> Phone.display().getCurrent() instanceof Form);
        Form form = (Form) Phone.display().getCurrent();
        assertEquals("Image0.jpg", ((TextField) form.get(0)).getString());
        ((TextField) form.get(0)).setString("holiday.jpg");
        Phone.give("Send");
        Phone.waitFor("sent", () -> Phone.chat(view).contains("holiday.jpg sent successfully"));

        bob.send(27, "get", Long.toString(Peer.fileId(bob.await(27, "holiday.jpg"))));
        String file = bob.await(27, "\u0008");
        BufferedImage photo = ImageIO.read(new ByteArrayInputStream(file.substring(file.indexOf("\0", 3) + 1 + 25).getBytes("ISO-8859-1")));
        assertEquals(640, photo.getWidth());
        assertEquals(480, photo.getHeight());
    }
}
