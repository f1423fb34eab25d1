/*
 * An immutable pair of an address string and its verification flag; both are fixed by the
 * constructor.
 */
package com.telrerix.eventsential.model;

/**
 * One e-mail address of the account and whether it has been verified.
 */
public class ESEmailAddress {
    /**
     * Neither field has a setter, so a change in verification needs a new object.
     */
    private String emailAddress;
    private boolean verified;

    public ESEmailAddress(String emailAddress, boolean verified) {
        this.emailAddress = emailAddress;
        this.verified = verified;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public boolean isVerified() {
        return verified;
    }
}
