/*
 * Turns server markup into J2ME screens and runs the commands that come with it. Each markup line
 * is a '|'-separated list of key=value fields, and keys and values are mapped to numbers by their
 * position in `keywords`. `build` parses every line with `parse`, takes the last screen-kind line
 * as the root, attaches the other items and commands to it as children, and shows it as the
 * contact's window. Command elements run through `perform`. Submitted screens come back through
 * `handleEvent`, which serialises the widget states with `appendValue` and `appendField` and sends
 * them to the owning contact.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class UiElement extends Page implements CommandHandler
{
	/**
	 * Created on first use. Keys are `Integer` keyword indices and null values are never stored.
	 */
	private Hashtable attributes;
	/**
	 * Keyword index of the "op" value; it decides whether the line is a command, an image or a
	 * widget.
	 */
	private int op;
	/**
	 * Keyword index of a command's "type" value, compared with the MODE_ constants.
	 */
	public int mode;
	/**
	 * Contact the element belongs to; replies are sent to it and shown in its chat view.
	 */
	public Contact owner;
	/**
	 * Filled only on the root by `build`, in markup order; `appendValue` walks it after the root's
	 * own value.
	 */
	private Vector children;

	/**
	 * A keyword's position is its numeric code, for example "form" sits at 48 = `WIDGET_FORM`.
	 * Inserting or reordering entries shifts every constant below.
	 */
	private static String[] keywords =
	{
		"cmd", "clear", "reply", "platreq", "initialsend", "selc", "clearmsgscreen", "auto",
		"noshow", "err", "dest", "msg", "id", "enabled", "selmsg", "replymsg", "hdng", "filt",
		"true", "false", "sendsms",
		"op", "nm", "type", "displaymsg", "res",
		"ct", "img", "src", "sid", "dat", "crc", "algn", "flow", "w", "h", "xo", "yo", "fw", "fh",
		"t", "text", "string", "choice", "date", "gauge", "list", "state", "form", "popup",
		"lbl", "txt", "max", "constr", "elem", "mode", "init", "help", "url", "urlres", "pw", "cap",
		"autoshow"
		};
	
	/* getKind() results */
	static final int KIND_SCREEN = 1;
	static final int KIND_ITEM = 2;
	static final int KIND_COMMAND = 3;
	
	/* "op" attribute values (indices into keywords) */
	static final int OP_CMD = 0;
	static final int OP_IMG = 27;
	
	/* "type" attribute values of command elements */
	static final int MODE_LOCAL = 1;
	static final int MODE_REMOTE = 2;
	static final int MODE_WAPURL = 3;
	static final int MODE_SELECTOR = 5;
	static final int MODE_SMSSEND = 20;
	
	static final int WIDGET_TEXTFIELD = 41;
	static final int WIDGET_STRINGITEM = 42;
	static final int WIDGET_CHOICEGROUP = 43;
	static final int WIDGET_DATEFIELD = 44;
	static final int WIDGET_GAUGE = 45;
	static final int WIDGET_LIST = 46;
	static final int WIDGET_STATE = 47;
	static final int WIDGET_FORM = 48;
	static final int WIDGET_POPUP = 49;
	
	/* attribute keys (indices into keywords) */
	static final int KEY_AUTO = 7;
	static final int KEY_ERR = 9;
	static final int KEY_DEST = 10;
	static final int KEY_MSG = 11;
	static final int KEY_ID = 12;
	static final int KEY_REPLYMSG = 15;
	static final int KEY_HDNG = 16;
	static final int KEY_FILT = 17;
	static final int KEY_NM = 22;
	static final int KEY_TYPE = 23;
	static final int KEY_DISPLAYMSG = 24;
	static final int KEY_RES = 25;
	static final int KEY_CT = 26;
	static final int KEY_LBL = 50;
	static final int KEY_URL = 58;
	
	private UiElement(int op)
	{
		// Each element is its own listener, so commands from its screen come back to
		// `handleCommand` here.
		super(2);
		setListener(this);
		this.op = op;
	}

	/**
	 * Linear search. An unknown name returns 0, the same code as "cmd", so an unknown op is
	 * treated as a command and unknown keys on command lines are skipped by the `key != 0` check.
	 */
	private static int indexOfKeyword(String name)
	{
		int index = 0;
		for (index = 0; index < keywords.length; index++)
		{
			if (keywords[index].equals(name))
				return index;
		}
		return 0;
	}

	/**
	 * The first field must be "op=value". Any exception while parsing, for example a field with no
	 * '=' part, makes the whole line yield null.
	 */
	public static UiElement parse(String template)
	{
		UiElement ret = null;
		
		try
		{
			String[] attr = MXit.splitString(template, '|');
			String kindValue = MXit.splitString(attr[0], '=')[1];
			int op = indexOfKeyword(kindValue);

			ret = new UiElement(op);

			// Command and image lines store the URL-decoded value of every recognised key. Widget
			// lines instead collect constructor arguments, and only a few of their keys become
			// attributes.
			if (op == OP_CMD || op == OP_IMG)
			{
				for (int n = 1; n < attr.length; n++)
				{
					String[] contents = MXit.splitString(attr[n], '=');
					int key = indexOfKeyword(contents[0]);

					switch (key)
					{
					case KEY_TYPE:
						// Example: "type=selc" gives mode 5, which is `MODE_SELECTOR`.
						ret.mode = indexOfKeyword(contents[1]);
						break;
					}

					if (key != 0)
						ret.putAttribute(key, MXit.urlDecode(contents[1]));
				}
			}
			else
			{
				String name = null;
				String[] selections = null;
				String help = null;
				String initValue = null;
				String stringInit = "";

				int constr = 0;
				int dateMode = 0;
				int constraints = 0;
				int maxLength = 0;
				int gaugeValue = 0;
				int listType = 0;

				for (int a = 1; a < attr.length; a++)
				{
					String[] parts = MXit.splitString(attr[a], '=');
					String pName = parts[0];
					String pValue = MXit.urlDecode(parts[1]);

					int n = indexOfKeyword(pName);
					switch (n)
					{
					case KEY_DEST:
						ret.putAttribute(n, pValue);
						break;
					case KEY_NM:
					case KEY_DISPLAYMSG:
					case KEY_RES:
					case 60:
					case 62:
						// The nm, displaymsg, res, pw and autoshow values (keys 22, 24, 25, 60 and
						// 62) are kept still URL-encoded. For res, `appendValue` decodes each ';'
						// entry separately.
						ret.putAttribute(n, parts[1]);
						break;
					case KEY_TYPE:
						listType = MXit.parseIntOrDefault(parts[1], listType);
						break;
					case 52:
						maxLength = MXit.parseIntOrDefault(parts[1], 0);
						break;
					case 53:
						// low nibble is the constraint, the rest are modifier flags
						constr = MXit.parseIntOrDefault(parts[1], 0);
						constraints = constr & 0xF;
						// Example: constr 0x25 gives 5 + (2 << 16) = 0x20005.
						constraints += ((constr >> 4) << 16);
						break;
					case KEY_LBL:
						// A state element keeps its label because that label is what it reports as
						// its result.
						if (ret.op == WIDGET_STATE)
							ret.putAttribute(n, MXit.urlDecode(parts[1]));
						name = pValue;
						break;
					case 51:
						stringInit = pValue;
						break;
					// For gauges, "init" is the starting value; for the other widgets it is the
					// text or choice to preselect.
					case 56:
						if (ret.op == WIDGET_GAUGE)
							gaugeValue = MXit.parseIntOrDefault(parts[1], 0);
						else
							initValue = pValue; 
						break;
					case 54:
						// The "elem" list is split on ';' before each entry is decoded, so encoded
						// separators inside an entry survive.
						selections = MXit.splitString(parts[1], ';');
						break;
					case 55:
					case KEY_URL:
						// Both the "mode" key and key 58 set the date field mode; `DateField.DATE`
						// is used when the value is not a number.
						dateMode = MXit.parseIntOrDefault(parts[1], DateField.DATE);
						break;
					case 57:
						help = pValue;
						break;
					}
				}
				// We have a list of parameters. Construct a suitable J2ME widget.
				switch (ret.op)
				{
				case WIDGET_TEXTFIELD:
					// The initial text is cut to `maxLength` so the `TextField` constructor
					// accepts it.
					ret.displayable = new TextField(name, MXit.truncate(stringInit,
							Math.min(stringInit.length(), maxLength)), maxLength, constraints);
					break;
				case WIDGET_STRINGITEM:
					ret.displayable = new StringItem(name, stringInit);
					break;
				case WIDGET_CHOICEGROUP:
				{
					ChoiceGroup cg = new ChoiceGroup(null, Choice.EXCLUSIVE);
					cg.setLabel(name);
					
					for (int i = 0; i < selections.length; i++)
					{
						selections[i] = MXit.urlDecode(selections[i]);
						cg.append(selections[i], null);

						if (selections[i].equals(initValue))
							cg.setSelectedIndex(i, true);
					}
					ret.displayable = cg;
					break;
				}
				case WIDGET_DATEFIELD:
				{
					DateField df = new DateField(name, dateMode);
					if (initValue != null)
						df.setDate(MXit.parseDateTime(initValue, dateMode).getTime());
					
					ret.displayable = df;
					break;
				}
				case WIDGET_GAUGE:
				{
					ret.displayable = new Gauge(name, true, maxLength, gaugeValue);
					break;
				}
				case WIDGET_LIST:
				{
					// A blank list title becomes no title.
					if (name != null && name.trim().equals(""))
						name = null;
					
					List list = new List(name, listType);
					
					for (int i = 0; i < selections.length; i++)
					{
						selections[i] = MXit.urlDecode(selections[i]);
						list.append(selections[i], null);

						if (selections[i].equals(initValue))
							list.setSelectedIndex(i, true);
					}
					list.addCommand(CommandAction.selectCommand);
					list.addCommand(CommandAction.backCommand);
					// Lists and forms become screens bound to this element, so their commands
					// reach `handleCommand`.
					ret.bind(list, null, ret);
					ret.setHelpText(help);
					break;
				}
				case WIDGET_FORM:
				{
					Form form = new Form(name);
					if (selections != null)
					{
						for (int i = 0; i < selections.length; i++)
							form.addCommand(new CommandAction(MXit.urlDecode(selections[i]), 33));
					}
					else
						form.addCommand(CommandAction.sendCommand);

					ret.bind(form, null, ret);
					ret.setHelpText(help);
					break;
				}
				case WIDGET_STATE:
					break;
				}
			}
		}
		catch (Exception e)
		{
			ret = null;
		}

		return ret;
	}

	// Checks the id attribute against a CRC of the session key, the message
	// text before "id=" and the current slot name.
	public final boolean checkSignature(String textMessage)
	{
		// `p` is moved back one character, so the signed text stops before the character just
		// ahead of "id=". Example: "a=1|id=5" gives index 4, and the signed text is "a=1".
		int p = textMessage.indexOf("id=");
		
		if (p-- < 0)
			return false;
		
		try
		{
			byte[] data = (MXit.getSessionKeyBody() + textMessage.substring(0, p) + MXit.getCurrentSlotName()).getBytes();
			long signature = MXit.crc32Range(data, 0, data.length);
			
			// A missing or non-numeric id attribute throws and is reported as a failed check.
			if (signature != Long.parseLong(getAttribute(KEY_ID)))
				return false;
		}
		catch (Exception e)
		{
			return false;
		}
		
		return true;
	}

	public final void setError(int code)
	{
		putAttribute(KEY_ERR, Integer.toString(code));
	}

	public final boolean hasError()
	{
		// A missing or unparsable err counts as no error.
		if (MXit.parseIntOrDefault(getAttribute(KEY_ERR), 0) != 0)
			return true;
		
		return false;
	}

	/**
	 * Executes a command element and sends its reply.
	 * 
	 * @param sender the contact, or null to keep the current owner
	 */
	public final boolean perform(Contact sender)
	{
		// Returns true only when a contact picker has been shown and the reply waits for the user;
		// every other path returns false after the reply is sent.
		if (op == OP_CMD)
		{
			if (sender != null)
				owner = sender;
			
			ChatHistoryView view = owner.getMenu();

			if (!hasError())
			{
				switch (mode)
				{
				case MODE_REMOTE:
					break;
				case MODE_LOCAL:
					view.clearItems();
					break;
				case MODE_WAPURL:
					try
					{
						// If the request returns true, the user is asked to log out first;
						// otherwise the display is set to null.
						if (MXit.instance.platformRequest(getAttribute(KEY_DEST)))
						{
							MainCanvas.showConfirm(CommandAction.exitCommand,
									"Confirm exit",
									"You need to log out of MXit before this command can be executed.\nDo you want to log out now?",
									44, this);
						}
						else
							MainCanvas.display.setCurrent(null);
					}
					catch (Exception e)
					{
						setError(6);
					}
					break;
				case MODE_SELECTOR:
					// With no res yet, this is the first pass and a contact picker is shown.
					// `handleEvent` fills res from the choice and calls `perform` again, which
					// then skips this branch.
					if (getAttribute(KEY_RES) == null)
					{
						// Defaults: ct 0 and filt 4.
						if (getAttribute(KEY_CT) == null)
							putAttribute(KEY_CT, "0");
						
						if (getAttribute(KEY_FILT) == null)
							putAttribute(KEY_FILT, "4");
						
						Vector contacts = Contact.getContactsMatching(MXit.parseIntOrDefault(getAttribute(KEY_FILT), 0));
						ItemList list = new ItemList(owner.getMenu(), getAttribute(KEY_HDNG), 1);
						list.addTextItem(getAttribute(KEY_MSG));
						
						int selection = Integer.parseInt(getAttribute(KEY_CT));
						// With ct 1, every contact gets a check box and the list gets one accept
						// command. With ct 0, each contact is its own accept item.
						if (selection == 1)
							list.addCommand(CommandAction.acceptCommand);
						
						for (int n = 0; n < contacts.size(); n++)
						{
							Contact c = (Contact) contacts.elementAt(n);
							
							MenuItem mi;
							if (selection == 0)
								mi = list.addCommandItem(c.displayName, CommandAction.acceptCommand);
							else
								mi = list.addCheckItem(c.displayName, false);

							mi.iconIndex = MainCanvas.iconIndexFor(c);
							// This string becomes the res value when the contact is picked.
							mi.value = c.address + "," + c;
						}

						list.setListener(this);
						MainCanvas.instance.showScreen(list);
						return true;
					}
					/**
					 * Only post-send processing is done after user responds.
					 */
					break;
					
				case MODE_SMSSEND:
					if (!MXit.smsEnabled)
					{
						setError(8);
						break;
					}

					// 0 means sent, 2 a SecurityException, 1 any other failure; the code is
					// written to err, replacing any earlier value.
					int ret = 0;
					try
					{
						MXit.sendSms(owner, getAttribute(KEY_DEST), getAttribute(KEY_MSG));
						if (getAttribute(KEY_DISPLAYMSG) == null)
							putAttribute(KEY_DISPLAYMSG, "SMS sent successfully");
					}
					catch (SecurityException e)
					{
						ret = 2;
					}
					catch (Exception e)
					{
						ret = 1;
					}
					if (ret != 0)
						MainCanvas.showAlert("The SMS could not be sent.", MainCanvas.currentScreen(), false);
					putAttribute(KEY_ERR, Integer.toString(ret));
					
					break;
				default:
					setError(8);
				}
			}

			// Unnamed commands marked auto send no reply and show nothing.
			if (!hasName() && getBoolAttribute(KEY_AUTO))
				return false;

			StringBuffer response = new StringBuffer();
			// In remote mode the reply message doubles as the result.
			if (mode == MODE_REMOTE)
				putAttribute(KEY_RES, getAttribute(KEY_REPLYMSG));
			
			// Unnamed commands send the plain reply text; named ones send type, nm, res and err as
			// key=value fields.
			if (!hasName())
			{
				String reply = getAttribute(KEY_REPLYMSG);
				if (reply != null)
					response.append(reply);
			}
			else
			{
				if (getAttribute(KEY_ERR) == null)
					putAttribute(KEY_ERR, Integer.toString(0));
				
				appendField(response, "type", getAttribute(KEY_TYPE));
				appendField(response, "nm", getAttribute(KEY_NM));
				appendField(response, "res", getAttribute(KEY_RES));
				appendField(response, "err", getAttribute(KEY_ERR));
			}
			String data = response.toString();

			// The message kind depends only on whether an nm attribute is present.
			ImageLoader.sendMessage(owner, data, (getAttribute(KEY_NM) == null) ? 1 : 7);
			
			if (getAttribute(KEY_REPLYMSG) != null)
				view.addText(owner, getAttribute(KEY_REPLYMSG), 1);
			if (getAttribute(KEY_DISPLAYMSG) != null)
				view.addMessageObject(owner, new ChatMessage(owner, getAttribute(KEY_DISPLAYMSG)), 4);
		}
		return false;
	}

	/**
	 * Blank lines and lines that fail to parse are skipped. Any exception during assembly is
	 * swallowed, and whatever root was built so far is returned.
	 */
	public static UiElement build(Contact sender, String markup)
	{
		UiElement root = null;
		if (markup == null)
			return null;
		
		try
		{
			Vector parts = new Vector();

			String[] lines = MXit.splitString(markup, '\n');
			for (int p = 0; p < lines.length; p++)
			{
				if (lines[p].equals(""))
					continue;
				
				UiElement t = UiElement.parse(lines[p]);
				if (t == null)
					continue;
				
				switch (t.getKind())
				{
				case KIND_SCREEN:
					// If several screen-kind lines appear, the last one becomes the root.
					root = t;
					break;
				case KIND_ITEM:
				case KIND_COMMAND:
					parts.addElement(t);
					break;
				}
			}

			/**
			 * Replace or make a form.
			 */
			if (root == null)
			{
				// Without a screen line, a form with a single Send command is made up; it is named
				// BrokenForm only when no other element parsed either.
				if (parts.size() == 0)
					root = UiElement.parse("op=form|nm=BrokenForm|elem=Send");
				else
					root = UiElement.parse("op=form|nm=DefaultForm|elem=Send");
			}

			root.owner = sender;
			root.setParent(sender.getMenu());
			
			// A missing title takes the contact's display name; an empty title means no title.
			if (root.getTitle() == null)
				root.setTitle(sender.displayName);
			else if (root.getTitle().equals(""))
				root.setTitle(null);

			for (int q = 0; q < parts.size(); q++)
			{
				UiElement element = (UiElement) parts.elementAt(q);
				
				// Elements are attached as children. A form root also appends each LCDUI `Item`
				// widget, so it is displayed.
				if (root.getKind() == KIND_SCREEN ||
						element.getKind() == KIND_ITEM &&
						element.getKind() == KIND_COMMAND)
				{
					element.parent = root;
					if (root.children == null)
						root.children = new Vector();
					root.children.addElement(element);
					if (root.op == WIDGET_FORM
							&& element.displayable instanceof Item)
						root.append((Item) element.displayable);
				}
			}
			
			// The finished root is handed to the contact as its current window.
			sender.setWindow(root);
		}
		catch (Exception e)
		{
		}

		return root;
	}

	/**
	 * Image lines and unknown ops return 0, so `build` drops them.
	 */
	private int getKind()
	{
		switch (op)
		{
		case OP_CMD:
			return KIND_COMMAND;
		case WIDGET_DATEFIELD:
		case WIDGET_CHOICEGROUP:
		case WIDGET_GAUGE:
		case WIDGET_STATE:
		case WIDGET_STRINGITEM:
		case WIDGET_TEXTFIELD:
			return KIND_ITEM;
		case WIDGET_LIST:
		case WIDGET_FORM:
		case WIDGET_POPUP:
			return KIND_SCREEN;
		}
		return 0;
	}

	private void putAttribute(int key, String value)
	{
		if (attributes == null)
			attributes = new Hashtable();
		
		// Null values are ignored, so callers can pass `getAttribute` results directly.
		if (value != null)
			attributes.put(new Integer(key), value);
	}

	public final String getAttribute(int key)
	{
		if (attributes != null)
			return (String) attributes.get(new Integer(key));
		
		return null;
	}

	public final boolean getBoolAttribute(int key)
	{
		String value = getAttribute(key);
		if (value != null)
			return value.equals("true");
		
		return false;
	}

	/**
	 * Returns the n-th ';'-separated entry, or null when the string is null or has too few
	 * entries.
	 */
	private static String splitAt(String str, int n)
	{
		try
		{
			return MXit.splitString(str, ';')[n];
		} 
		catch (Exception e)
		{
			return null;
		}
	}

	private void appendField(StringBuffer b, String field, String value)
	{
		if (value != null)
		{
			// named elements and commands are written as key=value pairs
			boolean keyed = hasName() || op == OP_CMD;
			
			// Fields after the first on a line are separated by '|' in keyed form or by a space
			// otherwise. A line that has just been started gets no separator. Example: a named
			// element yields "nm=a|res=b".
			if (b.length() != 0 && b.charAt(b.length() - 1) != '\n')
				b.append(keyed ? '|' : ' ');
			
			if (keyed)
				b.append(field + '=');

			// Newline, '|', '=', ';' and '%' are encoded, so a value cannot break the line format.
			b.append(MXit.urlEncode(value, 0, "\n|=;%"));
		}
	}
	
	/**
	 * Returns true if this form, element or widget has a name attribute.
	 */
	public final boolean hasName()
	{
		if (getAttribute(KEY_NM) != null)
			return true;
		return false;
	}

	/**
	 * This function constructs a string that encodes the state of the object's
	 * nominated widget.
	 * 
	 * @param b The buffer to read the object data into.
	 * @param command The command that submitted the form; only used by the
	 * form itself and may be null for its children.
	 */
	private void appendValue(StringBuffer b, CommandAction command)
	{
		// Commands report only when named, states only with a label, and string items never; every
		// other widget reports once it has a displayable.
		boolean valid = false;
		String value = "";
		switch (op)
		{
		case OP_CMD:
			valid = hasName();
			break;
		case WIDGET_STATE:
			valid = getAttribute(KEY_LBL) != null;
			break;
		case WIDGET_STRINGITEM:
			valid = false;
			break;
		default:
			valid = displayable != null;
			break;
		}
		
		if (valid)
		{
			// Each reporting element starts its own line.
			if (b.length() != 0)
				b.append('\n');
			
			appendField(b, "nm", getAttribute(KEY_NM));

			switch (op)
			{
			case WIDGET_TEXTFIELD:
				appendField(b, "res", ((TextField) displayable).getString());
				break;
			case WIDGET_CHOICEGROUP:
			{
				ChoiceGroup cg = (ChoiceGroup) displayable;
				int index = cg.getSelectedIndex();
				
				if (index != -1)
				{
					// The res attribute can give a return value for each choice. Example: res
					// "x;y" with index 1 reports "y"; without such an entry the shown text is
					// used.
					value = MXit.urlDecode(splitAt(getAttribute(KEY_RES), index));
					if (value == null)
						value = cg.getString(index);
				}
				appendField(b, "res", value);

				break;
			}
			case WIDGET_LIST:
			{
				int c = ((List) displayable).getSelectedIndex();
				if (c != -1)
				{
					value = MXit.urlDecode(splitAt(getAttribute(KEY_RES), c));
					if (value == null)
						value = ((List) displayable).getString(c);
				}
				appendField(b, "res", value);
				break;
			}
			case WIDGET_GAUGE:
				appendField(b, "res", Integer.toString(((Gauge) displayable).getValue()));
				break;
			case WIDGET_DATEFIELD:
			{
				Date date = ((DateField) displayable).getDate();
				if (date != null)
				{
					Calendar cal = Calendar.getInstance();
					cal.setTime(date);
					// Seconds and milliseconds are zeroed before formatting.
					cal.set(Calendar.MILLISECOND, 0);
					cal.set(Calendar.SECOND, 0);
					value = MXit.formatDateTime(cal, 3, true);
				}
				appendField(b, "res", value);
				break;
			}
			case WIDGET_STATE:
				appendField(b, "res", getAttribute(KEY_LBL));
				break;
			case WIDGET_STRINGITEM:
				break;
			case WIDGET_FORM:
				// Forms report the label of the command that submitted them, so `command` must not
				// be null here.
				appendField(b, "res", command.getLabel());
				break;
			}

			// The children follow their screen, each on its own line.
			if (getKind() == KIND_SCREEN && children != null)
			{
				for (int n = 0; n < children.size(); n++)
				{
					UiElement elem = (UiElement) children.elementAt(n);
					elem.appendValue(b, null);
				}
			}
		}
	}

	/**
	 * Commands dispatched to this element as their handler arrive on the worker thread and are
	 * served by handleEvent; the screen's own commands go through Page first.
	 */
	public final void handleCommand(CommandAction command)
	{
		if (Thread.currentThread() == CommandAction.worker)
			handleEvent(command);
		else
			super.handleCommand(command);
	}

	/**
	 * Action codes 4 and 8 finish a contact picker, 12 is ignored, 31 runs `perform`, and 42 logs
	 * out for WAP commands. Every other code, including 4, 8 and 42 outside those modes, submits
	 * the form.
	 */
	public final void handleEvent(CommandAction command)
	{
		switch (command.actionCode)
		{
		case 4:
		case 8:
			if (mode == MODE_SELECTOR)
			{
				boolean error = false;
				
				// With ct 1, the values of all checked items are joined with ';' and the trailing
				// ';' is removed. Example: "a,x;b,y;" becomes "a,x;b,y".
				if (Integer.parseInt(getAttribute(KEY_CT)) == 1)
				{
					Vector items = ((ItemList) command.screen).items;
					if (items != null)
					{
						MenuItem menuItem;
						String targets = "";
						for (int ii = 0; ii < items.size(); ii++)
						{
							menuItem = (MenuItem) items.elementAt(ii);
							if (menuItem.markIndex == MenuItem.MARK_CHECKED)
								targets += menuItem.value + ";";
						}
						
						if (targets.length() > 1)
							targets = targets.substring(0, targets.length() - 1);
						
						putAttribute(KEY_RES, targets);
					}
					else
						error = true;
				}
				else
				{
					String selection = (String) command.item.value;
					if (selection != null)
						putAttribute(KEY_RES, selection);
					else
						error = true;
				}
				if (!error)
				{
					perform(owner);
					// res is removed again so the next `perform` shows the picker afresh.
					attributes.remove(new Integer(KEY_RES));
				}
				
				// Returns to the screen that was open before the picker.
				MainCanvas.instance.showScreen(command.screen.parent);

				return;
			}
			break;
			
		case 12:
			return;
			
		case 31:
			perform(null);
			return;
			
		case 42:
			if (mode == MODE_WAPURL)
			{
				MainCanvas.instance.logout();
				return;
			}
			break;
			
		default:
			// Proceed with normal form submit operation
			MainCanvas.instance.showScreen(parent);
			setListener(null);

			StringBuffer response = new StringBuffer();
			appendValue(response, command);
			String data = response.toString();
			String url = getAttribute(KEY_URL);

			// The values are sent only when there is no url attribute.
			if (url == null)
				ImageLoader.sendMessage(owner, data, 6);
			
			owner.getMenu().setTitle(owner.displayName);
			
			String displayMessage = getAttribute(KEY_DISPLAYMSG);
			// The chat shows the raw submitted data unless a display message replaces it.
			if (displayMessage == null)
				owner.getMenu().addText(owner, data, 1);
			else
				owner.getMenu().addText(owner, displayMessage, 4);
			
			// Clears the contact's window after submitting.
			owner.setWindow(null);
			break;
		}
	}
	
}
