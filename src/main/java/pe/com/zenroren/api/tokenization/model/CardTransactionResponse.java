package pe.com.zenroren.api.tokenization.model;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payment API's answer to a payment. errorCode 0 is a payment made; a body without an
 * errorCode, or one that is no JSON, keeps -1 and its parse error as the message. A payment that
 * reached no server gets -1 and the I/O error.
 */
public class CardTransactionResponse {

    private String transactionUUID;
    private String transactionDateTime;
    private int errorCode = -1;
    private String errorMessage;
    private HashMap<String, String> data = new HashMap<>();

    public CardTransactionResponse(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public CardTransactionResponse(String json) {
        try {
            JSONObject object = new JSONObject(json);
            this.errorCode = object.getInt("errorCode");
            this.errorMessage = object.optString("errorMessage", null);
            this.transactionUUID = object.optString("transactionUUID", null);
            this.transactionDateTime = object.optString("transactionDateTime", null);
            JSONObject dataObj = object.optJSONObject("data");

            if (dataObj != null) {
                for (Iterator<String> iterator = dataObj.keys(); iterator.hasNext(); ) {
                    String key = iterator.next();
                    data.put(key, dataObj.getString(key));
                }
            }
        } catch (JSONException e) {
            this.errorMessage = e.getMessage();
        }
    }

    public String getTransactionUUID() {
        return transactionUUID;
    }

    public String getTransactionDateTime() {
        return transactionDateTime;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public HashMap<String, String> getData() {
        return data;
    }
}
