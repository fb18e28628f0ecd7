import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A phone that lists snapshot sizes but has no camera: the camera cannot be opened **/
public class NoCameraTest {
    @Test
    public void reportsAPhoneWithoutCamera() throws Exception {
        System.setProperty("video.snapshot.encodings", CameraTest.SIZES);
        ChatTest.bobAsContact();
        FilesTest.openChat("Bob", "222");
        Phone.menu("Camera");
        assertEquals("The camera control could not be opened.", Phone.alert());
    }
}
