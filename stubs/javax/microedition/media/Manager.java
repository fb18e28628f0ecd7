/*
 * Stand-in for the phone's camera (a device), which the emulator lacks: this Manager comes before the
 * emulator's own javax.microedition.media.Manager on the class path. It answers "capture://..." with
 * a CapturePlayer, whose VideoControl encodes real PNG/JPEG snapshots, and serves every other call as
 * the emulator's Manager does (its audio players of this package, its tone generator).
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {

    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final PCTone pcTone = new PCTone();

    /** As the emulator's Manager: no content types are listed. */
    public static String[] getSupportedContentTypes(String protocol) {
        return new String[0];
    }

    /** As the emulator's Manager: no protocols are listed. */
    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    /**
     * A camera player for "capture://..." on a phone whose supports.video.capture is "true"; any other
     * locator, or a phone without a camera, gets no player, as from the emulator.
     */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null || !locator.startsWith("capture://") || !"true".equals(System.getProperty("supports.video.capture"))) {
            return null;
        }
        Player player = new CapturePlayer();
        MIDletBridge.addMediaPlayer(player);
        return player;
    }

    /** As the emulator's Manager: sampled audio (wav, au, mp3) or MIDI, else no player. */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }

    /** As the emulator's Manager: a tone on the host's sound line. */
    public static synchronized void playTone(int frequency, int time, int volume) throws MediaException {
        pcTone.play(frequency, time, volume);
    }
}
