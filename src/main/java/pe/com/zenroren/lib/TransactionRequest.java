/*
 * Mutable bean for a merchant transaction: merchant and transaction ids, the merchant's date and
 * time, an app value and a string-to-string data map. Only the data map starts non-null. setData
 * swaps in the caller's map, so a reference taken earlier from getData stops reflecting this
 * object.
 */
package pe.com.zenroren.lib;

import java.util.Date;
import java.util.HashMap;

public class TransactionRequest {

    private String merchantId;
    private String transactionId;
    private Date merchantDateTime;
    private String app;
    private HashMap<String, String> data = new HashMap<>();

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

    public Date getMerchantDateTime() {
        return merchantDateTime;
    }

    public void setMerchantDateTime(Date merchantDateTime) {
        this.merchantDateTime = merchantDateTime;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public HashMap<String, String> getData() {
        return data;
    }

    public void setData(HashMap<String, String> data) {
        this.data = data;
    }
}
