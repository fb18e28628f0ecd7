import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;

import org.junit.Test;

/** Files sent from the phone's folders, received, opened, forwarded and saved; a conversation saved and opened again **/
public class FilesTest {
    static File folder;

    /** A picture in the phone's Photos folder (the emulator's file system lives under user.home) **/
    static byte[] picture() throws Exception {
        folder = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/photos" + Phone.id);
        folder.mkdirs();
        System.setProperty("fileconn.dir.photos", "file:///c/photos" + Phone.id + "/");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        Files.write(new File(folder, "pic.png").toPath(), png.toByteArray());
        return png.toByteArray();
    }

    static ChatHistoryView openChat(String name, String address) throws Exception {
        Phone.choose(name);
        ChatHistoryView view = Contact.findByAddress(address).getMenu();
        Phone.waitFor("the chat view", () -> MainCanvas.current() == view);
        return view;
    }

    @Test
    public void sendsReceivesOpensForwardsAndSavesFiles() throws Exception {
        byte[] png = picture();
        Peer bob = ChatTest.bobAsContact();
        Peer carol = ChatTest.contact("333", "Carol", "");

        // send a picture from the phone
        ChatHistoryView view = openChat("Bob", "222");
        Phone.menu("Send file");
        Phone.choose("Photos");
        Phone.choose("pic.png");
        Phone.waitFor("sent", () -> Phone.chat(view).contains("pic.png sent successfully"));
        String offer = bob.await(27, "pic.png");
        bob.send(27, "get", Long.toString(Peer.fileId(offer)));
        assertTrue(bob.await(27, "\u0008").endsWith(new String(png, "ISO-8859-1")));

        // receive one, download it, open it
        bob.sendData(png, 27, "send", "111", "back.png", "image/png", "1029");
        Phone.waitFor("the offer", () -> Phone.chat(view).contains("Wants to send: back.png (1 KB) Download Reject"));
        Phone.link(view, 70);
        Phone.waitFor("the file", () -> Phone.chat(view).contains("Has sent: back.png Open Forward Save"));
        Phone.link(view, 72);
        Phone.waitFor("the picture", () -> Phone.display().getCurrent() instanceof Form
                && ((Form) Phone.display().getCurrent()).get(0) instanceof ImageItem);
        assertEquals(40, ((ImageItem) ((Form) Phone.display().getCurrent()).get(0)).getImage().getWidth());
        Phone.give("Back");

        // a file the server marks to fetch at once comes without asking
        bob.sendData(png, 27, "send", "111", "now.png", "image/png", "2");
        Phone.waitFor("fetched", () -> Phone.chat(view).contains("Has sent: now.png"));

        // forward it to Carol, and save it on the phone
        Phone.waitFor("the chat view", () -> MainCanvas.current() == view);
        Phone.link(view, 73);
        Phone.choose("Carol");
        carol.await(27, "back.png");
        // the medium text wraps this line at a space, which the joined rows leave out
        Phone.waitFor("forwarded", () -> Phone.chat(Contact.findByAddress("333").getMenu()).replace(" ", "").contains("back.pngforwardedsuccessfully"));
        Phone.waitFor("the chat view", () -> MainCanvas.current() == view);
        Phone.link(view, 74);
        Phone.choose("Photos");
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("saved", () -> new File(folder, "back.png").exists());
        assertArrayEquals(png, Files.readAllBytes(new File(folder, "back.png").toPath()));

        // save the conversation; sent back, it opens as the conversation again
        Phone.waitFor("the chat view", () -> MainCanvas.current() == view);
        Phone.menu("Save msgs");
        Phone.choose("Photos");
        Phone.key(Phone.LEFT_SOFT);
        File saved = new File(folder, Contact.findByAddress("222").getFileName());
        Phone.waitFor("saved", () -> saved.exists());
        bob.sendData(Files.readAllBytes(saved.toPath()), 27, "send", "111", saved.getName(), "application/mxit-msgs", "1029");
        Phone.waitFor("the offer", () -> Phone.chat(view).contains(saved.getName() + " ("));
        Phone.link(view, 70);
        Phone.waitFor("the file", () -> Phone.chat(view).contains("Has sent: " + saved.getName()));
        Phone.link(view, 72);
        Phone.waitFor("the conversation", () -> MainCanvas.current() instanceof ChatHistoryView && MainCanvas.current() != view);
        String rows = Phone.chat((ChatHistoryView) MainCanvas.current());
        assertTrue(rows, rows.contains("Bob -> Alice") && rows.replace(" ", "").contains("Hassent:back.png"));
    }
}
