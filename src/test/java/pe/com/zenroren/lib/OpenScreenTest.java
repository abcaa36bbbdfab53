/*
 * Robolectric tests of how the payment screen opens and behaves before any payment: which layout
 * shows, the total in the chosen currency and language, id checks, rebuilding after recreation,
 * the close confirmation, the CVV2 help icon and input formatting. None of them contacts a server,
 * so each configuration is built with null. The default locale is saved when each test instance is
 * created and restored after each test, because one test changes it for the whole process.
 */
package pe.com.zenroren.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import pe.com.zenroren.lib.ZenroRenConfigurationContext.ZenroRenCurrency;
import pe.com.zenroren.lib.ZenroRenConfigurationContext.ZenroRenLanguage;

@RunWith(RobolectricTestRunner.class)
public class OpenScreenTest {

    /**
     * JUnit creates a new instance for each test, so this always holds the locale from before that
     * test.
     */
    private final Locale deviceLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(deviceLocale);
    }

    @Test
    public void withoutUserTokenOpensNewCardFormWithTotalInCurrencyAndLanguage() {
        ZenroRenConfigurationContext context = PaymentScreen.configuration(null);
        context.setCurrency(ZenroRenCurrency.USD);
        PaymentScreen screen = new PaymentScreen(context);

        assertTrue(screen.shown("addPaymentLayout"));
        assertFalse(screen.shown("paymentListLayout"));
        // The currency symbol is followed by the amount padded to a fixed width; the exact spacing
        // is asserted.
        assertEquals("Total: US$            25.50", screen.text("txtTotal"));
        assertEquals("Card Number", ((EditText) screen.field("edtCreditCard")).getHint().toString());
    }

    @Test
    public void defaultLanguageFollowsDeviceLocaleAndCurrencyDefaultsToPen() {
        // Set before the screen is built, because DEFAULT reads the locale when the screen opens.
        Locale.setDefault(new Locale("es", "PE"));
        ZenroRenConfigurationContext context = PaymentScreen.configuration(null);
        context.setLanguage(ZenroRenLanguage.DEFAULT);
        PaymentScreen screen = new PaymentScreen(context);

        assertEquals("Total: S/.            25.50", screen.text("txtTotal"));
        assertEquals("Pagar", screen.text("btnPay"));
    }

    @Test
    public void idsOfOneToNineDigitsOnly() {
        ZenroRenConfigurationContext context = PaymentScreen.configuration(null);
        context.setMerchantId("1234567890");
        assertEquals("Invalid params format",
                assertThrows(RuntimeException.class, () -> new PaymentScreen(context)).getMessage());

        context.setMerchantId("123456789");
        context.setTransactionId("12a");
        assertEquals("Invalid params format",
                assertThrows(RuntimeException.class, () -> new PaymentScreen(context)).getMessage());
    }

    @Test
    public void recreatedScreenIsBuiltAgain() {
        // Built through a controller so the same activity can be recreated; recreate destroys it
        // and builds a new one from the same intent.
        ActivityController<ZenroRenPaymentActivity> controller = Robolectric.buildActivity(ZenroRenPaymentActivity.class,
                PaymentScreen.intent(PaymentScreen.configuration(null))).setup();
        new PaymentScreen(controller.get());

        // The rebuilt screen must show the form and its English labels again.
        PaymentScreen recreated = new PaymentScreen(controller.recreate().get());
        assertTrue(recreated.shown("addPaymentLayout"));
        assertEquals("Pay", recreated.text("btnPay"));
    }

    @Test
    public void closeAsksFirstAndYesCancelsWithoutData() {
        PaymentScreen screen = new PaymentScreen(PaymentScreen.configuration(null));

        // The close icon and the back button ask the same question; the negative answer leaves the
        // screen open.
        screen.tap("imvClose");
        assertEquals("Cancel payment?", PaymentScreen.latestMessage());
        PaymentScreen.answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(screen.activity.isFinishing());

        screen.activity.onBackPressed();
        PaymentScreen.answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, screen.resultCode());
        // Cancelling sends no result intent, so the merchant's onActivityResult gets null data.
        assertNull(shadowOf(screen.activity).getResultIntent());
    }

    @Test
    public void tapOnCvv2QuestionIconOpensHelpPicture() {
        PaymentScreen screen = new PaymentScreen(PaymentScreen.configuration(null));
        EditText cvv = screen.field("edtCVV");
        // A width above zero shows that layout has run, so the touch below lands inside the field.
        assertTrue(cvv.getWidth() > 0);

        long now = SystemClock.uptimeMillis();
        // A release two pixels from the right edge, near the top, hits the question icon drawn at
        // the field's end; idle then lets the dialog show.
        cvv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, cvv.getWidth() - 2, 5, 0));
        PaymentScreen.idle();

        AlertDialog help = PaymentScreen.latestDialog();
        assertTrue(help.isShowing());
        assertEquals("Card Verification Value (CVV2)", ((ShadowAlertDialog) shadowOf(help)).getTitle().toString());
    }

    @Test
    public void cardNumberGroupedInFoursAndExpiryGetsItsSlash() {
        // Card digits are grouped in fours with spaces, and a slash goes in after the two month
        // digits; "123456789" becomes "1234 5678 9" and "1229" becomes "12/29".
        PaymentScreen screen = new PaymentScreen(PaymentScreen.configuration(null));

        screen.type("edtCreditCard", "123456789");
        screen.type("edtExpireDate", "1229");

        assertEquals("1234 5678 9", screen.text("edtCreditCard"));
        assertEquals("12/29", screen.text("edtExpireDate"));
    }
}
