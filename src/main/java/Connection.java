import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The transport to the chat server named by the app property "srv". Each message, both ways, is a
 * 4-byte length and its bytes. A request is its tag and fields, each ended by a \0 byte, with an
 * optional \2 and binary data. The connection stays open while logged in, and a reader thread
 * hands each message the server sends to PacketReader.parse.
 */
public final class Connection implements Runnable
{
	// 3: the connection stays open and the server pushes; set by MXit.updatePollMode
	public static int pollMode;
	// connections made so far, kept with the settings
	public static int connectionCount;

	private static StreamConnection socket;
	private static DataInputStream in;
	private static DataOutputStream out;
	// the requests awaiting their answer, oldest first, as PacketReader filters
	private static Vector pending = new Vector();

	/** Sends a request; its answer takes over the payload and context given here **/
	public static synchronized boolean send(int tag, String[] fields, byte[] data, Vector payload, Object context)
	{
		try
		{
			if (out == null)
				open();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			body.write(Integer.toString(tag).getBytes());
			for (int i = 0; i < fields.length; i++)
			{
				body.write(0);
				body.write(MXit.toUtf8Bytes(fields[i]));
			}
			if (data != null)
			{
				body.write(2);
				body.write(data);
			}
			byte[] b = body.toByteArray();
			pending.addElement(new PacketReader(tag, payload, context));
			out.writeInt(b.length);
			out.write(b);
			out.flush();
			return true;
		}
		catch (Exception e)
		{
			close();
			PacketReader failure = new PacketReader(tag, null, null);
			failure.setStatus(-2, null);
			MainCanvas.instance.onPacket(failure);
			return false;
		}
	}

	private static void open() throws IOException
	{
		socket = (StreamConnection) Connector.open(MXit.getAppProperty("srv", ""));
		in = socket.openDataInputStream();
		out = socket.openDataOutputStream();
		connectionCount++;
		pending.removeAllElements();
		new Thread(new Connection()).start();
	}

	public static synchronized void close()
	{
		in = null;
		out = null;
		try
		{
			socket.close();
		}
		catch (Exception e)
		{
		}
		socket = null;
	}

	/** Reads the server's messages until the connection ends; an end not asked for is a failure **/
	public void run()
	{
		DataInputStream is = in;
		try
		{
			for (;;)
			{
				byte[] b = new byte[is.readInt()];
				is.readFully(b);
				PacketReader filter = pending.size() > 0 ? (PacketReader) pending.firstElement() : null;
				if (new PacketReader().parse(new ByteArrayInputStream(b), b.length, filter))
					pending.removeElement(filter);
			}
		}
		catch (Exception e)
		{
			if (is == in)
			{
				close();
				PacketReader failure = new PacketReader();
				failure.setStatus(-2, null);
				MainCanvas.instance.onPacket(failure);
			}
		}
	}
}
