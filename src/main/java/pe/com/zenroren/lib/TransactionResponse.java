/*
 * Builds a transaction response from a JSON string. The constructor reads the response's own uuid,
 * ecore timestamp and response code, then fills the merchant id, transaction id, merchant
 * timestamp, app and data map through setters inherited from TransactionRequest. Both timestamps
 * are parsed with one shared pattern. responseMessage is never read from the JSON and changes only
 * through its setter.
 */
package pe.com.zenroren.lib;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionResponse extends TransactionRequest {

    private String uuid;
    private Date ecoreDateTime;
    private int responseCode;
    private String responseMessage;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Date getEcoreDateTime() {
        return ecoreDateTime;
    }

    public void setEcoreDateTime(Date ecoreDateTime) {
        this.ecoreDateTime = ecoreDateTime;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public TransactionResponse(String json) {
        super();
        // A missing key or unparseable date stops the parse with an IllegalArgumentException.
        try {
            JSONObject object = new JSONObject(json);
            this.setUuid(object.getString("uuid"));

            // Both timestamps need a fraction and a numeric zone such as +0000. The fraction
            // digits are read as a count of milliseconds, so .1234 adds 1234 ms (1.234 seconds),
            // not 0.1234 seconds.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSSSZ", Locale.US);

            this.setEcoreDateTime(sdf.parse(object.getString("ecoreDateTime")));
            this.setResponseCode(object.getInt("responseCode"));
            this.setMerchantId(object.getString("merchantId"));
            this.setTransactionId(object.getString("transactionId"));
            this.setMerchantDateTime(sdf.parse(object.getString("merchantDateTime")));
            this.setApp(object.getString("app"));
            // optJSONObject yields null when "data" is absent or not an object, so the request
            // then gets an empty map rather than null.
            JSONObject dataObj = object.optJSONObject("data");

            HashMap<String, String> data = new HashMap<>();
            if (dataObj != null) {
                Iterator<String> iterator = dataObj.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = dataObj.getString(key);
                    data.put(key, value);
                }
            }
            this.setData(data);
        } catch (JSONException e) {
            // The original exception is kept as the cause, so callers see only the unchecked type
            // but can still inspect the JSON or date failure.
            throw new IllegalArgumentException(e);
        } catch (ParseException pe) {
            throw new IllegalArgumentException(pe);
        }
    }
}
