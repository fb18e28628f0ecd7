import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** A service's forms, lists and commands in its messages, answered by the user; an SMS sent for it **/
public class ServiceTest {
    @Test
    public void answersFormsListsAndCommands() throws Exception {
        Peer service = ChatTest.bobAsContact();
        ChatHistoryView view = FilesTest.openChat("Bob", "222");

        // a form with a text, a choice and a date, sent back with one of its buttons
        service.send(10, "111", "op=form|nm=order|lbl=Order|elem=OK;Later\nop=text|nm=who|lbl=Name|max=20\n"
                + "op=choice|nm=size|lbl=Size|elem=small;large\nop=date|nm=when|lbl=When|mode=1\n--\nPlease order", "6");
        Phone.waitFor("the text", () -> Phone.chat(view).contains("Please order"));
        Phone.menu("Write");
        Phone.waitFor("the form", () -> Phone.display().getCurrent() instanceof Form);
        Form form = (Form) Phone.display().getCurrent();
        ((TextField) form.get(0)).setString("Al");
        ((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
        ((DateField) form.get(2)).setDate(new java.util.Date(0));
        Phone.give("OK");
        String answer = service.await(9, "nm=order|res=OK\nnm=who|res=Al\nnm=size|res=large\nnm=when|res=1970-01-01");
        assertTrue(answer, answer.contains("\u00016\u0000"));
        Phone.waitFor("the answer shown", () -> Phone.chat(view).contains("You: nm=order"));

        // a list, answered with the choice
        service.send(10, "111", "op=list|nm=pick|lbl=Pick|elem=tea;coffee|type=3\n--\nA drink?", "6");
        Phone.waitFor("the text", () -> Phone.chat(view).contains("A drink?"));
        Phone.menu("Write");
        Phone.waitFor("the list", () -> Phone.display().getCurrent() instanceof List);
        ((List) Phone.display().getCurrent()).setSelectedIndex(1, true);
        Phone.give("Send");
        service.await(9, "nm=pick|res=coffee");

        // commands: a reply, a choice of contacts, an SMS; all signed by the server for this user
        service.send(10, "111", "::op=cmd|type=reply|selmsg=Yes|replymsg=yes please: "
                + "::op=cmd|type=selc|nm=friend|selmsg=Friend|hdng=Pick|msg=Who?: "
                + "::op=cmd|type=sendsms|nm=sms|selmsg=Text|dest=555|msg=hello:", "7");
        Phone.waitFor("the links", () -> Phone.chat(view).contains("Yes Friend Text"));
        Phone.link(view, "Yes");
        service.await(9, "yes please");
        Phone.waitFor("the reply shown", () -> Phone.chat(view).contains("You: yes please"));
        Phone.link(view, "Friend");
        Phone.choose("Bob");
        service.await(9, "type=selc|nm=friend|res=222,Bob|err=0");
        Phone.waitFor("the chat view", () -> MainCanvas.current() == view);
        Phone.link(view, "Text");
        service.await(9, "type=sendsms|nm=sms|err=0");
        assertArrayEquals(new String[]{"sms://555", "hello"}, sms.SmsNetwork.sent().get(0));
        Phone.waitFor("SMS shown", () -> Phone.chat(view).contains("SMS sent successfully"));
        service.send(10, "111", "::op=cmd|type=sendsms|nm=bad|selmsg=Bad|dest=|msg=x:", "7");
        Phone.waitFor("the link", () -> Phone.chat(view).contains("Bad"));
        Phone.link(view, "Bad");
        assertEquals("The SMS could not be sent.", Phone.alert());
        service.await(9, "type=sendsms|nm=bad|err=1");
        Phone.waitFor("the chat view, the progress gone", () -> MainCanvas.current() == view);

        // a link wider than a row wraps at a space, each word once
        service.send(10, "111", "::op=cmd|type=reply|selmsg=Please tell me about the weather here today|replymsg=w:", "7");
        Phone.waitFor("the link", () -> Phone.chat(view).replace(" ", "").contains("Pleasetellmeabouttheweatherheretoday"));

        // clear empties the view; a command without a link is invalid; a forged signature drops the message
        service.send(10, "111", "::op=cmd|type=clear|nm=c|selmsg=Clear: ::op=cmd|type=reply|nm=r:", "7");
        Phone.waitFor("the links", () -> Phone.chat(view).contains("Clear <invalid>"));
        service.send(10, "111", "forged ::op=cmd|type=clear|selmsg=Clear|id=1:", "7");
        service.send(10, "111", "after", "1");
        Phone.waitFor("after", () -> Phone.chat(view).contains("after"));
        assertFalse(Phone.chat(view).contains("forged"));
        Phone.link(view, "Clear");
        service.await(9, "type=clear|nm=c|err=0");
        Phone.waitFor("cleared", () -> Phone.chat(view).equals("<empty>"));
        assertEquals(1, sms.SmsNetwork.sent().size());
    }
}
