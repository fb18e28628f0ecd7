/*
 * Stand-in for the phone's SMS network (a device), which the emulator lacks: registered with
 * "--impl sms.SmsNetwork", it answers Connector.open("sms://<number>") with a MessageConnection
 * that sends text messages. Each sent text (address and body) is kept in sent(), for a test in the
 * same JVM, and appended as a line "address<TAB>body" to the file named by the system property
 * sms.log, if set (backslash, tab, CR and LF in the body written as \\, \t, \r, \n).
 */
package sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class SmsNetwork extends ConnectorAdapter implements ImplementationInitialization {

    private static final List<String[]> SENT = new ArrayList<String[]>();

    /** Every text sent so far, oldest first, as {address, body}. */
    public static List<String[]> sent() {
        synchronized (SENT) {
            return new ArrayList<String[]>(SENT);
        }
    }

    /** Makes the emulator's Connector give "sms://..." to this network. */
    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    /** A connection for "sms://<number>[:port]" (or "sms://:port", with no default address). */
    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        if (!name.startsWith("sms://")) throw new IllegalArgumentException("not an sms URL: " + name);
        return new Conn(number(name).length() > 0 ? name : null);
    }

    /** The number in "sms://<number>[:port]", or "" for none. */
    private static String number(String address) {
        String rest = address.substring("sms://".length());
        int colon = rest.indexOf(':');
        return (colon < 0 ? rest : rest.substring(0, colon)).trim();
    }

    private static void record(String address, String body) throws IOException {
        synchronized (SENT) {
            SENT.add(new String[] {address, body});
            String log = System.getProperty("sms.log");
            if (log == null || log.length() == 0) return;
            String line = address + "\t" + body.replace("\\", "\\\\").replace("\t", "\\t")
                    .replace("\r", "\\r").replace("\n", "\\n") + "\n";
            OutputStream out = new FileOutputStream(log, true);
            try {
                out.write(line.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
    }

    private static final class Conn implements MessageConnection {
        private final String address;
        private boolean closed;

        Conn(String address) {
            this.address = address;
        }

        public Message newMessage(String type) {
            return newMessage(type, address);
        }

        public Message newMessage(String type, String address) {
            if (!TEXT_MESSAGE.equals(type)) throw new IllegalArgumentException("only text messages: " + type);
            Text message = new Text();
            message.setAddress(address);
            return message;
        }

        /** Segments of a GSM text: 160 characters in one, else 153 in each. */
        public int numberOfSegments(Message message) {
            String text = message instanceof Text ? ((Text) message).getPayloadText() : null;
            int n = text == null ? 0 : text.length();
            return n <= 160 ? 1 : (n + 152) / 153;
        }

        public Message receive() throws IOException, InterruptedIOException {
            throw new IOException("this connection only sends; no messages are received");
        }

        public synchronized void send(Message message) throws IOException, InterruptedIOException {
            if (closed) throw new IOException("connection closed");
            if (!(message instanceof Text)) throw new IllegalArgumentException("not a text message of this network");
            String to = message.getAddress();
            if (to == null || !to.startsWith("sms://") || number(to).length() == 0) {
                throw new IllegalArgumentException("no address to send to: " + to);
            }
            Text text = (Text) message;
            text.timestamp = new Date();
            record(to, text.getPayloadText() == null ? "" : text.getPayloadText());
        }

        public void setMessageListener(MessageListener listener) throws IOException {
            throw new IOException("this connection only sends; no messages are received");
        }

        public synchronized void close() {
            closed = true;
        }
    }

    private static final class Text implements TextMessage {
        private String address, text;
        private Date timestamp;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        /** When the message was sent; null before. */
        public Date getTimestamp() {
            return timestamp;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
