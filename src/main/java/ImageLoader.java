/** The requests the client sends to the chat server (see Connection for their form) **/
public final class ImageLoader
{
	static void register(String number, String pin, String nickname)
	{
		Connection.send(11, new String[]{number, pin, nickname}, null, null, null);
	}

	static void login(String number, String pin)
	{
		Connection.send(1, new String[]{number, pin}, null, null, null);
	}

	static void logout()
	{
		Connection.send(2, new String[0], null, null, null);
	}

	static void invite(String number, String nickname, String group)
	{
		Connection.send(6, new String[]{number, nickname, group}, null, null, null);
	}

	static void answerInvite(Contact inviter, boolean accept, String nickname, String group)
	{
		Connection.send(accept ? 4 : 5, new String[]{inviter.address, nickname, group}, null, null, inviter);
	}

	/** Room requests: 45 adds members (the room, then their numbers), 46 asks for its members, 47 leaves it **/
	static void room(int tag, String[] fields, Page screen)
	{
		Connection.send(tag, fields, null, null, screen);
	}

	/** Requests for an account on another network, its service row first: 60 register, 61 log in, 62 log out, 63 unregister **/
	static void network(int tag, String[] fields)
	{
		Connection.send(tag, fields, null, null, null);
	}

	static void setPresence(int status, int mood)
	{
		Connection.send(41, new String[]{Integer.toString(status), Integer.toString(mood)}, null, null, null);
	}

	public static void sendMessage(Contact contact, String text, int type)
	{
		Connection.send(10, new String[]{contact.address, text, Integer.toString(type)}, null, null, contact);
	}

	/** Asks a service for its menu, which it sends as a message **/
	public static void load(Contact contact, String text)
	{
		sendMessage(contact, text, 1);
	}

	/** Asks for a file a message names, which comes as a binary chunk **/
	public static void load(String address, String name, int kind)
	{
		Connection.send(27, new String[]{"load", address, name, Integer.toString(kind)}, null, null, null);
	}

	/** Asks again for the profile, which changed on the server **/
	public static void refreshImages()
	{
		Connection.send(26, new String[0], null, null, null);
	}

	/** Tells the server how a download ended (0 when it did) **/
	public static void notifyDownload(long fileId, int result)
	{
		MainCanvas.instance.hideProgress();
		Connection.send(27, new String[]{"done", Long.toString(fileId), Integer.toString(result)}, null, null, null);
	}

	/** Sends a file on to a contact; the server offers it to them as from this user **/
	public static void forwardMessage(FileAttachment file, Contact to)
	{
		FileAttachment copy = file.copy();
		copy.owner = to;
		Connection.send(27, new String[]{"forward", to.address, file.fileName, file.mimeType, Integer.toString(file.flags)}, file.data, null, copy);
	}

	static void sendFile(FileAttachment file)
	{
		Connection.send(27, new String[]{"send", file.owner.address, file.fileName, file.mimeType, Integer.toString(file.flags)}, file.data, null, file);
	}

	/** Fetches a file offered; its data comes as chunk 8, which replaces the offer's message **/
	static void download(FileAttachment file, ChatMessage offer)
	{
		Connection.send(27, new String[]{"get", Long.toString(file.fileId)}, null, null, offer);
	}

	static void rejectFile(FileAttachment file)
	{
		Connection.send(27, new String[]{"reject", Long.toString(file.fileId)}, null, null, null);
	}
}
