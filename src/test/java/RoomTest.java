/*
 * Registers Alice, adds Bob and Dave as contacts, registers Carol and has the server create room
 * "Club" for 111, 222 and 333. It then checks the room's list entry and sends messages both ways.
 * Finally it adds Dave, lists the members and leaves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A room made on the server: messages with their senders, a member added, the members, leaving **/
public class RoomTest {
    @Test
    public void talksAddsListsAndLeaves() throws Exception {
        Peer bob = ChatTest.bobAsContact();
        Peer dave = ChatTest.contact("444", "Dave", "");
        Peer carol = Peer.register("333", "3333", "Carol");

        String room = Phone.server.createRoom("Club", "111", "222", "333");
        Phone.waitFor("the room", () -> Phone.items().contains("Club"));
        Contact club = Contact.findByAddress(room);
        assertTrue(club.isMultiChat() && club.multiChat);
        // The server's room record gives the member count as status text.
        assertEquals("3 members", club.statusText);

        ChatHistoryView view = FilesTest.openChat("Club", room);
        bob.send(10, room, "hi all", "1");
        // A message from a member shows the sender's name and an HH:MM time before the text.
        Phone.waitFor("Bob's message", () -> Phone.chat(view).matches("Bob \\(\\d\\d:\\d\\d\\) hi all"));
        Phone.menu("Write");
        Phone.type("hello");
        Phone.give("Send");
        // The server forwards a room message as "<nickname>\n" followed by the text.
        bob.await(9, "<Alice>\nhello");
        carol.await(9, "<Alice>\nhello");

        Phone.menu("Add members");
        Phone.choose("Dave");
        Phone.key(Phone.LEFT_SOFT);
        dave.await(51, room);
        // The server announces a new member to the others as a type 1 message.
        bob.await(9, "Dave has joined");

        Phone.waitFor("the chat view", () -> MainCanvas.current() == view);
        Phone.menu("List members");
        // The members come back in join order, so Dave, added last, is last.
        Phone.waitFor("the members", () -> Phone.items().toString().equals("[Alice, Bob, Carol, Dave]"));
        Phone.key(Phone.RIGHT_SOFT);

        Phone.waitFor("the chat view", () -> MainCanvas.current() == view);
        Phone.menu("Exit MultiMx");
        bob.await(9, "Alice has left");
        Phone.waitFor("the room gone", () -> !Phone.items().contains("Club"));
        bob.send(46, room);
        // Bob's member request after Alice left must not list her.
        assertTrue(!bob.await(46, "").contains("Alice"));
    }
}
