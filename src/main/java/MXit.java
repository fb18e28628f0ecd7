/*
 * Acts as the MIDlet entry point and as a static toolkit for the rest of the client. It detects
 * device capabilities, reports them to the server as flag bits and query parameters, and routes
 * LCDUI commands and media player events. Persisted settings live in static fields: saveSettings
 * writes them, and loadSettings reads them back, as one DataOutputStream record in record store
 * "a", so both methods must list the fields in the same order. Sound goes through playSource,
 * closePlayer and playerUpdate, which share activePlayer, pendingPlayerSource and the player cache
 * under playerLock. startApp builds the base64 decode table before any base64Decode call, and file
 * browsing moves one shared FileConnection held in currentFile.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Process-wide state is kept in static fields. The single object, stored in instance by the
 * constructor, gives static helpers access to app properties and platformRequest, and serves as
 * the player listener.
 */
public class MXit extends MIDlet implements CommandListener, PlayerListener {
    /**
     * Set by initCapabilities when the wireless messaging classes load. It adds bit 16 to
     * getClientFlags and decides whether smsAllowed is part of the settings record.
     */
    static boolean messagingAvailable;
    /**
     * True when the FileConnection version property is non-empty; it adds bit 32 to
     * getClientFlags.
     */
    static boolean fileApiAvailable;
    /**
     * Derived from system properties and forced false when capability bit 1 is set; it adds bit 4
     * to getClientFlags.
     */
    static boolean videoCaptureSupported;

    /**
     * Mirrors bit 25 of capabilityBits.
     */
    public static boolean optionFlag25;
    /**
     * Mirrors bit 0x00400000 of capabilityBits. When set, media folders are named from the
     * device's ".name" properties and entries starting with "predef" are shown without that
     * prefix.
     */
    public static boolean predefNamesEnabled;
    /**
     * True only if the media Player class loads; playback, volume and content-type checks return
     * early without it.
     */
    public static boolean mediaSupported;
    public static boolean smsEnabled;
    public static boolean enableYield;
    public static boolean skipSmallestPortrait;
    /**
     * Set by initCapabilities to 3 when capability bit 0x08000000 is set, otherwise 5.
     */
    public static int audioMode;

    /**
     * Display names paired by index with mediaFolderKeys, so both arrays must keep the same length
     * and order.
     */
    private static final String[] mediaFolderNames = {
            "Photos", "Videos", "Graphics", "Tones", "Music", "Recordings", "Memorycard",
    };

    /**
     * System property keys whose values are the root URLs of the device's media folders; each may
     * also have a matching ".name" property.
     */
    private static final String[] mediaFolderKeys = {
            "fileconn.dir.photos", "fileconn.dir.videos", "fileconn.dir.graphics",
            "fileconn.dir.tones", "fileconn.dir.music", "fileconn.dir.recordings",
            "fileconn.dir.memorycard",
    };

    /**
     * Four sound sources: resource names when media is supported, otherwise decoded byte arrays.
     */
    static Object[] midiSources;

    public static MXit instance;
    /**
     * Parsed in startApp from the "capd" application property, default 0; initCapabilities and
     * updatePollMode test single bits of it.
     */
    public static int capabilityBits;
    public static int errorCount;
    public static int partnerId;

    /**
     * Maps a resource name to its Player so repeated tones reuse it. It is only used while
     * cachePlayers is true and is set to null after a failed playback.
     */
    private static Hashtable playerCache;
    /**
     * Starts true in initCapabilities and is turned off for good by the first failed playback,
     * which is then retried without the cache.
     */
    private static boolean cachePlayers;
    /**
     * Source queued while another player is active; playerUpdate starts it when a CLOSED event
     * arrives.
     */
    private static Object pendingPlayerSource;
    /**
     * The player currently started, or null; it is read and written under playerLock.
     */
    private static Object activePlayer;
    /**
     * True while a file attachment is playing; a change from false to true, or back, repaints the
     * screen.
     */
    public static boolean playerStarted;
    private static Object playerLock = new Object();
    /**
     * Alternative MIME name for types a device may list under another name, used when the primary
     * name is not among the supported types.
     */
    private static Hashtable mimeAliases;

    /**
     * Lazily built table of 256 entries for the reflected CRC-32 polynomial 0xEDB88320.
     */
    private static long[] crcTable;
    /**
     * Running CRC register, reset to all ones at the start of each crc32Range call.
     */
    private static long crcValue;

    /**
     * The standard base64 alphabet; the position of a character is its 6-bit value.
     */
    private static byte[] base64Alphabet =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
    /**
     * Indexed by character code 0 to 127 and filled in startApp. Characters outside the alphabet
     * map to 0, and a code of 128 or more throws ArrayIndexOutOfBoundsException.
     */
    private static byte[] base64DecodeTable;

    public static boolean svgEnabled;
    public static boolean splashConfigured;
    /**
     * Set by markUnsaved and cleared at the end of saveSettings, whether or not the write
     * succeeded.
     */
    public static boolean unsaved;
    public static int maxRetries;
    /**
     * First byte of the stored record; loadSettings stops reading when it lies in 50 to 74 or is
     * 100 or more.
     */
    private static int fileVersion;

    //Settings variables
    public static boolean notifyOnStart = true;
    public static boolean showTips = true;
    /**
     * Four parallel arrays, one entry per slot, with nine slots; isSlotEnabled reports slots 1 to
     * 3 as enabled whatever this array holds.
     */
    private static boolean[] slotEnabled = new boolean[9];
    private static String[] slotNames = new String[9];
    private static String[] slotValues = new String[9];
    private static String[] slotFullNames = new String[9];
    private static boolean autoUpdate = true;
    public static String lastFolder = null;
    private static String lastSourceKey;
    /**
     * Three bytes per entry, with the value at 3*idx and the flag at 3*idx+1, so with length 3
     * only idx 0 is valid.
     */
    private static byte[] settingsBlob = new byte[3];

    public static boolean hideNumber;
    public static int textSize = -1;
    public static String primaryAccount = "";
    public static String birthYear = "";
    public static String profileTitle = "";
    public static String extraData = "";
    public static String statusMessage = "";
    public static String extraValue = "";
    /**
     * Persisted timeout in milliseconds; the default 300000 is five minutes.
     */
    private static int timeoutMs = 300000;
    private static int retryCount = 0;
    public static int gender = 2;
    private static boolean optionEnabled = true;

    /**
     * initSettings sets pollSeconds to 600 before loading, and it is stored as a short.
     */
    public static int pollSeconds, fileNumber;
    /**
     * Stored fallback for the "c" app property; its first two characters give a hex length, as
     * used by getSessionKeyPart.
     */
    public static String sessionKey = "";
    public static boolean smsAllowed = true;

    public static String imageSize, imageQuality;
    public static boolean alertsEnabled;
    public static boolean soundsMuted;
    /**
     * Chosen by updatePollMode unless customPollMode is set; saved as 1 once
     * Connection.connectionCount reaches 10.
     */
    public static int pollMode;
    public static boolean customPollMode;
    public static boolean nativeFolderNames;
    public static boolean accountModified;
    public static boolean seqSupported;
    public static boolean savedStateChanged;
    public static boolean loggedIn, showCentreLabel, translucentHighlight;

    public static String firstName = "";
    public static String lastName = "";
    public static String email = "";
    public static String phone = "";
    public static String nickname = "";
    public static String domainCode = "";
    public static String countryCode = "";
    public static String numberPrefixes = "";
    public static String ipPrefixes = "";
    /**
     * Filled on first use by getLocale and persisted, so a stored locale takes precedence over the
     * property.
     */
    private static String localeCode = "";

    public static long lastSyncTime = -1;
    /**
     * Time of the first markUnsaved call since the last save.
     */
    public static long unsavedSince;
    public static int presence;
    public static boolean noMediaSupport;
    public static int mood, codeCount;

    /**
     * Set to "/" only when the file API is present, so the file helpers depend on initCapabilities
     * having found that API.
     */
    public static String pathSeparator;
    private static char separatorChar;
    private static String rootUrl;
    /**
     * The one connection that listDirectory moves through the file system; null means the listing
     * is at the roots.
     */
    private static FileConnection currentFile;
    public static String rootPrefix = "file:///";
    /**
     * Characters that hasIllegalChar rejects in a file name.
     */
    private static String[] illegalChars;

    static {
        illegalChars = new String[]{
                "\\", "/", ":", "*", "?", "\"", "<", ">", "|", "="
        };
    }

    /**
     * True when the "c" property, or the stored sessionKey if that property is absent, is
     * non-empty.
     */
    public static final boolean hasSessionKey() {
        return !MXit.getSessionKeyValue().equals("");
    }

    public static void sendSms(Contact contact, String buddy, String msg) throws IOException {
        MainCanvas.instance.showProgress("Sending SMS", contact.getMenu());
        if (smsEnabled) {
            String address = "sms://" + buddy;
            MessageConnection smsconn = null;

            try {
                smsconn = (MessageConnection) Connector.open(address);
                TextMessage txtmessage = (TextMessage) smsconn.newMessage(MessageConnection.TEXT_MESSAGE);
                txtmessage.setAddress(address);
                txtmessage.setPayloadText(msg);
                smsconn.send(txtmessage);
            } catch (NumberFormatException e) {
            } finally {
                try {
                    smsconn.close();
                } catch (Exception e2) {
                }
                MainCanvas.instance.hideProgress();
            }
        }
        MainCanvas.instance.hideProgress();
    }

    /**
     * Storing the object lets static helpers reach MIDlet methods such as getAppProperty and
     * platformRequest.
     */
    public MXit() {
        instance = this;
    }

    /**
     * Parses "capd" as a decimal integer, where a non-numeric value throws, then fills the decode
     * table that every later base64Decode call depends on before the main canvas is shown.
     */
    public void startApp() {
        capabilityBits = Integer.parseInt(getAppProperty("capd", "0"));
        base64DecodeTable = new byte[128];
        for (int i = 0; i < base64Alphabet.length; i++) {
            base64DecodeTable[base64Alphabet[i]] = (byte) i;
        }
        MainCanvas.show();
    }

    public void pauseApp() {
    }

    /**
     * Ends the session through the main canvas when the platform destroys the MIDlet.
     */
    public void destroyApp(boolean unconditional) {
        MainCanvas.instance.logout();
    }

    /**
     * Counts separators to size the array and then copies the text between them, so n separators
     * give n+1 elements and empty pieces are kept. For example, "a,,b" gives {"a","","b"}, "a,"
     * gives {"a",""} and "" gives {""}.
     */
    public static final String[] splitString(String str, char ch) {
        int chIdx = str.indexOf(ch, 0);
        int tok = 1;
        while (chIdx != -1 && chIdx < str.length()) {
            chIdx = str.indexOf(ch, chIdx + 1);
            ++tok;
        }
        String[] arr = new String[tok];
        arr[0] = "";
        int curr = 0;
        chIdx = str.indexOf(ch, 0);
        for (tok = 0; chIdx != -1 && chIdx < str.length(); ++tok) {
            arr[tok] = str.substring(curr, chIdx);
            curr = chIdx + 1;
            chIdx = str.indexOf(ch, curr);
        }
        // An empty input keeps the preset "" at index 0.
        if (str.length() > 0) {
            arr[tok] = str.substring(curr);
        }
        return arr;
    }

    /**
     * Returns "" instead of null for an undefined property, so callers can call equals and trim
     * without a null check.
     */
    public static String getSystemProperty(String key) {
        String s = System.getProperty(key);
        if (s == null) {
            s = "";
        }
        return s;
    }

    /**
     * Reads the JAD or manifest attribute through the running object and falls back to def when it
     * is absent; instance must already be set.
     */
    public static String getAppProperty(String key, String def) {
        String ret = instance.getAppProperty(key);
        if (ret == null) {
            ret = def;
        }
        return ret;
    }

    /**
     * A "p" property overrides the platform name the device reports.
     */
    public static final String getPlatform() {
        return getAppProperty("p", getSystemProperty("microedition.platform"));
    }

    public static String getPlatformString() {
        return "" + getPlatform();
    }

    /**
     * Scans every content type the media Manager supports for any protocol, since the argument is
     * null. It returns false without media support or for a null type.
     */
    private static boolean isContentTypeSupported(String contentType) {
        boolean supported = false;

        if (mediaSupported && contentType != null) {
            String[] supportedContentTypes = Manager.getSupportedContentTypes(null);

            for (int i = 0; i < supportedContentTypes.length; i++) {
                if (supportedContentTypes[i].equals(contentType)) {
                    supported = true;
                    break;
                }
            }
        }
        return supported;
    }

    /**
     * Returns code when the type or its alias can be played, else 0, so callers can OR the results
     * into one mask. It returns 0 until initCapabilities has created mimeAliases.
     */
    private static int contentTypeCode(int code, String contentType) {
        if (mimeAliases != null && (isContentTypeSupported(contentType) || isContentTypeSupported((String) mimeAliases.get(contentType)))) {
            return code;
        }
        return 0;
    }

    /**
     * Separates pairs with ';' and escapes only ';' inside the value, so a value "a;b" is appended
     * as "a%3bb".
     */
    private static void appendParam(StringBuffer sb, String param, String value) {
        if (sb.length() != 0) {
            sb.append(';');
        }
        sb.append(param).append('=').append(MXit.urlEncode(value, 0, ";"));
    }

    /**
     * Describes the screen and the playable media to the server as one ';'-separated string. For
     * example, a device that plays JPEG but none of the listed audio types gives
     * w=240;h=320;c=65536;utf8=true;a=256;ctyp=67.
     */
    public static String buildQueryParams() {
        StringBuffer sb = new StringBuffer();

        appendParam(sb, "w", Integer.toString(MainCanvas.screenWidth));
        appendParam(sb, "h", Integer.toString(MainCanvas.getScreenHeight()));
        appendParam(sb, "c", Integer.toString(MainCanvas.display.numColors()));
        appendParam(sb, "utf8", "true");
        appendParam(sb, "a", Integer.toString(MainCanvas.display.numAlphaLevels()));

        int contentTypeMask;
        // Bits 1 and 64 are always set (0x41); each further bit is added only when its MIME type,
        // or that type's alias, is supported.
        contentTypeMask = 0x41;
        contentTypeMask |= contentTypeCode(2, "image/jpeg");
        contentTypeMask |= contentTypeCode(128, "audio/wav");
        contentTypeMask |= contentTypeCode(256, "audio/aac");
        contentTypeMask |= contentTypeCode(512, "audio/mp3");
        contentTypeMask |= contentTypeCode(1024, "audio/amr");
        contentTypeMask |= contentTypeCode(2048, "audio/amr-wb");
        contentTypeMask |= contentTypeCode(4096, "audio/mp4");

        appendParam(sb, "ctyp", Integer.toString(contentTypeMask));

        if (!seqSupported) {
            appendParam(sb, "seq", getAppProperty("seq", ""));
        }

        return sb.toString();
    }

    /**
     * The "dc" and "cc" app properties take priority over the stored domainCode and countryCode.
     */
    public static String getDcParam() {
        return MXit.getAppProperty("dc", domainCode);
    }

    public static String getCcParam() {
        return MXit.getAppProperty("cc", countryCode);
    }

    /**
     * Compares case-insensitively and returns false for a null second argument; a null first
     * argument throws a NullPointerException.
     */
    public static final boolean equalsIgnoreCaseSafe(String a, String b) {
        if (b == null || a.length() != b.length() || !a.regionMatches(true, 0, b, 0, b.length())) {
            return false;
        }
        return true;
    }

    /**
     * Stop, end-of-media and device-available events release the player through closePlayer. A
     * later CLOSED event starts the source that playSource queued while that player was busy, then
     * clears the queue.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        if (event == PlayerListener.STOPPED || event == PlayerListener.END_OF_MEDIA || event == PlayerListener.DEVICE_AVAILABLE) {
            closePlayer(player);
        } else if (event == PlayerListener.CLOSED) {
            synchronized (MXit.class) {
                if (pendingPlayerSource != null) {
                    playSource(pendingPlayerSource);
                    pendingPlayerSource = null;
                }
            }
        }
    }

    /**
     * Builds the key used to compare sources: the resource name, the attachment's file name,
     * "<null>", or toString.
     */
    private static String describeSource(Object source) {
        if (source instanceof String) {
            return (String) source;
        } else if (source instanceof FileAttachment) {
            return ((FileAttachment) source).fileName;
        } else if (source == null) {
            return "<null>";
        }
        return source.toString();
    }

    /**
     * Keeps the declared type when the device lists it, otherwise uses its alias, so "audio/wav"
     * becomes "audio/x-wav"; a type without an alias passes through unchanged.
     */
    private static String mapMimeType(String mimeType) {
        String result = mimeType;
        if (!isContentTypeSupported(mimeType)) {
            String mapped = (String) mimeAliases.get(mimeType);
            if (mapped != null)
                result = mapped;
        }
        return result;
    }

    /**
     * Mutes or unmutes only the active player; any failure, such as a missing VolumeControl, is
     * ignored.
     */
    public static void setMuted(boolean enable) {
        synchronized (playerLock) {
            try {
                if (activePlayer != null && mediaSupported) {
                    ((VolumeControl) ((Player) activePlayer).getControl("VolumeControl")).setMute(enable);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Plays either a MIDI resource in the JAR named by a String or the bytes of a FileAttachment
     * under its MIME type. It returns false when sounds are muted, when the same source is already
     * playing, or when another player is active. In that last case the source is queued, and for
     * an attachment the active player is closed so playerUpdate can start it. Without media
     * support it returns true and plays nothing.
     */
    public static synchronized boolean playSource(Object source) {
        if (MXit.soundsMuted) {
            return false;
        }
        // closePlayer clears lastSourceKey once no player is active, so the same source may play
        // again after it ends.
        if (describeSource(source).equals(lastSourceKey)) {
            return false;
        }
        try {
            if (!mediaSupported) {
                return true;
            }
            synchronized (playerLock) {
                if (activePlayer != null) {
                    // Only the latest queued source is kept; queuing again replaces the earlier
                    // one.
                    pendingPlayerSource = source;
                    if (source instanceof FileAttachment) {
                        closePlayer(activePlayer);
                    }
                } else {
                    Object player = null;

                    if (mediaSupported) {
                        if (source instanceof FileAttachment) {
                            FileAttachment fa;
                            fa = (FileAttachment) source;
                            player = Manager.createPlayer(new ByteArrayInputStream(fa.data), mapMimeType(fa.mimeType));
                            // Only the first attachment start repaints; resource playback resets
                            // the flag.
                            if (!playerStarted) {
                                playerStarted = true;
                                MainCanvas.repaintScreen();
                            }
                        } else {
                            playerStarted = false;
                            // While caching is on, resource players are looked up by name and
                            // reused instead of being created again.
                            if (cachePlayers) {
                                player = playerCache.get(source);
                            }
                            if (player == null) {
                                // Resource names are resolved from the root of the JAR, so "m1"
                                // loads "/m1".
                                String fn = "/" + source;
                                player = Manager.createPlayer(instance.getClass().getResourceAsStream(fn), "audio/midi");

                                if (cachePlayers) {
                                    playerCache.put(source, player);
                                }
                            }
                        }
                    }
                    ((Player) player).addPlayerListener(MXit.instance);
                    ((Player) player).realize();
                    // VolumeControl levels run from 0 to 100.
                    if (mediaSupported) {
                        ((VolumeControl) ((Player) player).getControl("VolumeControl")).setLevel(80);
                    }

                    // Set before start so that closePlayer, when called from an early end-of-media
                    // event, can match this player and clear it.
                    activePlayer = player;
                    ((Player) player).start();
                    lastSourceKey = describeSource(source);
                    return true;
                }
                return false;
            }
        } catch (Exception e) {
            if (cachePlayers) {
                synchronized (playerLock) {
                    cachePlayers = false;
                    closeAllPlayers();
                    playerCache = null;
                    return playSource(source);
                }
            } else {
                closeAllPlayers();
                return false;
            }
        }
    }

    /**
     * Clears activePlayer when it is the given player. Once no player is active, it resets
     * playerStarted and lastSourceKey and repaints if an attachment had been playing. Cached
     * resource players stay open; instead playerUpdate is called with CLOSED so a queued source
     * starts. Other players are closed, and their own CLOSED event does the same.
     */
    private static synchronized void closePlayer(Object player) {
        synchronized (playerLock) {
            if (player != null) {
                if (player == activePlayer)
                    activePlayer = null;
                if (activePlayer == null) {
                    if (playerStarted) {
                        MainCanvas.repaintScreen();
                    }
                    playerStarted = false;
                    lastSourceKey = null;
                }
                try {

                    if (mediaSupported) {
                        if (cachePlayers && playerCache.contains(player)) {
                            instance.playerUpdate((Player) player, PlayerListener.CLOSED, null);
                        } else {
                            ((Player) player).close();
                        }
                    }
                } catch (Throwable t) {
                }
            }
        }
    }

    /**
     * Closes the active player and then each cached one. playSource clears cachePlayers before
     * calling this, so cached players are then really closed rather than passed to the CLOSED
     * path.
     */
    private static void closeAllPlayers() {
        closePlayer(activePlayer);

        if (playerCache != null) {
            Enumeration e = playerCache.elements();

            while (e.hasMoreElements()) {
                closePlayer(e.nextElement());
            }
        }
    }

    /**
     * len is a duration in milliseconds; any error is ignored.
     */
    public static void vibrate(int len) {
        try {
            MainCanvas.display.vibrate(len);
        } catch (Throwable e) {
        }
    }

    /**
     * Probes the device once after startApp has parsed capabilityBits. It decides video,
     * messaging, file and media support, derives option flags from capability bits, and starts the
     * command worker thread. It also prepares the player cache, the MIME aliases and the four
     * sound sources, and mediaSupported must be known before those sources are chosen.
     */
    public static final void initCapabilities() {
        videoCaptureSupported = MXit.getSystemProperty("supports.video.capture").equals("true") ||
                !MXit.getSystemProperty("video.snapshot.encodings").equals("");
        if ((capabilityBits & 1) == 1) {
            videoCaptureSupported = false;
        }

        try {
            Class.forName("com.siemens.mp.gsm.PhoneBook");
        } catch (Throwable e) {
        }

        // Test if the API is available and phone supports sending sms
        try {
            // Loading the messaging interface shows the optional messaging API is present; a
            // missing class leaves both flags false.
            Class.forName("javax.wireless.messaging.Message");
            smsEnabled = true;
            messagingAvailable = true;
        } catch (Throwable t) {
        }

        // Set the file variables if file api is available
        if (fileApiAvailable = !getSystemProperty("microedition.io.file.FileConnection.version").equals("")) {
            MXit.separatorChar = '/';
            MXit.pathSeparator = "/";
            MXit.rootUrl = new StringBuffer().append("file:").append(MXit.pathSeparator).append(MXit.pathSeparator).toString();
            closeCurrentFile();
        }

        audioMode = (capabilityBits & 0x08000000) != 0 ? 3 : 5;

        predefNamesEnabled = (capabilityBits & 0x00400000) != 0;
        optionFlag25 = (capabilityBits & (1 << 25)) != 0;
        skipSmallestPortrait = (capabilityBits & 64) != 0;

        // The worker thread runs CommandAction.exitCommand as its Runnable, so initCommands must
        // create it first.
        CommandAction.initCommands();
        CommandAction.worker = new Thread(CommandAction.exitCommand);
        CommandAction.worker.start();

        // Initiate player hashtable
        playerCache = new Hashtable();

        mimeAliases = new Hashtable();
        mimeAliases.put("audio/wav", "audio/x-wav");
        mimeAliases.put("audio/mp3", "audio/mpeg3");
        mimeAliases.put("audio/aac", "audio/mp4");

        // If the MMAPI Player class loads, media playback is available.
        try {
            Class.forName("javax.microedition.media.Player");
            mediaSupported = true;
        } catch (Exception e) {
        }

        cachePlayers = true;
        // Without media support the sources are decoded byte arrays; with it they are names of
        // MIDI resources in the JAR.
        if (!mediaSupported) {
            try {

                midiSources = new Object[4];
                midiSources[0] = base64Decode("");
                midiSources[1] = base64Decode("");
                midiSources[2] = base64Decode("");
                midiSources[3] = base64Decode("");

            } catch (Exception e) {
            }
        } else {
            midiSources = new String[4];
            midiSources[0] = "m1";
            midiSources[1] = "m2";
            midiSources[2] = "m3";
            midiSources[3] = "m4";
        }
    }

    /**
     * Prepends '0' characters until the length reaches size, so "7" with size 2 gives "07" and
     * longer strings are returned unchanged.
     */
    public static final String padLeft(String str, int size, char pad) {
        StringBuffer sb = new StringBuffer(str);
        for (int i = str.length(); i < size; ++i) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    /**
     * Any parse failure yields defaultValue, including a null string and "12a".
     */
    public static int parseIntOrDefault(String s, int defaultValue) {
        try {
            return Integer.parseInt(s, 10);
        } catch (Exception e) {
        }
        return defaultValue;
    }

    /**
     * Adds one to the quotient when the remainder is at least half the divisor, rounded down: 7/2
     * gives 4, 10/4 gives 3 and 9/4 gives 2. A zero divisor throws ArithmeticException.
     */
    public static int divideRounded(int dividend, int divisor) {
        int quotient;

        quotient = dividend / divisor;
        if ((dividend % divisor) >= (divisor >> 1))
            quotient++;

        return quotient;
    }

    /**
     * Reads fixed character positions of a string shaped like "yyyy-MM-ddTHH:mm:ss" followed by
     * 'Z' or an offset such as "+02:00". Type 1 reads only the date, type 2 only the time, and any
     * other type reads both. Fields that are not read keep the current time, and any malformed
     * input returns a fresh current-time Calendar.
     */
    public static final Calendar parseDateTime(String s, int type) {
        Calendar cal = Calendar.getInstance();
        try {
            if (type != 2) {
                cal.set(Calendar.YEAR, Integer.parseInt(s.substring(0, 4)));
                cal.set(Calendar.MONTH, Integer.parseInt(s.substring(5, 7)) - 1);
                cal.set(Calendar.DATE, Integer.parseInt(s.substring(8, 10)));
            }
            // Even for type 2 the time is read from positions 11 to 19, so the string must still
            // carry its date part.
            if (type != 1) {
                cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(s.substring(11, 13)));
                cal.set(Calendar.MINUTE, Integer.parseInt(s.substring(14, 16)));
                cal.set(Calendar.SECOND, Integer.parseInt(s.substring(17, 19)));
                TimeZone tz;
                if (s.charAt(19) == 'Z') {
                    tz = TimeZone.getTimeZone("UCT");
                } else {
                    // An offset such as "+02:00" becomes the zone ID "GMT+02:00".
                    tz = TimeZone.getTimeZone("GMT" + s.substring(19));
                }
                cal.setTimeZone(tz);
            }
        } catch (Throwable t) {
            cal = Calendar.getInstance();
        }
        return cal;
    }

    /**
     * Writes yyyy-MM-dd for type 1, HH:mm:ss for type 2, and both for other types. When offsetMins
     * is set, the parts are joined by 'T' and the zone's raw offset is appended as 'Z' or as sign,
     * hours and minutes; otherwise a space joins them. The raw offset does not include daylight
     * saving.
     */
    public static final String formatDateTime(Calendar cal, int type, boolean offsetMins) {
        StringBuffer sb = new StringBuffer();
        //date portion
        if (type != 2) {
            sb.append(cal.get(Calendar.YEAR)).append('-').append(padLeft("" + (cal.get(Calendar.MONTH) + 1), 2, '0')).append('-').append(padLeft("" + cal.get(Calendar.DATE), 2, '0'));
        }
        if (type != 1) {
            //time portion
            if (type != 2) {
                sb.append(offsetMins ? 'T' : ' ');
            }
            sb.append(padLeft("" + cal.get(Calendar.HOUR_OF_DAY), 2, '0')).append(':').append(padLeft("" + cal.get(Calendar.MINUTE), 2, '0'))
                    .append(':').append(padLeft("" + cal.get(Calendar.SECOND), 2, '0'));
            if (offsetMins) {
                // An offset of 19800 seconds gives 19800/3600 = 5 hours and (19800%3600)/60 = 30
                // minutes, written as "+05:30".
                int z = cal.getTimeZone().getRawOffset() / 1000;
                if (z == 0) {
                    sb.append('Z');
                } else {
                    if (z > 0) {
                        sb.append('+');
                    } else {
                        sb.append('-');
                    }
                    sb.append(MXit.padLeft("" + (Math.abs(z) / 3600), 2, '0')).append(':').append(MXit.padLeft("" + ((Math.abs(z) % 3600) / 60), 2, '0'));
                }
            }
        }
        return sb.toString();
    }

    /**
     * Copies unenc from beginIndx, clamped to the length, and percent-escapes only the characters
     * listed in specialChars; the text before beginIndx is left out of the result. ("a;b", 0, ";")
     * gives "a%3bb" with lowercase hex digits, and a null input gives "".
     */
    public static String urlEncode(String unenc, int beginIndx, String specialChars) {
        StringBuffer sb = new StringBuffer("");
        if (unenc != null) {
            char ch;
            int len;
            int i;

            len = unenc.length();
            len = Math.min(beginIndx, len);
            for (i = len; i < unenc.length(); i++) {
                ch = unenc.charAt(i);

                if (specialChars.indexOf(ch) != -1) {
                    sb.append('%');
                    // Pads codes below 16 to two hex digits, so a tab becomes "%09".
                    if (ch < 16) {
                        sb.append('0');
                    }
                    sb.append(Integer.toHexString(ch));
                } else {
                    sb.append(unenc.charAt(i));
                }
            }
        }
        return sb.toString();
    }

    /**
     * With an empty list no character is escaped, so this returns unenc from beginIndx on.
     */
    public static String urlEncodeAll(String unenc, int beginIndx) {
        return urlEncode(unenc, beginIndx, "");
    }

    /**
     * Replaces each %XX with the char of that hex value. A '%' not followed by two hex digits is
     * kept literally and scanning resumes after it, so "a%41%zz" gives "aA%zz". Null gives null,
     * and a string without '%' is returned as it is.
     */
    public static String urlDecode(String enc) {
        String s = null;
        try {
            if (enc == null) {
                return null;
            }

            //check if the string had any '%' character
            int idx1 = enc.indexOf('%');
            if (idx1 == -1) {
                return enc;
            }

            int idx2 = 0;

            //convert all %XX sequences to characters
            s = "";
            while (idx1 != -1) {
                if (idx1 > idx2) {
                    s += enc.substring(idx2, idx1);
                }

                try {
                    // A '%' near the end of the string makes substring throw, which is caught here
                    // and treated like a bad escape.
                    s += (char) Integer.parseInt(enc.substring(idx1 + 1, idx1 + 3), 16);
                    idx2 = idx1 + 3;
                } catch (Exception e) {
                    s += '%';
                    idx2 = idx1 + 1;
                }

                idx1 = enc.indexOf("%", idx2);
            }
            if (idx2 < enc.length()) {
                s += enc.substring(idx2);
            }
        } catch (Exception e) {
            return null;
        }
        return s;
    }

    /**
     * Runs the garbage collector first, so the figure includes memory that could be reclaimed.
     */
    public static long getFreeMemory() {
        Runtime rt;

        rt = Runtime.getRuntime();
        rt.gc();
        return rt.freeMemory();
    }

    /**
     * The "c" app property overrides the stored sessionKey.
     */
    public static final String getSessionKeyValue() {
        return MXit.getAppProperty("c", sessionKey);
    }

    /**
     * Builds a bit mask of client abilities and sends it as a decimal string. Bits 1, 2, 8, 64,
     * 256 and 0x80000 are fixed, while 4, 16 and 32 are added for video capture, messaging and
     * file access. A device with only messaging therefore gives "524635".
     */
    public static final String getClientFlags() {
        int flags;

        flags = 3;
        flags |= MXit.videoCaptureSupported ? 4 : 0;
        flags |= 8;
        flags |= MXit.messagingAvailable ? 16 : 0;
        flags |= MXit.fileApiAvailable ? 32 : 0;
        flags |= 64;
        flags |= 256;
        flags |= 0x80000;

        return Integer.toString(flags);
    }

    /**
     * Removes at most one prefix: the first entry in the list that s starts with. An empty entry
     * matches any string and ends the search without changing s.
     */
    private static String stripPrefix(String s, String[] prefixes) {
        int i;

        for (i = 0; i < prefixes.length; i++) {
            if (!s.startsWith(prefixes[i])) {
                continue;
            }

            return s.substring(prefixes[i].length(), s.length());
        }
        return s;
    }

    /**
     * Turns a buddy address into a dialable number. It strips one "ip" prefix, then the "dc" dial
     * code, then one "np" prefix, using the app properties first and the stored values second. The
     * remainder is accepted only if its length is one of the comma-separated lengths in "dig". For
     * example, with ip "00", dc "12" and dig "7", the address "00121234567" becomes "121234567".
     * The method returns null when the number is invalid or nothing was stripped.
     */
    public static String extractNumber(String buddy) {
        boolean valid;
        String domain;
        domain = getDcParam();
        String s;

        String[] ipPrefixes = splitString(getAppProperty("ip", MXit.ipPrefixes), ',');
        String[] npPrefixes = splitString(getAppProperty("np", MXit.numberPrefixes), ',');
        s = buddy;
        //check prefixes
        s = stripPrefix(s, ipPrefixes);
        if (s.startsWith(domain)) {
            s = s.substring(domain.length(), s.length());
        }
        s = stripPrefix(s, npPrefixes);
        valid = false;

        //check length
        String[] digits;
        int i, len;
        // Without a "dig" property the only accepted length is 0, since the single empty entry
        // parses to the default 0.
        digits = splitString(getAppProperty("dig", ""), ',');
        len = s.length();
        for (i = 0; i < digits.length; ++i) {
            if (len == parseIntOrDefault(digits[i], 0)) {
                valid = true;
                break;
            }
        }

        // prefixes were stripped from a valid number: prepend the dial code
        if (valid && buddy.length() != s.length()) {
            return new StringBuffer().append(domain).append(s).toString();
        }

        return null;
    }

    /**
     * Cuts the string to at most indx characters; shorter strings are returned whole.
     */
    public static String truncate(String str, int indx) {
        return str.substring(0, Math.min(indx, str.length()));
    }

    /**
     * Returns the UTF-8 byte count plus two, so "héllo" gives 6 + 2 = 8.
     */
    public static int utf8Length(String msg) {
        return toUtf8Bytes(msg).length + 2;
    }

    public static final long crc32(byte[] bytes) {
        return crc32Range(bytes, 0, bytes.length);
    }

    /**
     * Computes the usual reflected CRC-32: the register starts at all ones, each byte goes through
     * the table, and the result is inverted at the end. The table is built on first use and shared
     * by later calls, and crc32 of the ASCII bytes "123456789" returns 0xCBF43926.
     */
    public static final long crc32Range(byte[] bytes, int offset, int length) {
        int n, k;
        long c;
        crcValue = 0xFFFFFFFFL;
        if (crcTable == null) {

            crcTable = new long[256];
            for (n = 0; n < 256; n++) {
                c = n;
                for (k = 0; k < 8; k++) {
                    if ((c & 1L) != 0) {
                        c = 0xEDB88320L ^ (c >> 1);
                    } else {
                        c = c >> 1;
                    }
                }
                crcTable[n] = c;
            }
        }
        while (length >= 8) {
            // The & 0xFF picks the table entry; sign extension of a negative byte only touches
            // bits that the mask removes.
            crcValue = crcTable[(int) ((crcValue ^ bytes[offset++]) & 0xFF)] ^ (crcValue >> 8);
            crcValue = crcTable[(int) ((crcValue ^ bytes[offset++]) & 0xFF)] ^ (crcValue >> 8);
            crcValue = crcTable[(int) ((crcValue ^ bytes[offset++]) & 0xFF)] ^ (crcValue >> 8);
            crcValue = crcTable[(int) ((crcValue ^ bytes[offset++]) & 0xFF)] ^ (crcValue >> 8);
            crcValue = crcTable[(int) ((crcValue ^ bytes[offset++]) & 0xFF)] ^ (crcValue >> 8);
            crcValue = crcTable[(int) ((crcValue ^ bytes[offset++]) & 0xFF)] ^ (crcValue >> 8);
            crcValue = crcTable[(int) ((crcValue ^ bytes[offset++]) & 0xFF)] ^ (crcValue >> 8);
            crcValue = crcTable[(int) ((crcValue ^ bytes[offset++]) & 0xFF)] ^ (crcValue >> 8);
            length -= 8;
        }
        // Handles the 0 to 7 bytes that remain; offset already points past the unrolled part.
        for (n = offset; n < offset + length; n++) {
            crcValue = crcTable[(int) ((crcValue ^ bytes[n]) & 0xFF)] ^ (crcValue >> 8);
        }
        return (crcValue ^ 0xFFFFFFFFL);
    }

    /**
     * Decodes each group of four characters into three bytes through base64DecodeTable and treats
     * the last group on its own, so '=' padding there yields fewer bytes. The length should be a
     * multiple of four, and every character must be in the alphabet or be '='.
     */
    public static byte[] base64Decode(String str) {
        int len;
        byte a, b, c, d;
        ByteArrayOutputStream baos;

        len = str.length();
        baos = new ByteArrayOutputStream();
        // The loop stops before the final four characters, which the block below decodes, so a
        // four-character input skips the loop entirely.
        for (int i = 0; i < len - 4; i += 4) {
            a = base64DecodeTable[str.charAt(i)];
            b = base64DecodeTable[str.charAt(i + 1)];
            c = base64DecodeTable[str.charAt(i + 2)];
            d = base64DecodeTable[str.charAt(i + 3)];
            // ByteArrayOutputStream.write keeps only the low 8 bits, which drops the bits that the
            // left shifts push higher.
            baos.write((a << 2) | (b >> 4));
            baos.write((b << 4) | (c >> 2));
            baos.write((c << 6) | d);
        }

        if (len >= 4) {
            char char1 = str.charAt(len - 4);
            char char2 = str.charAt(len - 3);
            char char3 = str.charAt(len - 2);
            char char4 = str.charAt(len - 1);

            a = base64DecodeTable[char1];
            b = base64DecodeTable[char2];
            baos.write((a << 2) | (b >> 4));

            // A last group ending in one '=' yields two bytes, one ending in two '=' yields one,
            // and a group without padding yields three.
            if (char3 != '=') { //2 chars
                if (char4 == '=') {
                    c = base64DecodeTable[char3];
                    baos.write((b << 4) | (c >> 2));
                } else {
                    c = base64DecodeTable[char3];
                    d = base64DecodeTable[char4];
                    baos.write((b << 4) | (c >> 2));    //3 chars
                    baos.write((c << 6) | d);
                }
            }
        }
        return baos.toByteArray();
    }

    /**
     * Sets presence, the poll interval and empty slot texts as defaults. It then lets loadSettings
     * overwrite them with whatever the stored record holds, before updatePollMode settles the poll
     * mode.
     */
    public static void initSettings() {
        presence = 1;
        pollSeconds = 600;
        for (int i = 0; i < slotNames.length; i++) {
            slotNames[i] = "";
            slotValues[i] = "";
            slotFullNames[i] = "";
        }
        imageSize = "";
        imageQuality = "";
        nativeFolderNames = predefNamesEnabled;
        loadSettings();
        Math.max(Math.min(retryCount < 3 ? 300000 : timeoutMs, parseIntOrDefault(getAppProperty("ka", ""), 300000)), 50000);
        updatePollMode();
    }

    /**
     * Unless the user chose a mode (customPollMode with a nonzero pollMode), it picks 3, or 2 when
     * capability bit 0x200 is set. Either way the result is copied to Connection.
     */
    public static void updatePollMode() {
        if (!customPollMode || pollMode == 0) {
            pollMode = 3;
            if ((capabilityBits & 0x200) != 0) {
                pollMode = 2;
            }
        }
        Connection.pollMode = pollMode;
    }

    /**
     * The "current" slot accessors use the index that Contact.indexOfService(0) returns.
     */
    public static final String getCurrentSlotName() {
        return slotNames[Contact.indexOfService(0)];
    }

    public static final String getCurrentSlotValue() {
        return slotValues[Contact.indexOfService(0)];
    }

    public static final String getCurrentFullName() {
        return slotFullNames[Contact.indexOfService(0)];
    }

    public static final String getSlotNameAt(int id) {
        return slotNames[id];
    }

    public static final String getSlotValueAt(int id) {
        return slotValues[id];
    }

    public static final boolean isSlotZeroEnabled() {
        return isSlotEnabled(0);
    }

    /**
     * Slots 1 to 3 count as enabled whatever slotEnabled holds; any other id reads the array and
     * throws outside 0 to 8.
     */
    public static final boolean isSlotEnabled(int id) {
        if (id > 0 && id < 4) {
            return true;
        }
        return slotEnabled[id];
    }

    public static final void setCurrentSlotName(String name) {
        slotNames[Contact.indexOfService(0)] = name;
    }

    public static final void setCurrentSlotValue(String value) {
        slotValues[Contact.indexOfService(0)] = value;
    }

    /**
     * Also shows the new name as the title of the root menu.
     */
    public static final void setCurrentFullName(String fullName) {
        slotFullNames[Contact.indexOfService(0)] = fullName;
        MainCanvas.instance.rootMenu.setTitle(fullName);
    }

    public static final void setSlotEnabled(int id, boolean enabled) {
        slotEnabled[id] = enabled;
    }

    public static final void setSlotNameAt(int id, String name) {
        slotNames[id] = name;
    }

    public static final void setSlotValueAt(int id, String value) {
        slotValues[id] = value;
    }

    public static final void setFullNameAt(int id, String value) {
        slotFullNames[id] = value;
    }

    /**
     * Reads byte 3*idx of the three-byte entry as a signed value from -128 to 127.
     */
    public static int getSettingsValue(int idx) {
        return settingsBlob[3 * idx];
    }

    public static void setSettingsValue(int idx, int value) {
        settingsBlob[3 * idx] = (byte) value;
    }

    /**
     * Reads the flag byte at 3*idx+1, where only the value 1 counts as true.
     */
    public static boolean isSettingsFlag(int idx) {
        return settingsBlob[3 * idx + 1] == 1;
    }

    public static void setSettingsFlag(int idx, boolean value) {
        settingsBlob[3 * idx + 1] = (byte) (value ? 1 : 0);
    }

    /**
     * Keeps the time of the first unsaved change, not the latest, so unsavedSince measures how
     * long changes have been waiting.
     */
    public static void markUnsaved() {
        if (!unsaved) {
            unsavedSince = System.currentTimeMillis();
        }
        unsaved = true;
    }

    /**
     * Serialises the persisted fields in one fixed order, starting with the byte 77 that
     * loadSettings reads back as fileVersion, and stores them as the single record of store "a".
     * The order and types must match loadSettings field for field. smsAllowed is written only when
     * messagingAvailable is set, so a record reads back correctly only on a run with the same
     * messaging support. Errors are swallowed, and unsaved is cleared either way.
     */
    public static synchronized void saveSettings() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeByte(77);
            // These two ints and the constant boolean below are read and discarded by
            // loadSettings.
            dos.writeInt(0);
            dos.writeBoolean(notifyOnStart);
            dos.writeBoolean(showTips);
            dos.writeInt(0);
            dos.writeByte(slotNames.length);
            for (int i = 0; i < slotNames.length; i++) {
                dos.writeBoolean(slotEnabled[i]);
                dos.writeUTF(slotNames[i]);
                dos.writeUTF(slotValues[i]);
                dos.writeUTF(slotFullNames[i]);
            }
            dos.writeBoolean(autoUpdate);
            dos.write(settingsBlob);
            dos.writeBoolean(hideNumber);
            dos.writeInt(textSize);
            dos.writeBoolean(true);
            dos.writeUTF(primaryAccount);
            dos.writeUTF(birthYear);
            dos.writeByte(gender);
            dos.writeShort(Options.byteOptions.size());
            Enumeration keys = Options.byteOptions.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                dos.writeUTF(key);
                dos.writeByte(((Integer) Options.byteOptions.get(key)).byteValue());
            }
            // drop groups without members or without a name
            Vector groups = Contact.getContactsMatching(32768);
            for (int i = 0; i < groups.size(); i++) {
                Contact header = (Contact) groups.elementAt(i);
                if (Contact.getGroupMembers(header.group).size() <= 0 || header.group.equals("")) {
                    groups.removeElement(header);
                    i--;
                }
            }
            dos.writeShort(groups.size());
            for (int i = 0; i < groups.size(); i++) {
                Contact header = (Contact) groups.elementAt(i);
                dos.writeUTF(header.group);
                dos.writeBoolean(header.expanded);
            }
            dos.writeBoolean(optionEnabled);
            dos.writeShort(pollSeconds);
            dos.writeInt(fileNumber);
            dos.writeUTF(sessionKey);
            if (messagingAvailable) {
                dos.writeBoolean(smsAllowed);
            }
            dos.writeUTF(imageSize);
            dos.writeUTF(imageQuality);
            dos.writeBoolean(alertsEnabled);
            dos.writeBoolean(soundsMuted);
            // Once Connection.connectionCount reaches 10, mode 1 is saved in place of pollMode.
            dos.writeInt(Connection.connectionCount < 10 ? pollMode : 1);
            dos.writeBoolean(customPollMode);
            dos.writeBoolean(nativeFolderNames);
            dos.writeUTF(lastName);
            dos.writeUTF(email);
            dos.writeUTF(phone);
            dos.writeUTF(nickname);
            // An empty string kept as a placeholder; loadSettings reads it and discards it.
            dos.writeUTF("");
            dos.writeUTF(domainCode);
            dos.writeUTF(countryCode);
            dos.writeUTF(numberPrefixes);
            dos.writeUTF(ipPrefixes);
            dos.writeUTF(localeCode);
            dos.writeBoolean(accountModified);
            dos.writeBoolean(seqSupported);
            dos.writeInt(Connection.connectionCount);
            dos.writeBoolean(savedStateChanged);
            dos.writeLong(lastSyncTime);
            dos.writeShort(MainCanvas.cachedFiles.size());
            for (int i = 0; i < MainCanvas.cachedFiles.size(); i++) {
                dos.writeUTF((String) MainCanvas.cachedFiles.elementAt(i));
            }
            dos.writeUTF(firstName);
            // birthYear is written a second time here, and loadSettings reads it again at the same
            // position.
            dos.writeUTF(birthYear);
            dos.writeUTF(profileTitle);
            dos.writeUTF(extraData);
            dos.writeUTF(statusMessage);
            dos.writeUTF(extraValue);
            // A null folder is stored as "", which loadSettings turns back into null.
            dos.writeUTF(lastFolder == null ? "" : lastFolder);
            dos.writeInt(timeoutMs);
            dos.writeInt(retryCount);
            writeRecordStore("a", baos);
            baos.close();
        } catch (Exception e) {
        }
        unsaved = false;
    }

    /**
     * Reads the record written by saveSettings in the same order. If there is no record,
     * readRecord returns null and the stream constructor throws. Any read error, such as a shorter
     * record, stops loading silently, keeping the values read so far and the defaults for the
     * rest.
     */
    public static void loadSettings() {
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(readRecord("a")));
            fileVersion = dis.readByte();
            // The value 77, which saveSettings writes, passes this check.
            if (fileVersion >= 50 && fileVersion < 75 || fileVersion >= 100) {
                return;
            }
            dis.readInt();
            notifyOnStart = dis.readBoolean();
            showTips = dis.readBoolean();
            dis.readInt();
            byte slotCount = dis.readByte();
            // Entries beyond the nine slots are read and discarded so the fields that follow stay
            // aligned.
            for (int i = 0; i < slotCount; i++) {
                if (i < 9) {
                    slotEnabled[i] = dis.readBoolean();
                    slotNames[i] = dis.readUTF();
                    slotValues[i] = dis.readUTF();
                    slotFullNames[i] = dis.readUTF();
                } else {
                    dis.readBoolean();
                    dis.readUTF();
                    dis.readUTF();
                    dis.readUTF();
                }
            }
            autoUpdate = dis.readBoolean();
            dis.readFully(settingsBlob);
            hideNumber = dis.readBoolean();
            textSize = dis.readInt();
            dis.readBoolean();
            primaryAccount = dis.readUTF();
            birthYear = dis.readUTF();
            gender = dis.readByte();
            int optionCount = dis.readShort();
            while (optionCount-- > 0) {
                // Each option is stored as a key and a byte; an existing entry with the same key
                // is replaced.
                Options.byteOptions.put(dis.readUTF(), new Integer(dis.readByte()));
            }
            int groupCount = dis.readShort();
            while (groupCount-- > 0) {
                String groupName = dis.readUTF();
                // Expanded states are put into Contact.groupStates keyed by group name.
                Contact.groupStates.put(groupName, new Boolean(dis.readBoolean()));
            }
            optionEnabled = dis.readBoolean();
            pollSeconds = dis.readShort();
            fileNumber = dis.readInt();
            sessionKey = dis.readUTF();
            if (messagingAvailable) {
                smsAllowed = dis.readBoolean();
            }
            imageSize = dis.readUTF();
            imageQuality = dis.readUTF();
            alertsEnabled = dis.readBoolean();
            soundsMuted = dis.readBoolean();
            pollMode = dis.readInt();
            customPollMode = dis.readBoolean();
            nativeFolderNames = dis.readBoolean();
            lastName = dis.readUTF();
            email = dis.readUTF();
            phone = dis.readUTF();
            nickname = dis.readUTF();
            dis.readUTF();
            domainCode = dis.readUTF();
            countryCode = dis.readUTF();
            numberPrefixes = dis.readUTF();
            ipPrefixes = dis.readUTF();
            localeCode = dis.readUTF();
            accountModified = dis.readBoolean();
            seqSupported = dis.readBoolean();
            Connection.connectionCount = dis.readInt();
            savedStateChanged = dis.readBoolean();
            lastSyncTime = dis.readLong();
            short recentCount = dis.readShort();
            for (int i = 0; i < recentCount; i++) {
                // Entries are appended to whatever cachedFiles already holds.
                MainCanvas.cachedFiles.addElement(dis.readUTF());
            }
            firstName = dis.readUTF();
            birthYear = dis.readUTF();
            profileTitle = dis.readUTF();
            extraData = dis.readUTF();
            statusMessage = dis.readUTF();
            extraValue = dis.readUTF();
            lastFolder = dis.readUTF();
            // An empty folder, or one containing '|', is discarded as null.
            if ("".equals(lastFolder) || lastFolder != null && lastFolder.indexOf("|") >= 0) {
                lastFolder = null;
            }
            timeoutMs = dis.readInt();
            retryCount = dis.readInt();
            dis.close();
        } catch (Exception e) {
        }
    }

    /**
     * Opens the store, creating it if needed, and returns the first record in enumeration order.
     * It returns null when the store is empty or cannot be opened, and any exception from closing
     * a store that never opened is swallowed in finally.
     */
    public static final byte[] readRecord(String name) {
        RecordStore store = null;
        byte[] data = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            RecordEnumeration records = store.enumerateRecords(null, null, true);
            if (records.hasNextElement()) {
                data = records.nextRecord();
            }
            records.destroy();
            return data;
        } catch (Exception e) {
            return data;
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    /**
     * Copies data through a stream into writeRecordStore and returns whether the store was
     * written; any error, including null data, gives false.
     */
    public static boolean writeRecord(String name, byte[] data) {
        boolean written = false;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.write(data);
            written = writeRecordStore(name, baos);
        } catch (Exception e) {
        }
        return written;
    }

    /**
     * Keeps at most one record per store. The first record found is overwritten, or deleted and
     * re-added if its id is invalid, and an empty store gets a new record. The stream is closed
     * here, and the method returns true only if no exception occurred.
     */
    private static boolean writeRecordStore(String name, ByteArrayOutputStream baos) {
        boolean written = false;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            RecordEnumeration records = store.enumerateRecords(null, null, true);
            byte[] data = baos.toByteArray();
            baos.close();
            if (records.hasNextElement()) {
                int recordId = records.nextRecordId();
                try {
                    store.setRecord(recordId, data, 0, data.length);
                } catch (InvalidRecordIDException e) {
                    store.deleteRecord(recordId);
                    store.addRecord(data, 0, data.length);
                }
            } else {
                store.addRecord(data, 0, data.length);
            }
            records.destroy();
            written = true;
        } catch (Exception e) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return written;
    }

    /**
     * A "Help" command of type HELP opens a help page through platformRequest, with the locale,
     * platform, slot name, country, partner, error count and session key body as ';' parameters,
     * and then exits. Any EXIT-type command exits.
     */
    public void commandAction(Command command, Displayable displayable) {
        if ("Help".equals(command.getLabel()) && command.getCommandType() == Command.HELP) {
            openUrl("http://www.chat.example/wap/" + getLocale() + ";cat=" + "i" + ";p=" + getPlatform()
                    + ";m=" + getCurrentSlotName() + ";cc=" + getCcParam() + ";pa=" + partnerId
                    + ";ec=" + errorCount + ";pid=" + getSessionKeyBody() + ";seq=" + getAppProperty("seq", ""));
            notifyDestroyed();
            return;
        }
        if (command.getCommandType() == Command.EXIT) {
            notifyDestroyed();
            return;
        }
        // A List's implicit SELECT_COMMAND is replaced by CommandAction.selectCommand; every other
        // command must be a CommandAction, or the cast throws ClassCastException.
        MainCanvas.current().handleCommand(command == List.SELECT_COMMAND ? CommandAction.selectCommand : (CommandAction) command);
    }

    /**
     * Joins two 16-bit chars into one int with the first as the high half, so {0x0001, 0x0002}
     * gives 0x00010002.
     */
    public static int charsToInt(char[] chars, int offset) {
        return ((0xffff & chars[offset]) << 16) + (0xffff & chars[offset + 1]);
    }

    /**
     * Copies the "loc" property, default "en", into localeCode on first use; after that the cached
     * value is returned.
     */
    public static String getLocale() {
        return localeCode = localeCode.equals("") ? getAppProperty("loc", "en") : localeCode;
    }

    /**
     * True when any of the np, ip, dc or cc properties is non-empty.
     */
    public static boolean hasOperatorParams() {
        return !(getAppProperty("np", "") + getAppProperty("ip", "") + getAppProperty("dc", "") + getAppProperty("cc", "")).equals("");
    }

    public static boolean isModelUnset() {
        return getAppProperty("m", "").equals("");
    }

    /**
     * True for a user with a session key and a current slot name whose stored profile lacks any of
     * the listed fields.
     */
    public static boolean needsProfileUpdate() {
        return !sessionKey.equals("") && !getCurrentSlotName().equals("") && (lastName.equals("") || email.equals("")
                || phone.equals("") || nickname.equals("") || domainCode.equals("") || numberPrefixes.equals("")
                || ipPrefixes.equals("") || localeCode.equals(""));
    }

    /**
     * Falls back to the platform default encoding when UTF-8 is not supported, and fromUtf8Bytes
     * does the same when decoding.
     */
    public static byte[] toUtf8Bytes(String str) {
        try {
            return str.getBytes("UTF-8");
        } catch (Exception e) {
            return str.getBytes();
        }
    }

    public static String fromUtf8Bytes(byte[] bytes, int offset, int length) {
        try {
            return new String(bytes, offset, length, "UTF-8");
        } catch (Exception e) {
            return new String(bytes, offset, length);
        }
    }

    /**
     * Returns the result of platformRequest, which is true when the MIDlet must exit before the
     * request can be served; any error counts as false.
     */
    private static boolean openUrl(String url) {
        boolean mustExit = false;
        try {
            mustExit = instance.platformRequest(url);
        } catch (Exception e) {
        }
        return mustExit;
    }

    public static String getCid() {
        return getAppProperty("cid", "1");
    }

    public static String getCm() {
        return getAppProperty("cm", "");
    }

    public static String getSeq() {
        return getAppProperty("seq", "");
    }

    /**
     * A null path and ".." count as directories, as does any path ending in the separator.
     */
    public static boolean isDirectoryPath(String path) {
        return path == null || path.endsWith(MXit.pathSeparator) || "..".equals(path);
    }

    /**
     * Turns a listing entry into a display name. A directory entry longer than one character loses
     * its trailing separator and any leading one, so "Music/" becomes "Music". With
     * predefNamesEnabled, a "predef" prefix is removed and the next letter is capitalised, so
     * "predefphotos/" becomes "Photos".
     */
    public static String normalizeFileName(String path) {
        String result;
        result = path;

        // Remove trailing separator for folders
        if (isDirectoryPath(path)) {
            if (path.length() > 1 && path.endsWith(MXit.pathSeparator)) {
                int start = 0;

                // Remove leading separator
                if (path.startsWith(MXit.pathSeparator))
                    start++;

                // Remove trailing separator
                result = path.substring(start, path.length() - 1);
            }
        }

        if (MXit.predefNamesEnabled &&
                (result).startsWith("predef")) {
            StringBuffer sb = new StringBuffer(result.substring("predef".length(), result.length()));
            // Upper case first letter of directory
            if (sb.length() > 0) {
                sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
            }
            result = sb.toString();
        }

        return result;
    }

    /**
     * Returns the URL of the open directory, or the root prefix while the roots are being listed.
     */
    public static String getCurrentUrl() {
        return (MXit.currentFile) != null ? MXit.currentFile.getURL() : MXit.rootPrefix;
    }

    /**
     * Closing and clearing the connection sends listDirectory back to the filesystem roots.
     */
    public static void closeCurrentFile() {
        if (MXit.currentFile != null) {
            try {
                MXit.currentFile.close();
            } catch (Throwable ignored) {
            }
        }
        MXit.currentFile = null;
    }

    public static FileConnection openFile(String name, int mode) throws IOException {
        FileConnection fileConnection;
        try {
            fileConnection = (FileConnection) Connector.open(name, mode, false);
        } catch (Throwable e) {
            fileConnection = (FileConnection) Connector.open(MXit.rootPrefix + name, mode, false);
        }
        return fileConnection;
    }

    public static String getParentPath() {
        String parent = null;
        if (MXit.currentFile != null) {
            String path = MXit.currentFile.getURL();
            if ((path).endsWith(MXit.pathSeparator)) {
                int prefix = 0;
                if ((path).startsWith("file:///")) {
                    prefix = "file:///".length();
                }
                parent = (path).substring(prefix, path.length());
            }
        }

        // Find index of '/' before the last path segment
        if (parent != null) {
            // Searching from length - 2 skips the trailing separator, so the match is the
            // separator before the last segment.
            int slash = parent.lastIndexOf(MXit.separatorChar, parent.length() - 2);
            if (slash != -1) {
                parent = parent.substring(0, slash + 1);
            } else {
                parent = null;
            }
        }
        return parent;
    }

    public static String[][] listDirectory(String path) {
        try {
            Enumeration listElements;
            Vector dirListing;

            dirListing = new Vector();
            if (path != null && "..".equals(path)) {
                // The parent is computed from the open connection before it is closed, and that
                // path is then opened afresh below.
                path = MXit.currentFile.getURL();
                path = getParentPath();
                closeCurrentFile();
            }
            if (path == null) {
                if (MXit.currentFile == null) {
                    listElements = FileSystemRegistry.listRoots();
                } else {
                    // Listings other than the roots start with a ".." entry so the user can move
                    // up.
                    dirListing.addElement("..");
                    listElements = MXit.currentFile.list();
                }
            } else {
                dirListing.addElement("..");
                if (MXit.currentFile == null) {
                    if (path.startsWith(MXit.rootUrl)) {
                        MXit.currentFile = (FileConnection) Connector.open(path, Connector.READ, false);
                    } else {
                        MXit.currentFile = (FileConnection) Connector.open(MXit.rootUrl + MXit.pathSeparator + path, Connector.READ, false);
                    }
                } else {
                    // setFileConnection moves the existing connection to a child or to ".."
                    // relative to its current directory.
                    MXit.currentFile.setFileConnection(path);
                }
                listElements = MXit.currentFile.list();
            }
            while (listElements.hasMoreElements()) {
                dirListing.addElement(listElements.nextElement());
            }
            // Only a root listing can be empty here, since every other listing already holds "..".
            if (dirListing.size() <= 0) {
                return null;
            }
            int count;
            String[][] result;

            result = new String[dirListing.size()][2];
            count = 0;
            Enumeration en;
            en = dirListing.elements();
            while (en.hasMoreElements()) {
                String file, name;

                file = (String) en.nextElement();
                name = normalizeFileName(file);
                result[count][0] = name;
                result[count][1] = file;
                count++;
            }
            return result;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * The first two characters of the session key give, in hex, the length of the part that
     * follows, so "03abcdef" yields "abc"; a key shorter than that throws.
     */
    public static final String getSessionKeyPart() {
        int sessionKeyLen;
        String sessionKey;

        sessionKey = MXit.getSessionKeyValue();
        sessionKeyLen = Integer.parseInt(sessionKey.substring(0, 2), 16);
        sessionKey = sessionKey.substring(2, 2 + sessionKeyLen);
        return sessionKey;
    }

    /**
     * Returns everything after the two hex length characters, or "" when no key is set.
     */
    public static final String getSessionKeyBody() {
        String sessionKey;

        sessionKey = MXit.getSessionKeyValue();
        if ("".equals(sessionKey)) {
            return "";
        }

        return sessionKey.substring(2, sessionKey.length());
    }

    /**
     * Builds {folder name, URL} pairs from the media folder properties. Folders are named by the
     * device's ".name" property when predefNamesEnabled is set, otherwise by the fixed names. If
     * no property is defined, it retries with keys from MainCanvas.resolveFileconnKey using
     * "fileconn" and "filconn". The order follows the Hashtable, not the key list, a name shared
     * by two folders keeps the later URL, and null means nothing was found.
     */
    public static String[][] listMediaRoots() {
        String s;
        int j;
        String[][] result;
        Hashtable dirListing;

        dirListing = new Hashtable();
        for (int i = 0; i < mediaFolderKeys.length; i++) {
            s = getSystemProperty(mediaFolderKeys[i]);
            if (s == null || "".equals(s.trim())) {
                continue;
            }
            dirListing.put(
                    predefNamesEnabled ?
                            getFileBaseName(getSystemProperty(mediaFolderKeys[i] + ".name")) :
                            mediaFolderNames[i],
                    s);
        }
        if (dirListing.isEmpty()) {
            for (int i = 0; i < mediaFolderKeys.length; i++) {
                s = getSystemProperty(MainCanvas.resolveFileconnKey(mediaFolderKeys[i], "fileconn", "filconn"));
                if (s == null || "".equals(s.trim())) {
                    continue;
                }
                dirListing.put(
                        predefNamesEnabled ?
                                getFileBaseName(getSystemProperty(MainCanvas.resolveFileconnKey(mediaFolderKeys[i], "fileconn", "filconn") + ".name")) :
                                mediaFolderNames[i],
                        s);
            }
        }
        if (dirListing.isEmpty()) {
            return null;
        }

        result = new String[dirListing.size()][2];
        j = 0;
        Enumeration en;
        en = dirListing.keys();
        while (en.hasMoreElements()) {
            String key;

            key = (String) en.nextElement();
            result[j][0] = key;
            result[j++][1] = (String) dirListing.get(key);
        }
        return result;
    }

    /**
     * Returns the last path segment, ignoring one trailing separator, so "e:/Photos/" gives
     * "Photos"; null stays null. It needs the separators set by initCapabilities.
     */
    private static String getFileBaseName(String name) {
        int i;
        String ret;

        if (name == null)
            return name;

        ret = name;
        if (ret.endsWith(MXit.pathSeparator)) {
            ret = ret.substring(0, ret.length() - 1);
        }
        i = ret.lastIndexOf(MXit.separatorChar);
        if (i >= 0) {
            ret = ret.substring(i + 1, ret.length());
        }
        return ret;
    }

    /**
     * Lists the open directory again and discards the result; an IOException from the device
     * reaches the caller.
     */
    public static void refreshListing() throws IOException {
        if (MXit.currentFile != null) {
            MXit.currentFile.list();
        }
    }

    /**
     * Works like getFileBaseName, except that a null name throws.
     */
    public static String getLeafName(String fn) {
        int i;

        if (fn.endsWith(MXit.pathSeparator)) {
            fn = fn.substring(0, fn.length() - 1);
        }
        i = fn.lastIndexOf(MXit.separatorChar);
        if (i != -1) {
            fn = fn.substring(i + 1, fn.length());
        }
        return fn;
    }

    /**
     * Reads a whole file into memory, sized by the file size the connection reports. The stream
     * and connection are closed even when reading fails, and errors reach the caller; readFully
     * throws EOFException if fewer bytes arrive than that size.
     */
    public static byte[] readFileBytes(final String fn) throws IOException {
        final byte[] toReturn;

        FileConnection fc = null;
        DataInputStream dis = null;
        try {
            fc = MXit.openFile(fn, Connector.READ);
            dis = fc.openDataInputStream();

            final int length = (int) fc.fileSize();
            toReturn = new byte[length];
            dis.readFully(toReturn);
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
                MXit.closeFile(fc);
            } catch (Throwable t) {
            }

        }

        return toReturn;

    }

    /**
     * Accepts null and ignores errors on close.
     */
    public static void closeFile(FileConnection fc) {
        try {
            if (fc != null) {
                fc.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * True if fn contains any entry of illegalChars, so "a:b.txt" is rejected; a null name throws.
     */
    public static boolean hasIllegalChar(String fn) {
        for (int i = 0; i < illegalChars.length; i++) {
            if (fn.indexOf(illegalChars[i]) >= 0) {
                return true;
            }
        }

        return false;
    }
}
