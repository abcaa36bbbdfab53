/*
 * Collects one payment's fields through setters and turns them into the JSON request body. toJSON
 * builds the nested antifraud object first and then the top-level object. String fields go in with
 * putOpt, so a null one is dropped, while numeric and boolean fields go in with put and always
 * appear, as 0 or false when never set. The data map and the antifraud holder are created with the
 * object, and callers fill them in place through their getters.
 */
package pe.com.zenroren.api.tokenization.model;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A payment sent to the payment API, with a new card or with a saved card's alias. toJSON gives
 * the request body, one key a field; fields left unset are left out.
 */
public class CardTransactionRequest {

    private String merchantId;
    private String purchaseNumber;
    /**
     * ISO 4217 number taken from ZenroRenCurrency.getValue, e.g. 604 for PEN, as the new-card test
     * asserts.
     */
    private int currencyId;
    private double amount;
    private String externalTransactionId;
    private String comment;
    private String firstName;
    private String lastName;
    private String email;
    private String cardNumber;
    /**
     * The year travels as a full number; the tests' request carries 12 and 2031.
     */
    private int expirationMonth;
    private int expirationYear;
    /**
     * Held as an int, so the JSON carries it as a plain number with no leading zeros.
     */
    private int cvv2Code;
    /**
     * Set together with aliasName when the customer asks to remember the card; the remembered-card
     * test finds both in the sent body.
     */
    private boolean createAlias;
    private String aliasName;
    /**
     * Created with the object; toJSON always writes it, empty or not, as a nested "data" object.
     */
    private HashMap<String, String> data = new HashMap<>();
    private Antifraud antifraud = new Antifraud();

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setPurchaseNumber(String purchaseNumber) {
        this.purchaseNumber = purchaseNumber;
    }

    public void setCurrencyId(int currencyId) {
        this.currencyId = currencyId;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setExternalTransactionId(String externalTransactionId) {
        this.externalTransactionId = externalTransactionId;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setExpirationMonth(int expirationMonth) {
        this.expirationMonth = expirationMonth;
    }

    public void setExpirationYear(int expirationYear) {
        this.expirationYear = expirationYear;
    }

    public void setCvv2Code(int cvv2Code) {
        this.cvv2Code = cvv2Code;
    }

    public void setCreateAlias(boolean createAlias) {
        this.createAlias = createAlias;
    }

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    public HashMap<String, String> getData() {
        return data;
    }

    public Antifraud getAntifraud() {
        return antifraud;
    }

    /**
     * Returns the body as a compact string. The nested objects are built from the current map
     * contents at call time, so entries added after the call are not in the result.
     */
    public String toJSON() {
        try {
            // putOpt skips a null value; with no device fingerprint set, the "deviceFingerprintId"
            // key is simply absent.
            JSONObject jsonAntifraud = new JSONObject()
                    .putOpt("deviceFingerprintId", antifraud.getDeviceFingerprintId())
                    .putOpt("billTo_city", antifraud.getBillTo_city())
                    .putOpt("billTo_street1", antifraud.getBillTo_street1())
                    .putOpt("billTo_country", antifraud.getBillTo_country())
                    .putOpt("billTo_state", antifraud.getBillTo_state())
                    .putOpt("billTo_postalCode", antifraud.getBillTo_postalCode())
                    .put("merchantDefineData", new JSONObject(antifraud.getMerchantDefineData()));

            // A saved-card payment that never calls setCardNumber sends no "cardNumber" key, but
            // it still sends "expirationMonth": 0 and "cvv2Code": 0.
            return new JSONObject()
                    .putOpt("merchantId", merchantId)
                    .putOpt("purchaseNumber", purchaseNumber)
                    .put("currencyId", currencyId)
                    .put("amount", amount)
                    .putOpt("externalTransactionId", externalTransactionId)
                    .putOpt("comment", comment)
                    .putOpt("firstName", firstName)
                    .putOpt("lastName", lastName)
                    .putOpt("email", email)
                    .putOpt("cardNumber", cardNumber)
                    .put("expirationMonth", expirationMonth)
                    .put("expirationYear", expirationYear)
                    .put("cvv2Code", cvv2Code)
                    .put("createAlias", createAlias)
                    .putOpt("aliasName", aliasName)
                    .put("data", new JSONObject(data))
                    .put("antifraud", jsonAntifraud)
                    .toString();
        } catch (JSONException e) {
            // Only an amount that is not a finite number gets here.
            throw new IllegalArgumentException(e);
        }
    }
}
