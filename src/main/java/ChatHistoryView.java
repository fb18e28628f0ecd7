/*
 * Shows a chat conversation as a scrollable list of rows, where each row is an array of char runs
 * whose first char gives the kind: 1 colour, 2 text, 4 selectable link, 5 image request, 10
 * emoticon strip cell, plus zero-width marker runs. Incoming text goes through layoutMessage,
 * which builds the runs of a sender prefix and, by way of parseMarkup and parseEmoticon, the
 * message body; insertRows then cuts them into rows with wrapLines and splices them into items.
 * Links carry an id into a static table of CommandAction entries shared by every view, which
 * getSelectedCommand and removeMessages look up. Scrolling methods move topIndex and cursor
 * together, rebuild the links visible on screen, then call updateCommands to offer the chosen
 * link's command; paintItems draws the rows from topIndex.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ChatHistoryView extends ItemList {
	// row mode of a received message, which the messages of a saved conversation take
	static final int MODE_RECEIVED = 2;

	/**
	 * Link id to CommandAction, static so ids stay unique across all views; entries leave only
	 * through removeMessages.
	 */
	private static Hashtable entriesById = new Hashtable();
	/**
	 * Next link id, shared by every view and only ever incremented.
	 */
	private static int nextId = 1;

	/**
	 * Link runs (kind 4) on the rows that fit on screen from topIndex, in reading order; rebuilt
	 * by rebuildSelectable after each scroll.
	 */
	private Vector selectableItems;
	/**
	 * The link run currently highlighted, compared by reference against runs in selectableItems
	 * and in painted rows; null when no link is chosen.
	 */
	private Object selectedItem;
	/**
	 * True while the list holds the "<empty>" row or only mode 4 lines, which makes hasMessages
	 * report no messages.
	 */
	private boolean showingPlaceholder;
	public boolean dirty;
	public Contact contact;
	/**
	 * Messages counted since the last paint; the same amount is held in MainCanvas's count until
	 * releaseCount gives it back.
	 */
	private int unreadCount;
	/**
	 * Set when a message arrives while another screen is shown; while set, further received
	 * messages do not scroll the view.
	 */
	public boolean scrollLocked;

	private int leftMargin;
	private int rightEdge;

	/**
	 * init runs after super so ItemList fields exist; contact is assigned afterwards, so init and
	 * the placeholder must not need it.
	 */
	ChatHistoryView(Page page, String title, int kind, Contact contact) {
		super(page, title, 3, 38);
		init();
		this.contact = contact;

	}

	ChatHistoryView(Page page, String title, int kind) {
		super(page, title, 3, kind);
		init();
	}


	private void init() {
		addCommand(CommandAction.selectCommand);

		// The placeholder row goes in first so an empty conversation still shows one row, and the
		// first real message clears it through insertRows.
		selectableItems = new Vector(4);
		addPlaceholder();

		layoutRows();

		relayout();

	}

	public final void layoutRows() {
		setFont(mediumFont);
		// Row height is the smaller of the font's line height plus one and its full height.
		rowHeight = Math.min(getLineHeight(font) + 1, font.getHeight());


	}

	public final void relayout() {
		layoutRows();
		// visibleCount never exceeds the row count: for example listHeight 120 and rowHeight 13
		// give 9, but with 4 rows it is 4.
		visibleCount = Math.min(listHeight / rowHeight, getItemCount());

		leftMargin = 1;
		rightEdge = screenWidth - 5;
	}

	public final void clearItems() {
		super.clearItems();
		// cursor and topIndex go back to the first row since the rows they pointed at are gone.
		cursor = topIndex = 0;
		selectableItems.removeAllElements();
		selectedItem = null;
		removeSelectMarker();
		updateCommands();
		addPlaceholder();
	}

	public final synchronized int getUnreadCount() {
		return unreadCount;
	}

	/**
	 * Each call adds exactly one to unreadCount and to MainCanvas's count, whatever change is.
	 * releaseCount returns them together.
	 */
	private final synchronized void countUnread(int change) {
		unreadCount += 1;
		MainCanvas.adjustCount(1);
	}

	public final synchronized void releaseCount() {
		MainCanvas.adjustCount(-unreadCount);
		unreadCount = 0;
	}

	public final boolean hasMessages() {
		// False both when the list is empty and when it holds only the placeholder or mode 4
		// lines.
		return (!showingPlaceholder && getItemCount() > 0);
	}

	/**
	 * Runs the CommandAction tied to the highlighted link, if one is selected and its id is still
	 * registered.
	 */
	final void activateSelected() {
		CommandAction command;
		if (selectedItem != null) {
			command = getSelectedCommand();
			if (command != null) {
				handleCommand(command);

			}
		}
	}

	final MenuItem getSelectedItem() {
		return null;
	}

	/**
	 * relativeTime is in seconds and is multiplied by 1000 for Date. Output is "(HH:MM)", or "(M/D
	 * HH:MM)" when the day of month differs from today's, e.g. 9:05 on June 3 seen on June 4 gives
	 * "(6/3 09:05)".
	 */
	private static String formatTime(int relativeTime) {
		StringBuffer printedTime = new StringBuffer();
		Calendar messageCal;

		messageCal = Calendar.getInstance();
		// sessionStartTime is added only when the default time zone has a zero raw offset.
		messageCal.setTime(new Date((relativeTime
		                             + (TimeZone.getDefault().getRawOffset() == 0 ? MainCanvas.sessionStartTime : 0L)) * 1000L));

		printedTime.append('(');

		if (messageCal.get(Calendar.DAY_OF_MONTH) != Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) {
			printedTime.append((messageCal.get(Calendar.MONTH)+1) + "/" + messageCal.get(Calendar.DAY_OF_MONTH) + " ");
		}
		printedTime.append(MXit.padLeft(Integer.toString(messageCal.get(Calendar.HOUR_OF_DAY)), 2, '0')).append(':');
		printedTime.append(MXit.padLeft(Integer.toString(messageCal.get(Calendar.MINUTE)), 2, '0')).append(')');

		return printedTime.toString();
	}

	public final void clearMessages() {
		// Only runs while dirty is set, which addPlaceholder and setDirty do; it drops the rows
		// and this view's entries in ChatMessage.messages, then clears dirty.
		if (dirty && items.size() > 0) {
			synchronized (ChatMessage.messages) {
				for (int pos = 0; pos < ChatMessage.messages.size(); pos++) {
					ChatMessage message = (ChatMessage) ChatMessage.messages.elementAt(pos);
					if (message.owner == this) {
						message.remove();
						// Stepping pos back after remove() re-checks the same index, which fits
						// remove() taking the message out of ChatMessage.messages.
						pos--;
					}
				}
			}

			items.removeAllElements();
			dirty = false;
		}
	}

	public final void setDirty(boolean dirty) {
		this.dirty = true;
	}
	/**
	 * Adds a grey mode 4 line at insertPos; a negative or too large insertPos appends, as
	 * insertRows clamps it.
	 */
	public final void addMessage(String text, int insertPos) {
		ChatMessage message = new ChatMessage(null, text);
		Vector line = new Vector();
		ChatHistoryView.addColorRun(0x888888, line);
		message.render(contact, line);
		insertRows(contact, message, line, 4, insertPos);
	}

	final void addLine(String text) {
		addText(null, text, 0);
	}

	final void addText(Contact sender, String content, int mode) {
		layoutMessage(sender, new ChatMessage(sender, content), mode, getItemCount());
	}

	final void addMessageObject(Contact sender, ChatMessage message, int mode) {
		layoutMessage(sender, message, mode, getItemCount());
	}

	/**
	 * Builds "prefix -> suffix (time) message", each part after its own colour run, and appends it
	 * in received mode; the time part appears only for a non-zero messageTime.
	 */
	final void addFormattedMessage(int prefixColour, int suffixColour, String prefixText, String suffixText,
	                               String message, int messageTime, int flags) {
		Vector items = new Vector();

		addColorRun(prefixColour, items);
		addPlainText(prefixText, items);
		addColorRun(0xffffff, items);
		addPlainText(" -> ", items);
		addColorRun(suffixColour, items);
		addPlainText(suffixText, items);
		if (messageTime != 0) {
			addColorRun(0x777777, items);
			addPlainText(" " + formatTime(messageTime) , items);
		}

		addPlainText(" ", items);
		addColorRun(0xffffff, items);

		ChatMessage chatMessage = new ChatMessage(null, message);
		chatMessage.flags = flags;
		chatMessage.render(contact, items);
		chatMessage.owner = this;

		// A null sender means the message is not registered with this view, and unread is not
		// counted because that happens only in layoutMessage.
		insertRows(null, chatMessage, items, MODE_RECEIVED, -1);
	}

	/**
	 * Builds the run list of one message: optional image runs from flags, a coloured sender prefix
	 * chosen by mode (1 sent, 2 received, 4 grey, other white), then the rendered body. If markup
	 * parsing or rendering fails, nothing is inserted and no unread is counted.
	 */
	final void layoutMessage(Contact sender, ChatMessage message, int mode, int insertPos) {

		int pindex;

		boolean markupOK = true;

		String user;
		user = "";

		if (mode == 2) {
			// For these senders the text is expected as "<name>\n body": the name becomes the
			// prefix and the header is stripped. Without that shape user is null and a shortened
			// display name is used below.
			if (sender.type == 9 || sender.isMultiChat()) {
				pindex = message.text.indexOf(">\n");
				if (pindex > 0 && message.text.charAt(0) == '<') {
					user = message.text.substring(1, pindex);
					message.text = message.text.substring(pindex + ">\n".length());
				} else {
					user = null;
				}
			} else {
				user = sender.displayName;
			}

			// Type 6 messages carry a UI element header that is built for the sender; any other
			// received message calls setWindow(null) on the sender.
			if (message.type == 6) {
				UiElement.build(sender, message.extractHeader());
			} else {
				sender.setWindow(null);
			}

		}

		Vector line = new Vector();

		// Flag 2 asks the image loader for the title once; flag 4 adds a kind 5 run holding the
		// title after three header chars. Each flag is cleared once handled, so layout never
		// repeats it.
		if ((message.flags & 2) != 0) {
			ImageLoader.load(message.conversation.address, message.title, 2);
			message.flags &= ~2;
		}
		if ((message.flags & 4) != 0) {
			if (message.title != null) {
				char[] run = new char[message.title.length() + 3];
				run[0] = 0x05;
				run[1] = 0;
				run[2] = 4;
				System.arraycopy(message.title.toCharArray(), 0, run, 3, message.title.length());
				line.addElement(run);
			}
			message.flags &= ~4;
		}
		if ((message.flags & (2 | 4)) == 0) {
			message.title = null;
		}

		switch (mode) {
		case 1:
			user = "You: ";
			ChatHistoryView.addColorRun(0x00b4ff, line);
			break;
		case 2:
			if (sender != null) {
				ChatHistoryView.addColorRun(0xcc0000, line);
				if (user == null) {
					// Names longer than 10 chars are cut to 8 plus ".. ", e.g. "Alexandrina"
					// becomes "Alexandr.. ".
					user = sender.displayName.substring(0, Math.min(sender.displayName.length(), 10));
					if (user.length() < sender.displayName.length()) {
						user = user.substring(0, user.length() - 2) + ".." + " ";
					}
				}
				if (message != null && !sender.isGroupEntry()) {
					// The sender name is rendered here in red. user is then reused to hold the
					// timestamp, which the call below renders after the grey colour run.
					markupOK = ChatHistoryView.parseMarkup(sender, user, font, message, line);
					user = " " + formatTime(message.timestamp) + " ";
					ChatHistoryView.addColorRun(0x777777, line);
				}
				else {
					// Group entries get a "name: " prefix with no timestamp.
					user = user + ": ";
				}
			}
			break;
		case 4:
			ChatHistoryView.addColorRun(0x888888, line);
			break;
		default:
			ChatHistoryView.addColorRun(0xffffff, line);
			break;
		}

		// The prefix goes through parseMarkup too, so emoticons in names become strip cells; the
		// 0x0b marker run after it has zero width.
		if (markupOK && !user.equals("")) {
			markupOK = ChatHistoryView.parseMarkup(sender, user, font, message, line);
			ChatHistoryView.addColorRun(0xffffff, line);
			char[] run = new char[2];
			run[0] = 0x0b;
			run[1] = 0;
			line.addElement(run);
		}


		if (markupOK && message.render(sender, line)) {

			insertRows(sender, message, line, mode, insertPos);

			if (mode == 2) {
				countUnread(1);
			}
		}

	}

	/**
	 * Wraps the runs to the text width, splices the rows in at insertPos and decides whether to
	 * scroll. Returns the new rows.
	 */
	private Vector insertRows(Contact sender, ChatMessage message,
	                          Vector line, int mode, int insertPos) {
		if (showingPlaceholder) {
			// A mode 4 line leaves showingPlaceholder set, so hasMessages keeps reporting no
			// messages until a message of another mode arrives.
			clearMessages();
			if (mode != 4) {
				showingPlaceholder = false;
			}
		}

		Vector rows = wrapLines(line, font, rightEdge - leftMargin, rowHeight);

		// The message remembers its first row object and row count, which callers can pass back as
		// the bookmark and lineCount of removeMessages and getMessages.
		message.firstRow = rows.firstElement();
		message.rowCount = rows.size();
		if (sender != null) {
			message.register(this);
		}

		final int oldItemCount = getItemCount();

		synchronized (items) {
			// Example: with 5 rows, an insertPos of -1 or 9 appends at 5.
			if (insertPos < 0 || insertPos > oldItemCount) {
				insertPos = oldItemCount;
			}

			for (int row = 0; row < rows.size(); row++) {
				items.insertElementAt(rows.elementAt(row), insertPos + row);
			}
		}

		relayout();

		if (mode == 1 || mode == 2 || mode == 4) {

			// The first message that arrives while another screen is shown locks scrolling and
			// still scrolls; later received messages return before any scrolling until the view is
			// current again.
			if (MainCanvas.currentScreen() != this) {
				if (!scrollLocked) {
					scrollLocked = true;
				} else if (mode == 2) {
					return rows;
				}
			} else {
				scrollLocked = false;
			}

			int rowCount = visibleCount;
			// A message shorter than the view scrolls to the end when it was sent, when it arrived
			// while locked, or when the view already showed the old last row. Example: 30 rows and
			// visibleCount 10 select index 22.
			if (rows.size() < rowCount) {
				if (topIndex + rowCount < getItemCount()) {
					if (((mode == 1) || (mode == 2 && scrollLocked))
					        && topIndex + rowCount < getItemCount()
					        || topIndex + rowCount >= oldItemCount) {
						selectIndex(getItemCount() - rowCount + 2);
					}
				} else {
					selectIndex(cursor);
				}
			} else {
				// A message taller than the view shows its first row: 20 rows, a 12-row message
				// and visibleCount 10 put topIndex at 8.
				selectIndex(getItemCount() - rows.size());
			}
		}

		return rows;
	}

	/**
	 * Removes lineCount rows starting at the row topBookmark, unregistering the link entries and
	 * file attachments they carry. At least lineCount rows must follow the bookmark, as elementAt
	 * is used without a bound check. Returns the bookmark's index, or -1 if it is null, absent or
	 * lineCount is not positive.
	 */
	public final int removeMessages(Object topBookmark, int lineCount) {
		int index = -1;
		if (topBookmark != null && lineCount > 0) {
			if ((index = items.indexOf(topBookmark)) != -1) {
				synchronized (items) {
					for (int ln = 0; ln < lineCount; ln++) {
						char[][] line = (char[][]) items.elementAt(index);
						for (int run = 0; run < line.length; run++) {
							char[] element = line[run];
							CommandAction entry;

							if (element[0] == 4) {
								// The link id is split across chars 2 and 3 as high and low 16
								// bits, as addSelectRun stores it.
								entry = getEntry((element[2] << 16) + element[3]);

								if (entry != null) {
									if (entry.payload instanceof FileAttachment) {
										FileAttachment.unregister(((FileAttachment) entry.payload).fileId);
									}

									entriesById.remove(new Integer((element[2] << 16) + element[3]));
								}
							}
						}
						// The index stays fixed because each removal slides the next row into it.
						items.removeElementAt(index);
					}
					if (getItemCount() == 0) {
						// An emptied list gets the placeholder back through clearItems.
						clearItems();
					}
				}
				selectIndex(topIndex - lineCount);
			}
		}
		return index;
	}

	/**
	 * Returns null for a null bookmark or non-positive lineCount, an empty Vector when the
	 * bookmark is not found, else the rows themselves. The same row count rule as in
	 * removeMessages applies.
	 */
	public final Vector getMessages(Object topBookmark, int lineCount) {
		Vector messages = null;
		if (topBookmark != null && lineCount > 0) {
			messages = new Vector();
			int index;
			if ((index = items.indexOf(topBookmark)) != -1) {
				synchronized (items) {
					for (int ln = 0; ln < lineCount; ln++) {
						messages.addElement(items.elementAt(index + ln));
					}
				}
			}
		}
		return messages;
	}


	private void rebuildSelectable() {
		selectableItems.removeAllElements();
		int pos = 0;

		synchronized (items) {
			// pos is advanced before the check, so only links on rows that end strictly above
			// listHeight count: with listHeight 100 and rowHeight 12, rows 0 to 7 qualify and row
			// 8 (ending at 108) does not.
			for (int c = topIndex; c < getItemCount() && pos < listHeight; c++) {
				pos += rowHeight;

				char[][] line = (char[][]) items.elementAt(c);
				for (int i = 0; i < line.length; i++) {
					char[] ce = line[i];
					if (ce[0] == 4 && pos < listHeight) {
						selectableItems.addElement(ce);
					}
				}
			}
		}
	}

	/**
	 * Steps the selection by increment (1 or -1) within selectableItems, clamped at both ends. If
	 * the current selection is not visible, forward picks the first link and backward the last.
	 */
	private void moveLinkSelection(int increment) {
		int index = selectableItems.indexOf(selectedItem);

		if (selectableItems.size() > 1) {
			if (index == -1) {
				selectedItem = selectableItems.elementAt(increment == 1 ? 0 : selectableItems.size() - 1);
			} else if (increment == -1) {
				selectedItem = selectableItems.elementAt(Math.max(0, index + increment));
			} else {
				selectedItem = selectableItems.elementAt(Math.min(selectableItems.size() - 1, index + increment));
			}
		} else if (selectableItems.size() == 1 && index == -1) {
			selectedItem = selectableItems.firstElement();
		} else if (selectableItems.size() == 0) {
			selectedItem = null;
		}
	}

	private char[] getLastSelectable() {
		if (selectableItems.size() > 0) {
			return (char[]) selectableItems.lastElement();
		}
		return null;
	}

	/**
	 * Scrolls so that index becomes the top row; an out of range index falls back to 0 and an
	 * empty list changes nothing.
	 */
	final void selectIndex(int index) {

		if (index >= 0 && index < getItemCount()) {
			cursor = index;
		} else if (getItemCount() > 0) {
			cursor = 0;
		} else {
			return;
		}

		topIndex = cursor;

		char[] lastSelectable = getLastSelectable();
		rebuildSelectable();
		int lastIndex;
		// When the last visible link changes, selection moves to the link after the old last one,
		// or to the first link if the old one is off screen; when it stays the same, selection is
		// cleared.
		if (lastSelectable != getLastSelectable()) {
			if (lastSelectable != null) {
				if ((lastIndex = selectableItems.indexOf(lastSelectable)) == -1) {
					moveLinkSelection(1);
				} else if (lastIndex < selectableItems.size() - 1) {
					selectedItem = selectableItems.elementAt(lastIndex + 1);
				}
			} else {
				moveLinkSelection(1);
			}
		} else {
			selectedItem = null;
		}

		updateCommands();
	}

	/**
	 * Moves to the next link with a different id, skipping the other pieces of a link that
	 * wrapLines split across rows. When there is no such link, scrolls down one row instead.
	 */
	final void selectNextRow() {
		if (selectedItem != null
		        && selectableItems.size() > 1
		        && selectableItems.indexOf(selectedItem) < selectableItems.size() - 1) {
			// currentRow holds the link id from chars 2 and 3, not a row number.
			int currentRow = (((char[]) selectedItem)[2] << 16) + ((char[]) selectedItem)[3];
			do {
				selectedItem = selectableItems.elementAt(selectableItems.indexOf(selectedItem) + 1);
			} while (currentRow == (((char[]) selectedItem)[2] << 16) + ((char[]) selectedItem)[3]
			         && selectableItems.indexOf(selectedItem) < selectableItems.size() - 1);
		} else {
			if (topIndex < getItemCount() - 1) {
				topIndex++;
			}
			cursor = topIndex;

			char[] lastSelectable = getLastSelectable();
			rebuildSelectable();
			if (lastSelectable != getLastSelectable()) {
				moveLinkSelection(1);
			}
		}
		updateCommands();
	}

	/**
	 * Mirrors selectNextRow: steps back to a link with another id, or scrolls up one row and
	 * selects the last visible link.
	 */
	final void selectPreviousRow() {
		if (selectableItems.size() > 1
		        && selectableItems.indexOf(selectedItem) > 0) {
			int currentRow = (((char[]) selectedItem)[2] << 16) + ((char[]) selectedItem)[3];
			do {
				selectedItem = selectableItems.elementAt(selectableItems.indexOf(selectedItem) - 1);
			} while (currentRow == (((char[]) selectedItem)[2] << 16) + ((char[]) selectedItem)[3]
			         && selectableItems.indexOf(selectedItem) > 0);
		} else {
			// The list is emptied so that moveLinkSelection picks the last link of the rebuilt set
			// rather than stepping from the old one.
			selectableItems.removeAllElements();

			if (topIndex > 0) {
				topIndex--;
			}
			cursor = topIndex;

			rebuildSelectable();
			moveLinkSelection(-1);
		}
		updateCommands();
	}

	final void selectPageDown() {
		if (getItemCount() > 0) {
			// Moves by visibleCount - 1 so one row stays on screen: top 0 with visibleCount 10
			// becomes 9, clamped to the last row.
			topIndex = Math.min(getItemCount() - 1, topIndex + visibleCount - 1);
		}
		cursor = topIndex;

		rebuildSelectable();
		moveLinkSelection(1);

		updateCommands();
	}

	final void selectPageUp() {
		// Same overlap as selectPageDown, clamped at 0.
		topIndex = Math.max(0, topIndex - visibleCount + 1);
		cursor = topIndex;

		rebuildSelectable();
		moveLinkSelection(-1);

		updateCommands();
	}

	/**
	 * Drops commands whose label equals the select command's label, which covers both the fixed
	 * select command and link commands labelled "Select".
	 */
	private synchronized void removeSelectMarker() {
		if (commands != null) {
			for (int comIndex = 0; comIndex < commands.size(); comIndex++)
				if (((CommandAction) commands.elementAt(comIndex)).getLabel().equals(CommandAction.selectCommand.getLabel()))
					commands.removeElementAt(comIndex);
		}
	}

	/**
	 * Replaces the link command with that of the current selection. On the shown screen it calls
	 * showScreen when the command count changed, otherwise buildCommands.
	 */
	public final void updateCommands() {
		int previousSize = commands.size(), newSize;
		boolean needsUpdate = false;

		removeSelectMarker();

		if (selectedItem != null) {
			insertCommand(getSelectedCommand());
			needsUpdate = true;
		}

		newSize = commands.size();
		if (MainCanvas.currentScreen() == this && (needsUpdate || previousSize != newSize)) {
			if (previousSize != newSize) {
				MainCanvas.instance.showScreen(this);
			} else {
				MainCanvas.instance.buildCommands(this);
			}
		}

	}

	final void refresh() {
		// contact must be set, so this only suits views built with a contact.
		title = contact.displayName;
		MainCanvas.instance.showScreen(this);
		selectIndex(topIndex);
	}

	/** Puts the selected link's command after the back command, so it is offered with the others **/
	private void insertCommand(CommandAction command) {
		if (command != null) {
			commands.insertElementAt(command, Math.min(1, commands.size()));
		}
	}

	final CommandAction getSelectedCommand() {
		char[] element;

		if (selectedItem != null) {
			if ((element = (char[]) selectedItem)[0] == 4) {
				return getEntry((element[2] << 16) + element[3]);
			}
		}
		return null;
	}

	final void paintItems(Graphics g, int labelY, boolean paintHeader) {
		// Painting counts as reading, so the unread total is returned to MainCanvas here.
		releaseCount();
		paintContent(g, paintHeader);

		g.clipRect(leftMargin, topOffset - 2, rightEdge - leftMargin, listHeight + 2);
		g.setFont(font);

		int baseLine = topOffset + this.baseline;
		int lineLabelY = labelY + topOffset + this.baseline + font.getBaselinePosition() + 1;
		char[][][] screenLines;
		int screenLineCount;
		synchronized (items) {
			// Rows from topIndex to min(topIndex + visibleCount, count - 1) are copied under the
			// lock, so a partial row at the bottom is drawn too and drawing does not hold items.
			// Example: topIndex 5, visibleCount 10 and 30 rows copy rows 5 to 15.
			screenLines = new char[(screenLineCount = Math.min(topIndex + visibleCount, getItemCount() - 1)) - topIndex + 1][][];
			for (int offset = topIndex; offset <= screenLineCount; offset++) {
				screenLines[offset - topIndex] = (char[][]) items.elementAt(offset);
			}
		}

		g.setColor(0xffffff);

		int xIndex;
		for (int lineNumber = 0; lineNumber < screenLines.length; lineNumber++, baseLine += rowHeight, lineLabelY += rowHeight) {
			char[][] line = screenLines[lineNumber];
			xIndex = leftMargin;

			for (int run = 0; run < line.length; run++) {
				char[] element = line[run];
				switch (element[0]) {
					case 2:
						g.drawChars(element, 2, element.length - 2, xIndex, baseLine, Graphics.TOP | Graphics.LEFT);
						// Char 1 of a text run holds its pixel width, filled by wrapLines.
						xIndex += element[1];
						break;
					case 4: // select link
						final int prevColour = g.getColor();
						// A link is highlighted when it is the selected run or another piece of
						// the same link, found by comparing the id in chars 2 and 3; other links
						// are drawn in blue text.
						if (element != selectedItem) {
							if (selectedItem != null) {
								char[] selectedSelectElement = (char[]) selectedItem;
								boolean sameLink = true;
								for (int ch = 0; ch < 2; ch++) {
									if (element[ch + 2] != selectedSelectElement[ch + 2]) {
										sameLink = false;
										break;
									}
								}
								if (sameLink) {
									g.setColor(0x00b4ff);
									g.fillRect(xIndex - 1, baseLine - this.baseline, element[1] + 2, getLineHeight(font));
									g.setColor(0xffffff);
								} else {
									g.setColor(0x00b4ff);
								}
							} else {
								g.setColor(0x00b4ff);
							}
						} else {
							g.setColor(0x00b4ff);
							g.fillRect(xIndex - 1, baseLine - this.baseline, element[1] + 2, getLineHeight(font));
							g.setColor(0xffffff);
						}

						g.drawChars(element, 4, element.length - 4, xIndex, baseLine, Graphics.TOP | Graphics.LEFT);
						xIndex += element[1];
						g.setColor(prevColour);
						break;
					case 1: //colour format
						g.setColor(MXit.charsToInt(element, 2));
						break;
					case 5: // image
						// Char 1 is non-zero until the load is requested, then zeroed so each
						// image is requested once.
						if (element[1] != 0) {
							ImageLoader.load(contact.address, new String(element, 3, element.length - 3), element[1]);
							element[1] = 0;
						}
						break;
					case 10: // strip
						ImageStrip is;
						(is = ImageStrip.findStrip(element[2])).draw(g, xIndex, lineLabelY - is.cellHeight, element[2]);
						xIndex += element[1];
						break;
				}
			}
		}
	}

	/**
	 * Builds a kind 2 run [2, width, chars...]; with no font the width is 0 and wrapLines measures
	 * it later. A zero or negative length adds nothing.
	 */
	private final static void addTextRun(char[] line, int offset, int length, Font font, Vector lineElements) {
		if (length > 0) {
			char[] element = new char[length + 2];
			element[0] = 2;
			element[1] = font == null ? 0 : (char) font.charsWidth(line, offset, length);
			System.arraycopy(line, offset, element, 2, length);
			lineElements.addElement(element);
		}
	}

	public static final void addPlainText(String text, Vector lineElements) {
		addTextRun(text.toCharArray(), 0, text.length(), null, lineElements);
	}

	private void addPlaceholder() {
		showingPlaceholder = true;
		// dirty is set so the next clearMessages removes this row.
		dirty = true;
		char[][] items = new char[1][];
		Vector defItem = new Vector();
		addPlainText("<empty>", defItem);
		items[0] = (char[]) defItem.elementAt(0);
		this.items.addElement(items);
	}


	private static final CommandAction getEntry(int id) {
		return (CommandAction) entriesById.get(new Integer(id));
	}

	/**
	 * Registers a CommandAction under a fresh id and adds a link run showing text; the payload is
	 * what the command acts on.
	 */
	public static final void addSelectEntry(String text, int commandId, Object payload, Font font,
	                                        Vector lineElements) {
		CommandAction entry = new CommandAction("Select", Command.OK, 3, commandId);
		entry.payload = payload;
		int id = nextId++;

		entriesById.put(new Integer(id), entry);

		ChatHistoryView.addSelectRun(id, font.stringWidth(text), text, lineElements);
	}

	/**
	 * Link run layout is [4, width, id high 16 bits, id low 16 bits, text...].
	 */
	private static final int addSelectRun(int id, int width, String text, Vector lineElements) {
		char[] child = new char[text.length() + 4];
		child[0] = 4;
		child[1] = (char) width;
		child[2] = (char) (id >>> 16);
		child[3] = (char) id;

		System.arraycopy(text.toCharArray(), 0, child, 4, text.length());
		lineElements.addElement(child);
		return id;
	}

	public static final void addColorRun(int rgb, Vector lineElements) {
		// Colour is packed as red in char 2 and green and blue in char 3: 0x00b4ff becomes {1, 0,
		// 0x00, 0xb4ff}. Char 1 is zero width, so wrapLines does not advance for it.
		lineElements.addElement(new char[]{1, 0, (char) (rgb >> 16 & 0xff), (char) (rgb)});
	}

	/**
	 * Returns how many chars to skip (2 or 3) and adds a strip run only on a match. The caller
	 * tells a match apart by whether elements grew.
	 */
	private static final int parseEmoticon(char[] text, int tPos, Vector elements) {
		int len = 0;

		if (tPos >= 0 && tPos + 1 < text.length) {
			String emoticon;
			len = 2;

			// Three chars are taken unless the third is missing or a space; two-char forms are
			// matched with a '-' inserted, so ":)" is looked up as ":-)". ":)" followed by another
			// char is read as a three-char form.
			if (tPos + 2 < text.length && text[tPos + 2] != ' ') {
				emoticon = "" + text[tPos] + text[tPos + 1] + text[tPos + 2];
				len++;
			} else if ((emoticon = "" + text[tPos] + "-"
			                       + text[tPos + 1]).equals("8-)")) {
				// "8)" is never treated as an emoticon.
				return len;
			}

			for (int i = 0; i < 33; i++) {
				if (MainCanvas.getEmoticon(i).equals(emoticon)) {
					// Table entry i maps to strip id i + 42.
					int img = i + 42;
					ImageStrip is;
					if ((is = ImageStrip.findStrip(img)) != null) {
						elements.addElement(new char[]{10, (char) (is.cellWidth), (char) img});
						return len;
					}
				}
			}
		}
		return len;
	}

	/**
	 * Appends runs for text with emoticons and "::" UI elements resolved. Returns false when a UI
	 * element's signature check fails or an auto element with attribute 8 set runs; callers then
	 * drop the message.
	 */
	public static final boolean parseMarkup(Contact sender, String text, Font font, ChatMessage message, Vector lineElements) {
		char[] textChars = text.toCharArray();
		int start = 0, tPos, newStart;
		Vector emoticonRuns = new Vector();
		StringBuffer emoticonString = new StringBuffer();
		boolean markupBlock = false;

		// A zero-width marker run opens every parsed span.
		lineElements.addElement(new char[]{0xd, 0});

		for (tPos = 0; tPos < textChars.length; tPos++) {

			final char currentChar = textChars[tPos];

			if (markupBlock) {
				emoticonString.append(currentChar);
				// "::" opens a UI element that runs up to the next ':'. Elements are honoured only
				// when message.type is 7. Otherwise the text stays literal.
				if (emoticonString.toString().equals("::")) {

					for (newStart = tPos + 1; newStart < textChars.length; newStart++) {
						if (textChars[newStart] == ':') {
							break;
						}
					}
					if (tPos + 1 != newStart) {

						String uiElement = new String(textChars, tPos + 1, newStart - (tPos + 1));

						if (message != null && message.type == 7) {
							UiElement element;
							boolean elementParsed = false;

							if ((element = UiElement.parse(uiElement)) != null) {
								if (element.mode == UiElement.MODE_REMOTE || element.checkSignature(uiElement)) {
									element.owner = sender;
									// The text before "::" is flushed; its length is tPos - start
									// - 1, which excludes both colons.
									addTextRun(textChars, start, tPos - start - emoticonString.length() + 1, null, lineElements);
									if (element.getBoolAttribute(UiElement.KEY_AUTO)) {
										CommandAction com = new CommandAction(31);
										element.handleEvent(com);
										elementParsed = true;
										if (element.getBoolAttribute(8)) {
											return false;
										}
									} else {
										String name;
										if ((name = element.getAttribute(14)) != null) {

											Object payload;
											if (element.mode == UiElement.MODE_REMOTE && !element.hasName())
												payload = element.getAttribute(UiElement.KEY_REPLYMSG);
											else
												payload = element;

											// Non-auto elements with attribute 14 become a link;
											// remote elements without a name carry their reply
											// message as payload, others the element itself.
											addSelectEntry(name,
											               30, payload, font, lineElements);
											elementParsed = true;
										} else {
											element.setError(9);
										}
									}
								} else {
									return false;
								}
							}

							// Failed or erroneous elements show "<invalid>" in blue, and erroneous
							// ones also get a command 31 event.
							if (!elementParsed || (element != null && element.hasError())) {
								addColorRun(0x00b4ff, lineElements);
								addPlainText("<invalid>", lineElements);
								addColorRun(0xffffff, lineElements);
								if (element != null && element.hasError()) {
									element.handleEvent(new CommandAction(31));
								}
							}
						} else {
							// Outside type 7 the "::" is kept as text and scanning resumes after
							// it, so the element body stays literal.
							addTextRun(textChars, start, tPos - start + 1, null, lineElements);
							newStart = tPos;
						}

						start = newStart + 1;
						tPos = newStart;
						markupBlock = false;
						emoticonString.delete(0, emoticonString.length());
					}
				} else if (emoticonString.length() >= 2) {
					// Two chars that are not "::" rewind tPos so the char after the first one is
					// scanned again in normal mode: a mark at p followed by 'x' resumes at p + 1.
					tPos -= emoticonString.length() - 1;
					markupBlock = false;
					emoticonString.delete(0, emoticonString.length());
					continue;
				}
			} else {
				switch (currentChar) {
				case '\t':
					textChars[tPos] = ' ';
					break;
				case ':':
				case '(':
				case ';':
				case '8':
				case 'P':
					emoticonRuns.removeAllElements();
					int len = parseEmoticon(textChars, tPos, emoticonRuns);
					if (emoticonRuns.size() > 0) {
						addTextRun(textChars, start, tPos - start, null, lineElements);
						lineElements.addElement(emoticonRuns.firstElement());
						// Skips the emoticon chars and starts the next text run after them.
						start = (tPos = tPos + len - 1) + 1;
					} else {
						emoticonString.append(currentChar);
						markupBlock = true;
					}
					break;
				}
			}
		}

		addTextRun(textChars, start, textChars.length - start, null, lineElements);

		return true;
	}

	/**
	 * Wraps plain text by running one text run through wrapLines on a throwaway view and returns
	 * the text of each row's first run; a row whose first run is not text gives "".
	 */
	public static final String[] wrapText(String text, Font font, int width) {

		ChatHistoryView dummyList = new ChatHistoryView(null, null, -1);

		Vector item = new Vector();
		ChatHistoryView.addPlainText(text, item);
		Vector lines = dummyList.wrapLines(item, font, width, 0);
		String[] ret = new String[lines.size()];
		for (int v = 0; v < lines.size(); v++) {
			char[][] line = (char[][]) lines.elementAt(v);
			ret[v] = line.length > 0 ? new String(line[0], 2, line[0].length - 2) : "";
		}
		return ret;
	}

	/**
	 * Stores the finished row in lines if it has runs and returns a new row that starts with the
	 * last colour run, so colour carries over to wrapped rows.
	 */
	private static Vector flushLine(Vector lines, Vector line, char[] lastColour) {
		Vector row = new Vector();
		if (line.size() > 0) {
			char[][] runs = new char[line.size()][];
			line.copyInto(runs);
			lines.addElement(runs);
		}
		if (lastColour != null) {
			if (lastColour[0] == 1) {
				row.addElement(lastColour);
			}
		}
		return row;
	}


	/**
	 * Cuts the runs into rows no wider than lineWidth. Text and link runs are split at the last
	 * space, at '\n', or mid-word when no space is found; other runs move whole to a new row when
	 * they do not fit. A split link keeps its id in every piece. margin is not read.
	 */
	private final Vector wrapLines(Vector lineElements, Font font, int lineWidth, int margin) {
		int start;
		char[] run;
		char[] lastColour = null;
		int sx, lastSxSize;
		int lastStart = Integer.MAX_VALUE;
		Vector row;
		Vector lines = new Vector();
		row = new Vector();

		start = 2;
		sx = 0;
		lastSxSize = 0;

		for (int v = 0; v < lineElements.size(); v++) {
			if ((run = (char[]) lineElements.elementAt(v))[0] == 2 || run[0] == 4) {
				if (run[0] == 2) {
					start = 2;
				} else if (run[0] == 4) {
					// For links, lastStart starts just before the first text char, so a link can
					// move whole to the next row.
					lastStart = 3;
					start = 4;
				}

				// text or select element
				int ch;
				for (ch = start; ch < run.length; ch++) {
					char chr = run[ch];
					int cw = font.charWidth(chr);
					sx += cw;
					if (chr == '\n') {
						// force linebreak

						// add the rest of the line now
						if (run[0] == 2) {
							addTextRun(run, start, ch - start, font, row);
						} else if (run[0] == 4) {
							String text = new String(run, start, ch - start);
							addSelectRun(MXit.charsToInt(run, 2), font.stringWidth(text), text, row);
						}


						// A zero-width marker run ends each row broken by '\n'.
						row.addElement(new char[]{0xc, 0});
						start = ch + 1;
						sx = 0;
						lastStart = Integer.MAX_VALUE;
						row = flushLine(lines, row, lastColour);
					} else if ((sx) >= lineWidth) {
						// Without a break point the run is split near the overflowing char and the
						// row is closed.
						if (lastStart == Integer.MAX_VALUE) {
							// no word breaks, continue on a new line
							ch--;
							if (run[0] == 2) {
								addTextRun(run, start, ch - start, font, row);
							} else if (run[0] == 4) {
								String sub = new String(run, start, ch - start);
								addSelectRun(MXit.charsToInt(run, 2), font.stringWidth(sub), sub, row);
							}
							start = ch;
							sx = cw;
						} else {
							// break after the last space
							sx -= lastSxSize;
							if (run[0] == 2) {
								addTextRun(run, start, lastStart - start, font, row);
							} else if (run[0] == 4 && lastStart > start) {
								String sub = new String(run, start, lastStart - start);
								addSelectRun(MXit.charsToInt(run, 2), font.stringWidth(sub), sub, row);
							}
							start = lastStart + 1;
							lastStart = Integer.MAX_VALUE;
						}

						row = flushLine(lines, row, lastColour);

					} else if (chr == ' ') {
						// space, use for word wrapping
						lastStart = ch;
						lastSxSize = sx;
					}
				}

				if (run[0] == 2) {

					// add remainder of string
					addTextRun(run, start, run.length - start, font, row);
				} else if (run[0] == 4) {
					// add remainder of string
					String sub = new String(run, start, run.length - start);
					addSelectRun(MXit.charsToInt(run, 2), font.stringWidth(sub), sub, row);

				}

			} else {
				if (run[0] == 1) {
					lastColour = run;
				}
				if ((sx) + run[1] > lineWidth) {
					row = flushLine(lines, row, lastColour);
					sx = run[1];
				} else {
					sx += run[1];
				}
				row.addElement(run);
			}

			start = 2;
			// Setting lastStart just before the next run's first char makes the run boundary a
			// break point: a later overflow moves the whole partial run to the new row and
			// subtracts lastSxSize, the width up to the boundary.
			lastStart = 1;
			lastSxSize = sx;
		}
		// The final row is flushed with no colour carry, and the returned seed row is discarded.
		flushLine(lines, row, null);
		return lines;
	}

}
