// Stand-in for the chat server, which cannot be had: a small in-memory server on 127.0.0.1 that does the
// real work for what the client sends (wire format: the one Connection/ImageLoader send and
// PacketReader.parse reads).
//
// Every message, both ways, is a 4-byte big-endian length and then that many bytes.
// Request:  tag \0 field \0 field ...   (UTF-8; an optional 0x02 ends the text, raw file data follows)
// Answer:   tag \0 status[\1 text] \0 record \0 record ...   (fields of a record split by \1)
// Files (27): tag \0 status \0, then binary chunks: byte type, int length, payload (DataOutputStream).
// Rooms: "room<N>@rooms", listed by tag 51; type 7 messages get their "::op=cmd...:" blocks signed.
// Profiles (26), a file kept on the phone (chunk 1 at login), and accounts on other networks (60-63) that
// this server keeps itself: "<id>%<row>@gateway", listed after the contacts to the users logged in on that row.
package chatserver;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.zip.CRC32;

public class ChatServer {
	/** Largest message body accepted from a client; a bigger length ends that connection. */
	private static final int MAX_BODY = 16 * 1024 * 1024;

	/** The other networks by the client's service-table row (2 to 8): the group their contacts are listed in. */
	private static final String[] NETWORKS = {null, null, "Jabber", "Google Talk", "MSN", "ICQ", "AIM", "Yahoo",
			"Google Talk (Communities)"};

	/** How one account lists another: the nickname and group chosen for it. */
	private static final class Entry {
		final String nickname, group;
		Entry(String nickname, String group) { this.nickname = nickname; this.group = group; }
	}

	/** A message kept for a recipient who is not logged in. */
	private static final class Waiting {
		final String sender, text, type;
		final long sent;
		Waiting(String sender, String text, String type, long sent) {
			this.sender = sender; this.text = text; this.type = type; this.sent = sent;
		}
	}

	/** A file kept for its recipient until it is rejected or done with. */
	private static final class StoredFile {
		final long id, date;
		final String sender, name, mime;
		final int flags;
		final byte[] data;
		boolean offered; // the offer (chunk 6) has been sent
		StoredFile(long id, String sender, String name, String mime, int flags, byte[] data) {
			this.id = id; this.sender = sender; this.name = name; this.mime = mime; this.flags = flags; this.data = data;
			this.date = System.currentTimeMillis();
		}
	}

	/** A multi-chat: its members' numbers in the order they joined. */
	private static final class Room {
		final String address, name;
		final Set<String> members = new LinkedHashSet<String>();
		Room(String address, String name) { this.address = address; this.name = name; }
	}

	/** An account on another network, kept for its owner; others reach it as "<id>%<row>@gateway". */
	private static final class Network {
		final Account owner;
		final int row;
		final String password, nickname, address;
		final List<Waiting> waiting = new ArrayList<Waiting>(); // messages kept until it logs in
		boolean on; // logged in
		Network(Account owner, int row, String id, String password, String nickname) {
			this.owner = owner; this.row = row; this.password = password; this.nickname = nickname;
			this.address = id + "%" + row + "@gateway";
		}
	}

	private static final class Account {
		final String number, pin, nickname;
		final Map<String, String> profile = new LinkedHashMap<String, String>(); // key -> non-empty value
		final Map<Integer, Network> networks = new TreeMap<Integer, Network>(); // by row
		final Map<String, Entry> contacts = new LinkedHashMap<String, Entry>(); // accepted, by number
		final Map<String, Entry> invites = new LinkedHashMap<String, Entry>();  // to this account, by inviter
		final List<Waiting> waiting = new ArrayList<Waiting>();
		final Map<Long, StoredFile> files = new LinkedHashMap<Long, StoredFile>(); // sent to this account, by id
		Conn conn;      // null while logged out
		String key;     // session key of the current login
		int status, mood;
		Account(String number, String pin, String nickname) {
			this.number = number; this.pin = pin; this.nickname = nickname;
		}
	}

	/** One client connection, served by its own thread. */
	private final class Conn implements Runnable {
		final Socket socket;
		final DataInputStream in;
		final DataOutputStream out;
		Account account; // null while not logged in

		Conn(Socket socket) throws IOException {
			this.socket = socket;
			socket.setTcpNoDelay(true);
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
		}

		/** Writes one framed message; other clients' threads push here too. A failed write closes the socket. */
		synchronized void send(byte[] body) {
			try {
				out.writeInt(body.length);
				out.write(body);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}

		public void run() {
			try {
				while (true) {
					int length = in.readInt();
					if (length < 0 || length > MAX_BODY)
						break;
					byte[] body = new byte[length];
					in.readFully(body);
					synchronized (lock) {
						handle(this, body);
					}
				}
			} catch (IOException e) {
				// end of stream or closed socket: the connection is gone
			} finally {
				close();
				conns.remove(this);
				synchronized (lock) {
					// a dropped connection counts as a logout
					if (account != null && !stopped)
						logout(this);
				}
			}
		}
	}

	private final Object lock = new Object(); // guards all accounts and their state
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, Room> rooms = new LinkedHashMap<String, Room>(); // by address
	private final Map<String, Network> networks = new LinkedHashMap<String, Network>(); // by address
	private String keptKey, keptName; // the file every login gets (chunk 1), if keptData is set
	private byte[] keptData;
	private long fileCount;
	private int roomCount;
	private final Set<Conn> conns = ConcurrentHashMap.<Conn>newKeySet();
	private final SecureRandom random = new SecureRandom();
	private final CountDownLatch stoppedLatch = new CountDownLatch(1);
	private final int requestedPort;
	private volatile boolean stopped;
	private ServerSocket server;

	/** @param port TCP port to listen on, 0 for any free port */
	public ChatServer(int port) {
		this.requestedPort = port;
	}

	/** Binds 127.0.0.1 and accepts connections in a daemon thread. */
	public void start() throws IOException {
		server = new ServerSocket(requestedPort, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Conn c = new Conn(server.accept());
					conns.add(c);
					if (stopped)
						c.close();
					Thread t = new Thread(c, "chat-server-conn");
					t.setDaemon(true);
					t.start();
				} catch (IOException e) {
					// socket closed by stop(), or one failed accept
				}
			}
		}, "chat-server-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** The port listened on (the one given to the constructor until start() has bound it). */
	public int getPort() {
		return server != null ? server.getLocalPort() : requestedPort;
	}

	/** Closes the listening socket and every connection. */
	public void stop() {
		stopped = true;
		try {
			if (server != null)
				server.close();
		} catch (IOException e) {
			// already closed
		}
		for (Conn c : conns)
			c.close();
		stoppedLatch.countDown();
	}

	// ---- requests (all run holding lock) ----

	private void handle(Conn c, byte[] body) {
		int end = 0;
		while (end < body.length && body[end] != 0x02)
			end++;
		String[] f = new String(body, 0, end, StandardCharsets.UTF_8).split("\0", -1);
		byte[] data = Arrays.copyOfRange(body, Math.min(end + 1, body.length), body.length); // file data after 0x02
		int tag;
		try {
			tag = Integer.parseInt(f[0].trim());
		} catch (NumberFormatException e) {
			c.close(); // not this protocol
			return;
		}
		Account me = c.account;
		if (me == null && tag != 11 && tag != 1 && tag != 17) {
			fail(c, tag, 9, "Not logged in.");
			return;
		}

		switch (tag) {
			case 11: { // register: number, pin, nickname
				String number = field(f, 1);
				if (number.isEmpty())
					fail(c, tag, 4, "Please enter a mobile number.");
				else if (accounts.containsKey(number))
					fail(c, tag, 5, "This number is already registered.");
				else {
					Account a = new Account(number, field(f, 2), field(f, 3));
					accounts.put(number, a);
					putProfile(a, "fullname", a.nickname);
					login(c, tag, a);
				}
				break;
			}
			case 1: { // login: number, pin
				Account a = accounts.get(field(f, 1));
				if (a == null)
					fail(c, tag, 3, "Unknown mobile number.");
				else if (!a.pin.equals(field(f, 2)))
					fail(c, tag, 3, "Wrong PIN.");
				else
					login(c, tag, a);
				break;
			}
			case 2: // logout
				logout(c);
				answer(c, tag);
				break;
			case 3: // contact list
				answer(c, tag, listRecords(me));
				break;
			case 6: { // invite: number, nickname, group
				Account to = accounts.get(field(f, 1));
				if (to == null)
					fail(c, tag, 6, "Unknown mobile number.");
				else if (to == me)
					fail(c, tag, 6, "You cannot add yourself.");
				else if (me.contacts.containsKey(to.number))
					fail(c, tag, 6, "Already on your list.");
				else {
					to.invites.put(me.number, new Entry(field(f, 2), field(f, 3)));
					answer(c, tag);
					pushList(to);
				}
				break;
			}
			case 4: { // accept invite: inviter number, nickname, group
				Entry invite = me.invites.remove(field(f, 1));
				if (invite == null) {
					fail(c, tag, 7, "No such invite.");
					break;
				}
				Account from = accounts.get(field(f, 1));
				from.invites.remove(me.number); // a crossing invite the other way is settled too
				me.contacts.put(from.number, new Entry(field(f, 2), field(f, 3)));
				from.contacts.put(me.number, invite);
				answer(c, tag);
				pushList(me);
				pushList(from);
				if (me.conn != null)
					me.conn.send(packet(7, "0", presenceRecord(from)));
				if (from.conn != null)
					from.conn.send(packet(7, "0", presenceRecord(me)));
				break;
			}
			case 5: // reject invite: inviter number
				if (me.invites.remove(field(f, 1)) == null)
					fail(c, tag, 7, "No such invite.");
				else {
					answer(c, tag);
					pushList(me);
				}
				break;
			case 10: { // message: recipient (a contact, a room or a network address), text, type
				Room room = rooms.get(field(f, 1));
				Account to = accounts.get(field(f, 1));
				Network net = networks.get(field(f, 1)), mine = net != null ? me.networks.get(net.row) : null;
				if (room != null ? !room.members.contains(me.number)
						: net != null ? mine == null || !mine.on || net.owner == me
						: to == null || !me.contacts.containsKey(to.number)) {
					fail(c, tag, 8, "Unknown contact.");
					break;
				}
				String text = field(f, 2), type = Integer.toString(number(field(f, 3)));
				answer(c, tag);
				if (room != null)
					roomMessage(room, me, type, "<" + me.nickname + ">\n" + text);
				else if (net != null)
					deliver(net, mine.address, type, text);
				else
					deliver(to, me.number, type, text);
				break;
			}
			case 26: // profile
				answer(c, tag, profileRecord(me));
				break;
			case 60: { // register on a network: row, id, password, nickname
				int row = number(field(f, 1));
				Network taken = networks.get(field(f, 2) + "%" + row + "@gateway");
				if (row < 2 || row >= NETWORKS.length)
					fail(c, tag, 11, "Unknown network.");
				else if (field(f, 2).isEmpty())
					fail(c, tag, 11, "Please enter your ID.");
				else if (taken != null && taken.owner != me)
					fail(c, tag, 11, "This ID is already registered.");
				else {
					answer(c, tag);
					if (me.networks.containsKey(row))
						forget(me.networks.get(row)); // one account per row: the new one replaces it
					Network n = new Network(me, row, field(f, 2), field(f, 3), field(f, 4));
					me.networks.put(row, n);
					networks.put(n.address, n);
					pushNetworkLists(row, me);
				}
				break;
			}
			case 61: { // log in on a network: row, id, password
				Network n = networks.get(field(f, 2) + "%" + number(field(f, 1)) + "@gateway");
				if (n == null || n.owner != me)
					fail(c, tag, 12, "Unknown ID.");
				else if (!n.password.equals(field(f, 3)))
					fail(c, tag, 12, "Wrong password.");
				else {
					answer(c, tag);
					if (!n.on) {
						n.on = true;
						pushList(me);
						pushNetworkPresence(n);
						for (Waiting w : n.waiting)
							c.send(message(w.sender, w.sent, w.type, sign(me, w.type, w.text)));
						n.waiting.clear();
					}
				}
				break;
			}
			case 62: { // log out of a network: row
				Network n = me.networks.get(number(field(f, 1)));
				if (n == null || !n.on)
					fail(c, tag, 12, "Not logged in on this network.");
				else {
					answer(c, tag);
					networkLogout(n);
				}
				break;
			}
			case 63: { // unregister from a network: row
				Network n = me.networks.get(number(field(f, 1)));
				if (n == null)
					fail(c, tag, 12, "Unknown ID.");
				else {
					answer(c, tag);
					forget(n);
					pushNetworkLists(n.row, me);
				}
				break;
			}
			case 27: { // files: op, then its fields; send and forward carry the file after 0x02
				String op = field(f, 1);
				if (op.equals("send") || op.equals("forward")) { // recipient, name, mime type, flags
					Account to = accounts.get(field(f, 2));
					if (to == null || !to.contacts.containsKey(me.number)) {
						c.send(files("8\1Unknown contact."));
						break;
					}
					StoredFile file = new StoredFile(++fileCount, me.number, field(f, 3), field(f, 4), number(field(f, 5)), data);
					to.files.put(file.id, file);
					c.send(files("0", chunk(op.equals("send") ? 10 : 11)));
					if (to.conn != null)
						offer(to, file);
					break;
				}
				StoredFile file = me.files.get(longNumber(field(f, 2))); // file id
				if (!op.equals("get") && !op.equals("done") && !op.equals("reject"))
					c.send(files("1\1Unknown request."));
				else if (file == null && !op.equals("done")) // done only tells how a download ended
					c.send(files("10\1No such file."));
				else if (op.equals("get")) {
					CRC32 crc = new CRC32();
					crc.update(file.data);
					c.send(files("0", chunk(8, file.id, 0, file.data.length, (int) crc.getValue(), file.data)));
				} else { // done (id, result: 0 ok) or reject (id)
					if (file != null && (op.equals("reject") || number(field(f, 3)) == 0))
						me.files.remove(file.id);
					c.send(files("0"));
				}
				break;
			}
			case 45: // add members: room, numbers
			case 46: // members: room
			case 47: { // leave: room
				Room room = rooms.get(field(f, 1));
				if (room == null || !room.members.contains(me.number)) {
					fail(c, tag, 8, "Unknown contact.");
					break;
				}
				if (tag == 46) {
					List<String> records = new ArrayList<String>();
					for (String number : room.members)
						records.add(accounts.get(number).nickname + "\1" + number);
					answer(c, tag, records.toArray(new String[0]));
				} else if (tag == 45) {
					answer(c, tag, "");
					List<String> added = new ArrayList<String>();
					for (int i = 2; i < f.length; i++)
						if (accounts.containsKey(f[i]) && room.members.add(f[i]))
							added.add(f[i]);
					if (!added.isEmpty())
						pushRooms(room.members);
					for (String number : added) {
						Account joined = accounts.get(number);
						roomMessage(room, joined, "1", joined.nickname + " has joined");
					}
				} else {
					answer(c, tag, "");
					room.members.remove(me.number);
					if (room.members.isEmpty())
						rooms.remove(room.address);
					pushRooms(Collections.singleton(me.number));
					pushRooms(room.members);
					roomMessage(room, null, "1", me.nickname + " has left");
				}
				break;
			}
			case 41: // presence: status, mood
				me.status = number(field(f, 1));
				me.mood = number(field(f, 2));
				answer(c, tag);
				pushPresence(me);
				break;
			case 17: // poll
				answer(c, tag);
				break;
			default:
				fail(c, tag, 1, "Unknown request.");
				break;
		}
	}

	/** Logs c in as a (after a good register or login), answers the request and sends the login pushes. */
	private void login(Conn c, int tag, Account a) {
		if (c.account != null)
			logout(c); // this connection was logged in as someone (or the same one) before
		Conn old = a.conn;
		if (old != null) {
			old.account = null; // its close is no logout: the account stays logged in here
			old.send(packet(1, "40", ""));
			old.close();
		}
		c.account = a;
		a.conn = c;
		a.status = 1;
		a.mood = 0;
		a.key = sessionKey();

		answer(c, tag, a.key);
		c.send(packet(26, "0", profileRecord(a)));
		c.send(packet(3, "0", listRecords(a)));
		if (roomRecords(a).length > 0)
			c.send(packet(51, "0", roomRecords(a)));
		if (!a.contacts.isEmpty()) {
			List<String> presence = new ArrayList<String>();
			for (String number : a.contacts.keySet())
				presence.add(presenceRecord(accounts.get(number)));
			c.send(packet(7, "0", presence.toArray(new String[0])));
		}
		for (Waiting w : a.waiting)
			c.send(message(w.sender, w.sent, w.type, sign(a, w.type, w.text)));
		a.waiting.clear();
		for (StoredFile file : a.files.values())
			if (!file.offered)
				offer(a, file);
		if (keptData != null)
			c.send(files("0", chunk(1, keptKey, keptName, (byte) 0, keptData.length, keptData)));
		pushPresence(a);
	}

	/** Logs the connection's account out (request 2 or a dropped connection), and out of its networks, and tells its contacts. */
	private void logout(Conn c) {
		Account a = c.account;
		if (a == null)
			return;
		c.account = null;
		if (a.conn == c) {
			a.conn = null;
			a.status = 0;
			a.mood = 0;
			pushPresence(a);
			for (Network n : a.networks.values())
				if (n.on)
					networkLogout(n);
		}
	}

	/** Logs a network account out: the others on its row see it offline, its owner's list loses the row's users. */
	private void networkLogout(Network n) {
		n.on = false;
		pushNetworkPresence(n);
		pushList(n.owner);
	}

	/** Unregisters a network account (logging it out first); the caller pushes the row's lists. */
	private void forget(Network n) {
		if (n.on)
			networkLogout(n);
		n.owner.networks.remove(n.row);
		networks.remove(n.address);
	}

	// ---- records and pushes ----

	/** Contact list records of owner: pending invites to it first (type 13), then its contacts. */
	private String[] listRecords(Account owner) {
		List<String> records = new ArrayList<String>();
		for (String inviter : owner.invites.keySet())
			records.add("\1" + inviter + "\1" + accounts.get(inviter).nickname + "\1" + "0\1" + "13\1" + "0\1\1" + "1");
		for (Map.Entry<String, Entry> e : owner.contacts.entrySet()) {
			Account contact = accounts.get(e.getKey());
			Entry how = e.getValue();
			records.add(how.group + "\1" + contact.number + "\1" + how.nickname + "\1" + status(contact) + "\1" + "0\1"
					+ mood(contact) + "\1\1" + "1");
		}
		for (Network mine : owner.networks.values()) // then the users of each network owner is logged in on
			if (mine.on)
				for (Network n : networks.values())
					if (n.row == mine.row && n.owner != owner)
						records.add(NETWORKS[n.row] + "\1" + n.address + "\1" + n.nickname + "\1" + (n.on ? 1 : 0) + "\1"
								+ (n.row >= 4 ? n.row + 15 : 2) + "\1" + "0\1\1" + "1");
		return records.toArray(new String[0]);
	}

	/** The profile record (tag 26): number, "", then key, value, "" for each key with a value. */
	private static String profileRecord(Account a) {
		StringBuilder sb = new StringBuilder(a.number).append('\1');
		for (Map.Entry<String, String> e : a.profile.entrySet())
			sb.append('\1').append(e.getKey()).append('\1').append(e.getValue()).append('\1');
		return sb.toString();
	}

	/** Sets a profile value (an empty one removes the key) and lastmodified, which grows with every change. */
	private static void putProfile(Account a, String key, String value) {
		if (value.isEmpty())
			a.profile.remove(key);
		else
			a.profile.put(key, value);
		if (!key.equals("lastmodified")) {
			String last = a.profile.get("lastmodified");
			long previous = last != null ? longNumber(last) : 0;
			a.profile.put("lastmodified", Long.toString(Math.max(System.currentTimeMillis(), previous + 1)));
		}
	}

	private static String presenceRecord(Account a) {
		return a.number + "\1" + status(a) + "\1" + mood(a) + "\1\1";
	}

	/** What others see: the account's status and mood while logged in, 0 and 0 while logged out. */
	private static int status(Account a) { return a.conn != null ? a.status : 0; }
	private static int mood(Account a) { return a.conn != null ? a.mood : 0; }

	private void pushList(Account a) {
		if (a.conn != null)
			a.conn.send(packet(3, "0", listRecords(a)));
	}

	/** Sends a's current presence to each of its contacts who is logged in. */
	private void pushPresence(Account a) {
		byte[] body = packet(7, "0", presenceRecord(a));
		for (String number : a.contacts.keySet()) {
			Conn to = accounts.get(number).conn;
			if (to != null)
				to.send(body);
		}
	}

	/** The accounts other than except that are logged in on this network row. */
	private List<Account> usersOn(int row, Account except) {
		List<Account> users = new ArrayList<Account>();
		for (Network n : networks.values())
			if (n.row == row && n.on && n.owner != except)
				users.add(n.owner);
		return users;
	}

	/** Sends a network account's presence (status 1 or 0) to the others logged in on its row. */
	private void pushNetworkPresence(Network n) {
		byte[] body = packet(7, "0", n.address + "\1" + (n.on ? 1 : 0) + "\1" + "0\1\1");
		for (Account a : usersOn(n.row, n.owner))
			a.conn.send(body);
	}

	/** Sends a fresh list to the others logged in on a row whose users changed. */
	private void pushNetworkLists(int row, Account except) {
		for (Account a : usersOn(row, except))
			pushList(a);
	}

	/** Sends a message (tag 9) to a logged-in recipient now, else keeps it for its next login. */
	private void deliver(Account to, String sender, String type, String text) {
		if (to.conn != null)
			to.conn.send(message(sender, now(), type, sign(to, type, text)));
		else
			to.waiting.add(new Waiting(sender, text, type, now()));
	}

	/** Sends a message to a network account logged in now, else keeps it for its next login on that network. */
	private void deliver(Network to, String sender, String type, String text) {
		if (to.on)
			to.owner.conn.send(message(sender, now(), type, sign(to.owner, type, text)));
		else
			to.waiting.add(new Waiting(sender, text, type, now()));
	}

	/** A message from the room to every member except one (null: to all). */
	private void roomMessage(Room room, Account except, String type, String text) {
		for (String number : room.members)
			if (except == null || !number.equals(except.number))
				deliver(accounts.get(number), room.address, type, text);
	}

	/** Room list records (tag 51) of the rooms a is in. */
	private String[] roomRecords(Account a) {
		List<String> records = new ArrayList<String>();
		for (Room room : rooms.values())
			if (room.members.contains(a.number))
				records.add(room.address + "\1" + room.name + "\1" + "14\1" + "0\1" + "1\1" + room.members.size() + " members");
		return records.toArray(new String[0]);
	}

	/** Sends a fresh room list to each of these accounts that is logged in. */
	private void pushRooms(Collection<String> numbers) {
		for (String number : numbers) {
			Account a = accounts.get(number);
			String[] records = roomRecords(a);
			if (a.conn != null)
				a.conn.send(packet(51, "0", records.length > 0 ? records : new String[] {""}));
		}
	}

	/** Pushes the offer (chunk 6) of a file to its logged-in recipient. */
	private static void offer(Account to, StoredFile file) {
		file.offered = true;
		to.conn.send(files("0", chunk(6, file.id, file.sender, file.data.length, file.name, file.mime, file.date, file.name, "",
				file.flags)));
	}

	/**
	 * For type 7 only: each "::body:" block whose body starts with "op=cmd" and has no "|id=" gets "|id=" and the
	 * CRC-32 of (the recipient's session key body + body + the recipient's number) appended to its body.
	 */
	private static String sign(Account to, String type, String text) {
		if (!type.equals("7"))
			return text;
		StringBuilder sb = new StringBuilder();
		int done = 0, at = 0, open, close;
		while ((open = text.indexOf("::", at)) >= 0 && (close = text.indexOf(':', open + 2)) >= 0) {
			String body = text.substring(open + 2, close);
			if (body.startsWith("op=cmd") && !body.contains("|id=")) {
				CRC32 crc = new CRC32();
				crc.update((to.key.substring(2) + body + to.number).getBytes(StandardCharsets.UTF_8));
				sb.append(text, done, close).append("|id=").append(crc.getValue());
				done = close;
			}
			at = close + 1;
		}
		return sb.append(text, done, text.length()).toString();
	}

	// ---- wire helpers ----

	private static byte[] packet(int tag, String status, String... records) {
		StringBuilder sb = new StringBuilder().append(tag).append('\0').append(status);
		for (String r : records)
			sb.append('\0').append(r);
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] message(String sender, long time, String type, String text) {
		return packet(9, "0", sender + "\1" + time + "\1" + type, text);
	}

	private static void answer(Conn c, int tag, String... records) {
		c.send(packet(tag, "0", records));
	}

	private static void fail(Conn c, int tag, int status, String text) {
		c.send(packet(tag, status + "\1" + text));
	}

	/** A file message (tag 27): the status, a 0 byte, then binary chunks. */
	private static byte[] files(String status, byte[]... chunks) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] head = ("27\0" + status + "\0").getBytes(StandardCharsets.UTF_8);
		b.write(head, 0, head.length);
		for (byte[] chunk : chunks)
			b.write(chunk, 0, chunk.length);
		return b.toByteArray();
	}

	/** A binary chunk: type, payload length, payload (Long, Integer, Byte, String as writeUTF, byte[] as is). */
	private static byte[] chunk(int type, Object... values) {
		try {
			ByteArrayOutputStream payload = new ByteArrayOutputStream();
			DataOutputStream p = new DataOutputStream(payload);
			for (Object v : values) {
				if (v instanceof Long)
					p.writeLong((Long) v);
				else if (v instanceof Integer)
					p.writeInt((Integer) v);
				else if (v instanceof Byte)
					p.writeByte((Byte) v);
				else if (v instanceof String)
					p.writeUTF((String) v);
				else
					p.write((byte[]) v);
			}
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(b);
			out.writeByte(type);
			out.writeInt(payload.size());
			payload.writeTo(out);
			return b.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e); // a string longer than writeUTF takes
		}
	}

	private static String field(String[] f, int i) { return i < f.length ? f[i] : ""; }

	/** A decimal field; a missing or malformed one counts as 0. */
	private static int number(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static long longNumber(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static long now() { return System.currentTimeMillis() / 1000; }

	/** "10" (the body's length in hex) and 16 random lowercase hex digits. */
	private String sessionKey() {
		StringBuilder sb = new StringBuilder("10");
		for (int i = 0; i < 16; i++)
			sb.append(Character.forDigit(random.nextInt(16), 16));
		return sb.toString();
	}

	/** Creates a room with these members (unknown numbers are skipped) and returns its address; null if none is known. */
	public String createRoom(String name, String... numbers) {
		synchronized (lock) {
			Room room = new Room("room" + (roomCount + 1) + "@rooms", name);
			for (String number : numbers)
				if (!accounts.containsKey(number))
					System.out.println("unknown number skipped: " + number);
				else
					room.members.add(number);
			if (room.members.isEmpty()) {
				System.out.println("room not created: no known members");
				return null;
			}
			roomCount++;
			rooms.put(room.address, room);
			System.out.println("room " + room.address + " created");
			pushRooms(room.members);
			return room.address;
		}
	}

	/** Sets a profile value of an account (an empty value removes it) and pushes the profile (26) to it if logged in. */
	public void setProfile(String number, String key, String value) {
		synchronized (lock) {
			Account a = accounts.get(number);
			if (a == null) {
				System.out.println("unknown number: " + number);
				return;
			}
			putProfile(a, key, value);
			if (a.conn != null)
				a.conn.send(packet(26, "0", profileRecord(a)));
		}
	}

	/** The file every login gets after its waiting offers, as chunk 1 (key, name, keep); null data: none. */
	public void setKeptFile(String key, String name, byte[] data) {
		synchronized (lock) {
			keptKey = key;
			keptName = name;
			keptData = data;
		}
	}

	// ---- console ----

	/** Arguments: port (default 9119), then optionally a file every login gets to keep on the phone. */
	public static void main(String[] args) throws IOException {
		ChatServer server = new ChatServer(args.length > 0 ? Integer.parseInt(args[0]) : 9119);
		if (args.length > 1) {
			File file = new File(args[1]);
			server.setKeptFile("splash", file.getName(), Files.readAllBytes(file.toPath()));
		}
		server.start();
		System.out.println("chat server on 127.0.0.1:" + server.getPort());

		BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = console.readLine()) != null) {
			String[] cmd = line.trim().split("\\s+");
			switch (cmd[0]) {
				case "":
					break;
				case "quit":
					server.stop();
					return;
				case "profile": {
					String[] words = line.trim().split("\\s+", 4); // the value is the rest of the line
					if (words.length < 3)
						System.out.println("usage: profile <number> <key> <value...>");
					else
						server.setProfile(words[1], words[2], words.length > 3 ? words[3] : "");
					break;
				}
				case "room":
					if (cmd.length < 2)
						System.out.println("usage: room <name> <number> <number> ...");
					else
						server.createRoom(cmd[1], Arrays.copyOfRange(cmd, 2, cmd.length));
					break;
				default:
					System.out.println("unknown command: " + cmd[0] + " (commands: room, profile, quit)");
					break;
			}
		}

		// no more console input: go on serving until the process is ended
		try {
			server.stoppedLatch.await();
		} catch (InterruptedException e) {
			server.stop();
		}
	}
}
