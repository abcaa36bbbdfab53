/*
 * A runnable example that drives one whole card payment inside Robolectric. main runs this class's
 * single test through JUnitCore and turns the outcome into the process exit code. In the test, the
 * checkout activity packs a configuration into an intent and starts the library's payment activity
 * for a result. The test builds that activity from the captured intent, types card details into
 * the shown form, taps Pay and waits for it to finish. It then feeds the result code and intent
 * back to the checkout, whose onActivityResult prints the returned payment info. The server is
 * stopped in finally, whatever the test's outcome.
 */
package pe.com.zenroren.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pe.com.zenroren.api.stub.PaymentApiServer;
import pe.com.zenroren.lib.ZenroRenConfigurationContext;
import pe.com.zenroren.lib.ZenroRenPaymentActivity;
import pe.com.zenroren.lib.ZenroRenPaymentInfo;

/**
 * Example: a merchant's app takes a card payment with the library. Robolectric is the Android
 * host, started through its JUnit runner, and the payment API stand-in is the server. The checkout
 * screen starts ZenroRenPaymentActivity for a result, a customer fills the new-card form and
 * presses Pay, and the checkout prints what comes back.
 *
 * Run it with: mvn -q -Pexample test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class MerchantApp {

    /**
     * One key serves both directions: the configuration goes in under it and the payment info
     * comes back under it, matching the key named in both library classes' docs.
     */
    private static final String KEY = "pe.com.zenroren.lib.ZenroRenConfigurationContext";

    /** The merchant's checkout screen. */
    public static class CheckoutActivity extends Activity {

        /**
         * Request code given to startActivityForResult; onActivityResult reads the payment info
         * only when this code comes back.
         */
        private static final int PAYMENT = 1;

        /**
         * The endpoint comes from the caller so the library talks to the server the test started,
         * and the access key pair matches the pair that server was built with. The amount 49.90 is
         * in PEN, which the currency enum turns into currencyId 604.
         */
        void pay(String endPointURL) {
            ZenroRenConfigurationContext context = new ZenroRenConfigurationContext();
            context.setMerchantId("123");
            context.setTransactionId("1001");
            context.setAmount(49.90);
            context.setCurrency(ZenroRenConfigurationContext.ZenroRenCurrency.PEN);
            context.setLanguage(ZenroRenConfigurationContext.ZenroRenLanguage.ENGLISH);
            context.setEndPointURL(endPointURL);
            context.setAccessKeyId("merchant-key");
            context.setSecretAccess("merchant-secret");
            context.setCustomerFirstName("Ana");
            context.setCustomerLastName("Quispe");
            context.setCustomerEmail("ana@example.com");

            // Explicit intent naming the library's activity; the configuration rides along as a
            // Serializable extra.
            Intent intent = new Intent(this, ZenroRenPaymentActivity.class);
            intent.putExtra(KEY, context);
            startActivityForResult(intent, PAYMENT);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Printed before the request-code check, so every result reaching this method is
            // logged, including a cancel without data.
            System.out.println("result code: " + (resultCode == RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED"));

            // A cancel with no result intent leaves data null, and only the result code is
            // printed.
            if (requestCode == PAYMENT && data != null) {
                ZenroRenPaymentInfo info = (ZenroRenPaymentInfo) data.getSerializableExtra(KEY);
                System.out.println("transaction: " + info.getTransactionId() + " at " + info.getTransactionDate());
                System.out.println("status: " + info.getPaymentStatus() + " " + info.getPaymentDescription());
                System.out.println("customer: " + info.getFirstName() + " " + info.getLastName() + " <" + info.getEmail() + ">");
                System.out.println("data: " + info.getData());
            }
        }
    }

    /**
     * Exit code 0 only when every test in the class passed; each failure's stack trace goes to
     * standard error first.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(MerchantApp.class);

        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void payWithNewCard() throws Exception {
        PaymentApiServer server = new PaymentApiServer("merchant-key", "merchant-secret");

        try {
            // setup() takes the activity through create, start and resume, so it is live before it
            // starts another activity.
            CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class).setup().get();
            checkout.pay(server.getEndPointURL());
            // Robolectric records a started activity instead of launching it, so the test takes
            // the recorded intent and builds the payment activity from it itself.
            Intent started = shadowOf(checkout).getNextStartedActivityForResult().intent;
            ZenroRenPaymentActivity payment = Robolectric.buildActivity(ZenroRenPaymentActivity.class, started).setup().get();
            View screen = payment.getWindow().getDecorView();
            // The Pay button may only appear after posted work on the main looper runs, so the
            // test waits until find sees it.
            waitFor(() -> find(screen, "Pay") != null);

            // The customer types the card; name and email come prefilled from the configuration.
            type(find(screen, "Card Number"), "4111111111111111");
            // Typed as four digits with no slash (month 12, year 30); the expiry field inserts the
            // slash itself as the characters arrive.
            type(find(screen, "Expiration"), "1230");
            type(find(screen, "CVV2"), "123");
            find(screen, "Pay").performClick();
            // waitFor keeps idling the main looper, so the work posted when the response arrives
            // can run and end in finish().
            waitFor(payment::isFinishing);

            // Robolectric does not route the payment activity's result back, so the test hands the
            // result code and intent to the checkout by hand, matched to the original request by
            // the started intent.
            shadowOf(checkout).receiveResult(started, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        } finally {
            // Stopped even when a step above throws.
            server.stop();
        }
    }

    /** The shown view whose text or hint is the given one. */
    private static TextView find(View view, String text) {
        // Depth-first, pre-order search that returns the first match. Only views with isShown()
        // count, so fields in hidden layouts are skipped. A view matches on its text or, when
        // present, its hint, because an empty input field shows only its hint, such as "Card
        // Number".
        if (view instanceof TextView && view.isShown()) {
            TextView textView = (TextView) view;
            if (text.equals(textView.getText().toString()) || (textView.getHint() != null && text.equals(textView.getHint().toString()))) {
                return textView;
            }
        }
        // Recurse into each child in index order; the first non-null hit ends the search.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // null means not found; waitFor treats that as "not ready yet".
        return null;
    }

    /**
     * Appends one character at a time, as a keyboard would, so text watchers that reformat the
     * field see each keystroke; "123456789" ends up shown as "1234 5678 9".
     */
    private static void type(TextView field, String characters) {
        for (char c : characters.toCharArray()) {
            field.getEditableText().append(c);
        }
    }

    /**
     * Polls for at most 10 seconds of wall-clock time. Each round advances the main looper by 20
     * ms of virtual time and sleeps 10 ms of real time, so work on other threads, such as the HTTP
     * call, can make progress. On timeout it returns quietly, and the caller's next step fails
     * instead.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }
}
