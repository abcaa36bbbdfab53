package pe.com.zenroren.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import pe.com.zenroren.api.stub.PaymentApiServer;

/**
 * Drives ZenroRenPaymentActivity the way a merchant's app and its customer do: an Intent with the
 * configuration starts it, then views are typed into and tapped, and the result is read back.
 */
class PaymentScreen {

    static final String KEY = "pe.com.zenroren.lib.ZenroRenConfigurationContext";
    static final String ACCESS_KEY_ID = "merchant-key";
    static final String SECRET_ACCESS = "merchant-secret";
    static final String VISA = "4111111111111111";

    final ZenroRenPaymentActivity activity;

    /** A configuration for merchant 123, purchase 456, 25.50, pointing at the given server. */
    static ZenroRenConfigurationContext configuration(PaymentApiServer server) {
        ZenroRenConfigurationContext context = new ZenroRenConfigurationContext();
        context.setMerchantId("123");
        context.setTransactionId("456");
        context.setAmount(25.5);
        context.setLanguage(ZenroRenConfigurationContext.ZenroRenLanguage.ENGLISH);
        context.setEndPointURL(server == null ? "http://127.0.0.1:9" : server.getEndPointURL());
        context.setAccessKeyId(ACCESS_KEY_ID);
        context.setSecretAccess(SECRET_ACCESS);
        context.setMaxCardsPerToken(3);
        return context;
    }

    /** The Intent a merchant's app starts the screen with. */
    static Intent intent(ZenroRenConfigurationContext context) {
        return new Intent(RuntimeEnvironment.getApplication(), ZenroRenPaymentActivity.class).putExtra(KEY, context);
    }

    /** Starts the screen and waits until the saved-card lookup has chosen a panel. */
    PaymentScreen(ZenroRenConfigurationContext context) {
        this(Robolectric.buildActivity(ZenroRenPaymentActivity.class, intent(context)).setup().get());
    }

    /** Takes over a screen already started, once its lookup has chosen a panel. */
    PaymentScreen(ZenroRenPaymentActivity activity) {
        this.activity = activity;
        waitUntil(() -> shown("paymentListLayout") || shown("addPaymentLayout"));
    }

    /** A field of the screen: its views are looked up by the names the activity gives them. */
    @SuppressWarnings("unchecked")
    <T> T field(String field) {
        try {
            Field f = ZenroRenPaymentActivity.class.getDeclaredField(field);
            f.setAccessible(true);
            return (T) f.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    boolean shown(String field) {
        return ((View) field(field)).isShown();
    }

    String text(String field) {
        return ((TextView) field(field)).getText().toString();
    }

    /** Types the characters one by one, as a keyboard does. */
    void type(String field, String characters) {
        TextView textView = field(field);
        for (char c : characters.toCharArray()) {
            textView.getEditableText().append(c);
        }
    }

    void tap(String field) {
        assertTrue(field + " is shown", shown(field));
        ((View) field(field)).performClick();
        idle();
    }

    /** Fills the new-card form with a sound card. */
    void fillNewCard(String cardNumber) {
        type("edtCreditCard", cardNumber);
        type("edtExpireDate", "1231");
        type("edtCVV", "123");
        type("edtFirstName", "Ana");
        type("edtLastName", "Quispe");
        type("edtEmail", "ana@example.com");
    }

    /** Taps Pay and waits for the screen to finish with its result. */
    void payAndWait(String button) {
        tap(button);
        waitUntil(activity::isFinishing);
    }

    int resultCode() {
        return shadowOf(activity).getResultCode();
    }

    ZenroRenPaymentInfo paymentInfo() {
        return (ZenroRenPaymentInfo) shadowOf(activity).getResultIntent().getSerializableExtra(KEY);
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String latestMessage() {
        return String.valueOf(((ShadowAlertDialog) shadowOf(latestDialog())).getMessage());
    }

    static void answer(int button) {
        latestDialog().getButton(button).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the main looper until the condition holds; requests run on a background thread. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /** The radio button of the saved-card list's row at the given position. */
    RadioButton row(int position) {
        ListView list = field("lvPayment");
        return (RadioButton) list.getChildAt(position).findViewById(1000);
    }
}
