import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import chatserver.ChatServer;

/**
 * Test harness: the chat server stand-in on a free loopback port, and the MIDlet started by its
 * descriptor in the emulator's headless device in this JVM, driven by keys and commands.
 */
public class Phone {
    static ChatServer server;
    // this JVM's own record store folder, kept over a restart
    static final String id = "test-" + System.nanoTime();

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2;

    /** Starts the server, then the MIDlet from a copy of the descriptor that points at it **/
    static void start() throws Exception {
        if (server == null) {
            server = new ChatServer(0);
            server.start();
        }
        File jad = File.createTempFile("chat", ".jad");
        jad.deleteOnExit();
        String text = new String(Files.readAllBytes(new File("target/chat.jad").toPath()), "UTF-8");
        Files.write(jad.toPath(), text.replace("127.0.0.1:9119", "127.0.0.1:" + server.getPort()).getBytes("UTF-8"));
        Headless.main(new String[]{"--rms", "file", "--id", id, "--appclassloader", "system", "--propertiesjad", jad.getPath(),
                "--impl", "org.microemu.cldc.file.FileSystem", "--impl", "sms.SmsNetwork", "MXit"});
        waitFor("the first screen", () -> MainCanvas.current() != null && display().getCurrent() == MainCanvas.instance);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        for (int i = 0; i < 100; i++) {
            try {
                if (check.ok()) {
                    return;
                }
            } catch (RuntimeException e) {
                // not there yet
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses a key; the emulator serves it on its own thread, so this waits a little **/
    static void key(int code) throws Exception {
        display().keyPressed(code);
        display().keyReleased(code);
        Thread.sleep(150);
    }

    /** The labels of the shown menu's items **/
    static Vector<String> items() {
        Vector<String> labels = new Vector<String>();
        for (Object item : ((ItemList) MainCanvas.current()).getItems()) {
            labels.add(((MenuItem) item).label);
        }
        return labels;
    }

    /** The text of a chat view's rows, wrapped rows joined, emoticons as [n] **/
    static String chat(ChatHistoryView view) {
        StringBuilder sb = new StringBuilder();
        for (Object row : view.getItems()) {
            for (char[] run : (char[][]) row) {
                if (run[0] == 2) {
                    sb.append(run, 2, run.length - 2);
                } else if (run[0] == 4) {
                    sb.append(run, 4, run.length - 4);
                } else if (run[0] == 10) {
                    sb.append('[').append(run[2] - 42).append(']');
                } else if (run[0] == 12) {
                    sb.append('\n');
                }
            }
        }
        return sb.toString();
    }

    /** Moves a chat view's selection to the link with this action code, down then up, and presses fire **/
    static void link(ChatHistoryView view, int code) throws Exception {
        link(view, () -> view.getSelectedCommand() != null && view.getSelectedCommand().actionCode == code);
    }

    /** The same for the link with this text **/
    static void link(ChatHistoryView view, String text) throws Exception {
        java.lang.reflect.Field selected = ChatHistoryView.class.getDeclaredField("selectedItem");
        selected.setAccessible(true);
        link(view, () -> selected.get(view) != null && new String((char[]) selected.get(view), 4, ((char[]) selected.get(view)).length - 4).equals(text));
    }

    private static void link(ChatHistoryView view, Check found) throws Exception {
        for (int key : new int[]{DOWN, UP}) {
            for (int i = 0; i < 12 && !found.ok(); i++) {
                key(key);
            }
        }
        key(FIRE);
    }

    static String selected() {
        MenuItem item = ((ItemList) MainCanvas.current()).getSelectedItem();
        return item == null ? null : item.label;
    }

    /** Moves the highlight to the item with this label and presses fire **/
    static void choose(String label) throws Exception {
        waitFor("item " + label, () -> items().contains(label));
        for (int i = 0; i < items().size() && !label.equals(selected()); i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** Opens the left soft key's menu and chooses the command with this label **/
    static void menu(String label) throws Exception {
        key(LEFT_SOFT);
        waitFor("the menu", () -> MainCanvas.current().kind == 27);
        choose(label);
    }

    /** Fills the shown form's text fields, in order, and gives its command with this label **/
    static void fill(String command, String... values) throws Exception {
        waitFor("a form", () -> display().getCurrent() instanceof Form);
        Form form = (Form) display().getCurrent();
        for (int i = 0; i < values.length; i++) {
            ((TextField) form.get(i)).setString(values[i]);
        }
        give(command);
    }

    /** Gives the shown screen's command with this label, as its soft key would **/
    static void give(String label) throws Exception {
        Displayable d = display().getCurrent();
        java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : d == MainCanvas.instance ? MainCanvas.current().getCommands() : (Vector<?>) commands.invoke(d)) {
            if (((Command) c).getLabel().equals(label)) {
                display().commandAction((Command) c, d);
                Thread.sleep(150);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    static void type(String text) throws Exception {
        waitFor("a text box", () -> display().getCurrent() instanceof TextBox);
        ((TextBox) display().getCurrent()).setString(text);
    }

    /** Waits for an alert, dismisses it and returns its text **/
    static String alert() throws Exception {
        waitFor("an alert", () -> display().getCurrent() instanceof Alert);
        Alert alert = (Alert) display().getCurrent();
        display().commandAction(Alert.DISMISS_COMMAND, alert);
        waitFor("the alert to go", () -> display().getCurrent() != alert);
        return alert.getString();
    }
}
