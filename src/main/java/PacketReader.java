import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class PacketReader
{
	// state variables
	public boolean active;
	public int status;
	public String statusText;

	// first command tag, current command tag and binary sub-command
	int type;
	public int tag;
	byte subType;

	// stores record data
	String[] records;
	Vector payload;
	Object context;

	// receives downloaded files, if set
	CommandHandler handler;

	// read position and end of the current block
	int bytesRead, limit;

	/**
	 * Default ctor for Mxit command.
	 */
	public PacketReader()
	{
		reset(0, null, null);
	}

	/**
	 * Ctor with user's protocol command.
	 * 
	 * @param tag command tag about to execute
	 */
	public PacketReader(int tag, Vector data, Object dataContext)
	{
		reset(tag, data, dataContext);
	}

	/**
	 * Reset is internal and called from the constructors.
	 * 
	 * @param tag command tag about to execute
	 */
	private void reset(int tag, Vector data, Object dataContext)
	{
		this.active = true;
		this.status = 0;
		this.statusText = "";

		// set data
		this.type = tag;
		this.payload = data;
		this.context = dataContext;

		// reset fields
		this.subType = 0;
	}

	/**
	 * Get one field's data from a particular record.
	 * 
	 * @param resultIndex index of the protocol record to search
	 * @param fieldIndex field index within the record to return
	 * @return field text, or an empty string on failure
	 */
	public final String getField(int resultIndex, int fieldIndex)
	{
		try
		{
			return MXit.splitString(records[resultIndex], '\u0001')[fieldIndex];
		}
		catch (Exception e)
		{
			// on failure return an empty string
			return "";
		}
	}

	/**
	 * 
	 * @param resultIndex index of the protocol record to search
	 * @param fieldIndex field index within the record to return
	 * @return integer data representation
	 */
	public final int getIntField(int resultIndex, int fieldIndex)
	{
		try
		{
			// return int
			return Integer.parseInt(MXit.splitString(records[resultIndex], '\u0001')[fieldIndex]);
		}
		catch (Exception e)
		{
			// on failure return zero
			return 0;
		}
	}

	/**
	 * 
	 * @param resultIndex  index of the protocol record to search
	 * @param fieldIndex field index within the record to return
	 * @return boolean data representation
	 */
	public final boolean getBoolField(int resultIndex, int fieldIndex)
	{
		try
		{
			return getField(resultIndex, fieldIndex).equals("1");
		}
		catch (Exception e)
		{
			// on failure return false
			return false;
		}
	}

	public final void applyProfile()
	{
		String[] fields = MXit.splitString(records[1], '\u0001');

		for (int i = 2; i < fields.length; i++)
		{
			String key = fields[i];

			if (i + 1 < fields.length && !"".equals(fields[i + 1]))
			{
				if ("statusmsg".equals(key))
				{
					MXit.statusMessage = getField(1, ++i);
				}

				else if ("gender".equals(key))
				{
					MXit.gender = getIntField(1, ++i);
				}

				else if ("hidenumber".equals(key))
				{
					MXit.hideNumber = getBoolField(1, ++i);
				}

				else if ("fullname".equals(key))
				{
					MXit.setCurrentFullName(getField(1, ++i));
				}

				else if ("lastmodified".equals(key))
				{
					long time = getLongField(1, ++i);
					if (MXit.lastSyncTime != time)
						ImageLoader.refreshImages();
					MXit.lastSyncTime = time;
				}

				else if ("birthdate".equals(key))
				{
					MXit.birthYear = getField(1, ++i).substring(0, 4);
				}
				else if ("title".equals(key))
				{
					MXit.profileTitle = getField(1, ++i);
				}
				else if ("firstname".equals(key))
				{
					MXit.firstName = getField(1, ++i);
				}
				else if ("lastname".equals(key))
				{
					MXit.lastName = getField(1, ++i);
				}
				else if ("email".equals(key))
				{
					MXit.email = getField(1, ++i);
				}
				else
				{
					continue;
				}

				// skip the value
				i++;
			}
		}

		// redraw because account data changed
		MainCanvas.repaintScreen();

		MXit.markUnsaved();
	}

	/**
	 * Find the payload record type specified and then return a specified field
	 * from the found record. An empty string is returned if the field
	 * type could not be found in any of the records.
	 * 
	 * @param type filter type for records to look for
	 * @param field field index to return from specified record type
	 * @return field data, or an empty string if field could not be found
	 */
	public final String findRecordField(int type, int field)
	{
		try
		{
			// process each payload record
			for (int i = 4; i < records.length; i++)
			{
				String[] fields = MXit.splitString(records[i], '\u0001');
				int fieldType = (fields.length < 4) ? 2 : Integer.parseInt(fields[3]);

				if (fieldType == type)
				{
					switch (field)
					{
						case 2:
							return fields[0];
							
						case 6:
							return fields[1];
							
						case 9:
							return fields[2];
							
						default:
							break;
					}
				}
			}
		}
		catch (Exception e)
		{
			// ignore malformed records
		}

		// failed to find the field
		return "";
	}

	/**
	 * Parse contacts from the payload about to be traversed. The records 1..x
	 * all contain information about 1 contact. All the fields are parsed out
	 * and returned in a list.
	 * 
	 * @return list of contacts parsed from the payload 
	 */
	public final Vector parseContacts()
	{
		Vector contacts = new Vector();

		// parse payload records
		for (int i = 1; i < records.length; i++)
		{
			// ignore empty lines
			if (records[i].trim().equals(""))
			{
				continue;
			}

			String[] fields = MXit.splitString(records[i], '\u0001');

			try
			{
				Contact contact = new Contact();

				// recipient status record
				if (tag == 7)
				{
					contact.address = fields[0];
					contact.status = Byte.parseByte(fields[1]);
					contact.mood = Byte.parseByte(fields[2]);
					
					// if an alias is specified, update the known contact with that address
					if (!"".equals(fields[4]))
					{
						Contact alias = Contact.findByAddress(contact.address);
						if (alias != null && !fields[4].equals(alias.alias))
						{
							alias.alias = fields[4];

							// store alias under which name they are actually listed
							if (alias.hasMenu())
								alias.getMenu().addMessage(alias.displayName + " is now " + fields[4], -1);
						}
					}
					
					// one day before Long.MAX_VALUE
					contact.lastUpdated = 9223372036768375807L;
					
					// leave display name blank
					contact.displayName = "";
					
					// leave name blank - fill in later if required
					contact.group = "";
				}

				// contact list record
				else
				{
					contact.group = fields[0];
					contact.address = fields[1];
					contact.displayName = fields[2];
					contact.status = Byte.parseByte(fields[3]);
					contact.type = Byte.parseByte(fields[4]);
					contact.mood = Byte.parseByte(fields[5]);

					// require a non-empty eighth field
					fields[7].charAt(0);
					
					contact.init();
				}

				contacts.addElement(contact);
			}
			catch (Exception e)
			{
				// skip corrupt entries
			}
		}

		return contacts;
	}

	/**
	 * Read one message text entry from protcol results.
	 * 
	 * @return corresponding ChatMessage, or null for failure
	 */
	public final ChatMessage parseEntry()
	{
		ChatMessage item = null;

		if (records.length >= 3)
		{
			// parse header
			String[] hdr = MXit.splitString(records[1], '\u0001');
			int time = Integer.parseInt(hdr[1]);
			byte messageType = Byte.parseByte(hdr[2]);

			Contact contact = Contact.findByAddress(hdr[0]);

			// make sure we got a contact
			if (contact != null)
			{
				item = new ChatMessage(contact, time, messageType, records[2]);

				// title and flags are optional
				try
				{
					item.title = hdr[3];
					item.flags = Short.parseShort(hdr[4]);
				}
				catch (Exception e)
				{
					// IGNORE
				}
			}
		}

		return item;
	}

	/**
	 * Parse group chat list from payload. The records 1..x all contain
	 * information about 1 group. All the fields are parsed out and returned
	 * in a list.
	 * 
	 * @return list of contacts parsed from the payload 
	 */
	public final Vector parseList()
	{
		Vector groups = new Vector();

		for (int i = 1; i < records.length; i++)
		{
			// ignore empty lines
			if (records[i].trim().equals(""))
				continue;

			String[] fields = MXit.splitString(records[i], '\u0001');
			int entryType = Integer.parseInt(fields[2]);
			
			groups.addElement(new Contact("", fields[0], fields[1], -2, entryType, 
					(14 == entryType ? fields[5] : null), Integer.parseInt(fields[3]) == 1));
		}

		return groups;
	}
	
	public final Contact getChatContext()
	{
		Contact chat = null;
		
		if (context != null && context instanceof Contact)
			chat = (Contact)context;
		
		return chat;
	}

	/*
	 * Setters
	 */

	/**
	 * Set the status code and message of the packet.
	 * 
	 * @param code
	 *            status code for the UI
	 * @param text
	 *            text for status code
	 */
	final void setStatus(int code, String text)
	{
		this.active = (code == 0);
		this.status = code;

		// set the message
		if (code == 0)
			this.statusText = "";
		else if (code == 40)
			this.statusText = "You have signed in to MXit on another mobile and cannot continue this session.";
		else if (code == -2)
			this.statusText = "Connection failure. Click 'Help' for more information.";
		else
			this.statusText = text;
	}

	/**
	 * Test if the packet is a ready-type packet.
	 * 
	 * @return boolean
	 */
	public final boolean isReadyType()
	{
		return (type == 0x0B || type == 1);
	}

	/*
	 * Binary to string parsing (used by file upload\download)
	 */
	private final void skipData(DataInputStream din, int nbytes)
	{
		try
		{
			int diff = nbytes, count = 1;
			while (diff > 0 && count > 0)
			{
				count = din.skipBytes(diff);
				bytesRead += count;
				diff -= count;
			}
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}

	/**
	 * Text-only reader. Strings end with a \0 byte, the end of the stream or
	 * the end of the current block.
	 * 
	 * @param fin source stream to read from
	 * @param line unused
	 * @return single string read from source
	 * @throws IOException
	 */
	private String readString(InputStream fin, int line) throws IOException
	{
		StringBuffer temp = new StringBuffer();
		boolean done = false;

		while (!done)
		{
			int val = fin.read();
			bytesRead++;

			// check for end if string has ended
			if (val == -1 || val == '\0')
			{
				done = true;
			}
			else
			{
				// normal char - copy and continue
				temp.append((char) val);

				// force end if we read up to the limit
				if (bytesRead >= limit)
					done = true;
			}
		}

		// return buffer
		return temp.toString();
	}

	/**
	 * Read a command byte from an InputStream.
	 * 
	 * @param din
	 * @return
	 */
	private final byte readByte(InputStream din)
	{
		try
		{
			bytesRead++;
			return (byte) din.read();
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}

	/**
	 * Read 32-bit integer from a DataInputStream.
	 * 
	 * @param din
	 * @return
	 */
	private final int readInt32(DataInputStream din)
	{
		try
		{
			bytesRead += 4;
			return din.readInt();
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}

	/**
	 * Read a 64-bit integer from a DataInputStream.
	 * 
	 * @param din
	 * @return
	 */
	private final long readLong(DataInputStream din)
	{
		try
		{
			bytesRead += 8;
			return din.readLong();
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}

	/**
	 * Read a UTF string from a DataInputStream.
	 * 
	 * @param din
	 * @return
	 */
	private final String readUtf(DataInputStream din)
	{
		try
		{
			String text = din.readUTF();
			bytesRead += MXit.utf8Length(text);
			return text;
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}

	/**
	 * Allocate a buffer for data that must lie within the current block.
	 * 
	 * @param nbytes
	 * @return
	 */
	private final byte[] allocate(int nbytes)
	{
		if (nbytes < 0 || nbytes > limit - bytesRead)
			throw new IllegalArgumentException("Invalid data length");
		return new byte[nbytes];
	}

	/**
	 * Read N bytes from a DataInputStream.
	 * 
	 * @param din
	 * @return
	 */
	private final void readBytes(DataInputStream din, byte[] data, int offset, int nbytes)
	{
		try
		{
			din.readFully(data, offset, nbytes);
			bytesRead += nbytes;
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}

	/**
	 * Parse simple header line format and set the status from it.
	 * 
	 * @param line source string to parse
	 */
	private void parseHeader(String line)
	{
		String[] list = MXit.splitString(line, '\u0001');
		// convert status size and error code
		setStatus(Integer.parseInt(list[0]), (list.length > 1 ? list[1] : ""));
	}
	
	/**
	 * Parse all packets of a network message. If the packets match the given
	 * filter, the filter's payload and context are taken over.
	 * 
	 * @param fin source stream to read from
	 * @param size size of data available in the binary stream
	 * @param filter expected command (or null)
	 * @return true if the filter matched
	 */
	public final boolean parse(InputStream fin, int size, PacketReader filter)
	{
		// reset offset - this is a new session
		bytesRead = 0;
		limit = size;
		boolean callbackInstalled = false;

		// reset result codes
		setStatus(0, null);
		try
		{
			// read the packets in this network message
			while (bytesRead < limit)
			{
				// read command tag
				tag = Integer.parseInt(readString(fin, 0));
				
				// record first tag
				if (type == 0)
					type = tag;
				
				if (!callbackInstalled &&
					filter != null &&
					(type == filter.type ||														// general 
					(type == 27 && subType == filter.subType) ||								// binary packet
					(type == 17 && (filter.type == 3 || filter.type == 9 ||
					filter.type == 51 || filter.type == 27))))
				{
					// get expected data
					this.payload = filter.payload;
					this.context = filter.context;
					
					// mark expected command
					callbackInstalled = true;
				}

				// status tag followed by binary commands
				if (tag == 27)
				{
					// next field is a status
					parseHeader(readString(fin, 0));
					
					// process other commands if they exist
					processCommands(new DataInputStream(fin), false);					
				}
				else if (bytesRead < limit)
				{
					// read all remaining data of the entire block
					byte[] buffer = new byte[limit - bytesRead];
					readBytes(new DataInputStream(fin), buffer, 0, buffer.length);
					
					// parse up to 0x02 marker
					int start, end;
					for (end = 0; end < buffer.length; end++)
						if (buffer[end] == 0x02)
							break;
					
					// convert to message string
					String multiline = MXit.fromUtf8Bytes(buffer, 0, end);
					
					// reset limit to be a binary limit if more data is in the buffer to process
					start = end + 1;
					if (start < buffer.length)
					{
						bytesRead = 0;
						limit = buffer.length - start;
						fin = new ByteArrayInputStream(buffer, start, limit);
					}

					// split into records
					records = MXit.splitString(multiline, '\0');
					
					parseHeader(records[0]);
				}
				
				MainCanvas.instance.onPacket(this);
			}
		}
		catch (Exception e)
		{
			setStatus(-2, null);
		}

		return callbackInstalled;
	}

	/*
	 * Filter parsing
	 */
	final byte[] getFirstPart()
	{
		return (byte[])payload.elementAt(0);
	}

	final byte[] getSecondPart()
	{
		return (byte[])payload.elementAt(1);
	}

	/*
	 * Binary command parsing
	 */
	public final void processCommands(DataInputStream din, boolean shortForm)
	{
		boolean cancelled = false;
		while (bytesRead < limit && !cancelled)
		{
			// parse tag, grab length
			subType = readByte(din);
			if (!shortForm && subType == 2)
				break;
			
			int length = readInt32(din);
			int sizePos = bytesRead;

			// parse as recognised tag
			switch (subType)
			{
				case 1:
					{
						// read in key and filename
						String key = readUtf(din);
						String file = readUtf(din);
						byte delete = readByte(din);
						
						// read payload to buffer and refresh cache
						byte[] b = allocate(readInt32(din));
						readBytes(din, b, 0, b.length);
						String stat = "0";
						if (delete == 0)
						{
							// force cache record creation
							MXit.writeRecord(file, b);
						}
						else
						{
							// delete file immediately
							try
							{
								RecordStore.deleteRecordStore(file);
							}
							catch (RecordStoreException rse)
							{
								// swallow error
							}
							stat = Integer.toString(3);
						}
						
						// replace or append the file in the table
						int index = MainCanvas.cachedFiles.indexOf(file);
						if (index == -1)
						{
							MainCanvas.cachedFiles.addElement(key);
							MainCanvas.cachedFiles.addElement(file);
							MainCanvas.cachedFiles.addElement(stat);
						}
						else
						{
							MainCanvas.cachedFiles.setElementAt(key, index - 1);
							MainCanvas.cachedFiles.setElementAt(stat, index - 1 + 2);
						}
						MXit.saveSettings();
						break;
					}

				case 2:	
					{
						byte flags = readByte(din);
						byte slot = readByte(din);
						readInt32(din);
						length -= 6;

						// read image
						byte[] b = allocate(length);
						readBytes(din, b, 0, length);
						MainCanvas.instance.addSplashFrame(MainCanvas.instance.currentSlot, Image.createImage(b,
												0, length),
												flags, slot * 1000);
						break;
					}

				case 3:
					{
						MainCanvas.instance.slotFlags[MainCanvas.instance.currentSlot] = true;
						break;
					}
					
				case 6:
				{
					if (bytesRead < limit)
					{
						// parsing new file notification:
						// "i64 fh, s jid, i32 filesize, s fname, s mimetype, i64 date, s original, s caption, u32 flags"
						long	fileHandle = readLong(din);
						// jid
						String	user = readUtf(din);

						// get the object
						Contact who = Contact.findByAddress(user);
						if (who == null)
							break;
								
						// store the new file data
						FileAttachment data = new FileAttachment(null);
						data.fileId = fileHandle;
						data.owner = who;
						data.fileLength = readInt32(din);						
						data.fileName = readUtf(din);
						data.mimeType = readUtf(din);
						data.timestamp = readLong(din);
						// original name, not used
						readUtf(din); 
						data.caption = readUtf(din);						
						data.flags = readInt32(din);
						
						// cache reference to file
						FileAttachment.register(data, fileHandle);

						if ((data.flags & 0x02) != 0)
						{
							CommandAction cmd = new CommandAction(57);
							cmd.payload = data;
							who.getMenu().handleCommand(cmd);
							break;
						}

						// show the file in the contact's chat
						data.owner.showMenu(new ChatMessage(data));							
					}
					
					break;
				}
				
				case 8:
				{					
					if (bytesRead < limit)
					{
						int			rc = 0;
						long		fileHandle = 0;
						ChatMessage	chat = null;
						FileAttachment file = null;
						String error = "The file could not be downloaded successfully.";
						
						try
						{
							// find corresponding chat message
							if (context != null && context instanceof ChatMessage)
								chat = (ChatMessage)context;

							// extract response from payload
							fileHandle = readLong(din);
							readInt32(din);
							
							// inline size
							int dataLength = readInt32(din);
							if (dataLength == 0)
								dataLength = length - 20;
							
							// file CRC
							int crc = readInt32(din);
							
							byte[] b = allocate(dataLength);
							
							file = FileAttachment.lookup(fileHandle);
							if (file != null && file.cached)
							{
								// read in blocks and update progress
								int size = 0, block;
								while (size < dataLength)
								{
									block = Math.min(1000, dataLength - size);
									readBytes(din, b, size, block);
									// update progress monitor
									MainCanvas.instance.updateProgress(block);
									size += block;
								}
							}
							else
								readBytes(din, b, 0, dataLength);
							
							if (handler != null)
							{
								if (file != null)
									file.detectMimeType(b);
								
								// handoff event
								rc = 0;
								CommandAction cmd = new CommandAction(88);
								cmd.payload = file;
								CommandAction.dispatch(cmd, handler);
							}
							else if (file != null && file.owner != null)
							{
								// attach the data to the file
								file.detectMimeType(b);
								
								if (crc != 0 && crc != (int)MXit.crc32(b))
								{
									rc = 9;																		
								}
								else
								{	
									rc = 0;
									
									// replace the pending chat message (if any) with the file message
									ChatHistoryView menu = file.owner.getMenu();
									int pos = (chat != null) ? chat.discard() : -1;
									chat = new ChatMessage(file);
									
									// add chat to menu
									menu.layoutMessage(file.owner, chat, 2, pos);
									MainCanvas.instance.refreshView();
									
									// 1. if file flags say open now and the menu is shown -> open
									// 2. if autodownload -> open
									if (file.kind() != 0 &&
											(((file.flags & 0x100) != 0 && MainCanvas.currentScreen() == menu) ||
											((file.flags & 0x200) != 0)))
									{
										// so, just open the file
										if ((error = file.open(menu)) != null)
											rc = 8;
									}
								}
							}
							else
								rc = 10;
							
						}
						catch (OutOfMemoryError oome)
						{
							rc = 12;
						}
						catch (Throwable e)
						{
							rc = 11;
							error = "Not enough dynamic memory.";
						}
						
						if (rc != 0)
						{
							FileAttachment.unregister(fileHandle);
							
							ItemList menu = MainCanvas.instance.rootMenu;
							if (file != null && file.owner != null)
								menu = file.owner.getMenu();
							
							MainCanvas.showAlert(error, menu, false);
						}
						
						ImageLoader.notifyDownload(fileHandle, rc);
					}
				}
				break;
					
				case 10:
				{					
					// ensure status is valid
					if (status != 0)
						return;

					FileAttachment file = (FileAttachment)context;
					if (file != null && file.owner != null)
					{
						String text = file.fileName + " sent successfully";
						if (file.owner.type == 11)
						{
							Vector contacts = Contact.getGroupMembers(file.owner.group);
							for (int i = 0; i < contacts.size(); i++)
								((Contact)contacts.elementAt(i)).getMenu().addText(file.owner, text, 4);
						}
						else
						{
							file.owner.getMenu().addText(file.owner, text, 4);
						}
					}

					if (MXit.videoCaptureSupported && CameraCanvas.instance != null)
						CameraCanvas.instance.reset();
					break;
				}
					
				case 11:		
				{
					FileAttachment file = (FileAttachment)context;
					Contact recipient = (file == null) ? null : file.owner;
					if (file != null && recipient != null)
					{
						String text = file.fileName + (recipient.isBroadcast() ? " saved to gallery" : " forwarded successfully");
						recipient.getMenu().addText(recipient, text, 4);
					}

					if (MXit.videoCaptureSupported && CameraCanvas.instance != null)
						CameraCanvas.instance.reset();
				}		
				break;
					
				case 126:
				{
					cancelled = true;
				}
				// falls through to skip the data
				
				default:
					skipData(din, length);
					break;
			}

			// skip incomplete portions
			if ((bytesRead - sizePos) < length)
				skipData(din, length - (bytesRead - sizePos));
		}
	}

	/**
	 * Return field from specified record and convert to Long.
	 * 
	 * @param recordId index to read in the PDU
	 * @param fieldId index to read in the record
	 * @return value of the field, or zero for failure
	 */
	public final long getLongField(int recordId, int fieldId)
	{
		try
		{
			return Long.parseLong(getField(recordId, fieldId));
		}
		catch (Exception e)
		{
			// on failure return zero
			return 0L;
		}
	}

	// rethrows any exception, checked or not, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
