/*
 * Holds one chat line or file-transfer notice, and keeps a static, size-capped list of registered
 * messages shared by every conversation. A message is built by a constructor. register then
 * attaches it to a ChatHistoryView, trims the oldest entries when the list is full or memory is
 * short, and appends it. render turns it into display runs for that view, and remove or discard
 * drop it from both the list and the view's rows. serialize flattens messages into length-prefixed
 * binary entries, and deserialize reads such data back into a view through addFormattedMessage.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public final class ChatMessage {

    /**
     * Registration order, oldest first; register, forTransfer and recentFor lock on this vector
     * while using it.
     */
    public static Vector messages = new Vector();
    public Contact conversation;
    public String text = "";
    /**
     * The transfer constructor divides the transfer's timestamp by 1000 before storing it.
     */
    public int timestamp;
    public String title;
    /**
     * -1 marks a file-transfer message, which render treats specially; the two-argument
     * constructor uses 2, and register clears the text for 6 and 7.
     */
    public int type;
    public FileAttachment transfer;
    ChatHistoryView owner;
    /**
     * rowCount and firstRow locate this message's rendered rows inside the owner view, for removal
     * and for buildText.
     */
    public int rowCount;
    public Object firstRow;
    public int flags;
    private static boolean warnedLowMemory;

    /**
     * Links both ways, so forTransfer can find this message through transfer.context without
     * scanning the list.
     */
    public ChatMessage(FileAttachment transfer) {
        this.conversation = transfer.owner;
        this.timestamp = (int) (transfer.timestamp / 1000);
        this.transfer = transfer;
        this.type = -1;
        transfer.context = this;
    }

    public ChatMessage(Contact conversation, String text) {
        this.conversation = conversation;
        this.text = text;
        this.type = 2;
    }

    public ChatMessage(Contact conversation, int timestamp, int type, String text) {
        this.conversation = conversation;
        this.timestamp = timestamp;
        this.type = type;
        this.text = text;
    }

    /**
     * Relies on owner having been set by register, since it asks the owner for the rows to delete.
     */
    public final void remove() {
        messages.removeElement(this);

        Enumeration e = owner.getMessages(firstRow, rowCount).elements();

        while (e.hasMoreElements()) {
            owner.items.removeElement(e.nextElement());
        }
    }

    public final boolean render(Contact conversation, Vector v) {
        if (this.type == -1) {
            ChatHistoryView.addPlainText((transfer.data != null) ? "Has sent: " : "Wants to send: ", v);
            ChatHistoryView.addPlainText(transfer.fileName, v);

            if (transfer.data == null) {
                // Bytes shifted right by 10 give whole kilobytes, floored at 1: 500 bytes shows as
                // 1 KB and 3072 as 3 KB.
                String text = " (" + Math.max(1, transfer.size() >> 10) + " KB) ";

                // The grey size text is followed by a switch back to white, so the buttons after
                // it are not grey.
                ChatHistoryView.addColorRun(0x888888, v);
                ChatHistoryView.addPlainText(text, v);
                ChatHistoryView.addColorRun(0xffffff, v);

                // Codes 70 to 74 identify the chosen action, and each entry carries the transfer
                // it acts on.
                ChatHistoryView.addSelectEntry("Download", 70, transfer, ItemList.mediumFont, v);
                ChatHistoryView.addPlainText(" ", v);
                ChatHistoryView.addSelectEntry("Reject", 71, transfer, ItemList.mediumFont, v);

            } else {
                ChatHistoryView.addPlainText(" ", v);
                ChatHistoryView.addSelectEntry("Open", 72, transfer, ItemList.mediumFont, v);

                if ((transfer.flags & 0x5c) != 0) {

                    ChatHistoryView.addPlainText(" ", v);
                    ChatHistoryView.addSelectEntry("Forward", 73, transfer, ItemList.mediumFont, v);
                }

                if ((transfer.flags & 0x1c01) != 0) {
                    ChatHistoryView.addPlainText(" ", v);
                    ChatHistoryView.addSelectEntry("Save", 74, transfer, ItemList.mediumFont, v);
                }
            }

            MainCanvas.instance.applySetting(MXit.isSettingsFlag(0), MXit.getSettingsValue(0));

            return true;
        } else {

            // Ordinary messages are parsed for markup, and the parser's result is returned as is.
            return ChatHistoryView.parseMarkup(conversation, text, ItemList.mediumFont, this, v);
        }
    }

    public final String extractHeader() {
        String header = null;

        try {

            // Text before the first "--\n" becomes the header and is cut off the message. If the
            // marker is missing, indexOf gives -1, the substring throws, and the catch leaves
            // header null and text unchanged. A marker at position 0 also returns null.
            int separator = text.indexOf("--\n");
            if (separator != 0) {
                header = text.substring(0, separator);
                text = text.substring(separator + "--\n".length(), text.length());
            }

        } catch (Exception e) {
        }

        return header;
    }

    public final int discard() {
        int nextItem = -1;

        messages.removeElement(this);

        if (owner != null) {
            // Without an owner only the list entry is dropped, and -1 is returned.
            nextItem = owner.removeMessages(this.firstRow, this.rowCount);
        }

        return nextItem;
    }

    // Probes whether a large allocation still succeeds.
    private static final boolean hasMemoryFor(int bytes) {
        // Returns true only if the array could be made and written. A failed allocation, or a size
        // under 10 that indexes out of range, is caught, requests a GC and yields false.
        boolean ok = false;

        try {
            byte[] data = new byte[bytes];

            for (int x = 10; x > 0; x--) {
                data[x - 1] = 1;
            }

            ok = (data[1] == 1);

        } catch (Throwable t) {
            Runtime.getRuntime().gc();
        }

        return ok;
    }

    public final void register(ChatHistoryView owner) {
        this.owner = owner;

        if ((this.type == 7) || (this.type == 6) || (this.transfer != null)) {

            // These messages keep no text of their own.
            this.text = "";
        }

        synchronized (messages) {
            // Remove some chat message history if necessary.
            int count = messages.size();

            // Trimming starts at 300 messages, or when free memory is under 60000 and a 60000-byte
            // probe also fails.
            if ((count >= 300) || ((Runtime.getRuntime().freeMemory() < 60000) && !ChatMessage.hasMemoryFor(60000))) {
                // Each pass drops about a tenth of the list from the front, at least one message.
                // It stops at 50 messages, or once the count is at most 285 and free memory is at
                // least 63000. For example, 300 messages with enough memory lose 30 and stop at
                // 270.
                while (
                    (count > 50) &&
                    ((count > (300 - 15)) || (MXit.getFreeMemory() < 63000))
                ) {

                    // discard removes the message from the list, so firstElement moves on to the
                    // next oldest each time.
                    for (int x = Math.max(1, count / 10); x > 0; x--) {
                        ((ChatMessage) messages.firstElement()).discard();
                    }

                    count = messages.size();
                }

                // The static flag means the alert appears at most once per run, however often
                // trimming happens.
                if (!warnedLowMemory) {
                    warnedLowMemory = true;

                    MainCanvas.showAlert("You are running low on resources and as a result some of your old messages were removed.", MainCanvas.currentScreen(), false);
                }
            }

            messages.addElement(this);
        }
    }

    public static ChatMessage forTransfer(FileAttachment transfer) {
        if (transfer.context instanceof ChatMessage) {
            return (ChatMessage) transfer.context;
        }

        synchronized (messages) {
            ChatMessage message;

            // A linear scan is the fallback when the context link was not set or was replaced.
            for (int x = 0; x < messages.size(); x++) {
                message = (ChatMessage) messages.elementAt(x);

                if (message.transfer == transfer) {
                    return message;
                }
            }

            return null;
        }
    }

    public static Vector recentFor(int maxCount, Contact conversation) {
        Vector list = new Vector();

        synchronized (messages) {
            int count = 0;

            // Walks from newest to oldest, so the result is newest first and holds at most
            // maxCount messages whose owner's contact is the same object as conversation. Every
            // message in the list needs an owner.
            for (int x = messages.size() - 1; (x >= 0) && (count < maxCount); x--) {
                ChatMessage message = (ChatMessage) messages.elementAt(x);

                if (message.owner.contact == conversation) {
                    list.addElement(message);
                    count++;
                }
            }
        }

        return list;
    }

    private String buildText() {
        Vector entries = owner.getMessages(this.firstRow, this.rowCount);

        StringBuffer sb = new StringBuffer();

        for (int x = 0; x < this.rowCount; x++) {
            char[][] entry = (char[][]) entries.elementAt(x);
            char[] run;

            // Seek to data start.
            int dataOffset = 0;

            for (int y = 0; y < entry.length; y++) {

                // Searching starts at the first run whose code is 11; if there is none, it starts
                // at run 0.
                if (entry[y][0] == 11) {

                    dataOffset = y;
                    break;
                }
            }

            for (int y = dataOffset; y < entry.length; y++) {
                run = entry[y];

                // The first char of a run is its type code. Codes not listed here add nothing to
                // the text.
                switch (run[0]) {
                    case 10: {
                        // For type 10, run[2] holds the strip index, emoticon index + 42. Types 4
                        // and 2 carry text after a 4- or 2-char header.
                        sb.append(MainCanvas.getEmoticon(run[2] - 42));
                        break;
                    }
                    case 4: {
                        sb.append(new String(run, 4, run.length - 4));
                        break;
                    }
                    case 2: {
                        sb.append(new String(run, 2, run.length - 2));
                        break;
                    }
                    case 12: {
                        sb.append("\n");
                        break;
                    }
                }
            }

            // A space follows each row, so rows do not run together.
            sb.append(" ");
        }

        return sb.toString();
    }

    /**
     * Creates a byte array which wraps the specified messages with meta data allowing for deserialization.
     * @param messages Vector of ChatMessages.
     * @return Byte array of serialized messages.
     */
    public static byte[] serialize(Vector messages, int messageCount) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);

            // Write messages in reverse order.
            messageCount = Math.min(messages.size(), messageCount);

            // Magic number, version, message count.
            dos.writeInt(1297632514);
            dos.writeInt(4);
            dos.writeInt(messageCount);

            // Write data.
            String fullName = MXit.getCurrentFullName();

            for (int x = messageCount - 1; x >= 0; x--) {
                ByteArrayOutputStream entrybos = new ByteArrayOutputStream();
                DataOutputStream entrydos = new DataOutputStream(entrybos);

                ChatMessage message = (ChatMessage) messages.elementAt(x);

                // The int timestamp is widened to a long. Each entry is built in its own buffer so
                // that its byte length can be written before it.
                entrydos.writeLong(message.timestamp);
                entrydos.writeUTF(message.owner.contact.displayName);
                entrydos.writeUTF(fullName);
                entrydos.writeUTF(message.buildText());
                entrydos.writeInt(message.flags);

                byte[] entry = entrybos.toByteArray();

                dos.writeInt(entry.length);
                dos.write(entry);
            }

            byte[] result = bos.toByteArray();
            bos.close();
            return result;

        } catch (Exception e) {
            // Any failure while writing returns null instead of partial data.
            return null;
        }
    }

    private static byte[] readBlock(DataInputStream dis) throws IOException {
        int length = dis.readInt();

        // The length must fit in the bytes left in the stream; otherwise it throws before a large
        // or negative array is allocated.
        if ((length < 0) || (length > dis.available())) {
            throw new IOException("Invalid block length");
        }

        byte[] block = new byte[length];
        dis.readFully(block);
        return block;
    }

    static void deserialize(byte[] data, ChatHistoryView owner) throws IOException {
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);

        int reps;
        // An odd first int selects the inline layout. In that layout the count follows directly,
        // entries have no length prefix and carry no flags.
        boolean v4 = ((dis.readInt() & 1) != 0);

        if (v4) {
            reps = dis.readInt();

        } else {
            DataInputStream entrydis;

            // serialize writes an even magic number, so its data lands here. The version field, 4,
            // is read as a block length, and the 4 bytes after it are the message count.
            byte[] entry = readBlock(dis);
            entrydis = new DataInputStream(new ByteArrayInputStream(entry));

            reps = entrydis.readInt();
        }

        long timestamp;
        String name;
        String from;
        String selfName = "";
        String text;
        int flags;
        DataInputStream entrydis;

        for (int x = 0; x < reps; x++) {
            if (v4) {
                entrydis = dis;

            } else {
                byte[] entry = readBlock(dis);
                entrydis = new DataInputStream(new ByteArrayInputStream(entry));
            }

            timestamp = entrydis.readLong();
            name = entrydis.readUTF();
            from = entrydis.readUTF();
            flags = 0;

            // Only the first entry decides whose messages are "own". If the full name saved with it
            // matches the current one, that name is used; otherwise the first sender's name is.
            if (x == 0) {
                if (MXit.equalsIgnoreCaseSafe(from, MXit.getCurrentFullName())) {
                    selfName = from;
                } else {
                    selfName = name;
                }
            }

            text = entrydis.readUTF();

            if (!v4) {
                flags = entrydis.readInt();
            }

            int fromColor;
            int nameColor;

            // The sender matching selfName gets the two colours in swapped order from everyone
            // else, so the two sides stay apart.
            if (name.equals(selfName)) {
                fromColor = 0x00B4FF;
                nameColor = 0xcc0000;
            } else {
                fromColor = 0xcc0000;
                nameColor = 0x00B4FF;
            }

            // The stored long is narrowed back to int for the view.
            owner.addFormattedMessage(fromColor, nameColor, name, from, text, (int) timestamp, flags);
        }

        bis.close();
    }
}
