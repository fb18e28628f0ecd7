import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The main canvas and controller: shows the pages, paints the menus, turns keys into commands,
 * serves every command code and dispatches every packet the server sends.
 */
public final class MainCanvas extends Canvas implements CommandHandler, Runnable
{
	public static MainCanvas instance;
	public static Display display;
	public static int screenWidth, screenHeight;

	/** The commands on the right soft key, the left soft key and the centre (drawn by ItemList) **/
	public static CommandAction rightCommand, leftCommand, centreCommand;

	/** Messages received and not yet seen, over all chat views **/
	public static int unreadCount;
	/** Files the server pushed to keep: key, record store name and state, three entries a file **/
	public static Vector cachedFiles = new Vector();
	/** Seconds added to the times of messages on a phone whose time zone is GMT; none is known here **/
	public static long sessionStartTime;

	public ItemList rootMenu, presenceMenu, optionsMenu, networksMenu;
	public int currentSlot;
	public boolean[] slotFlags = new boolean[9];

	private static Page current;
	private static Page progress;
	// a pushed image shown over the whole screen at start, and for how long
	Image splash;
	private int splashMillis;

	private static final String[] emoticons = {
			":-)", ":-(", ";-)", ":-D", ":-P", ":-O", ":-|", ":-/", ":-*", ":-S", ":-$",
			":-@", ":-X", "8-)", ":'(", ":-Z", ":-B", ":-#", ":-&", ":-!", ":-?", ":-L",
			":-H", ":-K", ":-W", ":-Y", ":-N", ":-Q", ":-V", ":-C", ":-T", ":-G", ";-P"
	};
	private static final String[] moods = {"None", "Happy", "Sad", "Angry", "Excited", "Sleepy", "In love"};
	private static final int[] statuses = {1, 2, 4};
	private static final int[] textSizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
	// name, country code, dial code, national prefixes, international prefixes
	private static final String[][] countries = {
			{"South Africa", "ZA", "27", "0", "00,+"},
			{"United Kingdom", "GB", "44", "0", "00,+"},
			{"Germany", "DE", "49", "0", "00,+"},
			{"United States", "US", "1", "1", "011,+"}
	};

	/** Creates the canvas, reads the settings, builds the menus and shows the first screen **/
	public static void show()
	{
		instance = new MainCanvas();
		display = Display.getDisplay(MXit.instance);
		instance.setFullScreenMode(true);
		screenWidth = instance.getWidth();
		screenHeight = instance.getHeight();
		MXit.initCapabilities();
		MXit.initSettings();
		ItemList.initFonts();
		ItemList.mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, textSizes[MXit.textSize]);
		ItemList.initialize();
		Page.setDefaultListener(instance);

		instance.rootMenu = new ItemList(null, Contact.getServiceLabel(0), 0);
		instance.presenceMenu = new ItemList(instance.rootMenu, "Presence", 0);
		for (int i = 0; i < statuses.length; i++)
		{
			Contact c = new Contact("");
			c.status = statuses[i];
			instance.presenceMenu.addItemWithId(Contact.getStatusIcon(0, statuses[i]), c.getStatusText(), statuses[i], null);
		}
		instance.presenceMenu.addTextItem("Mood");
		for (int i = 0; i < moods.length; i++)
			instance.presenceMenu.addItemWithId(i == 0 ? -1 : 41 + i, moods[i], i, null);
		instance.presenceMenu.markRadioItem(instance.presenceMenu.findItemById(MXit.presence, 0));
		instance.presenceMenu.markRadioItem(instance.presenceMenu.findItemById(MXit.mood, instance.presenceMenu.indexOfLabel("Mood") + 1));

		instance.optionsMenu = new ItemList(instance.rootMenu, "Options", 23);
		instance.optionsMenu.addCheckItem("Sounds", false).setMarked(!MXit.soundsMuted);
		instance.optionsMenu.addCheckItem("Alerts", false).setMarked(MXit.alertsEnabled);
		instance.optionsMenu.addCheckItem("Auto login", false).setMarked(MXit.isSlotZeroEnabled());
		instance.optionsMenu.addTextItem("Text size");
		instance.optionsMenu.addRadioItem("Small");
		instance.optionsMenu.addRadioItem("Medium");
		instance.optionsMenu.addRadioItem("Large");
		instance.optionsMenu.markRadioItem(instance.optionsMenu.getItemAt(instance.optionsMenu.indexOfLabel("Text size") + 1 + MXit.textSize));
		instance.optionsMenu.setHelpText("Sounds: a sound for each message. Alerts: the phone vibrates for each message. "
				+ "Auto login: log in when the app starts. Text size: the size of the text in chats.");

		instance.networksMenu = new ItemList(instance.rootMenu, "Networks", 21);
		for (int row = 2; row < 9; row++)
			instance.networksMenu.addCommandItem(Contact.getServiceLabel(row), CommandAction.mxitLoginCommand).value = new Integer(row);

		for (int i = 0; i < cachedFiles.size(); i += 3)
			if ("splash".equals(cachedFiles.elementAt(i)))
				try
				{
					byte[] b = MXit.readRecord((String) cachedFiles.elementAt(i + 1));
					instance.addSplashFrame(0, Image.createImage(b, 0, b.length), 0, 2000);
				}
				catch (Exception e)
				{
				}
		instance.showStart();
		if (MXit.isSlotZeroEnabled() && MXit.hasSessionKey() && !MXit.getCurrentSlotName().equals(""))
			ImageLoader.login(MXit.getCurrentSlotName(), MXit.getCurrentSlotValue());
	}

	/** The root menu as it is before login: login, register and exit **/
	private void showStart()
	{
		MXit.loggedIn = false;
		rightCommand = null;
		Contact.contacts.removeAllElements();
		rootMenu.clearItems();
		rootMenu.clearCommands();
		rootMenu.addCommand(CommandAction.exitCommand);
		rootMenu.addCommand(CommandAction.selectCommand);
		rootMenu.addCommand(CommandAction.optionsCommand);
		rootMenu.addCommand(CommandAction.changeCountryCommand);
		rootMenu.addCommandItem("Login", CommandAction.loginCommand);
		rootMenu.addCommandItem("Register", CommandAction.registerCommand);
		rootMenu.addCommandItem("Exit", CommandAction.exitCommand);
		rootMenu.relayout();
		rootMenu.selectIndex(0);
		showScreen(rootMenu);
	}

	/** The root menu once logged in: the contact list **/
	private void showContacts()
	{
		MXit.loggedIn = true;
		rootMenu.clearCommands();
		rootMenu.addCommand(CommandAction.chatCommand);
		rootMenu.addCommand(CommandAction.selectCommand);
		rootMenu.addCommand(CommandAction.addCommand);
		rootMenu.addCommand(CommandAction.optionsCommand);
		rootMenu.addCommand(MXit.isSlotZeroEnabled() ? CommandAction.autoLoginOffCommand : CommandAction.autoLoginOnCommand);
		rootMenu.addCommand(CommandAction.logoutCommand);
		rootMenu.addCommand(CommandAction.exitCommand);
		showScreen(rootMenu);
	}

	/** Fills the root menu from the contact list: group headers, then their members while open **/
	private void rebuildContacts()
	{
		if (!MXit.loggedIn)
			return;
		MenuItem selected = rootMenu.getSelectedItem();
		Object value = selected != null ? selected.value : null;
		rootMenu.clearItems();
		Contact.sortIfNeeded();
		synchronized (Contact.contacts)
		{
			boolean open = true;
			for (int i = 0; i < Contact.contacts.size(); i++)
			{
				Contact c = (Contact) Contact.contacts.elementAt(i);
				MenuItem item;
				if (c.isHeader())
				{
					open = c.expanded;
					item = rootMenu.addHeader(c.group);
					item.parent = rootMenu;
					item.setFlag(open, 8);
				}
				else if (c.hidden || !open && !c.group.equals(""))
					continue;
				else
				{
					item = rootMenu.addCommandItem(c.getDisplayName(), CommandAction.chatCommand);
					item.iconIndex = c.hasUnread() ? 14 : iconIndexFor(c);
				}
				item.value = c;
			}
		}
		rootMenu.relayout();
		if (rootMenu.findItemByValue(value, 0) != null)
			rootMenu.selectItem(rootMenu.findItemByValue(value, 0));
		repaint();
	}

	public static int getScreenHeight()
	{
		return screenHeight;
	}

	public static Page current()
	{
		return current;
	}

	public static Page currentScreen()
	{
		return current;
	}

	/** The contact of the chat view shown, or of the one the shown page was opened from **/
	public Contact currentContact()
	{
		Page p = current;
		while (p != null && !(p instanceof ChatHistoryView))
			p = p.parent;
		return p == null ? null : ((ChatHistoryView) p).contact;
	}

	/** An ItemList is painted on this canvas; any other page shows its own displayable **/
	public void showScreen(Page page)
	{
		if (page == null)
			return;
		current = page;
		if (page == rootMenu)
			rebuildContacts();
		if (page instanceof ItemList)
		{
			((ItemList) page).relayout();
			buildCommands(page);
			display.setCurrent(this);
			repaint();
		}
		else
			display.setCurrent((Displayable) page.displayable);
	}

	public static void showCanvas(Canvas canvas)
	{
		display.setCurrent(canvas);
	}

	public static void repaintScreen()
	{
		if (instance != null)
			instance.repaint();
	}

	public void refreshView()
	{
		repaint();
	}

	public void onSelectionChanged()
	{
		repaint();
	}

	/**
	 * The right soft key takes the last back command (a page's own back comes after the one its
	 * parent gave it), or else the first exit command; the left one the others, through a menu when
	 * there are several.
	 */
	public void buildCommands(Page page)
	{
		Vector others = new Vector();
		CommandAction back = null, exit = null;
		Vector commands = page.getCommands();
		for (int i = 0; i < commands.size(); i++)
		{
			CommandAction c = (CommandAction) commands.elementAt(i);
			if (c.getCommandType() == CommandAction.BACK)
				back = c;
			else if (exit == null && c.getCommandType() == CommandAction.EXIT)
				exit = c;
			else if (c != CommandAction.selectCommand && !c.getLabel().equals(""))
				others.addElement(c);
		}
		if (back == null)
			back = exit;
		else if (exit != null)
			others.addElement(exit);
		rightCommand = back;
		// the centre label, where shown, names the first of the left key's commands
		centreCommand = MXit.showCentreLabel && others.size() > 0 ? (CommandAction) others.firstElement() : null;
		leftCommand = others.size() == 1 ? (CommandAction) others.firstElement() : others.size() > 1 ? CommandAction.menuCommand : null;
		repaint();
	}

	protected void paint(Graphics g)
	{
		if (splash != null)
		{
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(splash, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
		else if (current instanceof ItemList)
			((ItemList) current).paintItems(g, 0, true);
	}

	protected void keyRepeated(int key)
	{
		keyPressed(key);
	}

	protected void keyPressed(int key)
	{
		if (!(current instanceof ItemList))
			return;
		ItemList list = (ItemList) current;
		if (key == -6 || key == -7)
		{
			CommandAction c = key == -7 ? rightCommand : leftCommand;
			// the menu of a page's commands is served here, whoever the page's listener is
			if (c == CommandAction.menuCommand)
			{
				c.screen = list;
				handleCommand(c);
			}
			else if (c != null)
				list.handleCommand(c);
			return;
		}
		int action = 0;
		try
		{
			action = getGameAction(key);
		}
		catch (Exception e)
		{
		}
		switch (action)
		{
		case UP:
			list.selectPreviousRow();
			break;
		case DOWN:
			list.selectNextRow();
			break;
		case LEFT:
			list.selectPageUp();
			break;
		case RIGHT:
			list.selectPageDown();
			break;
		case FIRE:
			// a command menu hands its choice to the page it was opened from
			if (list.kind == 27)
				showScreen(list.parent);
			list.activateSelected();
			break;
		default:
			return;
		}
		repaint();
	}

	public static void showAlert(String text, Page next, boolean info)
	{
		Alert alert = new Alert(null, text, null, info ? AlertType.INFO : AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		// the alert is shown after the screen it returns to, both in the display's queue
		instance.showScreen(next != null ? next : current);
		display.setCurrent(alert);
	}

	/** A question with one command that answers yes; back answers no **/
	public static void showConfirm(CommandAction yes, String title, String text, int kind, CommandHandler handler)
	{
		Page page = new Page(new Form(title), current, handler, kind);
		page.append(new StringItem(null, text));
		page.addCommand(yes);
		instance.showScreen(page);
	}

	public void showProgress(String text, Page back)
	{
		Form form = new Form(text);
		form.append(new Gauge(null, false, 100, 0));
		progress = new Page(form, back, this, 29);
		showScreen(progress);
	}

	public void updateProgress(int amount)
	{
		if (progress != null)
		{
			Gauge gauge = (Gauge) progress.findItem(1);
			gauge.setValue(gauge.getValue() + amount);
		}
	}

	public void hideProgress()
	{
		if (progress != null && current == progress)
			showScreen(progress.parent);
		progress = null;
	}

	public static synchronized void adjustCount(int change)
	{
		unreadCount += change;
		repaintScreen();
	}

	public static String getEmoticon(int index)
	{
		return emoticons[index];
	}

	/** The presence icon of a contact, in its service's icons **/
	public static int iconIndexFor(Contact c)
	{
		return Contact.getStatusIcon(c.isMultiChat() ? 14 : c.isGateway() ? Contact.getServiceId(c.getGatewayIndex()) : 0, c.status);
	}

	public static String replaceText(String text, String from, String to)
	{
		StringBuffer sb = new StringBuffer();
		int start = 0, at;
		while ((at = text.indexOf(from, start)) != -1)
		{
			sb.append(text.substring(start, at)).append(to);
			start = at + from.length();
		}
		return sb.append(text.substring(start)).toString();
	}

	public static String resolveFileconnKey(String key, String from, String to)
	{
		return replaceText(key, from, to);
	}

	/** Shows an image over the whole screen for the given time **/
	public void addSplashFrame(int slot, Image image, int flags, int millis)
	{
		splash = image;
		splashMillis = millis;
		display.setCurrent(this);
		repaint();
		new Thread(this).start();
	}

	/** Takes the splash image away when its time is up **/
	public void run()
	{
		MXit.sleep(splashMillis);
		splash = null;
		repaint();
	}

	/** Applies settings entry 0, which nothing sets: there is nothing to apply **/
	public void applySetting(boolean flag, int value)
	{
	}

	/** Uploads a file to its owner; the server confirms it in the owner's chat view **/
	public void sendFile(Page page, FileAttachment file)
	{
		ImageLoader.sendFile(file);
		showScreen(page);
	}

	/** A browser of the phone's folders, from the gallery or else the roots: picks a file to send, or with a file a folder to save it in **/
	private void browse(Page back, FileAttachment file)
	{
		ItemList view = new ItemList(back, "", 48);
		view.userData = file;
		if (file != null)
			view.addCommand(CommandAction.saveCommand);
		new FileNode(null, null, null, view, MXit.listMediaRoots() != null ? 1 : 2).openDirectory(true);
	}

	private static void writeFile(String name, byte[] data) throws IOException
	{
		FileConnection fc = MXit.openFile(name, Connector.READ_WRITE);
		try
		{
			if (fc.exists())
				fc.truncate(0);
			else
				fc.create();
			OutputStream out = fc.openOutputStream();
			out.write(data);
			out.close();
		}
		finally
		{
			MXit.closeFile(fc);
		}
	}

	/** Logs out of the server, if logged in, and keeps the settings **/
	public void logout()
	{
		if (MXit.loggedIn)
			ImageLoader.logout();
		Connection.close();
		MXit.saveSettings();
		if (rootMenu != null && MXit.loggedIn)
			showStart();
	}

	/** A form page of text fields with the given labels, its command and a way back **/
	private Page showForm(String title, String[] labels, String[] values, int[] constraints, CommandAction submit, int kind)
	{
		Page page = new Page(new Form(title), current, this, kind);
		for (int i = 0; i < labels.length; i++)
			page.append(new TextField(labels[i], values[i], 64, constraints[i]));
		page.addCommand(submit);
		page.addCommand(CommandAction.helpCommand);
		showScreen(page);
		return page;
	}

	public void handleCommand(CommandAction c)
	{
		Page screen = c.screen;
		MenuItem item = c.item;
		Contact contact = item != null && item.value instanceof Contact ? (Contact) item.value : null;
		switch (c.actionCode)
		{
		case 1: // exit
			MXit.instance.destroyApp(true);
			MXit.instance.notifyDestroyed();
			return;
		case 102: // change country: the list, then the one chosen
			if (screen.kind != 102)
			{
				ItemList list = new ItemList(screen, c.getLabel(), 102);
				for (int i = 0; i < countries.length; i++)
					list.addCommandItem(countries[i][0], c).value = countries[i];
				showScreen(list);
			}
			else
			{
				String[] country = (String[]) item.value;
				MXit.countryCode = country[1];
				MXit.domainCode = country[2];
				MXit.numberPrefixes = country[3];
				MXit.ipPrefixes = country[4];
				MXit.saveSettings();
				showScreen(screen.parent);
			}
			return;
		case 10: // the camera
			CameraCanvas.open();
			return;
		case 7: // open a submenu
			showScreen((Page) c.payload);
			return;
		case 12: // a choice in a list changed
			if (screen == presenceMenu)
			{
				MenuItem status = presenceMenu.findItemInGroup(""), mood = presenceMenu.findItemInGroup("Mood");
				MXit.presence = status.id;
				MXit.mood = mood != null ? mood.id : 0;
				ImageLoader.setPresence(MXit.presence, MXit.mood);
				showScreen(rootMenu);
			}
			else if (screen == optionsMenu)
			{
				MXit.soundsMuted = !optionsMenu.getItemAt(0).isChecked();
				MXit.alertsEnabled = optionsMenu.getItemAt(1).isChecked();
				MXit.setSlotEnabled(0, optionsMenu.getItemAt(2).isChecked());
				MXit.textSize = optionsMenu.getItems().indexOf(optionsMenu.findItemInGroup("Text size")) - optionsMenu.indexOfLabel("Text size") - 1;
				ItemList.mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, textSizes[MXit.textSize]);
				MXit.saveSettings();
			}
			else if (contact != null && contact.isHeader())
				toggleGroup(contact);
			return;
		case 13: // chat
		case 14: // open or close a group
			if (contact == null)
				return;
			if (contact.isHeader())
				toggleGroup(contact);
			else if (contact.isInvite())
			{
				Page page = showForm(contact.displayName, new String[]{Contact.getFieldLabel(0, 9), "Group:"}, new String[]{contact.displayName, ""},
						new int[]{TextField.ANY, TextField.ANY}, CommandAction.acceptCommand, 13);
				page.addCommand(CommandAction.rejectCommand);
				page.userData = contact;
			}
			else
				contact.getMenu().refresh();
			return;
		case 15: // the commands of a page, as a menu
		{
			ItemList menu = new ItemList(screen, screen.getTitle(), 27);
			Vector commands = screen.getCommands();
			for (int i = 0; i < commands.size(); i++)
			{
				CommandAction command = (CommandAction) commands.elementAt(i);
				if (command != rightCommand && command != CommandAction.selectCommand && !command.getLabel().equals(""))
					menu.addCommandItem(command.getLabel(), command);
			}
			if (screen == rootMenu && MXit.loggedIn)
			{
				menu.addSubmenu("Presence", presenceMenu);
				menu.addSubmenu("Networks", networksMenu);
			}
			showScreen(menu);
			return;
		}
		case 26: // register: the form
			showForm("Register", new String[]{Contact.getFieldLabel(0, 2), Contact.getFieldLabel(0, 6), Contact.getFieldLabel(0, 9)},
					new String[]{"", "", ""}, new int[]{TextField.PHONENUMBER, TextField.NUMERIC | TextField.PASSWORD, TextField.ANY},
					CommandAction.mxitRegisterCommand, 26);
			return;
		case 143: // register: send it
			if (screen.userData != null)
			{
				networkRequest(60, screen, true);
				return;
			}
			MXit.setCurrentSlotName(number(screen.getFieldValue(Contact.getFieldLabel(0, 2))));
			MXit.setCurrentSlotValue(screen.getFieldValue(Contact.getFieldLabel(0, 6)));
			MXit.nickname = screen.getFieldValue(Contact.getFieldLabel(0, 9));
			ImageLoader.register(MXit.getCurrentSlotName(), MXit.getCurrentSlotValue(), MXit.nickname);
			return;
		case 52: // log in: the form
			showForm("Login", new String[]{Contact.getFieldLabel(0, 2), Contact.getFieldLabel(0, 6)},
					new String[]{MXit.getCurrentSlotName(), ""}, new int[]{TextField.PHONENUMBER, TextField.NUMERIC | TextField.PASSWORD},
					CommandAction.mxitLoginCommand, 52);
			return;
		case 149: // log in: send it; in the networks menu, the network's form
			if (screen == networksMenu)
			{
				int row = ((Integer) item.value).intValue();
				Page page = showForm(Contact.getServiceLabel(row), new String[]{Contact.getFieldLabel(row, 2), Contact.getFieldLabel(row, 6), Contact.getFieldLabel(row, 9)},
						new String[]{MXit.getSlotNameAt(row), MXit.getSlotValueAt(row), ""},
						new int[]{TextField.ANY, TextField.PASSWORD, TextField.ANY}, CommandAction.mxitLoginCommand, 149);
				page.addCommand(CommandAction.logoutCommand);
				page.addCommand(CommandAction.mxitRegisterCommand);
				page.addCommand(CommandAction.unregisterCommand);
				page.addCommand(MXit.isSlotEnabled(row) ? CommandAction.autoLoginOffCommand : CommandAction.autoLoginOnCommand);
				page.userData = item.value;
				return;
			}
			if (screen.userData != null)
			{
				networkRequest(61, screen, true);
				return;
			}
			MXit.setCurrentSlotName(number(screen.getFieldValue(Contact.getFieldLabel(0, 2))));
			MXit.setCurrentSlotValue(screen.getFieldValue(Contact.getFieldLabel(0, 6)));
			ImageLoader.login(MXit.getCurrentSlotName(), MXit.getCurrentSlotValue());
			return;
		case 150: // log out
		case 22: // unregister from a network
			if (screen.userData != null)
				networkRequest(c.actionCode == 150 ? 62 : 63, screen, false);
			else
				logout();
			return;
		case 99: // add a contact: the form, then send it
			if (screen.kind != 99)
				showForm("Add contact", new String[]{Contact.getFieldLabel(0, 2), Contact.getFieldLabel(0, 9), "Group:"}, new String[]{"", "", ""},
						new int[]{TextField.PHONENUMBER, TextField.ANY, TextField.ANY}, CommandAction.addCommand, 99);
			else
			{
				ImageLoader.invite(number(screen.getFieldValue(Contact.getFieldLabel(0, 2))), screen.getFieldValue(Contact.getFieldLabel(0, 9)), screen.getFieldValue("Group:"));
				showScreen(rootMenu);
			}
			return;
		case 4: // accept an invite
		case 24: // reject an invite
			contact = (Contact) screen.userData;
			if (contact != null)
				ImageLoader.answerInvite(contact, c.actionCode == 4, screen.getFieldValue(Contact.getFieldLabel(0, 9)), screen.getFieldValue("Group:"));
			showScreen(rootMenu);
			return;
		case 9: // write a message, or fill in the form the service sent
		{
			UiElement window = ((ChatHistoryView) screen).contact.getWindow();
			if (window != null)
			{
				if (window.displayable instanceof List)
					window.addCommand(CommandAction.sendCommand);
				showScreen(window);
				return;
			}
			Page box = new Page(new TextBox(screen.getTitle(), "", 500, TextField.ANY), screen, this, 9);
			box.addCommand(CommandAction.sendCommand);
			box.addCommand(CommandAction.emoticonsCommand);
			showScreen(box);
			return;
		}
		case 11: // send the message written
		{
			ChatHistoryView view = (ChatHistoryView) screen.parent;
			String text = screen.getFieldValue("");
			if (!text.equals(""))
				say(view, text);
			view.refresh();
			return;
		}
		case 28: // emoticons: the list, then the one chosen goes into the text
			if (screen.kind != 28)
			{
				ItemList list = new ItemList(screen, c.getLabel(), 28);
				for (int i = 0; i < emoticons.length; i++)
					list.addCommandItem(emoticons[i], CommandAction.emoticonsCommand).iconIndex = 42 + i;
				showScreen(list);
			}
			else
			{
				TextBox box = screen.parent.getTextBox();
				box.insert(item.label, box.getCaretPosition());
				showScreen(screen.parent);
			}
			return;
		case 147: // auto login on
		case 148: // auto login off
			if (screen.userData != null)
			{
				MXit.setSlotEnabled(((Integer) screen.userData).intValue(), c.actionCode == 147);
				MXit.saveSettings();
				showScreen(networksMenu);
				return;
			}
			MXit.setSlotEnabled(0, c.actionCode == 147);
			optionsMenu.getItemAt(2).setMarked(c.actionCode == 147);
			MXit.saveSettings();
			showContacts();
			return;
		case 30: // a command link in a message: a reply's text, or the command itself
		{
			ChatHistoryView view = (ChatHistoryView) screen;
			if (c.payload instanceof UiElement)
				((UiElement) c.payload).perform(view.contact);
			else
				say(view, (String) c.payload);
			return;
		}
		case 96: // add members to a room: the contacts to pick, then send
			if (screen.kind != 96)
			{
				ItemList list = pickContacts(screen, c.getLabel(), 96, null);
				list.addCommand(c);
				showScreen(list);
			}
			else
			{
				Vector items = ((ItemList) screen).getItems();
				Vector numbers = new Vector();
				numbers.addElement(((ChatHistoryView) screen.parent).contact.address);
				for (int i = 0; i < items.size(); i++)
					if (((MenuItem) items.elementAt(i)).isChecked())
						numbers.addElement(((MenuItem) items.elementAt(i)).value);
				String[] fields = new String[numbers.size()];
				numbers.copyInto(fields);
				ImageLoader.room(45, fields, null);
				showScreen(screen.parent);
			}
			return;
		case 97: // list the members of a room; the server answers with them
		case 98: // leave a room
			ImageLoader.room(c.actionCode == 97 ? 46 : 47, new String[]{((ChatHistoryView) screen).contact.address}, screen);
			if (c.actionCode == 98)
				showScreen(rootMenu);
			return;
		case 46: // save the conversation as a file
		{
			Contact owner = ((ChatHistoryView) screen).contact;
			Vector recent = ChatMessage.recentFor(50, owner);
			browse(screen, new FileAttachment(ChatMessage.serialize(recent, recent.size()), owner.getFileName()));
			return;
		}
		case 47: // send a file from the phone
			browse(screen, null);
			return;
		case 48: // a folder opens; a file is sent
		{
			FileNode node = (FileNode) item;
			if (node.isDirectory())
				node.openDirectory(true);
			else if (screen.userData == null)
			{
				try
				{
					FileAttachment file = new FileAttachment(MXit.readFileBytes(node.path), node.name);
					file.owner = currentContact();
					file.flags = 0x405;
					sendFile(screen.parent, file);
				}
				catch (Exception e)
				{
					showAlert("Unable to open file.", screen, false);
				}
			}
			return;
		}
		case 50: // save into the folder shown
		{
			FileAttachment file = (FileAttachment) screen.userData;
			try
			{
				// at the gallery's top no folder is open: its path is null, and concat throws
				writeFile(FileNode.currentDirectory.path.concat(file.fileName), file.data);
				showScreen(screen.parent);
			}
			catch (Exception e)
			{
				showAlert("The file could not be saved.", screen, false);
			}
			return;
		}
		case 57: // a file to fetch at once
		case 70: // download
		{
			FileAttachment file = (FileAttachment) c.payload;
			showProgress(file.fileName, screen);
			((Gauge) progress.findItem(1)).setMaxValue(Math.max(1, file.size()));
			ImageLoader.download(file, c.actionCode == 70 ? ChatMessage.forTransfer(file) : null);
			return;
		}
		case 71: // reject
		{
			FileAttachment file = (FileAttachment) c.payload;
			ImageLoader.rejectFile(file);
			ChatMessage.forTransfer(file).discard();
			FileAttachment.unregister(file.fileId);
			repaint();
			return;
		}
		case 72: // open
		{
			String error = ((FileAttachment) c.payload).open(screen);
			if (error != null)
				showAlert(error, screen, false);
			return;
		}
		case 73: // forward: the contact to send it to, then send
			if (screen.kind != 73)
			{
				ItemList list = pickContacts(screen, "Forward", 73, c);
				list.userData = c.payload;
				showScreen(list);
			}
			else
			{
				ImageLoader.forwardMessage((FileAttachment) screen.userData, Contact.findByAddress((String) item.value));
				showScreen(screen.parent);
			}
			return;
		case 74: // save on the phone
			browse(screen, (FileAttachment) c.payload);
			return;
		default:
			return;
		}
	}

	/** Sends a text to a view's contact and shows it there as the user's own **/
	private static void say(ChatHistoryView view, String text)
	{
		ImageLoader.sendMessage(view.contact, text, 1);
		view.addText(view.contact, text, 1);
	}

	/** The user's contacts, each item holding its address: items that give the command, or marks to check when there is none **/
	private static ItemList pickContacts(Page back, String title, int kind, CommandAction command)
	{
		ItemList list = new ItemList(back, title, kind);
		Vector contacts = Contact.getContactsMatching(4);
		for (int i = 0; i < contacts.size(); i++)
		{
			String name = contacts.elementAt(i).toString();
			(command != null ? list.addCommandItem(name, command) : list.addCheckItem(name, false)).value = ((Contact) contacts.elementAt(i)).address;
		}
		return list;
	}

	/** A number as typed, with the country's dial code when the country's rules recognise it **/
	private static String number(String typed)
	{
		String number = MXit.extractNumber(typed);
		return number != null ? number : typed;
	}

	/** Registers, logs in, logs out or unregisters the account of the network whose form is shown, kept in its slot **/
	private void networkRequest(int tag, Page form, boolean withAccount)
	{
		int row = ((Integer) form.userData).intValue();
		String id = form.getFieldValue(Contact.getFieldLabel(row, 2)), password = form.getFieldValue(Contact.getFieldLabel(row, 6));
		if (withAccount)
		{
			MXit.setSlotNameAt(row, id);
			MXit.setSlotValueAt(row, password);
		}
		else if (tag == 63)
		{
			MXit.setSlotNameAt(row, "");
			MXit.setSlotValueAt(row, "");
			MXit.setSlotEnabled(row, false);
		}
		MXit.saveSettings();
		String[] fields = tag == 60 ? new String[]{Integer.toString(row), id, password, form.getFieldValue(Contact.getFieldLabel(row, 9))}
				: withAccount ? new String[]{Integer.toString(row), id, password} : new String[]{Integer.toString(row)};
		ImageLoader.network(tag, fields);
	}

	private void toggleGroup(Contact header)
	{
		header.expanded = !header.expanded;
		Contact.groupStates.put(header.group, new Boolean(header.expanded));
		rebuildContacts();
	}

	/** Serves what the server sent **/
	public void onPacket(PacketReader p)
	{
		if (p.status != 0)
		{
			if (p.status == 40 || p.status == -2)
			{
				Connection.close();
				if (MXit.loggedIn)
					showStart();
			}
			showAlert(p.statusText, current, false);
			return;
		}
		switch (p.tag)
		{
		case 1: // logged in
		case 11: // registered and logged in
			MXit.sessionKey = p.getField(1, 0);
			MXit.saveSettings();
			showContacts();
			for (int row = 2; row < 9; row++)
				if (MXit.isSlotEnabled(row) && !MXit.getSlotNameAt(row).equals(""))
					ImageLoader.network(61, new String[]{Integer.toString(row), MXit.getSlotNameAt(row), MXit.getSlotValueAt(row)});
			break;
		case 60: // a network's account made, logged in, out, or gone
		case 61:
		case 62:
		case 63:
			showScreen(rootMenu);
			break;
		case 3: // the contact list
			updateContacts(p.parseContacts());
			break;
		case 7: // presence
		{
			Vector v = p.parseContacts();
			for (int i = 0; i < v.size(); i++)
			{
				Contact c = (Contact) v.elementAt(i), known = Contact.findByAddress(c.address);
				if (known != null)
					known.updateFrom(c);
			}
			Contact.forceSort();
			rebuildContacts();
			break;
		}
		case 9: // a message
		{
			ChatMessage message = p.parseEntry();
			if (message != null)
			{
				ChatHistoryView view = message.conversation.getMenu();
				view.layoutMessage(message.conversation, message, 2, view.getItemCount());
				MXit.playSource(MXit.midiSources[0]);
				if (MXit.alertsEnabled)
					MXit.vibrate(500);
				rebuildContacts();
			}
			break;
		}
		case 26: // the profile
			p.applyProfile();
			break;
		case 46: // the members of a room
		{
			ItemList list = new ItemList((Page) p.context, "Members", 97);
			for (int i = 1; i < p.records.length; i++)
				list.addTextItem(p.getField(i, 0));
			showScreen(list);
			break;
		}
		case 51: // rooms, services and groups
		{
			Vector list = p.parseList();
			synchronized (Contact.contacts)
			{
				dropUnlisted(list, true);
				for (int i = 0; i < list.size(); i++)
				{
					Contact c = (Contact) list.elementAt(i), known = Contact.findByAddress(c.address);
					c.multiChat = p.getIntField(i + 1, 4) == 1;
					if (known == null)
						Contact.insertContact(c, false);
					else
					{
						known.statusText = c.statusText;
						known.multiChat = c.multiChat;
					}
				}
			}
			Contact.forceSort();
			rebuildContacts();
			break;
		}
		default:
			break;
		}
	}

	/** Drops the entries of one kind, from the lists (status -2: rooms and the like) or the contacts, that the server's list no longer holds **/
	private static void dropUnlisted(Vector list, boolean listEntries)
	{
		for (int i = Contact.contacts.size() - 1; i >= 0; i--)
		{
			Contact c = (Contact) Contact.contacts.elementAt(i);
			boolean listed = c.isHeader() || (c.status == -2) != listEntries;
			for (int j = 0; j < list.size() && !listed; j++)
				listed = c.address.equals(((Contact) list.elementAt(j)).address);
			if (!listed)
				Contact.removeContact(c);
		}
	}

	/** Takes over the contact list the server sent: known contacts are updated, the rest added or dropped, with a header per group **/
	private void updateContacts(Vector list)
	{
		synchronized (Contact.contacts)
		{
			dropUnlisted(list, false);
			for (int i = 0; i < list.size(); i++)
			{
				Contact c = (Contact) list.elementAt(i), known = Contact.findByAddress(c.address);
				Contact.activateGateway(c);
				if (known == null)
					Contact.insertContact(c, false);
				else
				{
					known.updateFrom(c);
					known.type = c.type;
				}
				if (!c.group.equals("") && Contact.findHeaderByName(c.group) == null)
				{
					Contact header = new Contact(c.group);
					Boolean open = (Boolean) Contact.groupStates.get(c.group);
					header.expanded = open == null || open.booleanValue();
					Contact.insertContact(header, false);
				}
			}
			for (int i = Contact.contacts.size() - 1; i >= 0; i--)
			{
				Contact c = (Contact) Contact.contacts.elementAt(i);
				if (c.isHeader() && Contact.getGroupMembers(c.group).size() == 0)
					Contact.removeContact(c);
			}
		}
		Contact.forceSort();
		rebuildContacts();
	}
}
