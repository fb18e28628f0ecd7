/*
 * Stand-in for the phone's camera (a device), which the emulator lacks: the Player that Manager
 * returns for "capture://...". Its VideoControl keeps the display state it is given and encodes
 * snapshots (a gradient with the time of day drawn on it) as PNG or JPEG with javax.imageio.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.control.VideoControl;

import org.microemu.MIDletBridge;

final class CapturePlayer implements Player {

    /** The camera's own picture size: the display size until the caller sets one. */
    static final int SOURCE_WIDTH = 320, SOURCE_HEIGHT = 240;

    private final Vector<PlayerListener> listeners = new Vector<PlayerListener>();
    private final Video video = new Video();
    private int state = UNREALIZED;
    private long mediaTime; // microseconds run before the last start
    private long startedAt; // System.currentTimeMillis() at the last start

    public synchronized void realize() throws MediaException {
        checkOpen();
        if (state == UNREALIZED) state = REALIZED;
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) state = PREFETCHED;
    }

    public void start() throws MediaException {
        synchronized (this) {
            prefetch();
            if (state == STARTED) return;
            state = STARTED;
            startedAt = System.currentTimeMillis();
        }
        send(PlayerListener.STARTED, Long.valueOf(getMediaTime()));
    }

    public void stop() throws MediaException {
        synchronized (this) {
            checkOpen();
            if (state != STARTED) return;
            mediaTime = getMediaTime();
            state = PREFETCHED;
        }
        send(PlayerListener.STOPPED, Long.valueOf(mediaTime));
    }

    public void deallocate() {
        checkOpen();
        try {
            stop();
        } catch (MediaException e) {
            // stop() of this player throws none
        }
        synchronized (this) {
            if (state == PREFETCHED) state = REALIZED;
        }
    }

    public void close() {
        synchronized (this) {
            if (state == CLOSED) return;
            state = CLOSED;
        }
        MIDletBridge.removeMediaPlayer(this);
        send(PlayerListener.CLOSED, null);
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        checkRealized();
        throw new MediaException("a live camera stream cannot be positioned");
    }

    public synchronized long getMediaTime() {
        checkOpen();
        return state == STARTED ? mediaTime + (System.currentTimeMillis() - startedAt) * 1000 : mediaTime;
    }

    public synchronized int getState() {
        return state;
    }

    /** A live stream has no known duration. */
    public long getDuration() {
        checkOpen();
        return TIME_UNKNOWN;
    }

    public synchronized String getContentType() {
        checkRealized();
        return "video/x-raw";
    }

    /**
     * The count is checked but never stored, so it has no effect in this stub; a real MMAPI Player
     * uses it to set how many times the media plays.
     */
    public synchronized void setLoopCount(int count) {
        checkOpen();
        if (count == 0) throw new IllegalArgumentException("loop count 0");
        if (state == STARTED) throw new IllegalStateException("player started");
    }

    public void addPlayerListener(PlayerListener listener) {
        checkOpen();
        if (listener != null) listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        checkOpen();
        listeners.removeElement(listener);
    }

    public synchronized Control[] getControls() {
        checkRealized();
        return new Control[] {video};
    }

    /** The VideoControl, by its short or full name; no other control. */
    public synchronized Control getControl(String type) {
        checkRealized();
        if (type == null) throw new IllegalArgumentException("no control type");
        if (type.equals("VideoControl") || type.equals("javax.microedition.media.control.VideoControl")) return video;
        return null;
    }

    private void checkOpen() {
        if (state == CLOSED) throw new IllegalStateException("player closed");
    }

    private void checkRealized() {
        checkOpen();
        if (state == UNREALIZED) throw new IllegalStateException("player not realized");
    }

    private void send(String event, Object data) {
        Object[] all = listeners.toArray();
        for (int i = 0; i < all.length; i++) ((PlayerListener) all[i]).playerUpdate(this, event, data);
    }

    /** Direct video on a Canvas: location and size as set, full screen being the canvas's size. */
    final class Video implements VideoControl {
        private Canvas canvas;
        private int x, y, width = SOURCE_WIDTH, height = SOURCE_HEIGHT;
        private boolean fullScreen, visible;

        public synchronized Object initDisplayMode(int mode, Object arg) {
            if (canvas != null) throw new IllegalStateException("display mode already set");
            // Only USE_DIRECT_VIDEO on a Canvas is accepted. Any other mode or argument gives
            // IllegalArgumentException. A real MMAPI VideoControl must also support
            // USE_GUI_PRIMITIVE, which returns an LCDUI Item to put on a Form.
            if (mode != USE_DIRECT_VIDEO || !(arg instanceof Canvas)) {
                throw new IllegalArgumentException("only USE_DIRECT_VIDEO on a Canvas");
            }
            canvas = (Canvas) arg;
            return null;
        }

        public synchronized void setDisplayLocation(int x, int y) {
            checkMode();
            this.x = x;
            this.y = y;
        }

        public synchronized int getDisplayX() {
            checkMode();
            return fullScreen ? 0 : x;
        }

        public synchronized int getDisplayY() {
            checkMode();
            return fullScreen ? 0 : y;
        }

        public synchronized void setVisible(boolean visible) {
            checkMode();
            this.visible = visible;
        }

        /** Whether the video is shown (set by setVisible; VideoControl itself has no getter). */
        public synchronized boolean isVisible() {
            return visible;
        }

        public synchronized void setDisplaySize(int width, int height) throws MediaException {
            checkMode();
            if (width < 1 || height < 1) throw new IllegalArgumentException("display size " + width + "x" + height);
            this.width = width;
            this.height = height;
        }

        public synchronized void setDisplayFullScreen(boolean fullScreenMode) throws MediaException {
            checkMode();
            fullScreen = fullScreenMode;
        }

        public synchronized int getDisplayWidth() {
            checkMode();
            return fullScreen ? canvas.getWidth() : width;
        }

        public synchronized int getDisplayHeight() {
            checkMode();
            return fullScreen ? canvas.getHeight() : height;
        }

        /**
         * A picture encoded as imageType asks ("encoding=png|jpeg&width=W&height=H", any part left
         * out meaning PNG or the display size; null meaning both).
         */
        public byte[] getSnapshot(String imageType) throws MediaException {
            int w, h;
            synchronized (this) {
                // No permission check is made here. A real MMAPI VideoControl throws
                // SecurityException from getSnapshot when the caller lacks the snapshot
                // permission.
                checkMode();
                checkOpen();
                w = getDisplayWidth();
                h = getDisplayHeight();
            }
            String format = "png";
            if (imageType != null) {
                String[] params = imageType.split("&");
                for (int i = 0; i < params.length; i++) {
                    int eq = params[i].indexOf('=');
                    if (eq < 0) continue;
                    String key = params[i].substring(0, eq).trim().toLowerCase();
                    String value = params[i].substring(eq + 1).trim().toLowerCase();
                    if (key.equals("encoding")) {
                        if (value.equals("png") || value.equals("image/png")) format = "png";
                        else if (value.equals("jpeg") || value.equals("jpg") || value.equals("image/jpeg")) format = "jpeg";
                        else throw new MediaException("unsupported encoding: " + value);
                    } else if (key.equals("width")) {
                        w = size(value);
                    } else if (key.equals("height")) {
                        h = size(value);
                    }
                }
            }
            if ((long) w * h > 4096 * 4096) throw new MediaException("snapshot too large: " + w + "x" + h);
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setPaint(new GradientPaint(0, 0, new Color(0x1c3f8c), w, h, new Color(0xf2b640)));
            g.fillRect(0, 0, w, h);
            drawTime(g, new SimpleDateFormat("HH:mm:ss").format(new Date()), w, h);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                if (!ImageIO.write(image, format, out)) throw new MediaException("no " + format + " encoder");
            } catch (IOException e) {
                throw new MediaException(e.toString());
            }
            return out.toByteArray();
        }

        private void checkMode() {
            if (canvas == null) throw new IllegalStateException("initDisplayMode not called");
        }
    }

    private static int size(String value) throws MediaException {
        try {
            int n = Integer.parseInt(value);
            if (n > 0) return n;
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new MediaException("bad snapshot size: " + value);
    }

    /** Digits and ':' as 3x5 cells, one row of 3 bits after another, top row first. */
    private static final int[] GLYPHS = {
        0x7B6F, 0x2C97, 0x73E7, 0x73CF, 0x5BC9, 0x79CF, 0x79EF, 0x7249, 0x7BEF, 0x7BCF, 0x0410
    };

    /** Draws text (digits and ':') white on black at the bottom left, scaled to the picture. */
    private static void drawTime(Graphics2D g, String text, int w, int h) {
        int s = Math.max(1, Math.min(w / 48, h / 12));
        int left = 2 * s, top = h - 8 * s;
        g.setColor(Color.BLACK);
        g.fillRect(left - s, top - s, text.length() * 4 * s + s, 7 * s);
        g.setColor(Color.WHITE);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int bits = c == ':' ? GLYPHS[10] : GLYPHS[c - '0'];
            for (int cell = 0; cell < 15; cell++) {
                if ((bits & (1 << (14 - cell))) != 0) {
                    g.fillRect(left + (i * 4 + cell % 3) * s, top + (cell / 3) * s, s, s);
                }
            }
        }
    }
}
