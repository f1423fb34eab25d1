/*
 * A mutable holder for an account's id, e-mail address and password, filled either through the
 * constructor or field by field with the setters.
 */
package com.telrerix.eventsential.model;

/**
 * The stored account: its id, e-mail address and password.
 */
public class ESAccountInfo {

    /**
     * This constructor leaves all three fields null until their setters are called.
     */
    public ESAccountInfo() {
    }

    public ESAccountInfo(String id, String email, String password) {
        this.id = id;
        this.email = email;
        this.password = password;
    }

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    private String email;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    private String password;

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
