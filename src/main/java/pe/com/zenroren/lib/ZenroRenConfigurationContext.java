/*
 * Serializable settings the merchant's app builds before starting the payment activity: ids,
 * amount, currency and language, customer details, the endpoint with its key pair, and an optional
 * user token. Serializable lets it cross to the library's activity as an intent extra; every field
 * is a primitive, String, enum or HashMap. The tests show that without a user token the screen
 * opens the new-card form and with one it lists saved cards. merchantId and transactionId must be
 * one to nine digits, or opening the screen fails with "Invalid params format".
 */
package pe.com.zenroren.lib;

import java.io.Serializable;
import java.util.HashMap;

/**
 * What the merchant's app passes to ZenroRenPaymentActivity under the extra key
 * "pe.com.zenroren.lib.ZenroRenConfigurationContext".
 */
public class ZenroRenConfigurationContext implements Serializable {

    /**
     * Fixed version id, so an instance serialized into an intent and the class reading it back
     * agree while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * DEFAULT follows the device locale; with es-PE the Pay button reads "Pagar".
     */
    public enum ZenroRenLanguage {
        DEFAULT, SPANISH, ENGLISH
    }

    /**
     * The value is the currencyId sent to the payment API, the ISO 4217 number.
     */
    public enum ZenroRenCurrency {
        /**
         * The number is what goes into the request's currencyId; PEN shows as "S/." and USD as
         * "US$" in the screen's total.
         */
        PEN(604), USD(840);

        private final int value;

        ZenroRenCurrency(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private ZenroRenLanguage language;
    private ZenroRenCurrency currency;
    private boolean testing;
    private String merchantId;
    private String transactionId;
    /**
     * Shown in the total with two decimals, e.g. 25.50; an amount of 0 is declined by the server
     * in the tests with "Invalid amount".
     */
    private double amount;
    private String externalTransactionId;
    private String comment;
    /**
     * Created with the object; its entries end up in the request's antifraud merchantDefineData,
     * e.g. key MDD1 with value "web". setMerchantDefinedData replaces the map rather than merging.
     */
    private HashMap<String, String> merchantDefinedData = new HashMap<>();
    /**
     * The three customer fields prefill the new-card form and come back in the payment info, even
     * when the server cannot be reached.
     */
    private String customerFirstName;
    private String customerLastName;
    private String customerEmail;
    private String endPointURL;
    /**
     * When set, a card the customer chooses to remember is saved under this token and listed the
     * next time the screen opens with it.
     */
    private String userTokenId;
    /**
     * This key pair must be the pair the payment server expects.
     */
    private String accessKeyId;
    private String secretAccess;
    private int maxCardsPerToken;

    public ZenroRenLanguage getLanguage() {
        return language;
    }

    public void setLanguage(ZenroRenLanguage language) {
        this.language = language;
    }

    public ZenroRenCurrency getCurrency() {
        return currency;
    }

    public void setCurrency(ZenroRenCurrency currency) {
        this.currency = currency;
    }

    public boolean isTesting() {
        return testing;
    }

    public void setTesting(boolean testing) {
        this.testing = testing;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getExternalTransactionId() {
        return externalTransactionId;
    }

    public void setExternalTransactionId(String externalTransactionId) {
        this.externalTransactionId = externalTransactionId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public HashMap<String, String> getMerchantDefinedData() {
        return merchantDefinedData;
    }

    public void setMerchantDefinedData(HashMap<String, String> merchantDefinedData) {
        this.merchantDefinedData = merchantDefinedData;
    }

    public String getCustomerFirstName() {
        return customerFirstName;
    }

    public void setCustomerFirstName(String customerFirstName) {
        this.customerFirstName = customerFirstName;
    }

    public String getCustomerLastName() {
        return customerLastName;
    }

    public void setCustomerLastName(String customerLastName) {
        this.customerLastName = customerLastName;
    }

    public String getCustomerEmail() {
        return customerEmail;
    }

    public void setCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
    }

    public String getEndPointURL() {
        return endPointURL;
    }

    public void setEndPointURL(String endPointURL) {
        this.endPointURL = endPointURL;
    }

    public String getUserTokenId() {
        return userTokenId;
    }

    public void setUserTokenId(String userTokenId) {
        this.userTokenId = userTokenId;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public String getSecretAccess() {
        return secretAccess;
    }

    public void setSecretAccess(String secretAccess) {
        this.secretAccess = secretAccess;
    }

    public int getMaxCardsPerToken() {
        return maxCardsPerToken;
    }

    public void setMaxCardsPerToken(int maxCardsPerToken) {
        this.maxCardsPerToken = maxCardsPerToken;
    }
}
