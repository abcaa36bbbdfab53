/*
 * Checks the saved-card panel of ZenroRenPaymentActivity against a PaymentApiServer on loopback.
 * Each test starts a fresh server and points a configuration for user7 at it. Cards are saved by
 * posting approved payments with createAlias straight to the server, before PaymentScreen starts
 * the activity and waits for the saved-card lookup to choose a panel. Assertions read the views
 * that are shown, the result code and payment info the activity finishes with, and the payment
 * bodies the server recorded.
 */
package pe.com.zenroren.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pe.com.zenroren.api.stub.PaymentApiServer;
import pe.com.zenroren.api.tokenization.model.CardTransactionRequest;

@RunWith(RobolectricTestRunner.class)
public class SavedCardsTest {

    private PaymentApiServer server;
    private ZenroRenConfigurationContext context;

    @Before
    public void startServer() throws Exception {
        server = new PaymentApiServer(PaymentScreen.ACCESS_KEY_ID, PaymentScreen.SECRET_ACCESS);
        context = PaymentScreen.configuration(server);
        // With a user token, the screen looks up that user's saved cards. The path saveCard posts
        // to, /merchant/123/user/user7, names the same user under merchant 123, the id
        // PaymentScreen.configuration sets.
        context.setUserTokenId("user7");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Saves a card for user7 with an earlier payment, as another purchase would have. */
    private void saveCard(String alias, String cardNumber, boolean requestCVV2) throws Exception {
        // The server copies this flag into a card only when the card is saved, so it must be set
        // before the POST below. Cards saved earlier keep the value they got then.
        server.setRequestCVV2ForNewCards(requestCVV2);
        CardTransactionRequest request = new CardTransactionRequest();
        request.setCardNumber(cardNumber);
        request.setExpirationMonth(12);
        request.setExpirationYear(2030);
        request.setCvv2Code(123);
        // A positive amount gets the payment approved, and only an approved payment saves the
        // alias.
        request.setAmount(1);
        request.setFirstName("Ana");
        request.setLastName("Quispe");
        request.setEmail("ana@example.com");
        request.setCreateAlias(true);
        request.setAliasName(alias);
        // A 200 answer means the payment was approved, so the alias now exists for user7.
        assertEquals(200, http("POST", "/merchant/123/user/user7", request.toJSON()));
    }

    private int http(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getEndPointURL() + path).openConnection();
        connection.setRequestMethod(method);
        // The same Basic credentials the server was started with. Without this header every
        // request gets 401.
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (PaymentScreen.ACCESS_KEY_ID + ":" + PaymentScreen.SECRET_ACCESS).getBytes(StandardCharsets.UTF_8)));
        // A null body, as DELETE uses, opens no output stream, so the request goes out without a
        // body.
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Sending happens here. HttpURLConnection returns 4xx codes rather than throwing, which
        // lets tests assert on 404.
        return connection.getResponseCode();
    }

    private JSONObject lastPayment() {
        List<JSONObject> payments = server.getPayments();
        // The newest recorded body. If nothing was recorded, this throws and fails the test.
        return payments.get(payments.size() - 1);
    }

    private static void pick(PaymentScreen screen, int position) {
        // Clicks the row's radio button directly, because a list row is not a field of the
        // activity that PaymentScreen.tap could look up. Idling afterwards lets the click handlers
        // run before the next assertion.
        screen.row(position).performClick();
        PaymentScreen.idle();
    }

    @Test
    public void savedCardsAreListedWithAliasAndLastDigits() throws Exception {
        saveCard("Casa", "4111111111111111", false);
        saveCard("Oficina", "4242424242424242", false);
        PaymentScreen screen = new PaymentScreen(context);

        assertTrue(screen.shown("paymentListLayout"));
        assertFalse(screen.shown("addPaymentLayout"));
        // Rows follow the order the cards were saved. Each row reads alias, " - **" and the last
        // four digits of the card number.
        assertEquals("Casa - **1111", screen.row(0).getText().toString());
        assertEquals("Oficina - **4242", screen.row(1).getText().toString());
        // Two cards are below the maxCardsPerToken of 3 set by PaymentScreen.configuration, so the
        // row for a different card is still offered. The delete test lowers the limit to 2 and
        // expects it hidden.
        assertTrue(screen.shown("newCardLayout"));
    }

    @Test
    public void unknownUserOrNoServerOpensNewCardForm() {
        // No card was saved for user7, so the lookup gets 404 and the new-card form opens. With
        // the server stopped the lookup fails to connect, and the outcome is the same.
        assertTrue(new PaymentScreen(context).shown("addPaymentLayout"));

        server.stop();
        assertTrue(new PaymentScreen(context).shown("addPaymentLayout"));
    }

    @Test
    public void userWithoutAliasListOpensNewCardForm() throws Exception {
        HttpServer lookup = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        lookup.createContext("/", exchange -> {
            // A user answer with no aliasList key at all. The screen must still fall back to the
            // new-card form rather than show an empty list.
            byte[] body = "{\"userTokenId\":\"user7\",\"firstName\":\"Ana\",\"lastName\":\"Quispe\",\"email\":\"ana@example.com\"}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        lookup.start();
        // Only this test's context points at the ad hoc server. The PaymentApiServer from @Before
        // stays up until @After.
        context.setEndPointURL("http://127.0.0.1:" + lookup.getAddress().getPort());
        try {
            assertTrue(new PaymentScreen(context).shown("addPaymentLayout"));
        } finally {
            // In finally, so the port is released even when the assertion fails.
            lookup.stop(0);
        }
    }

    @Test
    public void pickedCardAskingCvv2SendsItToItsAliasPath() throws Exception {
        // Both cards ask for CVV2, so picking either one must show the field.
        saveCard("Mi Tarjeta", "4111111111111111", true);
        saveCard("Casa", "4242424242424242", true);
        PaymentScreen screen = new PaymentScreen(context);
        // Nothing is picked yet, so no CVV2 is asked for.
        assertFalse(screen.shown("edtCVV2"));

        pick(screen, 1);
        assertTrue(screen.shown("edtCVV2"));
        screen.type("edtCVV2", "999");
        // Switching to another row clears the field, so the 999 typed for Casa is not sent with Mi
        // Tarjeta.
        pick(screen, 0);
        assertTrue(screen.shown("edtCVV2"));
        assertEquals("", screen.text("edtCVV2"));

        screen.type("edtCVV2", "321");
        // btnPay2 is the pay button of the saved-card panel. payAndWait returns once the activity
        // is finishing.
        screen.payAndWait("btnPay2");

        assertEquals(Activity.RESULT_OK, screen.resultCode());
        // The typed text reaches the server as the integer cvv2Code of the request body.
        assertEquals(321, lastPayment().getInt("cvv2Code"));
        assertEquals("Mi Tarjeta", screen.paymentInfo().getData().get("aliasName"));
        // Mi Tarjeta was saved from 4111111111111111, hence 1111.
        assertEquals("1111", screen.paymentInfo().getData().get("last4Digits"));
    }

    @Test
    public void cardNotAskingCvv2SendsMinusOne() throws Exception {
        saveCard("Oficina", "4242424242424242", false);
        PaymentScreen screen = new PaymentScreen(context);
        pick(screen, 0);
        assertFalse(screen.shown("edtCVV2"));
        screen.payAndWait("btnPay2");

        assertEquals(Activity.RESULT_OK, screen.resultCode());
        // -1 is the value the server's alias path reads as no CVV2 given, and this card does not
        // require one.
        assertEquals(-1, lastPayment().getInt("cvv2Code"));
        assertEquals("Oficina", lastPayment().getString("aliasName"));
    }

    @Test
    public void unreachableServerCancelsWithFailedInfo() throws Exception {
        saveCard("Oficina", "4242424242424242", false);
        PaymentScreen screen = new PaymentScreen(context);
        pick(screen, 0);
        // Stopped after the pick but before Pay, so the lookup succeeded and only the payment
        // request fails to connect.
        server.stop();
        screen.payAndWait("btnPay2");

        assertEquals(Activity.RESULT_CANCELED, screen.resultCode());
        // A failed payment still returns info, marked with status "-1".
        assertEquals("-1", screen.paymentInfo().getPaymentStatus());
    }

    @Test
    public void payWithoutPickOrWithoutAskedCvv2ShowsMessageAndSendsNothing() throws Exception {
        saveCard("Mi Tarjeta", "4111111111111111", true);
        // Counted before the screen opens, so the final check proves that neither tap sent a
        // payment.
        int sent = server.getPayments().size();
        PaymentScreen screen = new PaymentScreen(context);

        screen.tap("btnPay2");
        // Paying with no row picked only shows this message and leaves the pay button enabled for
        // another try.
        assertEquals("Seleccione una tarjeta para realizar su pago", PaymentScreen.latestMessage());
        assertTrue(((View) screen.field("btnPay2")).isEnabled());

        pick(screen, 0);
        screen.tap("btnPay2");
        // Once a card that asks for CVV2 is picked, an empty CVV2 field blocks payment with this
        // message.
        assertEquals("Mandatory field", PaymentScreen.latestMessage());

        assertFalse(screen.activity.isFinishing());
        assertEquals(sent, server.getPayments().size());
    }

    @Test
    public void deletingPickedCardRemovesItFromServerAndList() throws Exception {
        saveCard("Mi Tarjeta", "4111111111111111", true);
        saveCard("Oficina", "4242424242424242", false);
        // With two saved cards at a limit of 2, the row for a different card is hidden.
        context.setMaxCardsPerToken(2);
        PaymentScreen screen = new PaymentScreen(context);
        assertFalse(screen.shown("newCardLayout"));

        pick(screen, 0);
        ((View) screen.row(0).getParent()).findViewById(10001).performClick();
        PaymentScreen.idle();
        assertEquals("Delete selected card?", PaymentScreen.latestMessage());
        PaymentScreen.answer(AlertDialog.BUTTON_POSITIVE);
        // The progress dialog closes once the DELETE request is answered, so the list is up to
        // date after this.
        PaymentScreen.waitUntil(() -> !screen.<ProgressDialog>field("progressDialog").isShowing());

        // A second DELETE for the same alias gets 404, which proves the first one removed it. The
        // server form-decodes the path, so "+" stands for the space in "Mi Tarjeta".
        assertEquals(404, http("DELETE", "/merchant/123/user/user7/alias/Mi+Tarjeta", null));
        CardListAdapter adapter = (CardListAdapter) screen.<ListView>field("lvPayment").getAdapter();
        assertEquals(1, adapter.getCount());
        assertEquals("Oficina - **4242", screen.row(0).getText().toString());
        assertFalse(screen.row(0).isChecked());
        // Removing the picked card also clears the selection, so no card counts as picked and no
        // CVV2 is asked for.
        assertEquals(ListView.INVALID_POSITION, adapter.getSelectedPosition());
        assertFalse(screen.shown("edtCVV2"));
        // One card is now below the limit of 2, so the row for a different card is back.
        assertTrue(screen.shown("newCardLayout"));
    }

    @Test
    public void differentCardRowOpensNewCardFormThatPays() throws Exception {
        saveCard("Oficina", "4242424242424242", false);
        PaymentScreen screen = new PaymentScreen(context);

        // Tapping this row switches from the saved-card list to the new-card form.
        screen.tap("newCardLayout");
        assertTrue(screen.shown("addPaymentLayout"));
        assertFalse(screen.shown("paymentListLayout"));

        // A number that passes the Luhn check, so the server accepts it as a sound card.
        screen.fillNewCard("4012888888881881");
        screen.payAndWait("btnPay");
        assertEquals(Activity.RESULT_OK, screen.resultCode());
        assertEquals("1881", screen.paymentInfo().getData().get("last4Digits"));
    }
}
