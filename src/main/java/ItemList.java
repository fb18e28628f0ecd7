/*
 * Keeps a vector of MenuItem rows for one Page, lays them out as a single column or a grid, tracks
 * a selection cursor with a scroll window, and paints the header, footer, scrollbar, rows and a
 * selection highlight. Static state is shared by all lists: fonts, header and footer metrics, the
 * list area, a cached background and highlight image, a font-metric cache and a template instance.
 * initFonts has to run before initialize, and initialize before the public constructors, which
 * copy the template's font. After items change, relayout recomputes positions, visibleCount and
 * the selection that paintItems and the navigation methods read. Every cursor change goes through
 * setSelection, which keeps topIndex and scrollOffset in step.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemList extends Page {
	/**
	 * Value 2 selects grid layout with columns derived from the widest label; the constructors set
	 * 1, which gives a single full-width column.
	 */
	int layoutMode;
	/**
	 * Set from the alignment argument through configure; when it is 1, show displays the parent
	 * page instead of this list.
	 */
	int kind2;
	/**
	 * originX and originY are the top-left of the header clip and of the icon row.
	 */
	int originX;
	int originY;
	/**
	 * width and height bound the header clip and centre the title; the template instance's size
	 * also sets the background painted when no cached image exists.
	 */
	private int width;
	private int height;

	/**
	 * Top of the list area, set to headerHeight by initialize.
	 */
	public static int topOffset;
	/**
	 * Width of the list area; when a scrollbar is shown it takes the rightmost 5 pixels.
	 */
	public static int screenWidth;
	/**
	 * Screen height minus header, footer and one separator pixel.
	 */
	public static int listHeight;
	String title;
	/**
	 * Set by layoutRows and never below 14.
	 */
	int rowHeight;
	/**
	 * Rows in display order; relayout may drop hidden child items and replace a wrapped text item
	 * with one item per line.
	 */
	protected Vector items;
	protected Font font;
	/**
	 * Negative offset handed to MenuItem.paint, taken from the font's first lit pixel row.
	 */
	protected int baseline;
	/**
	 * Selected index; it is -1 or items.size() when no item is selectable, so getSelectedItem then
	 * returns null.
	 */
	protected int cursor;
	/**
	 * Items that fit in listHeight across all columns, capped at the item count.
	 */
	protected int visibleCount;
	/**
	 * First item painted; setSelection rounds it up to a multiple of columns.
	 */
	protected int topIndex;
	/**
	 * Top of the item at topIndex, subtracted from every row's top while painting.
	 */
	private int scrollOffset;
	/**
	 * Number of items with flag 64, counted by relayout; zero makes setSelection skip its search.
	 */
	private int selectableCount;
	private int columns;
	/**
	 * Cached selection bar, shared by all lists and rebuilt when the needed width differs.
	 */
	private static Image highlightImage;
	/**
	 * Template list built by initialize; its font seeds lists made with the public constructors.
	 */
	private static ItemList instance;
	/**
	 * Scrollbar state from the previous paint; a change forces the header and footer to be
	 * repainted.
	 */
	private boolean scrollable;
	/**
	 * Full-screen frame pre-rendered with the centred image; when null, paintBackground draws the
	 * frame on every paint.
	 */
	private static Image backgroundImage;
	private static int footerHeight;
	private static int footerY;
	private static int headerHeight;
	private static int titleBaseline;
	/**
	 * Up to four header icon codes collected on each paint: status, unread, mood and sound.
	 */
	private static byte[] iconCodes = new byte[4];
	private static Font titleFont;
	private static Font footerFont;
	private static Font fallbackFont;
	/**
	 * defaultFont has the same spec as mediumFont; initFonts compares mediumFont and smallFont by
	 * reference.
	 */
	static Font smallFont=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	static Font mediumFont=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	static Font defaultFont=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	/**
	 * Keyed by face, size, style, height and mode; each new entry also calls MXit.markUnsaved.
	 */
	public static Hashtable fontHeightCache = new Hashtable();


	/**
	 * Needs initialize to have run, since it reads the template instance's font. The alignment
	 * argument reaches configure as kind and so becomes kind2.
	 */
	ItemList(Page parent, String title, int alignment, int kind) {
		super(null, parent, MainCanvas.instance, kind);
		this.layoutMode = 1;
		this.kind2 = 0;
		this.items = new Vector();
		this.columns = 1;
		this.configure(title, alignment, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		this.setFont(ItemList.instance.font);
	}

	/**
	 * Passes -1 as alignment, so kind2 is not 1 and show displays this list itself.
	 */
	ItemList(Page parent, String title, int kind) {
		this(parent, title, -1, kind);
	}

	// Template list that holds the shared default font
	private ItemList(ItemList template, String title, int listKind, int x, int y, int width, int height, int pageKind) {
		// Builds the list with no parent at origin 0,0; configure adds selectCommand as for the
		// other constructors.
		super(null, null, MainCanvas.instance, 1);
		this.layoutMode=1;
		this.kind2=0;
		this.items=new Vector();
		this.columns=1;
		this.configure(title, 0, 0, 0, width, height);
	}

	/**
	 * Stores geometry and registers selectCommand; each constructor calls it once.
	 */
	private void configure(String title, int kind, int originX, int originY, int width, int height) {
		this.title = title;
		this.kind2 = kind;
		this.originX = originX;
		this.originY = originY;
		this.width = width;
		this.height = height;
		this.addCommand(CommandAction.selectCommand);
	}

	public String getTitle() {
		return title;
	}

	public final void setTitle(String s) {
		title = s;
	}

	protected final void show() {
		MainCanvas.instance.showScreen(this instanceof ItemList && kind2 == 1 ? parent : this);
	}

	/**
	 * Action 8 activates the selected item and repaints; 23 opens the shared options menu; 0 on a
	 * list without parent only activates a header item; 2 goes to Page untouched; any other code,
	 * and 0 with a parent, goes to Page with the selected item attached.
	 */
	public final void handleCommand(CommandAction cmd) {
		MenuItem selectedItem = getSelectedItem();
		switch (cmd.actionCode) {
			case 8: {
				activateSelected();
				MainCanvas.instance.repaint();
				return;
			}
			case 23: {
				// The options menu is one shared list, so its parent is reassigned and its scroll
				// reset on every opening, and relayout recomputes its rows before it is shown.
				ItemList optionsMenu = MainCanvas.instance.optionsMenu;
				optionsMenu.parent = this;
				optionsMenu.topIndex=0;
				optionsMenu.relayout();
				MainCanvas.instance.showScreen(optionsMenu);
				return;
			}
			case 0: {
				if (parent == null) {
					if (selectedItem != null && (selectedItem.flags & 7) == MenuItem.TYPE_HEADER) {
						activateSelected();
					}
					return;
				}
				// Pages of kind 38 are cast to ChatHistoryView and their scroll lock released
				// before the command moves up.
				if (kind == 38) {
					ChatHistoryView chatView = (ChatHistoryView)this;
					if (chatView != null) {
						chatView.scrollLocked = false;
					}
				}
				cmd.item = selectedItem;
				super.handleCommand(cmd);
				return;
			}
			case 2: {
				super.handleCommand(cmd);
				return;
			}
			default: {
				cmd.item = selectedItem;
				super.handleCommand(cmd);
			}
		}
	}

	final Vector getItems() {
		return items;
	}

	/**
	 * Only the baseline is updated here; rowHeight changes when layoutRows runs.
	 */
	final void setFont(Font newFont) {
		baseline = -ItemList.getCachedBaseline(font = newFont, 1);
	}

	/**
	 * Adds an eighth of the line height as padding and a 14 pixel floor. With a line height of 10
	 * and an extra of 1, h is 11, rowHeight is raised to 14 and the 3 spare pixels are halved into
	 * the baseline, so the text stays vertically centred.
	 */
	void layoutRows() {
		rowHeight = ItemList.getLineHeight(font);
		int extra = MXit.divideRounded(rowHeight, 8);
		int h = rowHeight + extra;
		rowHeight = Math.max(14, h);
		baseline = -ItemList.getCachedBaseline(font, 1) + MXit.divideRounded(extra, 2);
		if (rowHeight > h) {
			baseline += MXit.divideRounded(rowHeight - h, 2);
		}
	}

	/**
	 * Runs two passes: the first filters child items and gathers counts and widths, the second
	 * wraps long text and assigns positions; the selection is then reapplied to the new layout.
	 */
	void relayout() {
		this.layoutRows();
		int y = 0;
		int colWidth = this.layoutMode == 2 ? 0 : ItemList.screenWidth;
		this.selectableCount = 0;
		int maxMarkWidth = 0;
		int i = 0;
		while (i < this.items.size()) {
			int w;
			MenuItem item = (MenuItem)this.items.elementAt(i);
			if (item.parent instanceof MenuItem) {
				MenuItem parentItem = (MenuItem)item.parent;
				// A child item (one whose parent is a MenuItem) is focusable only when its parent
				// has flag 8, and it is dropped unless it has flag 128.
				item.setFocusable(parentItem.hasFlag(8));
				if (!item.hasFlag(128)) {
					// The index is not advanced after removal, because the next item has shifted
					// into this slot.
					this.items.removeElementAt(i);
					continue;
				}
			}
			this.selectableCount += item.hasFlag(64) ? 1 : 0;
			if (item.getMarkWidth() > maxMarkWidth) {
				maxMarkWidth = item.getMarkWidth();
			}
			if (this.layoutMode == 2 && (w = this.font.stringWidth(item.label)) > colWidth) {
				colWidth = w;
			}
			++i;
		}
		if (this.layoutMode == 2) {
			// Grid column is the widest label plus 12, the widest mark width and 5. A 40 px label
			// with mark width 0 gives 57, which fits 3 columns across 176 px.
			colWidth = colWidth + 12 + maxMarkWidth + 5;
			this.columns = ItemList.screenWidth / colWidth;
		} else if (this.items.size() > ItemList.listHeight / this.rowHeight) {
			colWidth -= 5;
		}
		// Room left for a label after the 12 pixel indent and the widest mark.
		int itemContentWidth = colWidth - 12 - maxMarkWidth;
		int idx = 0;
		while (idx < this.items.size()) {
			MenuItem item = (MenuItem)this.items.elementAt(idx);
			int w = this.font.stringWidth(item.label);
			// The wrapped lines are inserted ahead of the original, which is then removed, and idx
			// skips past them so they are not wrapped again. Each line takes a full row; the wrap
			// width is screenWidth minus 5 when userData is null, otherwise itemContentWidth.
			if ((item.flags & 7) == MenuItem.TYPE_TEXT && w > itemContentWidth) {
				String[] parts = ChatHistoryView.wrapText(item.label, this.font, this.userData == null ? MainCanvas.screenWidth - 5 : itemContentWidth);
				for (int pi = 0; pi < parts.length; ++pi) {
					MenuItem ti = new MenuItem(MenuItem.TYPE_TEXT, parts[pi]);
					if (ti.parent == null) {
						ti.parent = this;
					}
					ti.color = item.color;
					ti.left = 0;
					ti.top = y;
					ti.width = this.userData == null ? MainCanvas.screenWidth - 5 : colWidth;
					ti.height = this.rowHeight;
					y += this.rowHeight;
					this.items.insertElementAt(ti, idx + pi);
				}
				this.items.removeElement(item);
				idx += parts.length;
				continue;
			}
			// In grid mode the column comes from idx modulo columns; with 3 columns, index 4 lands
			// in column 1.
			if (this.layoutMode == 2) {
				item.left = idx % this.columns * colWidth;
			} else {
				item.left = 0;
			}
			item.top = y;
			item.width = colWidth;
			item.height = this.rowHeight;
			// A child of a flag-8 parent takes its own row; other children share the parent's top
			// without advancing y. A grid row advances y only after its last column.
			if (item.parent instanceof MenuItem) {
				MenuItem parentItem = (MenuItem)item.parent;
				if (parentItem.hasFlag(8)) {
					y += this.rowHeight;
				} else {
					item.top = parentItem.top;
				}
			} else if (this.layoutMode != 2 || idx % this.columns + 1 >= this.columns) {
				y += this.rowHeight;
			}
			++idx;
		}
		// With listHeight 160, rowHeight 16 and 3 columns, 30 items fit.
		this.visibleCount = Math.min(ItemList.listHeight / this.rowHeight * this.columns, this.items.size());
		// A selected item is reselected through selectItem, which acts only when the item has flag
		// 16 and some item is selectable; with no selected item, index 0 is tried.
		MenuItem newSel = this.getSelectedItem();
		if (newSel != null) {
			this.selectItem(newSel);
		} else if (this.items.size() > 0) {
			this.selectIndex(0);
		}
		// Repaints only when this list is on screen.
		if (MainCanvas.currentScreen() == this) {
			MainCanvas.instance.repaint();
		}
	}

	final void selectNext() {
		this.moveSelection(1);
	}

	void selectNextRow() {
		this.moveSelection(this.columns);
	}

	/**
	 * Passing the end wraps to the same column in the first row: with 8 items, 3 columns and
	 * cursor 7, 10 becomes 7 % 3 = 1. Crossing the bottom of the window scrolls one row before
	 * setSelection refines topIndex.
	 */
	private void moveSelection(int delta) {
		if (this.items.size() > 0) {
			int newIdx = this.cursor + delta;
			if (newIdx >= this.items.size()) {
				newIdx = this.cursor % this.columns;
			}
			if (newIdx >= this.topIndex + this.visibleCount) {
				this.topIndex += this.columns;
			}
			this.setSelection(newIdx, 1);
		}
		// Called even when the list is empty.
		MainCanvas.instance.onSelectionChanged();
	}

	final void selectPrevious() {
		this.moveSelectionBack(1);
	}

	void selectPreviousRow() {
		this.moveSelectionBack(this.columns);
	}

	/**
	 * Passing the start wraps to the same column in the last row: with 8 items, 3 columns and
	 * cursor 1, -2 becomes -2 + 6 = 4, and since 7 is still below 8 it becomes 7. With one column,
	 * cursor 0 of 5 items wraps to 4.
	 */
	private void moveSelectionBack(int delta) {
		if (this.items.size() > 0) {
			int newIdx = this.cursor - delta;
			if (newIdx < 0) {
				newIdx += this.items.size() / this.columns * this.columns;
				if (newIdx + this.columns < this.items.size()) {
					newIdx += this.columns;
				}
			}
			if (newIdx < this.topIndex) {
				this.topIndex -= this.columns;
			}
			this.setSelection(newIdx, -1);
		}
		MainCanvas.instance.onSelectionChanged();
	}

	/**
	 * Jumps one window down, clamped to the last item; moving forward means an unselectable target
	 * is passed over forwards, wrapping to the top if needed.
	 */
	void selectPageDown() {
		if (this.items.size() > 0) {
			this.setSelection(Math.min(this.items.size() - 1, this.cursor + this.visibleCount), 1);
		}
	}

	/**
	 * Jumps one window up, clamped to 0, and passes over unselectable items backwards.
	 */
	void selectPageUp() {
		if (this.items.size() > 0) {
			this.setSelection(Math.max(0, this.cursor - this.visibleCount), -1);
		}
	}

	final void resetSelectedColor() {
		if (this.cursor >= 0 && this.cursor < this.items.size()) {
			((MenuItem)this.items.elementAt(this.cursor)).color=0xffffff;
		}
	}

	/**
	 * Returns true only when a selection was made; an item not in the list falls back to index 0
	 * when the list has items.
	 */
	final boolean selectItem(MenuItem item) {
		if (this.selectableCount != 0 && item != null && item.hasFlag(16)) {
			int idx;
			if ((idx = this.items.indexOf(item)) == -1) {
				if (this.items.size() <= 0) {
					return false;
				}
				idx = 0;
			}
			this.selectIndex(idx);
			return true;
		}
		return false;
	}

	void selectIndex(int index) {
		this.setSelection(index, 1);
	}

	/**
	 * Only on the root menu: a header row puts groupCommand first when the right command has
	 * action 13, any other row puts chatCommand first when it has action 14, and the command bar
	 * is rebuilt only after such a swap.
	 */
	void updateCommands() {
		int changed = 0;
		MenuItem item;
		if ((item = this.getSelectedItem()) != null && this == MainCanvas.instance.rootMenu) {
			if ((item.flags & 7) == MenuItem.TYPE_HEADER && MainCanvas.rightCommand != null && MainCanvas.rightCommand.actionCode == 13) {
				this.removeCommand(CommandAction.chatCommand);
				this.commands.insertElementAt(CommandAction.groupCommand, 0);
				changed = 1;
			} else if ((item.flags & 7) != MenuItem.TYPE_HEADER && MainCanvas.rightCommand != null && MainCanvas.rightCommand.actionCode == 14) {
				this.removeCommand(CommandAction.groupCommand);
				this.commands.insertElementAt(CommandAction.chatCommand, 0);
				changed = 1;
			}
			if (changed != 0) {
				MainCanvas.instance.buildCommands(this);
			}
		}
	}

	/**
	 * An in-range index is used as is; an out-of-range one is reduced modulo columns, so 10 with 3
	 * columns becomes 1. Direction 1 searches forward for a selectable item, any other value
	 * searches backward.
	 */
	private void setSelection(int index, int direction) {
		boolean forward = direction == 1;
		int newIdx;
		if (index >= 0 && index < this.items.size()) {
			newIdx = index;
		} else {
			if (this.items.size() <= 0) {
				return;
			}
			newIdx = index % this.columns;
		}
		// With nothing selectable the cursor is parked just past either end, so nothing is
		// highlighted.
		if (this.selectableCount == 0) {
			newIdx = forward ? this.items.size() : -1;
		} else {
			// This walk only ends if at least one item has flag 64, which selectableCount is meant to
			// guarantee. Each step moves in the given direction and wraps at either end.
			while ((forward && newIdx >= 0 || !forward && newIdx < this.items.size()) && !this.getItemAt(newIdx).hasFlag(64)) {
				newIdx += direction;
				if (forward && newIdx >= this.items.size()) {
					newIdx = 0;
					continue;
				}
				if (!forward && newIdx < 0) {
					newIdx = this.items.size() - 1;
				}
			}
		}
		// Parked at -1 shows the top; parked at the end shows the last page. Otherwise the window
		// moves only when the cursor leaves it, to a page boundary clamped to the last full page:
		// with visibleCount 10 and 25 items, index 12 gives min(10, 15) = 10 and index 23 gives
		// min(20, 15) = 15.
		if (newIdx < 0) {
			this.topIndex = 0;
		} else if (newIdx >= this.items.size()) {
			this.topIndex = Math.min(this.items.size() - this.visibleCount, this.items.size() - 1);
		} else if ((newIdx < this.topIndex || newIdx >= this.topIndex + this.visibleCount) && this.visibleCount > 0) {
			this.topIndex = Math.min(newIdx / this.visibleCount * this.visibleCount, Math.max(0, this.items.size() - this.visibleCount));
			if (this.topIndex % this.columns != 0) {
				this.topIndex += this.columns - this.topIndex % this.columns;
			}
		}
		this.cursor = newIdx;
		// paintItems shifts every row up by this amount, so it must follow each topIndex change.
		this.scrollOffset = ((MenuItem)this.items.elementAt(this.topIndex)).top;
		this.updateCommands();
	}

	MenuItem getSelectedItem() {
		if (this.cursor >= 0 && this.cursor < this.items.size()) {
			return (MenuItem)this.items.elementAt(this.cursor);
		}
		return null;
	}

	final int getSelectedIndex() {
		return this.cursor;
	}

	final MenuItem getItemAt(int index) {
		if (index >= 0 && index < this.items.size()) {
			return (MenuItem)this.items.elementAt(index);
		}
		return null;
	}

	/**
	 * Items with a null label are skipped; the first match wins.
	 */
	final MenuItem findItemByLabel(String label) {
		for (int i = 0; i < this.items.size(); ++i) {
			MenuItem item = (MenuItem)this.items.elementAt(i);
			if (item.label == null || !item.label.equals(label)) continue;
			return item;
		}
		return null;
	}

	/**
	 * A null value finds nothing; equals is called on the given value, and the second parameter is
	 * not read.
	 */
	final MenuItem findItemByValue(Object value, int unused) {
		if (value != null) {
			for (int i = 0; i < this.items.size(); ++i) {
				MenuItem item = (MenuItem)this.items.elementAt(i);
				if (item.value == null || !value.equals(item.value)) continue;
				return item;
			}
		}
		return null;
	}

	/**
	 * Returns the first matching index, or -1 when none matches.
	 */
	final int indexOfLabel(String label) {
		for (int i = 0; i < this.items.size(); ++i) {
			MenuItem item = (MenuItem)this.items.elementAt(i);
			if (!item.label.equals(label)) continue;
			return i;
		}
		return -1;
	}

	/**
	 * A radio group is the contiguous run of type-4 items around the given one: the first loop
	 * walks back to its start, the second clears markIndex across the run, and only then is the
	 * given item marked.
	 */
	final void markRadioItem(MenuItem item) {
		int startIdx = this.items.indexOf(item);
		while (startIdx >= 0) {
			MenuItem prev = (MenuItem)this.items.elementAt(startIdx);
			if ((prev.flags & 7) != 4) break;
			--startIdx;
		}
		++startIdx;
		while (startIdx < this.items.size()) {
			MenuItem other = (MenuItem)this.items.elementAt(startIdx);
			if ((other.flags & 7) != 4) break;
			other.markIndex=-1;
			++startIdx;
		}
		item.setMarked(true);
	}

	/**
	 * Searching starts just after the item labelled startLabel, or at 0 when no label matches. It
	 * returns the checked item of the first radio run found and gives up once that run ends.
	 */
	final MenuItem findItemInGroup(String startLabel) {
		int startIdx;
		boolean foundRadio = false;
		for (startIdx = this.indexOfLabel(startLabel) + 1; startIdx < this.items.size(); ++startIdx) {
			MenuItem item = (MenuItem)this.items.elementAt(startIdx);
			if ((item.flags & 7) == 4) {
				foundRadio = true;
				if (item.isChecked()) {
					return item;
				}
				continue;
			}
			if (foundRadio) {
				return null;
			}
		}
		return null;
	}

	/**
	 * A radio item is marked within its group and choiceCommand is sent through this list's
	 * handleCommand; any other item handles its own activation.
	 */
	void activateSelected() {
		MenuItem sel;
		if ((sel = this.getSelectedItem()) != null) {
			if ((sel.flags & 7) == 4) {
				this.markRadioItem(sel);
				this.handleCommand(CommandAction.choiceCommand);
			} else {
				sel.activate();
			}
		}
	}

	/**
	 * The scan skips child items back to the last top-level one; when that has flag 8 the new item
	 * becomes its child, so consecutive additions join the same parent. Text items and items still
	 * without parent belong to the list. Text is coloured 0xb4ff, everything else white.
	 */
	final MenuItem addItemInternal(MenuItem mi) {
		int idx = this.items.size() - 1;
		while (idx >= 0) {
			MenuItem old = (MenuItem)this.items.elementAt(idx);
			if (!(old.parent instanceof MenuItem)) {
				if (old.hasFlag(8)) {
					mi.parent=old;
				}
				break;
			}
			--idx;
		}
		if (mi.parent == null || (mi.flags & 7) == MenuItem.TYPE_TEXT) {
			mi.parent=this;
		}
		this.items.addElement(mi);
		mi.color=(mi.flags & 7) != MenuItem.TYPE_TEXT ? 0xffffff : 0xb4ff;
		return mi;
	}

	final MenuItem addHeader(String label) {
		return this.addItemInternal(new MenuItem(MenuItem.TYPE_HEADER, label));
	}

	final MenuItem addCommandItem(String label, CommandAction cmd) {
		return this.addItemInternal(new MenuItem(label, cmd));
	}

	final MenuItem addSubmenu(String label, Page subMenu) {
		return this.addItemInternal(new MenuItem(label, subMenu));
	}

	final MenuItem addTextItem(String text) {
		if (text != null) {
			return this.addItemInternal(new MenuItem(MenuItem.TYPE_TEXT, text));
		}
		return null;
	}

	final MenuItem addPlainItem(String label) {
		return this.addItemInternal(new MenuItem(MenuItem.TYPE_SELECTITEM, label));
	}

	final MenuItem addRadioItem(String label) {
		return this.addItemInternal(new MenuItem(4, label));
	}

	/**
	 * Bypasses addItemInternal, so parent and colour are not assigned there. The id is kept in
	 * the item's id, which findItemById matches.
	 */
	public final MenuItem addItemWithId(int iconIndex, String label, int id, MenuItem parentMenu) {
		MenuItem item;
		(item = new MenuItem(4, label)).id=id;

		item.iconIndex=iconIndex;
		item.parent=parentMenu;
		this.items.addElement(item);
		return item;
	}

	/**
	 * Linear search from startIdx; paintContent starts it at the index of the "Mood" label to look
	 * up a contact's mood icon.
	 */
	public final MenuItem findItemById(int id, int startIdx) {
		for (int i = startIdx; i < this.items.size(); ++i) {
			MenuItem item;
			if (id != (item = (MenuItem)this.items.elementAt(i)).id) continue;
			return item;
		}
		return null;
	}

	final void insertItemAt(MenuItem item, int index) {
		if (0 > this.items.size()) {
			index=this.items.size();
		}
		// An item without parent is given this list; positions and cursor are left for relayout.
		if (item.parent == null) {
			item.parent=this;
		}
		this.items.insertElementAt(item, index);
	}

	/**
	 * A null or absent item is ignored; cursor and positions are not adjusted until relayout runs.
	 */
	final void removeItem(MenuItem item) {
		if (item != null && this.items.contains(item)) {
			this.items.removeElement(item);
		}
	}

	final int getItemCount() {
		return this.items.size();
	}

	public void clearItems() {
		this.items.removeAllElements();
	}

	/**
	 * True when more items exist than fit in the window.
	 */
	private boolean hasScrollbar() {

			if (this.items.size() > this.visibleCount) {
				return true;
			}
		return false;
	}

	/**
	 * Paints background, then header and footer only when asked or when the scrollbar has just
	 * appeared or gone, which also resets the clip to the whole list. The scrollbar is painted
	 * last.
	 */
	final void paintContent(Graphics g, boolean paintHeader) {
		if (this.scrollable != this.hasScrollbar()) {
			paintHeader=true;
			g.setClip(this.originX, this.originY, this.width, this.height);
		}
		this.scrollable=this.hasScrollbar();
		if (ItemList.backgroundImage == null) {
			ItemList.paintBackground(g, instance.width, instance.height, null);
		} else {
			g.drawImage(ItemList.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		if (paintHeader) {
			int iconCount = 0;
			// A chat view shows its contact's status and mood; other lists show the user's own
			// presence and mood.
			Contact c = this instanceof ChatHistoryView ? ((ChatHistoryView)this).contact : null;

			if (MXit.loggedIn) {
				iconCodes[iconCount++]=(byte)Contact.getStatusIcon(0, c != null ? c.status : MXit.presence);
			}
			if (MainCanvas.unreadCount != 0) {
				iconCodes[iconCount++]=14;
			}
			MenuItem sub = null;

			if (this instanceof ChatHistoryView) {
				if (c != null && c.mood != 0) {
					sub = MainCanvas.instance.presenceMenu.findItemById(c.mood, MainCanvas.instance.presenceMenu.indexOfLabel("Mood"));
				}
			} else if (MXit.mood != 0) {
				sub = MainCanvas.instance.presenceMenu.findItemInGroup("Mood");
			}

			if (sub != null) {
				iconCodes[iconCount++]=(byte)sub.iconIndex;
			}
			if (MXit.soundsMuted || MXit.playerStarted) {
				iconCodes[iconCount++]=22;
			}
			int spaceWidth = ItemList.titleFont.charWidth(' ');

			// The clip is saved so the header clip does not confine later drawing; it is restored
			// after the icons.
			int cx = g.getClipX();
			int cy = g.getClipY();
			int cw = g.getClipWidth();
			int ch = g.getClipHeight();
			g.setClip(this.originX, this.originY, this.width, ItemList.headerHeight);
			int titleWid = ItemList.titleFont.stringWidth(this.title);

			// title and status icons are centred together
			int tx = this.width - titleWid - (spaceWidth + 12) * iconCount >> 1;
			g.setFont(ItemList.titleFont);
			g.setColor(0xffffff);
			g.drawString(this.title, tx, ItemList.titleBaseline, Graphics.TOP | Graphics.LEFT);
			// Icons are 12 pixels tall and centred vertically in the header.
			int iy = this.originY + (ItemList.headerHeight - 12 >> 1);
			int ix = tx + titleWid + spaceWidth;
			for (int ii = 0; ii < iconCount; ++ii) {
				ImageStrip is = ImageStrip.findStrip(iconCodes[ii]);
				is.draw(g, ix, iy, iconCodes[ii]);
				if (MXit.soundsMuted && iconCodes[ii]==22) {
					// strike the icon through
					// The strike-through is two black diagonals one pixel apart, clipped to a
					// 10x10 area inside the icon.
					g.setClip(ix + 1, iy + 1, 10, 10);
					int lineY = g.getClipY() - 1;
					for (int k = 0; k < 2; ++k) {
						g.setColor(0);
						g.drawLine(g.getClipX(), lineY, g.getClipX() + 12, lineY + 12);
						++lineY;
					}
				}
				// Each icon advances 12 pixels plus a gap of divideRounded(12, 6), but at least 1.
				ix += 12 + Math.max(1, MXit.divideRounded(12, 6));
			}
			g.setClip(cx, cy, cw, ch);
		}
		if (paintHeader) {
			// The footer shows the soft-key labels: right-aligned, centred when enabled, and
			// left-aligned.
			g.setFont(ItemList.footerFont);
			g.setColor(0xcef0ff);
			if (MainCanvas.rightCommand != null) {
				g.drawString(MainCanvas.rightCommand.getLabel(), this.width - 4 - 1, ItemList.footerY, Graphics.TOP | Graphics.RIGHT);
			}
			if (MXit.showCentreLabel && MainCanvas.centreCommand != null) {
				g.drawString(MainCanvas.centreCommand.getLabel(), this.width >> 1, ItemList.footerY, Graphics.TOP | Graphics.HCENTER);
			}
			if (MainCanvas.leftCommand != null) {
				g.drawString(MainCanvas.leftCommand.getLabel(), 4, ItemList.footerY, Graphics.TOP | Graphics.LEFT);
			}
		}
		if (this.scrollable) {
			int clipX1 = g.getClipX();
			int clipY1 = g.getClipY();
			int clipW1 = g.getClipWidth();
			int clipH1 = g.getClipHeight();
			int barX = ItemList.screenWidth - 5;
			int barY = ItemList.topOffset;
			int barHeight = ItemList.listHeight;
			// Skips the scrollbar when the clip lies left of it or below it.
			if (clipX1 + clipW1 < barX || clipY1 > barY + barHeight) {
				return;
			}
			if (!paintHeader) {
				g.setClip(clipX1, clipY1, clipW1, clipH1);
			}
			g.setColor(0x101e27);
			g.drawLine(barX, barY, barX, barY + barHeight);
			g.drawLine(barX + 5 - 1, barY, barX + 5 - 1, barY + barHeight);
			ItemList.drawGradient(g, barX + 1, barY, 3, barHeight + 1, 0x777777, 0xffffff, false, false);
			// The thumb length is the visible share of the bar, at least 5: barHeight 160, 10
			// visible of 40 gives 40. The offset is scaled by 100 before dividing to keep
			// precision; cursor 20 gives 12000 / 39 = 307, times 20 over 100 = 61, and the last
			// item pins the thumb to the bottom.
			int contentHeight = barHeight * this.visibleCount;
			int thumbLen = Math.max(contentHeight / this.items.size(), 5);
			int thumbOffset;
			if (this.cursor == this.items.size() - 1) {
				thumbOffset = barHeight - thumbLen + 1;
			} else {
				thumbOffset = (barHeight - thumbLen) * 100 / (this.items.size() - 1) * this.cursor / 100;
			}
			// Draws a bevelled thumb: black ends, light top and left edges, dark bottom and right
			// edges and a filled centre stripe.
			g.setColor(0);
			g.drawLine(barX + 1, barY + thumbOffset, barX + 5 - 2, barY + thumbOffset);
			g.drawLine(barX + 1, barY + thumbOffset + thumbLen - 1, barX + 5 - 2, barY + thumbOffset + thumbLen - 1);
			g.setColor(0xdf7979);
			g.drawLine(barX + 1, barY + thumbOffset + 1, barX + 1, barY + thumbOffset + thumbLen - 2);
			g.drawLine(barX + 1, barY + thumbOffset + 1, barX + 5 - 2, barY + thumbOffset + 1);
			g.setColor(0x6a0d0d);
			g.drawLine(barX + 5 - 2, barY + thumbOffset + 2, barX + 5 - 2, barY + thumbOffset + thumbLen - 2);
			g.drawLine(barX + 2, barY + thumbOffset + thumbLen - 2, barX + 5 - 3, barY + thumbOffset + thumbLen - 2);
			g.setColor(0xad2d29);
			g.fillRect(barX + 2, barY + thumbOffset + 2, 1, thumbLen - 4);
		}
	}

	/**
	 * Paints the chrome, clips to the list area minus any scrollbar, then draws rows from
	 * topIndex. A selected item with flag 64 is drawn again last, over its highlight bar.
	 */
	void paintItems(Graphics g, int pass, boolean paintHeader) {
		int selY;
		this.paintContent(g, paintHeader);
		g.clipRect(0, ItemList.topOffset, ItemList.screenWidth - (this.hasScrollbar() ? 5 : 0), ItemList.listHeight);
		selY = -1;
		g.setFont(this.font);
		int i = this.topIndex;
		while (i < this.items.size()) {
			MenuItem item;
			// Stops at the first row whose midpoint reaches the bottom: with scrollOffset 0,
			// listHeight 160 and rowHeight 16, the row at top 152 ends the loop. Rows without flag
			// 16 are greyed.
			if ((item = (MenuItem)this.items.elementAt(i)).top + (this.rowHeight >> 1) >= this.scrollOffset + ItemList.listHeight) break;
			if (i == this.cursor) {
				if (item.hasFlag(64)) {
					selY=i;
				} else {
					g.setColor(item.hasFlag(16) ? item.color : 0xaaaaaa);
				}
			} else {
				g.setColor(item.hasFlag(16) ? item.color : 0xaaaaaa);
			}
			item.paint(g, ItemList.topOffset - this.scrollOffset, this.baseline);
			++i;
		}
		if (selY != -1) {
			MenuItem sel=(MenuItem)this.items.elementAt(selY);
			int selX = sel.left;
			int dstY = ItemList.topOffset + sel.top - this.scrollOffset;
			int dstW = (this.layoutMode == 2 ? sel.width : ItemList.screenWidth) - (this.hasScrollbar() ? 5 : 0);
			// The bar is rebuilt only when its width changes. It is an opaque gradient when
			// translucency is off or the display reports 2 alpha levels, otherwise an ARGB fade.
			if (ItemList.highlightImage == null || dstW != ItemList.highlightImage.getWidth()) {
				if (!MXit.translucentHighlight) {
					ItemList.highlightImage = Image.createImage(dstW, sel.height);
					ItemList.drawGradient(ItemList.highlightImage.getGraphics(), 0, 0, dstW, sel.height, 0x6b0c08, 0, false, true);
				} else if (MainCanvas.display.numAlphaLevels() == 2) {
					ItemList.highlightImage = Image.createImage(dstW, sel.height);
					ItemList.drawGradient(ItemList.highlightImage.getGraphics(), 0, 0, dstW, sel.height, 0x6b0c08, 0, false, true);
				} else {
					// translucent highlight fading out from top to bottom
					int rows = sel.height;
					int cols = dstW;
					int[] pixels = new int[cols * rows];
					// Fixed-point values times 1000 fade alpha from 255 towards 100 and the colour
					// to black across rows: with 16 rows alphaStep is -10333, leaving 100005, so
					// 100, on the last row.
					int alpha = 255000;
					int red = 106000;
					int green = 13000;
					int blue = 13000;
					int alphaStep = 0;
					int redStep = 0;
					int greenStep = 0;
					int blueStep = 0;
					if (rows > 1) {
						alphaStep = -155000 / (rows - 1);
						redStep = -106000 / (rows - 1);
						blueStep = greenStep = -13000 / (rows - 1);
					}
					for (int y = 0; y < rows; ++y) {
						for (int x = 0; x < cols; ++x) {
							pixels[y * cols + x] = (alpha / 1000 << 24) + (red / 1000 << 16) + (green / 1000 << 8) + blue / 1000;
						}
						alpha += alphaStep;
						red += redStep;
						green += greenStep;
						blue += blueStep;
					}
					ItemList.highlightImage = Image.createRGBImage(pixels, cols, rows, true);
				}
			}
			g.drawImage(ItemList.highlightImage, selX, dstY, Graphics.TOP | Graphics.LEFT);
			// Framed with a light top and left edge and a dark bottom and right edge.
			int edgeX = selX;
			int lastX = dstW - 1;
			int lastY = sel.height - 1;
			g.setColor(0xab2e2e);
			g.drawLine(edgeX, dstY, edgeX + lastX, dstY);
			g.drawLine(edgeX, dstY, edgeX, dstY + lastY);
			g.setColor(0x6a0d0d);
			g.drawLine(edgeX, dstY + lastY, edgeX + lastX, dstY + lastY);
			g.drawLine(edgeX + lastX, dstY, edgeX + lastX, dstY + lastY);
			// A white item keeps white text on the bar; any other colour is drawn as 0xff5533.
			g.setColor(sel.color == 0xffffff ? 0xffffff : 0xff5533);
			sel.paint(g, ItemList.topOffset - this.scrollOffset, this.baseline);
		}
	}

	/**
	 * The large bold font is used for titles only when its measured line height is at most 12.
	 * textSize is set only when still -1, to 1 when the medium and small fonts are distinct
	 * objects.
	 */
	static final void initFonts() {
		Font f1 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		Font f2 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		Font f3 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		ItemList.titleFont = ItemList.getLineHeight(f3) <= 12 ? f3 : f1;
		ItemList.footerFont = f2;
		fallbackFont=defaultFont;
		if (MXit.textSize == -1) {
			MXit.textSize = mediumFont != smallFont ? 1 : 0;
		}
	}

	/**
	 * Draws the frame: black fill, top line, header separator, optional centred image, footer
	 * separator and bottom line.
	 */
	private static final void paintBackground(Graphics g, int w, int h, Image bgImage) {
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		g.setColor(0x6a0d0d);
		g.drawLine(0, 0, w, 0);
		g.setColor(0x3b3d38);
		g.drawLine(0, headerHeight - 1, w, headerHeight - 1);
		if (bgImage != null) {
			g.drawImage(bgImage, w >> 1, h >> 1, Graphics.HCENTER | Graphics.VCENTER);
		}
		g.setColor(0x6a0d0d);
		g.drawLine(0, h - footerHeight, w, h - footerHeight);
		g.drawLine(0, h - 1, w, h - 1);
	}

	/**
	 * Header height is the title line height plus 1, padded by t twice with a 14 pixel floor. Any
	 * exception is swallowed, leaving the statics after the failing step unset. The list area
	 * statics are set before relayout, which divides by listHeight.
	 */
	public static final void initialize() {
		try {
			int screenWidth = MainCanvas.screenWidth;
			int screenHeight = MainCanvas.screenHeight;
			new ImageStrip(Image.createImage("/s0.png"), 12, 12).register();
			new ImageStrip(Image.createImage("/emo.png"), 12, 12).register();
			Image carea = Image.createImage("/carea.png");
			int t = MXit.divideRounded(ItemList.headerHeight = ItemList.getLineHeight(ItemList.titleFont) + 1, 10);
			ItemList.headerHeight = Math.max(ItemList.headerHeight + (t << 1), 14);
			ItemList.titleBaseline = t - ItemList.getCachedBaseline(ItemList.titleFont, 1) + (ItemList.getCachedBaseline(ItemList.titleFont, 3) - ItemList.getCachedBaseline(ItemList.titleFont, 2) >> 1);
			ItemList.footerHeight = ItemList.getLineHeight(ItemList.footerFont) + 3;
			ItemList.footerY = screenHeight - ItemList.footerHeight;
			if (carea != null) {
				ItemList.backgroundImage = Image.createImage(screenWidth, screenHeight);
				ItemList.paintBackground(ItemList.backgroundImage.getGraphics(), screenWidth, screenHeight, carea);
			}
			instance = new ItemList(null, "", 0, 0, 0, screenWidth, screenHeight, 1);
			ItemList.topOffset = ItemList.headerHeight;
			ItemList.screenWidth=screenWidth;
			// With screen height 208, header 18 and footer 16, listHeight is 208 - 18 - 17 = 173.
			ItemList.listHeight=screenHeight - ItemList.headerHeight - (ItemList.footerHeight + 1);
			instance.setFont(fallbackFont);
			instance.relayout();
		}
		catch (Exception e) {
		}
	}

	// Renders the text and scans for the first (mode 1) or last (modes 2, 3) lit pixel row
	private static final int measureBaseline(Font f, String test, int mode) {
		// White text on black makes any non-zero RGB a lit pixel. The bottom-up scan stops before
		// row 0 and returns 0 when nothing is lit.
		int w = f.stringWidth(test);
		int h = f.getHeight();
		Image im;
		Graphics g = (im = Image.createImage(w, h)).getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		g.setColor(0xffffff);
		g.setFont(f);
		g.drawString(test, 0, 0, Graphics.TOP | Graphics.LEFT);
		int[] pixels = new int[w * h];
		im.getRGB(pixels, 0, w, 0, 0, w, h);
		switch (mode) {
			case 1: {
				int y=0;
				while (y < h) {
					int x = 0;
					while (x < w) {
						if ((pixels[y * w + x] & 0xffffff) != 0) {
							return y;
						}
						++x;
					}
					++y;
				}
				break;
			}
			case 2:
			case 3: {
				int y = h - 1;
				while (y != 0) {
					int x = 0;
					while (x < w) {
						if ((pixels[y * w + x] & 0xffffff) != 0) {
							return y;
						}
						++x;
					}
					--y;
				}
			}
		}
		return 0;
	}

	/**
	 * Each font and mode is measured once by rendering; later calls read the cache.
	 */
	private static int getCachedBaseline(Font f, int mode) {
		String testStr = "M(gfli{[";
		String key = Integer.toString(f.getFace()) + Integer.toString(f.getSize()) + Integer.toString(f.getStyle()) + Integer.toString(f.getHeight()) + Integer.toString(mode);
		Integer value = (Integer)fontHeightCache.get(key);
		if (value == null) {
			value = new Integer(ItemList.measureBaseline(f, testStr, mode));
			fontHeightCache.put(key, value);
			MXit.markUnsaved();
		}
		return value;
	}

	public static final int getBaseline(Font f) {
		return ItemList.getCachedBaseline(f, 1);
	}

	/**
	 * Height of the inked rows: first lit row 2 and last lit row 13 give 12.
	 */
	public static final int getLineHeight(Font f) {
		return ItemList.getCachedBaseline(f, 3) - ItemList.getCachedBaseline(f, 1) + 1;
	}

	/**
	 * Fixed-point colour times 1000 stepped linearly over the rows when alongHeight is set,
	 * otherwise over the columns. From 0x6b0c08 to black over 16 rows, red starts at 107000 and
	 * steps by -7133, ending at 5, which is 0.
	 */
	public static void drawGradient(Graphics g, int cx, int cy, int w, int h, int color1, int color2, boolean vertical, boolean alongHeight) {
		int r1;
		int g1;
		int b1;
		int r2;
		int g2;
		int b2;
		if (w == 0 || h == 0) {
			return;
		}
		r1 = (color1 >> 16 & 255) * 1000;
		g1 = (color1 >> 8 & 255) * 1000;
		b1 = (color1 & 255) * 1000;
		r2 = (color2 >> 16 & 255) * 1000;
		g2 = (color2 >> 8 & 255) * 1000;
		b2 = (color2 & 255) * 1000;
		int dr = 0;
		int dg = 0;
		int db = 0;
		int steps = alongHeight ?  h : w;
		if (steps > 1) {
			dr = (r2 - r1) / (steps - 1);
			dg = (g2 - g1) / (steps - 1);
			db = (b2 - b1) / (steps - 1);
		}
		int i=0;
		while (i < steps) {
			if (alongHeight) {
				g.setColor(r1 / 1000, g1 / 1000, b1 / 1000);
				g.drawLine(cx, cy + i, cx + w - 1, cy + i);
			} else {
				g.setColor(r1 / 1000, g1 / 1000, b1 / 1000);
				g.drawLine(cx + i, cy, cx + i, cy + h - 1);
			}
			r1+=dr;
			g1+=dg;
			b1+=db;
			++i;
		}
	}
	/**
	 * The item is created with its mark cleared and added like any other item.
	 */
	public final MenuItem addCheckItem(String label, boolean flag) {

			MenuItem item;
			(item = new MenuItem(MenuItem.TYPE_SELECTITEM, label)).setMarked(false);
			return this.addItemInternal(item);

	}

}
