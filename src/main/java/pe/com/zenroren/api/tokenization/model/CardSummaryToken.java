package pe.com.zenroren.api.tokenization.model;

/**
 * A saved card as the user lookup lists it: its alias, the last four digits of its number, its
 * token and whether a payment with it asks for the CVV2.
 */
public class CardSummaryToken {

    private String alias;
    private String last4Digits;
    private String cardTokenId;
    private boolean requestCVV2Active;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getLast4Digits() {
        return last4Digits;
    }

    public void setLast4Digits(String last4Digits) {
        this.last4Digits = last4Digits;
    }

    public String getCardTokenId() {
        return cardTokenId;
    }

    public void setCardTokenId(String cardTokenId) {
        this.cardTokenId = cardTokenId;
    }

    public boolean isRequestCVV2Active() {
        return requestCVV2Active;
    }

    public void setRequestCVV2Active(boolean requestCVV2Active) {
        this.requestCVV2Active = requestCVV2Active;
    }
}
