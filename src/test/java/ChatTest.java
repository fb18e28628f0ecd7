import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Messages both ways with an emoticon, unread counting, a message kept while logged out, an empty text **/
public class ChatTest {
    /** Another user, whom the phone's user adds in a group (or none) and who accepts **/
    static Peer contact(String number, String name, String group) throws Exception {
        Peer peer = Peer.register(number, number, name);
        Phone.menu("Add");
        Phone.fill("Add", number, name, group);
        peer.await(3, "111");
        peer.send(4, "111", "Alice", "");
        Phone.waitFor(name + " online", () -> Contact.findByAddress(number) != null && Contact.findByAddress(number).status == 1);
        return peer;
    }

    static Peer bobAsContact() throws Exception {
        Phone.start();
        ContactsTest.registerAlice();
        return contact("222", "Bob", "");
    }

    @Test
    public void exchangesMessages() throws Exception {
        Peer bob = bobAsContact();
        Phone.choose("Bob");
        ChatHistoryView view = Contact.findByAddress("222").getMenu();
        Phone.waitFor("the chat view", () -> MainCanvas.current() == view);

        Phone.menu("Write");
        Phone.type("hi ");
        Phone.give("MXit emoticons");
        Phone.choose(":-D");
        Phone.waitFor("the emoticon written", () -> Phone.display().getCurrent() instanceof TextBox
                && ((TextBox) Phone.display().getCurrent()).getString().equals("hi :-D"));
        Phone.give("Send");
        bob.await(9, "111\u0001");
        Phone.waitFor("the message shown", () -> Phone.chat(view).contains("You: hi [3]"));

        // an empty text sends nothing
        Phone.menu("Write");
        Phone.type("  ");
        Phone.give("Send");
        Phone.waitFor("the chat view", () -> MainCanvas.current() == view);

        // a message while the list is shown counts as unread, and its contact shows the unread icon, until its view is shown
        ItemList list = MainCanvas.instance.rootMenu;
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the list", () -> MainCanvas.current() == list);
        bob.send(10, "111", "hello ;-)", "1");
        Phone.waitFor("unread", () -> MainCanvas.unreadCount == 1 && list.getItemAt(0).iconIndex == 14);
        Phone.choose("Bob");
        Phone.waitFor("read", () -> MainCanvas.unreadCount == 0);
        assertTrue(Phone.chat(view), Phone.chat(view).matches("(?s).*Bob \\(\\d\\d:\\d\\d\\) hello \\[2\\].*"));
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the presence icon back", () -> MainCanvas.current() == list && list.getItemAt(0).iconIndex == Contact.getStatusIcon(0, 1));

        // a message sent while logged out arrives at the next login
        Phone.menu("Logout");
        bob.send(10, "111", "are you there", "1");
        Phone.choose("Login");
        Phone.fill("Login", "111", "1111");
        Phone.waitFor("the message", () -> Contact.findByAddress("222") != null
                && Phone.chat(Contact.findByAddress("222").getMenu()).contains("are you there"));
        assertEquals(1, MainCanvas.unreadCount);
    }
}
