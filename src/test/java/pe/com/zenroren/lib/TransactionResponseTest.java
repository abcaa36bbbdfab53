/*
 * Checks that TransactionResponse reads every member of a JSON answer, fills in an empty data map
 * when data is absent, and throws IllegalArgumentException for a missing key or a date in another
 * format. It also checks that CardTransactionResponse turns a body that is not JSON into a failure
 * with an error code and empty data, instead of throwing.
 */
package pe.com.zenroren.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pe.com.zenroren.api.tokenization.model.CardTransactionResponse;

@RunWith(RobolectricTestRunner.class)
public class TransactionResponseTest {

    /**
     * The %s slot sits after app. Formatting with "" gives a body without data, while a
     * leading-comma member such as data adds one.
     */
    private static final String BODY = "{\"uuid\":\"9b2f\",\"ecoreDateTime\":\"2026-12-17T10:00:00.0000-0500\","
            + "\"responseCode\":0,\"merchantId\":\"123\",\"transactionId\":\"456\","
            + "\"merchantDateTime\":\"2026-12-17T09:59:58.0000-0500\",\"app\":\"shop\"%s}";

    @Test
    public void readsEveryFieldOfTheBody() {
        TransactionResponse response = new TransactionResponse(String.format(BODY, ",\"data\":{\"card\":\"1111\"}"));

        assertEquals("9b2f", response.getUuid());
        // 10:00 at offset -0500 is 15:00 UTC on 2026-12-17, which is 1797519600000 ms. The
        // merchant time two seconds earlier gives 1797519598000.
        assertEquals(new Date(1797519600000L), response.getEcoreDateTime());
        assertEquals(0, response.getResponseCode());
        assertEquals("123", response.getMerchantId());
        assertEquals("456", response.getTransactionId());
        assertEquals(new Date(1797519598000L), response.getMerchantDateTime());
        assertEquals("shop", response.getApp());
        assertEquals("1111", response.getData().get("card"));
    }

    @Test
    public void dataIsEmptyWhenAbsent() {
        // A missing data key gives an empty map, not null.
        assertTrue(new TransactionResponse(String.format(BODY, "")).getData().isEmpty());
    }

    @Test
    public void bodyWithMissingKeyOrOtherDateFormatThrows() {
        // Every other key is still present, so the missing app alone causes the throw.
        String noApp = String.format(BODY, "").replace(",\"app\":\"shop\"", "");
        assertThrows(IllegalArgumentException.class, () -> new TransactionResponse(noApp));

        // Only the date form changes, to a colon offset with no fraction. The throw shows the
        // parser accepts just the four-digit-fraction, colonless-offset form used in BODY.
        String isoDate = String.format(BODY, "").replace("10:00:00.0000-0500", "10:00:00-05:00");
        assertThrows(IllegalArgumentException.class, () -> new TransactionResponse(isoDate));
    }

    @Test
    public void paymentAnswerThatIsNoJsonIsNoSuccess() {
        // Something like a gateway's HTML error page. The constructor must not throw on it, and a
        // nonzero error code marks it as not approved.
        CardTransactionResponse response = new CardTransactionResponse("<html>Bad Gateway</html>");

        assertNotEquals(0, response.getErrorCode());
        assertTrue(response.getData().isEmpty());
    }
}
