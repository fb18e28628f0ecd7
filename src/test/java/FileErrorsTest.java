import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;

import org.junit.Test;

/** A rejected file, a file whose CRC does not match, a file the phone does not know, a save with no folder open, an empty folder **/
public class FileErrorsTest {
    /** A file message as the server sends it: chunk 8 with the file's id, size, CRC and bytes **/
    static byte[] fileChunk(long id, int crc, byte[] data) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeBytes("27\0" + "0\0");
        out.writeByte(8);
        out.writeInt(20 + data.length);
        out.writeLong(id);
        out.writeInt(0);
        out.writeInt(data.length);
        out.writeInt(crc);
        out.write(data);
        return b.toByteArray();
    }

    @Test
    public void reportsEachFailure() throws Exception {
        byte[] png = FilesTest.picture();
        Peer bob = ChatTest.bobAsContact();
        ChatHistoryView view = FilesTest.openChat("Bob", "222");

        bob.sendData(png, 27, "send", "111", "no.png", "image/png", "1");
        Phone.waitFor("the offer", () -> Phone.chat(view).contains("no.png"));
        Phone.link(view, 71);
        Phone.waitFor("the offer gone", () -> !Phone.chat(view).contains("no.png"));
        assertNull(FileAttachment.lookup(1));

        bob.sendData(png, 27, "send", "111", "bad.png", "image/png", "1");
        Phone.waitFor("the offer", () -> Phone.chat(view).contains("bad.png"));
        new PacketReader().parse(new ByteArrayInputStream(fileChunk(2, 12345, png)), fileChunk(2, 12345, png).length, null);
        assertEquals("The file could not be downloaded successfully.", Phone.alert());
        assertFalse(Phone.chat(view).contains("Has sent"));

        new PacketReader().parse(new ByteArrayInputStream(fileChunk(99, 0, png)), fileChunk(99, 0, png).length, null);
        assertEquals("The file could not be downloaded successfully.", Phone.alert());

        // saved at the gallery's top, with no folder open, the file is not written
        bob.sendData(png, 27, "send", "111", "now.png", "image/png", "1031");
        Phone.waitFor("fetched", () -> Phone.chat(view).contains("Has sent: now.png"));
        Phone.link(view, 74);
        Phone.waitFor("the gallery", () -> Phone.items().contains("Photos"));
        Phone.key(Phone.LEFT_SOFT);
        assertEquals("The file could not be saved.", Phone.alert());
        assertTrue(Phone.items().contains("Photos"));
        Phone.key(Phone.RIGHT_SOFT);
        Phone.key(Phone.RIGHT_SOFT);

        new File(FilesTest.folder, "empty").mkdir();
        FilesTest.openChat("Bob", "222");
        Phone.menu("Send file");
        Phone.choose("Photos");
        Phone.choose("empty");
        Phone.waitFor("an empty folder", () -> Phone.items().toString().equals("[..]"));
    }
}
