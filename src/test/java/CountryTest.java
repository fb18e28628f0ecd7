import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The country chosen gives the dial code and number rules used to register and to add contacts **/
public class CountryTest {
    @Test
    public void registersAndAddsWithTheCountrysNumbers() throws Exception {
        Phone.start();
        Peer bob = Peer.register("447922000000", "2222", "Bob");
        Phone.menu("Change country");
        Phone.choose("United Kingdom");
        Phone.waitFor("the country", () -> "44".equals(MXit.getDcParam()) && "GB".equals(MXit.getCcParam()));

        Phone.choose("Register");
        Phone.fill("Register", "07911123456", "1111", "Alice");
        Phone.waitFor("the contact list", () -> MainCanvas.rightCommand == CommandAction.chatCommand);
        assertEquals("447911123456", MXit.getCurrentSlotName());

        Phone.menu("Add");
        Phone.fill("Add", "+447922000000", "Bob", "");
        bob.await(3, "447911123456\u0001Alice");
        Phone.menu("Add");
        Phone.fill("Add", "123", "Nobody", "");
        assertEquals("Unknown mobile number.", Phone.alert());
    }
}
