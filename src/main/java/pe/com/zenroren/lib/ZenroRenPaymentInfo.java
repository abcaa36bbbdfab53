/*
 * Serializable result the library hands back to the merchant's app. The tests show RESULT_OK with
 * paymentStatus "0" on success. A declined payment cancels with the API's error code as text and
 * its message as paymentDescription. A server that cannot be reached cancels with "-1", while the
 * customer names still come back filled.
 */
package pe.com.zenroren.lib;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The result handed back to the merchant's app, under the extra key
 * "pe.com.zenroren.lib.ZenroRenConfigurationContext". paymentStatus is the API's error code as
 * text, "0" on success.
 */
public class ZenroRenPaymentInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String transactionId;
    private String transactionDate;
    private String paymentStatus;
    private String paymentDescription;
    private String firstName;
    private String lastName;
    private String email;
    /**
     * Created with the object and filled in place, as there is no setter; it carries response
     * values such as purchaseNumber and last4Digits.
     */
    private HashMap<String, String> data = new HashMap<>();

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(String transactionDate) {
        this.transactionDate = transactionDate;
    }

    public String getPaymentStatus() {
        return paymentStatus;
    }

    public void setPaymentStatus(String paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    public String getPaymentDescription() {
        return paymentDescription;
    }

    public void setPaymentDescription(String paymentDescription) {
        this.paymentDescription = paymentDescription;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public HashMap<String, String> getData() {
        return data;
    }
}
