/*
 * Mutable holder of antifraud values. CardTransactionRequest owns one instance and copies each
 * getter into the nested "antifraud" object of its JSON body, where a null bill-to field is left
 * out. merchantDefineData has no setter; callers fill it through the returned reference, and an
 * empty map still goes out as an empty object.
 */
package pe.com.zenroren.api.tokenization.model;

import java.util.HashMap;

/**
 * Antifraud data of a payment: the device fingerprint from profiling, the bill-to address and the
 * merchant-defined entries.
 */
public class Antifraud {

    private String deviceFingerprintId;
    private String billTo_city;
    private String billTo_street1;
    private String billTo_country;
    private String billTo_state;
    private String billTo_postalCode;
    /**
     * Created with the object, so the getter never returns null and toJSON can wrap it without a
     * check.
     */
    private HashMap<String, String> merchantDefineData = new HashMap<>();

    public String getDeviceFingerprintId() {
        return deviceFingerprintId;
    }

    public void setDeviceFingerprintId(String deviceFingerprintId) {
        this.deviceFingerprintId = deviceFingerprintId;
    }

    public String getBillTo_city() {
        return billTo_city;
    }

    public void setBillTo_city(String billTo_city) {
        this.billTo_city = billTo_city;
    }

    public String getBillTo_street1() {
        return billTo_street1;
    }

    public void setBillTo_street1(String billTo_street1) {
        this.billTo_street1 = billTo_street1;
    }

    public String getBillTo_country() {
        return billTo_country;
    }

    public void setBillTo_country(String billTo_country) {
        this.billTo_country = billTo_country;
    }

    public String getBillTo_state() {
        return billTo_state;
    }

    public void setBillTo_state(String billTo_state) {
        this.billTo_state = billTo_state;
    }

    public String getBillTo_postalCode() {
        return billTo_postalCode;
    }

    public void setBillTo_postalCode(String billTo_postalCode) {
        this.billTo_postalCode = billTo_postalCode;
    }

    public HashMap<String, String> getMerchantDefineData() {
        return merchantDefineData;
    }
}
