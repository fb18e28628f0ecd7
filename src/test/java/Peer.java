import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Another user of the chat server, speaking its wire format directly (see Connection) **/
public class Peer {
    private final DataOutputStream out;
    // each message as ISO-8859-1 text, so binary data keeps its bytes
    private final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();

    Peer(int port) throws Exception {
        Socket socket = new Socket("127.0.0.1", port);
        out = new DataOutputStream(socket.getOutputStream());
        DataInputStream in = new DataInputStream(socket.getInputStream());
        Thread reader = new Thread(() -> {
            try {
                for (;;) {
                    byte[] b = new byte[in.readInt()];
                    in.readFully(b);
                    received.add(new String(b, "ISO-8859-1"));
                }
            } catch (Exception e) {
                // closed
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Sends a request: its tag, then its fields **/
    Peer send(Object tag, String... fields) throws Exception {
        return sendData(null, tag, fields);
    }

    /** Sends a request with binary data after its fields **/
    Peer sendData(byte[] data, Object tag, String... fields) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(tag.toString().getBytes("UTF-8"));
        for (String f : fields) {
            body.write(0);
            body.write(f.getBytes("UTF-8"));
        }
        if (data != null) {
            body.write(2);
            body.write(data);
        }
        synchronized (out) {
            out.writeInt(body.size());
            out.write(body.toByteArray());
            out.flush();
        }
        return this;
    }

    /** The next message with this tag and status 0 whose text contains what is given **/
    String await(int tag, String containing) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        String m;
        while ((m = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (m.startsWith(tag + "\0") && m.contains(containing)) {
                return m;
            }
        }
        throw new AssertionError("no message " + tag + " with " + containing);
    }

    /** The file id in a message holding an offer (chunk 6) or a file (chunk 8) **/
    static long fileId(String message) throws Exception {
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(message.getBytes("ISO-8859-1")));
        in.skipBytes(message.indexOf("\0", 3) + 1 + 5);
        return in.readLong();
    }

    static Peer register(String number, String pin, String nickname) throws Exception {
        Peer p = new Peer(Phone.server.getPort());
        p.send(11, number, pin, nickname).await(11, "\0");
        return p;
    }
}
