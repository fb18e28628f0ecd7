import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * An application page.
 */
public class Page {
    /**
     * Object associated with this Page.
     */
    public Object userData;

    /**
     * Parent Page instance.
     */
    protected Page parent;

    /**
     * Event listener for this Page.
     */
    protected CommandHandler listener;

    /**
     * Help text associated with this Page.
     */
    private String helpText;

    /**
     * The displayable object.
     */
    Object displayable;

    /**
     * The kind of this Page.
     */
    public int kind;

    /**
     * The default event listener.
     */
    private static CommandHandler defaultListener;

    /**
     * The commands associated with this Page.
     */
    protected Vector commands;

    /**
     * Creates a new instance of Page with the given kind.
     */
    public Page(int kind) {
        this.kind = kind;
        // The default listener is copied at construction. Later calls to setDefaultListener do not
        // affect existing pages.
        listener = defaultListener;
        commands = new Vector(2);
    }

    /**
     * Creates a new instance of Page.
     * 
     * @param displayable
     *            the displayable object.
     * @param parent
     *            the parent Page instance.
     * @param listener
     *            the event listener.
     * @param kind
     *            the kind of this Page.
     */
    public Page(Object displayable, Page parent, CommandHandler listener, int kind) {
        this(kind);
        // The displayable must be set before setParent and setListener, because they attach
        // commands and the listener to it.
        bind(displayable, parent, listener);
    }

    public final void bind(Object displayable, Page parent, CommandHandler listener) {
        this.displayable = displayable;
        setParent(parent);
        setListener(listener);
    }

    /**
     * Sets the default event listener.
     * 
     * @param defaultListener
     *            the default event listener.
     */
    public static void setDefaultListener(CommandHandler defaultListener) {
        Page.defaultListener = defaultListener;
    }

    /**
     * Only valid when the displayable is a TextBox, otherwise the cast throws ClassCastException.
     */
    final TextBox getTextBox() {
        return (TextBox) displayable;
    }

    /**
     * Sets the event listener for this Page.
     * 
     * @param listener
     *            the event listener.
     */
    public final void setListener(CommandHandler listener) {
        this.listener = listener;
        // The screen always reports to MXit.instance. This page's own listener is used only when
        // handleCommand dispatches.
        if (displayable != null && displayable instanceof Screen) {
            ((Screen) displayable).setCommandListener(MXit.instance);
        }
    }

    /**
     * Sets the title for this Page.
     * 
     * @param text
     *            the title text.
     */
    public void setTitle(String text) {
        if (displayable instanceof Screen) {
            ((Screen) displayable).setTitle(text);
        }
    }

    /**
     * Sets the parent for this Page.
     * 
     * @param menu
     *            the parent page.
     */
    public final void setParent(Page menu) {
        // The back or close command is added only when a parent is first set and removed only when
        // it is cleared. Switching from one parent to another leaves commands unchanged.
        if (this.parent != menu) {
            if (this.parent == null) {
                // Pages of kind 59 get CLOSE instead of BACK.
                addCommand(kind == 59 ? CommandAction.okCommand : CommandAction.backCommand);
            } else if (menu == null) {
                removeCommand(kind == 59 ? CommandAction.okCommand : CommandAction.backCommand);
            }
        }
        this.parent = menu;
    }

    /**
     * Sets the help text to use for this Page.
     * 
     * @param help
     *            the help text to use for this Page.
     */
    public final void setHelpText(String help) {
        this.helpText = help;
        // Passing null keeps a HELP command that was added earlier.
        if (this.helpText != null) {
            addCommand(CommandAction.helpCommand);
        }
    }

    /**
     * Adds the given command to the commands for this Page.
     * 
     * @param command
     *            the command to add.
     */
    public final void addCommand(CommandAction command) {
        // Duplicates are ignored, so the screen never receives the same command twice through this
        // method.
        if (!commands.contains(command)) {
            if ((displayable instanceof Screen)) {
                ((Screen) displayable).addCommand(command);
            }
            // BACK is always kept first in the command list.
            if (command == CommandAction.backCommand) {
				commands.insertElementAt(command, 0);
				return;
            }
            commands.addElement(command);
        }
    }

    /**
     * Removes the given command for this Page instance.
     * 
     * @param command
     *            the command to remove.
     */
    public final void removeCommand(CommandAction command) {
        commands.removeElement(command);
        if (command != null && (displayable instanceof Screen)) {
            ((Screen) displayable).removeCommand(command);
        }
    }

    final Vector getCommands() {
        return commands;
    }

    final void clearCommands() {
        commands.removeAllElements();
    }

    /**
     * Removes the commands with action code 50 from this Page instance.
     * 
     * @param actionType
     *            not used.
     */
    public final void removeCommandsWithCode(int actionType) {
        // The code 50 is fixed. The argument has no effect.
        if (commands != null) {
            for (int i = 0; i < commands.size(); ++i) {
                if (50 == ((CommandAction) commands.elementAt(i)).actionCode) {
                    commands.removeElementAt(i--);
                }
            }
        }
    }

    /**
     * Adds the given item to the current page.
     * 
     * @param item
     *            the item to add.
     */
    public final void append(Item item) {
        if ((displayable instanceof Form)) {
            ((Form) displayable).append(item);
        }
    }

    /**
     * Returns the title of this Page.
     * 
     * @return the title of this Page.
     */
    public String getTitle() {
        if ((displayable instanceof Screen)) {
            return ((Screen) displayable).getTitle();
        } else {
            return "";
        }
    }

    /**
     * Returns the value of the field with the given label.
     * 
     * @param label
     *            the label of the field to get the value for.
     * @return the value of the field with the given label.
     */
    public final String getFieldValue(String label) {
        // Returns "" when no field matches the label. Every non-null result is trimmed.
        String value = "";
        if (displayable instanceof Form) {
            for (int i = 0; i < ((Form) displayable).size(); ++i) {
                Item item;
                String itemLabel;
                if ((item = ((Form) displayable).get(i)) instanceof ChoiceGroup) {
                    ChoiceGroup cg;
                    // Multiple-choice groups report no selected index. For them the label is
                    // matched against element strings, and a selected match returns "true".
                    if ((cg = (ChoiceGroup) item).getSelectedIndex() == -1) {
                        boolean[] selectedFlags = new boolean[cg.size()];
                        cg.getSelectedFlags(selectedFlags);
                        for (int j = 0; j < selectedFlags.length; ++j) {
                            if (cg.getString(j).equals(label) && selectedFlags[j]) {
                                return "true";
                            }
                        }
                    }
                    int selectedIndex;
                    // For single-selection groups the group label is matched and the selected
                    // element's text is returned. Nothing is returned when no element is selected.
                    if ((itemLabel = item.getLabel()) != null && itemLabel.equals(label)) {
                        if ((selectedIndex = cg.getSelectedIndex()) != -1) {
                            return cg.getString(selectedIndex);
                        }
                    }
                } else if ((itemLabel = item.getLabel()) != null && itemLabel.equals(label)) {
                    if (item instanceof TextField) {
                        value = ((TextField) item).getString();
                    } else if (item instanceof StringItem) {
                        value = ((StringItem) item).getText();
                    } else if (item instanceof Gauge) {
                        value = Integer.toString(((Gauge) item).getValue());
                    } else if (item instanceof DateField) {
                        DateField dateField;
                        Date date;
                        if ((date = (dateField = (DateField) item).getDate()) == null) {
                            // An unset date returns null rather than "", so callers must handle
                            // null.
                            return null;
                        }
                        Calendar cal;
                        (cal = Calendar.getInstance()).setTime(date);
                        // Formatted according to the field's input mode, so date-only and
                        // time-only fields give different text.
                        value = MXit.formatDateTime(cal, dateField.getInputMode(), true);
                    }
                }
            }
        } else if (displayable instanceof TextBox) {
            value = ((TextBox) displayable).getString();
        }
        return value.trim();
    }

    /**
     * Sets the value of the field with the given label.
     * 
     * @param label
     *            the label of the field to set the value for.
     * @param value
     *            the value to set.
     */
    public final void setFieldValue(String label, String value) {
        if (displayable instanceof Form) {
            for (int i = 0; i < ((Form) displayable).size(); ++i) {
                Item item;
                // Non-choice items and choice groups whose own label matches take the first
                // branch. Other choice groups treat the label as an element name and select it
                // only when value is "true".
                if (!((item = ((Form) displayable).get(i)) instanceof ChoiceGroup) || label.equals(item.getLabel())) {
                    // A Gauge value must be a decimal integer, or Integer.parseInt throws
                    // NumberFormatException.
                    if (label.equals(item.getLabel())) {
                        if (item instanceof ChoiceGroup) {
                            ChoiceGroup cg;
                            for (int j = 0; j < (cg = (ChoiceGroup) item).size(); ++j) {
                                if (value.equals(cg.getString(j))) {
                                    // Every element whose text equals the value is selected, so in
                                    // a single-selection group the last match ends up selected.
                                    cg.setSelectedIndex(j, true);
                                }
                            }
                        } else if (item instanceof TextField) {
                            ((TextField) item).setString(value);
                        } else if (item instanceof StringItem) {
                            ((StringItem) item).setText(value);
                        } else if (item instanceof Gauge) {
                            ((Gauge) item).setValue(Integer.parseInt(value));
                        } else if (item instanceof DateField) {
                            DateField dateField = (DateField) item;
                            dateField.setDate(MXit.parseDateTime(value, dateField.getInputMode()).getTime());
                        }
                    }
                } else {
                    ChoiceGroup cg;
                    for (int j = 0; j < (cg = (ChoiceGroup) item).size(); ++j) {
                        if (label.equals(cg.getString(j))) {
                            cg.setSelectedIndex(j, "true".equals(value));
                        }
                    }
                }
            }
        }
        // A TextBox takes the whole value whatever the label is.
        if (displayable instanceof TextBox) {
            ((TextBox) displayable).setString(value);
        }
    }

    /**
     * Shows this Page.
     */
    protected void show() {
        MainCanvas.instance.showScreen(this);
    }

    /**
     * Handles the given command.
     * 
     * @param command
     *            the command to handle.
     */
    public void handleCommand(CommandAction command) {
        if (command != null) {
            // Codes 0 and 6, and code 2 on kind 59 pages, are handled here and never reach the
            // listener. All other codes fall through to dispatch.
            switch (command.actionCode) {
            case 0:
                parent.show();
                return;

            case 2:
                if (kind == 59) {
                    parent.show();
                    return;
                }
                break;

            case 6: {
                Page page;
                // The help page is a Form titled with this page's title plus " Help", of kind 19,
                // and has this page as its parent, so going back returns here.
                if (helpText != null) {
                    (page = new Page(new Form(new StringBuffer().append(getTitle()).append(" ").append("Help").toString()), this, null, 19)).append(new StringItem("", helpText));
                    page.show();
                    return;
                }
                Contact contact;
                // With no help text, ".help" is sent to the first contact of type 4096 and that
                // contact's menu is shown instead.
                ImageLoader.sendMessage(contact = Contact.findFirstOfType(4096), ".help", 2);
                MainCanvas.instance.showScreen(contact.getMenu());
                return;
            }

            default:
                break;
            }
            // Command objects are reused, so these fields are overwritten with the sending page
            // and its kind on every dispatch.
            command.screen = this;
            command.position = kind;
            CommandAction.dispatch(command, listener);
        }
    }

    /**
     * Clears all the items on this Page.
     */
    public void clearItems() {
        // Displayables other than Form and List are left untouched.
        if ((displayable instanceof Form)) {
            ((Form) displayable).deleteAll();
        } else if ((displayable instanceof List)) {
            ((List) displayable).deleteAll();
        }
    }

    /**
     * Finds an item with the given item type.
     * 
     * @param type
     *            the type of the item to find: 1 for a gauge, 3 for a choice group.
     * @return the item or null.
     */
    public final Object findItem(int type) {
        // Assumes the displayable is a Form; any other type throws ClassCastException.
        for (int i = 0; i < ((Form) displayable).size(); ++i) {
            Item item = ((Form) displayable).get(i);
            // Returns the first matching item. Type values other than 1 and 3 always yield null.
            switch (type) {
            case 1:
                if (item instanceof Gauge) {
                    return item;
                }
                break;

            case 3:
                if (item instanceof ChoiceGroup) {
                    return item;
                }
                break;

            default:
                break;
            }
        }

        return null;
    }
}
