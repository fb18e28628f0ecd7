/*
 * Describes one entry of a menu or list and draws and activates it. Its type and its boolean
 * states share the `flags` int: the type sits in the low three bits and the states in the bits
 * above. `paint` lays out an optional icon, the label, an optional mood icon for contacts, and a
 * trailing check mark inside the bounds set by `left`, `top`, `width` and `height`. `activate`
 * turns a selection into a `CommandAction`. That action is either queued to open a submenu or
 * handed to the `Page` that contains the item.
 */
import javax.microedition.lcdui.Graphics;

public class MenuItem 
{

	/**
	 * Type codes live in the low three bits of `flags`, so every code must stay below 8.
	 */
	final static int TYPE_SUBMENU = 1;
	final static int TYPE_LINKITEM = 2;
	final static int TYPE_SELECTITEM = 3;
	final static int TYPE_TEXT = 5;
	final static int TYPE_HEADER = 6;
	
	/* image strip indices of the check marks */
	final static int MARK_CHECKED = 12;
	final static int MARK_UNCHECKED = 13;
	
	/**
	 * Bounds in pixels, read by `paint`; the item draws at `top` plus the caller's scroll offset.
	 */
	public int left;
	public int top;
	public int width;
	public int height;
	public String label;
	public int color = 0xffffff;
	/**
	 * In `paint`, a `Contact` value adds a mood icon. The selector list in UiElement stores an
	 * "address,contact" string here, which becomes the reply result.
	 */
	public Object value;
	public int id;
	/**
	 * Either a `Page` or another `MenuItem`. A `MenuItem` parent indents the item by 12 pixels,
	 * and `activate` uses the parent to find which page handles the command.
	 */
	public Object parent;
	/**
	 * Holds the target `Page` for submenu items and the `CommandAction` for link items.
	 */
	public Object owner;
	/**
	 * Bits 0-2 hold the type, bit 3 actionable, bit 4 focusable, bit 6 is set together with
	 * focusable, and bit 7 is visible.
	 */
	int flags;
	/**
	 * A value of -1 means no icon or no mark; any other value is passed to `ImageStrip.findStrip`.
	 */
	int iconIndex;
	int markIndex;

	MenuItem(int type, String label)
	{
		init(label, type);
	}

	MenuItem(String label, Page target)
	{
		init(label, TYPE_SUBMENU);
		owner = target;
	}
	
	MenuItem(String label, CommandAction action)
	{
		init(label, TYPE_LINKITEM);
		owner = action;
	}
	
	/**
	 * Resets the indices and flag bits on top of the type, so it must run before any other setter.
	 */
	private void init(String label, int type)
	{
		this.label = label;
		setType(type);
		iconIndex = -1;
		markIndex = -1;
		setFlag(false, (1 << 5));
		setFocusable(true);
		setVisible(true);
		// Text items get bit 6 cleared again after `setFocusable(true)` set it, and they get their
		// own colour.
		if (type == TYPE_TEXT)
		{
			setFlag(false, (1 << 6));
			color = 0xB4FF;
		}
		else
			setFlag(true, (1 << 6));
	}

	final boolean hasFlag(int flag)
	{
		return (flags & flag) == flag;
	}
	
	/**
	 * Clearing also masks `flags` to its low 8 bits, so any bits above bit 7 are dropped whenever
	 * a flag is cleared.
	 */
	public final void setFlag(boolean set, int flag)
	{
		if (set)
			flags |= flag;
		else
			flags &= ((1 << 8) - 1) & ~flag;
	}

	final boolean isActionable()
	{
		return hasFlag((1 << 3));
	}
	
	final void setActionable(boolean actionable)
	{
		setFlag(actionable, (1 << 3));
	}

	/**
	 * Focusable drives two bits at once; clearing it also clears bit 6.
	 */
	final void setFocusable(boolean focusable)
	{
		setFlag(focusable, (1 << 4));
		setFlag(focusable, (1 << 6));
	}

	final void setVisible(boolean visible)
	{
		setFlag(visible, (1 << 7));
	}
	
	final int getType()
	{
		return flags & 0x7;
	}

	/**
	 * The new type is added after the low three bits are cleared. For example, flags 0xF2 with
	 * type 3 gives 0xF0 + 3 = 0xF3. A type of 8 or more would carry into the state bits.
	 */
	public final void setType(int type)
	{
		flags &= 0xffff - 0x7;
		flags += type;
	}

	final void setIconIndex(int index)
	{
		iconIndex = index;
	}

	final void setMarked(boolean checked)
	{
		markIndex = checked ? MARK_CHECKED
				: MARK_UNCHECKED;
	}

	/**
	 * Only the checked mark counts: unchecked and no mark (-1) both return false.
	 */
	final boolean isChecked()
	{
		if (markIndex == MARK_CHECKED)
			return true;
		
		return false;
	}

	/**
	 * Space reserved at the right edge: 14 pixels when a mark is drawn, otherwise a 2-pixel
	 * margin.
	 */
	final int getMarkWidth()
	{
		if (markIndex != -1)
			return 14;
		
		return 2;
	}

	/**
	 * Use left, top, etc to determine bounds.
	 */
	final void paint(Graphics g, int yPixelOffset, int textYOffset)
	{
		// The caller's clip is saved here and restored before each later draw, so the label's
		// narrowed clip never leaks to the mark or to the caller.
		int cx = g.getClipX(); int cy = g.getClipY(); int cw = g.getClipWidth(); int ch = g.getClipHeight();
		int startX = left + 2;
		// Example: with `left` 0 and `width` 100, the label may run to x=98, or to x=86 when a
		// mark is shown.
		int endX = left + width - getMarkWidth();

		// Items nested under another item are indented by 12 pixels.
		if (parent instanceof MenuItem)
			startX += 12;

		int iconHeight = 0;
		int paddingLeft = 0;
		ImageStrip iconStrip = null;
		ImageStrip markStrip = null;

		if (iconIndex != -1)
		{
			iconStrip = ImageStrip.findStrip(iconIndex);
			iconHeight = iconStrip.cellHeight;
		}

		if (markIndex != -1)
		{
			markStrip = ImageStrip.findStrip(markIndex);
			// The mark's cell height is used for centering only when there is no icon.
			if (iconHeight == 0)
				iconHeight = markStrip.cellHeight;
		}

		// This centers the icon vertically. Example: a height of 20 and an icon height of 16 give
		// an offset of (20-16)>>1 = 2.
		int yPos = top + yPixelOffset + ((height - iconHeight) >> 1);

		if (iconIndex != -1)
			iconStrip.draw(g, startX, yPos, iconIndex);

		// Plain text items start 2 pixels after the icon position; every other type leaves 12 more
		// pixels for the icon.
		paddingLeft += ((flags & 0x7) == TYPE_TEXT ? 0 : 12) + 2;
		startX += paddingLeft;

		g.setClip(cx, cy, cw, ch);
		// The label is clipped to the span between the text start and `endX`, so a long label
		// cannot overwrite the mark.
		g.clipRect(startX, top + yPixelOffset, endX - startX, height);
		g.drawString(label, startX, top + yPixelOffset + textYOffset, Graphics.TOP | Graphics.LEFT);

		if (value instanceof Contact)
		{
			int status = 0;
			if ((status = ((Contact) value).mood) != 0)
			{
				// We are told to look into the presence menu to see if a suitable
				// match is found.
				MenuItem mood = MainCanvas.instance.presenceMenu.findItemById(status, MainCanvas.instance.presenceMenu.indexOfLabel("Mood"));
				if (mood != null)
				{
					// The mood icon is placed 28 pixels in from the right edge, which is 2 pixels
					// of margin plus a 24-pixel icon plus 2 more.
					int ipw = left + width - 2;
					ipw -= 24; /* hard-coded width */
					ipw -= 2;
					ImageStrip.findStrip(mood.iconIndex).draw(g, ipw, yPos, mood.iconIndex);
				}
			}
		}
		
		g.setClip(cx, cy, cw, ch);
		if (markIndex != -1)
			markStrip.draw(g, endX, yPos, markIndex);

		g.setClip(cx, cy, cw, ch);

	}

	/**
	 * Runs the action of this item.
	 */
	final void activate()
	{
		switch (flags & 7)
		{
		case TYPE_SUBMENU:
			final Page submenu = (Page) owner;
			CommandAction.openCommand.position = submenu.kind;
			CommandAction.openCommand.handler = submenu.parent.listener;
			CommandAction.openCommand.payload = submenu;
			CommandAction.enqueue(CommandAction.openCommand);
			return;
		
		case TYPE_SELECTITEM:
			// Toggles the mark; an item with no mark yet (-1) becomes unchecked.
			markIndex = (markIndex == MARK_UNCHECKED) ? MARK_CHECKED : MARK_UNCHECKED;
			// fallthrough
		case TYPE_LINKITEM:
		case TYPE_HEADER:
			// Link items use their own action, while select and header items share
			// `choiceCommand`. A link item with no action falls back to `selectCommand`.
			CommandAction cmd = (flags & 0x7) == TYPE_LINKITEM ? (CommandAction) owner : CommandAction.choiceCommand;
			
			if (cmd == null)
				cmd = CommandAction.selectCommand;
			
			// The shared command object records this item, so the handler can read the item's
			// value.
			cmd.item = this;
			
			Page menu = null;
			if (parent instanceof Page)
			{
				menu = (Page) parent;
				// A page of kind 27 hands the command on to its own parent page.
				if (menu.kind == 27)
					menu = menu.parent;
			}
			else if (parent instanceof MenuItem)
				menu = (Page) ((MenuItem) parent).parent;
			
			if (menu != null)
				menu.handleCommand(cmd);
			return;
			
		default:
			break;
		}
	}
	
}
