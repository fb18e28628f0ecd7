/*
 * Keeps each roster entry and, in static fields, the shared roster that the other methods read and
 * change. A Contact holds addresses, status, grouping and display data, and builds its chat view
 * only when first asked for it. insertContact keeps the contacts vector in the order set by
 * compareForSort, or appends and sets sortPending so that sortIfNeeded can quicksort the list
 * later. Every static lookup, mark and remove step locks on contacts. markByType and removeMarked
 * work as a pair: marks build up first, then one sweep removes them. A static service table maps
 * service rows to label ids and numeric settings.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class Contact {
    public String alias;
    /**
     * Kind code that the is* predicates test: 0 in isPlain, 8 for the service-bot checks, 9 in
     * isGroupEntry, 11 in isHeader, 12 in isBroadcast, 13 in isInvite, 14 in isMultiChat, and 19
     * to 23 in isGateway.
     */
    public int type;
    public String group;
    public String address;
    public String displayName;
    public boolean enabled = true;
    /**
     * Millisecond timestamp. updateFrom and expireChangedFlags set it to the current time, and
     * init sets it far in the future.
     */
    public long lastUpdated;
    /**
     * Built only by getMenu. While it is null, getUnreadCount gives 0 and hasMessages gives false.
     */
    private ChatHistoryView menu;
    private UiElement window;
    /**
     * updateFrom sets this when the status value changes. clearChanged clears it, and so does
     * expireChangedFlags once 60000 ms have passed since lastUpdated.
     */
    public boolean statusChanged;
    public boolean hidden;
    /**
     * markByType sets this and removeMarked acts on it.
     */
    private boolean marked;
    /**
     * Status 1, 2 and 4 count as online, and 0 and 7 as offline. Entries with -2 are left out of
     * getContactsMatching and get sort rank 1.
     */
    public int status;
    public int mood;
    public boolean expanded = true;
    /**
     * Only init adds to this, and no code here removes from it, so a group name stays listed after
     * its last member is gone.
     */
    private static Vector knownGroups = new Vector();
    /**
     * Shared roster, kept in compareForSort order. Every static accessor here locks on this vector
     * before reading or changing it.
     */
    public static Vector contacts = new Vector();
    public static Hashtable contactsByName = new Hashtable();
    /**
     * Set when insertContact appends without sorting, or by forceSort. sortIfNeeded clears it.
     */
    private static boolean sortPending;
    // group name -> Boolean, whether the group is open; a header keeps its own state in expanded
    public static Hashtable groupStates = new Hashtable();
    /**
     * getMenu adds "Add members" only when this is true and the type is 14.
     */
    public boolean multiChat;
    public String statusText;
    public String subtitle;
    /**
     * One row per service. indexOfService finds a row by column 0. Columns 1 and 2 hold label ids
     * that labelFor turns into text, getServiceEnabled reads column 5, and requiresAuth reads
     * column 11. setServiceValue changes this shared table for every caller.
     */
    private static int[][] serviceTable = new int[][]{{0, 1000, 1001, 3, 16, 6, 1010, 65538, 10, 1030, 0, 0},
            {0, 2000, 2001, 0, 48, 1, 1020, 65536, 32, 1030, 0, 0},
            {1, 3000, 3001, 1, 64, 1, 1020, 65536, 32, 1030, 0, 0},
            {1, 4000, 4001, 1, 64, 1, 1020, 65536, 32, 1030, 0, 0},
            {2, 5000, 5001, 1, 64, 3, 1020, 65536, 32, 1030, 0, 0},
            {4, 6000, 6001, 2, 9, 7, 1020, 65536, 32, 1030, 0, 0},
            {5, 7000, 7001, 0, 64, 1, 1020, 65536, 32, 1030, 0, 0},
            {3, 8000, 8001, 0, 64, 1, 1020, 65536, 32, 1030, 0, 0},
            {18, 9000, 9001, 0, 64, 1, 1020, 65536, 32, 1030, 0, 0}};

    Contact() {
    }

    /**
     * A contact built from a group alone is a header (type 11) with an empty address and status 0.
     */
    public Contact(String group) {
        this.group = group;
        this.address = "";
        this.displayName = group;
        this.status = 0;
        this.type = 11;
    }

    /**
     * This constructor does not call init, so no group is registered, displayName is not derived
     * from the address and lastUpdated stays 0.
     */
    public Contact(String group, String displayName, String address, int type) {
        this.address = address;
        this.type = type;
        this.displayName = displayName;
        this.group = group;
    }

    private Contact(String group, String address, String displayName, int status, int type) {
        this.group = group;
        this.address = address;
        this.displayName = displayName;
        this.status = status;
        this.type = type;
        this.mood = 0;
        init();
    }

    /**
     * Status always starts at -2, so getContactsMatching skips the contact and getSortRank ranks
     * it 1. init runs once more after hidden is set, and knownGroups ignores the repeated group.
     */
    public Contact(String group, String address, String displayName, int ordinal, int type, String statusTxt, boolean hidden) {
        this(group, address, displayName, -2, type);
        this.statusText = statusTxt;
        this.hidden = hidden;
        init();
    }

    /**
     * Registers the group once in knownGroups and fills an empty displayName from the part of the
     * address before '@'. Type 2 also cuts at '%', so "bob%mail@host" gives "bob". An address
     * without '@' turns type -1 into 0. If splitting throws, the contact becomes plain, with the
     * address as its display name. The far-future lastUpdated plus the 60000 ms window in
     * expireChangedFlags still stays below Long.MAX_VALUE, so that check cannot overflow.
     */
    public final void init() {
        if (!"".equals(this.group) && !knownGroups.contains(this.group)) {
            knownGroups.addElement(this.group);
        }
        try {
            // With no '@' the array has fewer than 2 entries. Only that case changes type -1 to 0;
            // otherwise the display name is left alone.
            String[] tokens = MXit.splitString(this.address, '@');
            if (tokens.length < 2) {
                if (this.type == -1) {
                    this.type = 0;
                }
            } else if (this.displayName.equals("")) {
                if (this.type == 2) {
                    this.displayName = MXit.splitString(tokens[0], '%')[0];
                } else {
                    this.displayName = tokens[0];
                }
            }
        } catch (Exception e) {
            this.type = 0;
            this.displayName = this.address;
        }
        // A plain contact whose name ends in a space is marked hidden and the space is removed.
        // getDisplayName adds it back, so "Ann " is stored as "Ann" with hidden set, and is shown
        // as "Ann " again.
        if (this.type == 0 && this.displayName.endsWith(" ")) {
            this.hidden = true;
            this.displayName = this.displayName.substring(0, this.displayName.length() - " ".length());
        }
        // Far-future timestamp until the first status update arrives
        this.lastUpdated = 9223372036768375807L;
    }

    public final void showMenu(ChatMessage message) {
        getMenu().addMessageObject(this, message, 2);
    }

    private boolean isServiceBot() {
        return this.type == 8;
    }

    public final boolean isPlain() {
        return this.type == 0;
    }

    public final boolean isBroadcast() {
        return this.type == 12;
    }

    public final boolean isSystem() {
        // Types 11, 13 and 12 count here. Type 8 counts only when the display name is exactly one
        // of the two names checked.
        if (isHeader() || isInvite() || isBroadcast() || ((this.type == 8 && this.displayName.equals("JoeBanker")) || (this.type == 8 && this.displayName.equals("Tradepost")))) {
            return true;
        }
        return false;
    }

    public final boolean isFullyFeatured() {
        // Only these types get the camera and send-file commands in getMenu.
        return this.type == 0 || isBroadcast() || isServiceBot() || isInvite();
    }

    public final int getUnreadCount() {
        return this.menu != null ? this.menu.getUnreadCount() : 0;
    }

    public final boolean hasUnread() {
        return getUnreadCount() != 0;
    }

    public final boolean hasMessages() {
        if (this.menu != null) {
            return this.menu.hasMessages();
        }
        return false;
    }

    /**
     * Builds the chat view on the first call and reuses it after that. The command set depends on
     * the type at that moment, so a later change of type (for example by activateGateway) does not
     * add or remove commands.
     */
    public final ChatHistoryView getMenu() {
        if (this.menu == null) {
            this.menu = new ChatHistoryView(MainCanvas.instance.rootMenu, this.displayName.equals("") ? "" : this.displayName, 38, this);
            this.menu.addCommand(CommandAction.writeCommand);
            if (isFullyFeatured()) {
                if (MXit.videoCaptureSupported) {
                    this.menu.addCommand(CommandAction.cameraCommand);
                }
                if (MXit.fileApiAvailable) {
                    this.menu.addCommand(CommandAction.sendFileCommand);
                }
            }
            // Type 9 gets no save-messages command.
            if (this.type != 9) {
                this.menu.addCommand(CommandAction.saveMsgsCommand);
            }
            // Type 14 always gets the list and exit commands. The add command also needs the
            // multiChat flag.
            if (isMultiChat()) {
                if (this.multiChat) {
                    this.menu.addCommand(new CommandAction("Add members", Command.OK, 4, 96));
                }
                this.menu.addCommand(new CommandAction("List members", Command.OK, 4, 97));
                this.menu.addCommand(new CommandAction("Exit MultiMx", Command.OK, 5, 98));
            }
        }
        return this.menu;
    }

    public final boolean hasWindow() {
        return this.window != null;
    }

    public final void setWindow(UiElement view) {
        this.window = view;
    }

    public final UiElement getWindow() {
        return this.window;
    }

    public final String getDisplayName() {
        // Adds back the trailing space that init removed from hidden plain contacts. Other types
        // return the stored name unchanged.
        if (this.type == 0 && this.hidden) {
            return new StringBuffer().append(this.displayName).append(" ").toString();
        }
        return this.displayName;
    }

    public final boolean isHeader() {
        return this.type == 11;
    }

    public final void clearChanged() {
        this.statusChanged = false;
    }

    public static final int getServiceId(int index) {
        return serviceTable[index][0];
    }

    /**
     * Ids 8, 9 and 12 share row 1. Other ids return the first row whose column 0 matches, so id 4
     * gives row 5 and id 1 gives row 2. An unknown id falls back to row 0.
     */
    public static final int indexOfService(int id) {
        switch (id) {
            case 8:
            case 9:
            case 12:
                return 1;
            default:
                for (int i = 0; i < serviceTable.length; i++) {
                    if (serviceTable[i][0] == id) {
                        return i;
                    }
                }
                return 0;
        }
    }

    public static final void setServiceValue(int row, int fieldIndex, int val) {
        serviceTable[row][fieldIndex] = val;
    }

    /**
     * A row or column outside the table returns defaultVal instead of throwing, which gives the
     * public getters below their defaults.
     */
    private static final int getServiceValue(int row, int fieldIndex, int defaultVal) {
        try {
            return serviceTable[row][fieldIndex];
        } catch (Exception e) {
            return defaultVal;
        }
    }

    public static final String getServiceLabel(int row) {
        return labelFor(getServiceValue(row, 1, 0));
    }

    public static final String getFieldLabel(int row, int field) {
        // The default is used only when the row or field is outside the table: 1020 for field 6,
        // and 1030 for any other field.
        int labelId = getServiceValue(row, field, field == 6 ? 1020 : 1030);
        return labelFor(labelId);
    }

    /**
     * Any id not listed gets the default label, which is the same text as 1030.
     */
    private static String labelFor(int labelId) {
        String label;
        switch (labelId) {
            case 1000:
                label = "MXit";
                break;
            case 1001:
                label = "Mobile number:";
                break;
            case 1010:
                label = "MXit PIN";
                break;
            case 1020:
                label = "Password:";
                break;
            case 1030:
                label = "Nickname:";
                break;
            case 2000:
                label = "MXit Services";
                break;
            case 2001:
                label = "Service name:";
                break;
            case 3000:
                label = "Jabber";
                break;
            case 3001:
                label = "Jabber ID:";
                break;
            case 4000:
                label = "Google Talk";
                break;
            case 4001:
                label = "Google ID:";
                break;
            case 5000:
                label = "MSN";
                break;
            case 5001:
                label = "E-mail address:";
                break;
            case 6000:
                label = "ICQ";
                break;
            case 6001:
                label = "ICQ number:";
                break;
            case 7000:
                label = "AIM";
                break;
            case 7001:
                label = "Screen name";
                break;
            case 8000:
                label = "Yahoo";
                break;
            case 8001:
                label = "Yahoo ID";
                break;
            case 9000:
                label = "Google Talk (Communities)";
                break;
            case 9001:
                label = "Google ID:";
                break;
            default:
                label = "Nickname:";
                break;
        }
        return label;
    }

    public static final int getServiceFlag(int row, int index) {
        // Reads column index + 1, so index 6 reads column 7. The default of 65536 applies only
        // when that cell is outside the table.
        return getServiceValue(row, index + 1, index == 6 ? 65536 : 0);
    }

    public static final int getServiceOffset(int row, int index) {
        // Reads column index + 2, with 32 when that cell is outside the table.
        return getServiceValue(row, index + 2, 32);
    }

    public static final int getServiceEnabled(int row, int index) {
        // The index argument is ignored and column 5 is always read, with 1 as the default when
        // the row is out of range.
        return getServiceValue(row, 5, 1);
    }

    /**
     * A lower rank sorts first inside a group: invites 0, status -2 gives 1, statuses 1 to 5
     * give 2, and anything else gives 5.
     */
    private int getSortRank() {
        if (isInvite()) {
            return 0;
        }
        switch (this.status) {
            case -2:
                return 1;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                return 2;
            default:
                return 5;
        }
    }

    /**
     * svc 14 returns 24 at once. Otherwise the status picks a base (-2 gives 3; 1 and 3 give 0; 2
     * and 5 give 1; 4 gives 1 for svc 2, 3, 4, 5 or 18 and 18 for any other svc; anything else
     * keeps 2), then svc adds an offset. For example, svc 3 with status 2 gives 1 + 29 = 30.
     */
    public static final int getStatusIcon(int svc, int status) {
        int i = 2;
        if (14 == svc) {
            return 24;
        }
        switch (status) {
            case -2:
                i = 3;
                break;
            case 1:
            case 3:
                i = 0;
                break;
            case 2:
            case 5:
                i = 1;
                break;
            case 4:
                if (svc == 2 || svc == 3 || svc == 4 || svc == 5 || svc == 18) {
                    i = 1;
                    break;
                }
                i = 18;
                break;
            default:
                break;
        }
        switch (svc) {
            case 2:
                return i + 4;
            case 3:
                return i + 29;
            case 4:
                return i + 8;
            case 5:
                return i + 25;
            case 18:
                return i + 33;
            default:
                return i;
        }
    }

    public final boolean isGroupEntry() {
        return this.type == 9;
    }

    public final boolean isMultiChat() {
        return this.type == 14;
    }

    public final boolean isInvite() {
        return this.type == 13;
    }

    public final String getAddressLabel() {
        // hidden takes priority over every type-based label.
        if (this.hidden) {
            return "Private number";
        }
        // Type 2 keeps the part before '@' and turns '%' back into '@', so "bob%mail@host" is
        // shown as "bob@mail".
        if (this.type == 2) {
            return MXit.splitString(this.address, '@')[0].replace('%', '@');
        }
        if (this.type == 1) {
            return this.address;
        }
        String label;
        // For gateway addresses the label runs up to the last underscore,
        // e.g. "joe@msn_gateway" gives "joe@msn".
        int atPos = this.address.indexOf('@');
        if (atPos != -1) {
            if (this.address.endsWith("gateway")) {
                label = this.address.substring(0, this.address.lastIndexOf('_'));
            } else {
                label = this.address.substring(0, atPos);
            }
        } else {
            // An address with no '@' falls back to the display name.
            label = this.displayName;
        }
        return label;
    }

    /**
     * Merges a newer copy into this stored entry. The address, status and mood are always copied,
     * but a blank display name or group in src leaves the stored value in place.
     */
    public final void updateFrom(Contact src) {
        this.address = src.address;
        if (!src.displayName.trim().equals("")) {
            this.displayName = src.displayName;
        }
        if (!src.group.trim().equals("")) {
            this.group = src.group;
        }
        // This must run before status is overwritten below, or the comparison would always be
        // equal. Setting lastUpdated to now starts the 60000 ms window checked by
        // expireChangedFlags.
        this.statusChanged = this.status != src.status;
        this.lastUpdated = System.currentTimeMillis();
        this.status = src.status;
        this.mood = src.mood;
    }

    public final boolean isOnline() {
        return this.status == 1 || this.status == 2 || this.status == 4;
    }

    public final boolean isOffline() {
        // Headers are built with status 0, so without the isHeader test every header would count
        // as offline.
        return (this.status == 0 || this.status == 7) && !isHeader();
    }

    final String getStatusText() {
        String text;
        switch (this.status) {
            case 0:
            case 7:
                text = "Offline";
                break;
            case 1:
            case 3:
                text = "Online";
                break;
            case 2:
                text = "Away";
                break;
            case 4:
                text = "Busy";
                break;
            default:
                text = "";
                break;
        }
        // The result is lowercase, such as "away". Any unlisted status, including -2, gives an
        // empty string.
        return text.toLowerCase();
    }

    /**
     * Acts only when no chat view exists yet and the type is 8, 9, 12 or 13. It builds the view,
     * replaces its messages with a loading line and then calls ImageLoader.load.
     */
    public final void openLoadingMenu() {
        if (this.menu == null) {
            if (isServiceBot() || isGroupEntry() || isBroadcast() || isInvite()) {
                ChatHistoryView menu = getMenu();
                menu.clearMessages();
                menu.setDirty(true);
                menu.addMessage("Loading menu...", 0);
                ImageLoader.load(this, "");
            }
        }
    }

    /**
     * Entries sharing a group, ignoring case, form a block led by its header, then ordered by sort
     * rank and display name. Across different groups, invites come first, then groups in order.
     */
    private int compareForSort(Contact other) {
        if (this.group.toLowerCase().equals(other.group.toLowerCase())) {
            if (isHeader()) {
                return -1;
            }
            if (other.isHeader()) {
                return 1;
            }
            if (getSortRank() == other.getSortRank()) {
                // Same group and same rank: the display names decide, ignoring case.
                return this.displayName.toLowerCase().compareTo(other.displayName.toLowerCase());
            }
            return getSortRank() < other.getSortRank() ? -1 : 1;
        } else if (isInvite()) {
            return -1;
        } else {
            if (other.isInvite()) {
                return 1;
            }
            return this.group.toLowerCase().compareTo(other.group.toLowerCase());
        }
    }

    public final String getFileName() {
        // The name is displayName, then MXit.fileNumber passed through padLeft with width 3 and
        // '0', then ".mxm". The whole string is cut by MXit.truncate to 32.
        return MXit.truncate(new StringBuffer().append(this.displayName).append(MXit.padLeft(Integer.toString(MXit.fileNumber), 3, '0')).append(".mxm").toString(), 32);
    }

    /**
     * In sorted mode, c goes before the first entry it compares below. A non-header with a
     * non-empty group can also go straight after the last entry of its own group. If neither
     * happens, c is appended. In unsorted mode c is always appended and sortPending is set.
     */
    public static void insertContact(Contact c, boolean sort) {
        synchronized (contacts) {
            if (sort) {
                int cnt = contacts.size();
                for (int i = 0; i < cnt; i++) {
                    Contact existing = (Contact) contacts.elementAt(i);
                    if (c.compareForSort(existing) < 0) {
                        contacts.insertElementAt(c, i);
                        return;
                    } else if (!c.isHeader() && !c.group.equals("") && existing.group.equals(c.group) && i + 1 < cnt && !((Contact) contacts.elementAt(i + 1)).group.equals(c.group)) {
                        contacts.insertElementAt(c, i + 1);
                        return;
                    }
                }
            } else {
                sortPending = true;
            }
            contacts.addElement(c);
        }
    }

    public static void removeContact(Contact c) {
        synchronized (contacts) {
            // A non-header is looked up by address, so the entry removed is the last one with that
            // address, which may not be c itself. A header is removed as the same object. If
            // nothing matches, removeElement changes nothing.
            Contact m = c.isHeader() ? c : findByAddress(c.address);
            contacts.removeElement(m);
        }
    }

    public static Contact findByAddress(String address) {
        synchronized (contacts) {
            // Scans from the end, so with duplicate addresses the one with the highest index is
            // returned. Returns null if there is no match.
            for (int cnt = contacts.size(); cnt > 0; cnt--) {
                Contact m = (Contact) contacts.elementAt(cnt - 1);
                if (m.address.equals(address)) {
                    return m;
                }
            }
            return null;
        }
    }

    public static final Contact findFirstOfType(int category) {
        Vector matches = getContactsMatching(category);
        if (matches.size() > 0) {
            // getContactsMatching returns copies, so the address is looked up again to return the
            // stored entry instead of the copy.
            return findByAddress(((Contact) matches.elementAt(0)).address);
        }
        return null;
    }

    /**
     * category is a bit mask compared with the flag for each type, and bit 64 matches every type.
     * Entries with status -2 are never returned. The result holds new copies with an empty group,
     * not the stored contacts.
     */
    public static Vector getContactsMatching(int category) {
        Vector matches = new Vector();
        synchronized (contacts) {
            for (int i = 0; i < contacts.size(); i++) {
                boolean matched;
                int typeFlag;
                Contact m = (Contact) contacts.elementAt(i);
                if (m.status != -2) {
                    // Maps each type to one bit. Types not listed, such as 5, 7 and 14, get 0, so
                    // only category bit 64 can match them. For example, category 16 matches types
                    // 2, 3, 4 and 6.
                    switch (m.type) {
                        case -1:
                        case 0:
                            typeFlag = 4;
                            break;
                        case 1:
                            typeFlag = 16384;
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 6:
                            typeFlag = 16;
                            break;
                        case 8:
                            typeFlag = 8;
                            break;
                        case 9:
                            typeFlag = 32;
                            break;
                        case 11:
                            typeFlag = 32768;
                            break;
                        case 12:
                            typeFlag = 8192;
                            break;
                        case 13:
                            typeFlag = 4096;
                            break;
                        case 19:
                            typeFlag = 131072;
                            break;
                        case 20:
                            typeFlag = 262144;
                            break;
                        case 21:
                            typeFlag = 524288;
                            break;
                        case 22:
                            typeFlag = 1048576;
                            break;
                        case 23:
                            typeFlag = 2097152;
                            break;
                        default:
                            typeFlag = 0;
                            break;
                    }
                    if ((category & 64) != 0) {
                        matched = true;
                    } else {
                        matched = (category & typeFlag) != 0;
                    }
                    if (matched) {
                        // The empty group keeps init from adding to knownGroups. init also runs the
                        // address parsing again on the copy.
                        Contact copy = new Contact("", m.address, m.displayName, m.status, m.type);
                        // Only header copies keep group and expanded, and only when bit 32768 is
                        // requested.
                        if ((32768 & category) > 0 && m.isHeader()) {
                            copy.group = m.group;
                            copy.expanded = m.expanded;
                        }
                        matches.addElement(copy);
                    }
                }
            }
        }
        return matches;
    }

    /**
     * The name match is case-sensitive and only type 11 entries count. With duplicates, the last
     * one wins.
     */
    public static Contact findHeaderByName(String headerName) {
        synchronized (contacts) {
            for (int i = contacts.size(); i > 0; i--) {
                Contact m = (Contact) contacts.elementAt(i - 1);
                if (m.isHeader() && m.group.equals(headerName)) {
                    return m;
                }
            }
            return null;
        }
    }

    /**
     * Unlike getContactsMatching, this returns the stored objects in list order, uses an exact
     * group match and leaves out the header.
     */
    public static Vector getGroupMembers(String groupName) {
        Vector vector = new Vector();
        synchronized (contacts) {
            for (int i = 0; i < contacts.size(); i++) {
                Contact m = (Contact) contacts.elementAt(i);
                if (m.group.equals(groupName) && !m.isHeader()) {
                    vector.addElement(m);
                }
            }
        }
        return vector;
    }

    /**
     * Exact, case-sensitive match that scans from the end. Returns null when nothing matches.
     */
    public static Contact findByDisplayName(String displayName) {
        synchronized (contacts) {
            for (int i = contacts.size(); i > 0; i--) {
                Contact m = (Contact) contacts.elementAt(i - 1);
                if (m.displayName.equals(displayName)) {
                    return m;
                }
            }
            return null;
        }
    }

    public static void replaceContact(Contact c) {
        // Removing before the sorted insert moves an entry whose group, name or status has changed
        // to its new place. Each step takes the lock on its own, not as one locked operation.
        Contact.removeContact(c);
        Contact.insertContact(c, true);
    }

    public static void markByType(int type) {
        synchronized (contacts) {
            for (int count = contacts.size(); count > 0; count--) {
                Contact c = (Contact) contacts.elementAt(count - 1);
                // A negative type clears every mark. Any other value only adds marks and never
                // clears one, so calls build up until the next negative call.
                if (type < 0) {
                    c.marked = false;
                } else if (c.type == type) {
                    c.marked = true;
                }
            }
        }
    }

    public static boolean removeMarked() {
        boolean removed = false;
        synchronized (contacts) {
            int cnt = contacts.size();
            // Walks backwards so that removing an entry does not shift indexes not yet visited.
            // removeContact locks contacts again, which Java allows because monitors are
            // reentrant.
            for (int i = cnt - 1; i >= 0; i--) {
                Contact c = (Contact) contacts.elementAt(i);
                if (c.marked) {
                    Contact.removeContact(c);
                    removed = true;
                }
            }
        }
        return removed;
    }

    /**
     * Walks from the end, clears the first changed flag older than 60000 ms and returns true at
     * once, so one call expires at most one entry. For example, lastUpdated 1000 and now 62000
     * gives 61000 < 62000, which expires. Returns false when none qualify.
     */
    public static boolean expireChangedFlags() {
        boolean expired = false;
        synchronized (contacts) {
            int count = contacts.size();
            while (true) {
                int index = count - 1;
                if (count <= 0) {
                    break;
                }
                Contact c = (Contact) contacts.elementAt(index);
                if (c.statusChanged && c.lastUpdated + 60000 < System.currentTimeMillis()) {
                    expired = true;
                    c.lastUpdated = System.currentTimeMillis();
                    c.statusChanged = false;
                }
                if (expired) {
                    return true;
                }
                count = index;
            }
        }
        return false;
    }

    /**
     * Moves the middle element out as the pivot, which leaves a hole at index left. Each element
     * that sorts before the pivot fills the hole, and the hole moves right. The hole at i is in
     * neither recursive range, so the pivot can be written there last. Ranges of 0 or 1 elements
     * are not sorted again.
     */
    private static void quickSort(Contact[] arr, int left, int right) {
        int pivotIndex = left + ((right - left) >> 1);
        Contact pivot = arr[pivotIndex];
        arr[pivotIndex] = arr[left];
        int i = left;
        int j = left + 1;
        while (j <= right) {
            // A positive result means arr[j] sorts before the pivot.
            if (pivot.compareForSort(arr[j]) > 0) {
                arr[i] = arr[j];
                i++;
                arr[j] = arr[i];
            }
            j++;
        }
        if (i - left > 1) {
            quickSort(arr, left, i - 1);
        }
        if (right - i > 1) {
            quickSort(arr, i + 1, right);
        }
        arr[i] = pivot;
    }

    /**
     * Does nothing unless sortPending is set. It copies the list into an array, sorts it and
     * refills the vector, all while holding the lock. The flag is cleared even if the sort throws.
     */
    public static void sortIfNeeded() {
        if (sortPending) {
            synchronized (contacts) {
                Vector v = contacts;
                try {
                    if (v.size() > 1) {
                        Contact[] arr = new Contact[v.size()];
                        v.copyInto(arr);
                        quickSort(arr, 0, v.size() - 1);
                        v.removeAllElements();
                        for (Contact t : arr) {
                            v.addElement(t);
                        }
                    }
                } catch (Exception e) {
                }
                sortPending = false;
            }
        }
    }

    public final String toString() {
        return this.displayName;
    }

    public final boolean hasMenu() {
        return this.menu != null;
    }

    /**
     * Both numbering forms map to the flag bit for one gateway type: 4 or 19 gives bit 131072,
     * which getContactsMatching gives to type 19, and so on up to 8 or 23 giving type 23. Returns
     * the stored entry or null.
     */
    public static Contact findGatewayContact(int type) {
        switch (type) {
            case 4:
            case 19:
                return findFirstOfType(131072);
            case 5:
            case 20:
                return findFirstOfType(262144);
            case 6:
            case 21:
                return findFirstOfType(524288);
            case 7:
            case 22:
                return findFirstOfType(1048576);
            case 8:
            case 23:
                return findFirstOfType(2097152);
            default:
                return null;
        }
    }

    public static int getGatewayStatus(int type) {
        Contact c = findGatewayContact(type);
        if (c == null) {
            // Gives 0 when no gateway entry of that kind is stored, the same value as an offline
            // status.
            return 0;
        }
        return c.status;
    }

    public final boolean isGateway() {
        return this.type >= 19 && this.type <= 23;
    }

    /**
     * Types 19 to 22 give rows 4 to 7. Every other type, including 23, gives row 8. requiresAuth
     * uses the result as a serviceTable row.
     */
    public final int getGatewayIndex() {
        switch (this.type) {
            case 19:
                return 4;
            case 20:
                return 5;
            case 21:
                return 6;
            case 22:
                return 7;
            default:
                return 8;
        }
    }

    public static boolean activateGateway(Contact c) {
        int type = c.type;
        // Only type 8 and types 19 to 23 can be changed. Any other type returns false and stays
        // unchanged.
        if (!c.isServiceBot() && (type < 19 || type > 23)) {
            return false;
        }
        int newType;
        String address = c.address;
        // The address prefix counts only when "_gateway@" appears after the first character. The
        // branches are checked in order, so a type-8 "icq_gateway@x" enables slot 5 and becomes
        // type 20. A type-8 address with no match returns false and keeps its type.
        boolean byServiceName = address.indexOf("_gateway@") > 0;
        if ((byServiceName && address.startsWith("msn")) || type == 19) {
            MXit.setSlotEnabled(4, true);
            newType = 19;
        } else if ((byServiceName && address.startsWith("icq")) || type == 20) {
            MXit.setSlotEnabled(5, true);
            newType = 20;
        } else if ((byServiceName && address.startsWith("aim")) || type == 21) {
            MXit.setSlotEnabled(6, true);
            newType = 21;
        } else if ((byServiceName && address.startsWith("yahoo")) || type == 22) {
            MXit.setSlotEnabled(7, true);
            newType = 22;
        } else if ((byServiceName && address.startsWith("gtalk")) || type == 23) {
            MXit.setSlotEnabled(8, true);
            newType = 23;
        } else {
            return false;
        }
        c.type = newType;
        return true;
    }

    public final boolean requiresAuth() {
        // Every built-in row has 0 in column 11, so this is true only after setServiceValue has
        // stored 1 there.
        return serviceTable[getGatewayIndex()][11] == 1;
    }

    public final boolean isContactable() {
        // Invites, headers and entries without a group cannot be contacted.
        return !(isInvite() || isHeader() || "".equals(this.group));
    }

    public static void forceSort() {
        // Setting the flag first makes sortIfNeeded sort even when no deferred insert has
        // happened.
        sortPending = true;
        sortIfNeeded();
    }
}
