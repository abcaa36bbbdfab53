/*
 * Robolectric tests of paying with a new card against a local payment server that is started
 * before and stopped after each test, so every test starts with an empty payment log. Each test
 * builds a PaymentScreen from a configuration pointed at that server, fills the form, pays, and
 * then checks the result handed back and the JSON bodies the server recorded.
 */
package pe.com.zenroren.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pe.com.zenroren.api.stub.PaymentApiServer;

@RunWith(RobolectricTestRunner.class)
public class NewCardPaymentTest {

    private PaymentApiServer server;

    @Before
    public void startServer() throws Exception {
        // Built with the helper's key pair constants, the same pair the screen's configuration
        // uses.
        server = new PaymentApiServer(PaymentScreen.ACCESS_KEY_ID, PaymentScreen.SECRET_ACCESS);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void soundCardIsPaidAndInfoComesBack() throws Exception {
        PaymentScreen screen = new PaymentScreen(PaymentScreen.configuration(server));
        screen.fillNewCard(PaymentScreen.VISA);
        // payAndWait taps the button and returns once the payment has ended, so the asserts below
        // see the finished result.
        screen.payAndWait("btnPay");

        assertEquals(Activity.RESULT_OK, screen.resultCode());
        ZenroRenPaymentInfo info = screen.paymentInfo();
        assertNotNull(info.getTransactionId());
        assertNotNull(info.getTransactionDate());
        assertEquals("0", info.getPaymentStatus());
        assertEquals("Ana", info.getFirstName());
        assertEquals("Quispe", info.getLastName());
        assertEquals("ana@example.com", info.getEmail());
        // Both come back from the API's response data; "1111" is the last four digits of the VISA
        // number typed.
        assertEquals("456", info.getData().get("purchaseNumber"));
        assertEquals("1111", info.getData().get("last4Digits"));

        // The only payment this test sent.
        JSONObject sent = server.getPayments().get(0);
        assertEquals(PaymentScreen.VISA, sent.getString("cardNumber"));
        assertEquals(12, sent.getInt("expirationMonth"));
        // The typed two-digit year goes out as the full four-digit year.
        assertEquals(2031, sent.getInt("expirationYear"));
        assertEquals(604, sent.getInt("currencyId"));
    }

    @Test
    public void declinedPaymentCancelsWithInfo() {
        ZenroRenConfigurationContext context = PaymentScreen.configuration(server);
        // An amount of 0 makes the server answer ERROR_INVALID_AMOUNT; the screen still returns an
        // info object, with that code as text.
        context.setAmount(0);
        PaymentScreen screen = new PaymentScreen(context);
        screen.fillNewCard(PaymentScreen.VISA);
        screen.payAndWait("btnPay");

        assertEquals(Activity.RESULT_CANCELED, screen.resultCode());
        assertEquals(String.valueOf(PaymentApiServer.ERROR_INVALID_AMOUNT), screen.paymentInfo().getPaymentStatus());
        assertEquals("Invalid amount", screen.paymentInfo().getPaymentDescription());
    }

    @Test
    public void unreachableServerCancelsWithFailedInfo() {
        PaymentScreen screen = new PaymentScreen(PaymentScreen.configuration(server));
        screen.fillNewCard(PaymentScreen.VISA);
        // Stopped after the form is filled but before Pay, so the request fails at I/O and the
        // status becomes -1.
        server.stop();
        screen.payAndWait("btnPay");

        assertEquals(Activity.RESULT_CANCELED, screen.resultCode());
        assertEquals("-1", screen.paymentInfo().getPaymentStatus());
        assertEquals("Ana", screen.paymentInfo().getFirstName());
    }

    @Test
    public void formChecksRunInScreenOrderAndSendNothing() {
        PaymentScreen screen = new PaymentScreen(PaymentScreen.configuration(server));
        screen.tap("btnPay");
        assertEquals("Mandatory field", PaymentScreen.latestMessage());
        assertTrue(((View) screen.field("edtCreditCard")).hasFocus());

        String[][] cases = {
                // field, bad value, message
                {"edtCreditCard", "4111111111111112", "Invalid card number"},
                {"edtCreditCard", "5555555555554444", "Invalid card number"},
                {"edtExpireDate", "1299", "Invalid expiration date"},
                {"edtExpireDate", "0125", "Invalid expiration date"},
                {"edtExpireDate", "1329", "Invalid expiration date"},
                {"edtCVV", "12", "Invalid CVV2 format"},
                {"edtFirstName", "Ana2", "Invalid first name"},
                {"edtLastName", "-", "Invalid surname"},
                {"edtEmail", "ana@", "Invalid email"},
        };
        for (String[] bad : cases) {
            screen.fillNewCard(PaymentScreen.VISA);
            // Emptied first because type appends to whatever the field holds.
            screen.<EditText>field(bad[0]).setText("");
            screen.type(bad[0], bad[1]);
            screen.tap("btnPay");

            // The field and value head the failure message, so a failing case names itself.
            assertEquals(bad[0] + " " + bad[1], bad[2], PaymentScreen.latestMessage());
            assertTrue(((View) screen.field(bad[0])).hasFocus());
            // Dismisses the message and empties the form so the next case starts clean.
            clearForm(screen);
        }

        // Failed checks neither finish the screen nor send any request.
        assertFalse(screen.activity.isFinishing());
        assertTrue(server.getPayments().isEmpty());
    }

    @Test
    public void rememberedCardIsSavedForTheUserAndListedNextTime() throws Exception {
        // A user token makes the remember option available and scopes the saved alias to "user7".
        ZenroRenConfigurationContext context = PaymentScreen.configuration(server);
        context.setUserTokenId("user7");
        PaymentScreen screen = new PaymentScreen(context);
        screen.fillNewCard(PaymentScreen.VISA);
        screen.tap("chkFrequentlyRemindCards");
        screen.type("edtAlias", "Mi Tarjeta");
        screen.payAndWait("btnPay");

        assertEquals(Activity.RESULT_OK, screen.resultCode());
        JSONObject sent = server.getPayments().get(0);
        assertTrue(sent.getBoolean("createAlias"));
        assertEquals("Mi Tarjeta", sent.getString("aliasName"));

        // A second screen with the same context opens on the saved-card list; each row shows the
        // alias, " - **" and the last four digits.
        PaymentScreen again = new PaymentScreen(context);
        assertTrue(again.shown("paymentListLayout"));
        assertEquals("Mi Tarjeta - **1111", again.row(0).getText().toString());
    }

    @Test
    public void invalidAliasIsRefusedBeforeAnyRequest() {
        ZenroRenConfigurationContext context = PaymentScreen.configuration(server);
        context.setUserTokenId("user7");
        PaymentScreen screen = new PaymentScreen(context);
        screen.fillNewCard(PaymentScreen.VISA);
        ((CheckBox) screen.field("chkFrequentlyRemindCards")).setChecked(true);
        screen.type("edtAlias", "my-card");
        screen.tap("btnPay");

        assertEquals("Invalid alias", PaymentScreen.latestMessage());
        // The alias check runs before any request, so the server logs nothing.
        assertTrue(server.getPayments().isEmpty());
    }

    @Test
    public void profiledPaymentCarriesSessionAndAntifraudData() throws Exception {
        ZenroRenConfigurationContext context = PaymentScreen.configuration(server);
        context.getMerchantDefinedData().put("MDD1", "web");
        context.getMerchantDefinedData().put("MDD4", "frequent");
        PaymentScreen screen = new PaymentScreen(context);
        screen.fillNewCard(PaymentScreen.VISA);
        screen.payAndWait("btnPay");

        JSONObject antifraud = server.getPayments().get(0).getJSONObject("antifraud");
        // Reads a private value through the helper's field lookup; the type argument fixes the
        // cast.
        String sessionId = screen.<String>field("cyberSourceSessionId");
        assertEquals(sessionId, antifraud.getString("deviceFingerprintId"));
        assertEquals("Mountain View", antifraud.getString("billTo_city"));
        assertEquals("1295 Charleston Road", antifraud.getString("billTo_street1"));
        assertEquals("US", antifraud.getString("billTo_country"));
        assertEquals("CA", antifraud.getString("billTo_state"));
        assertEquals("94043", antifraud.getString("billTo_postalCode"));
        assertEquals("web", antifraud.getJSONObject("merchantDefineData").getString("MDD1"));
        assertEquals("frequent", antifraud.getJSONObject("merchantDefineData").getString("MDD4"));
    }

    private static void clearForm(PaymentScreen screen) {
        // The positive button dismisses the error message dialog before the fields are cleared.
        PaymentScreen.answer(AlertDialog.BUTTON_POSITIVE);
        // The six form fields in screen order; the alias field is not part of these cases.
        for (String field : new String[]{"edtCreditCard", "edtExpireDate", "edtCVV", "edtFirstName", "edtLastName", "edtEmail"}) {
            screen.<EditText>field(field).setText("");
        }
    }
}
