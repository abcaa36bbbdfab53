/*
 * Plain holder for a user token record: its id, the customer's names and email, and the summaries
 * of the cards saved under it. The alias list has no default, so getAliases returns null until
 * setAliases runs, and the setter keeps the caller's list itself.
 */
package pe.com.zenroren.api.tokenization.model;

import java.util.ArrayList;

/**
 * A user of the payment API with the cards saved under their token.
 */
public class UserToken {

    private String userTokenId;
    private String firstName;
    private String lastName;
    private String email;
    private ArrayList<CardSummaryToken> aliases;

    public String getUserTokenId() {
        return userTokenId;
    }

    public void setUserTokenId(String userTokenId) {
        this.userTokenId = userTokenId;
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

    public ArrayList<CardSummaryToken> getAliases() {
        return aliases;
    }

    public void setAliases(ArrayList<CardSummaryToken> aliases) {
        this.aliases = aliases;
    }
}
