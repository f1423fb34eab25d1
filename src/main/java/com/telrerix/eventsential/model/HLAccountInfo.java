/*
 * Holds a user name and password, set once in the constructor, and checks that both are filled in.
 */
package com.telrerix.eventsential.model;

import android.text.TextUtils;

/**
 * A HigherLogic user name and password.
 */
public class HLAccountInfo {
    private String username;
    private String password;

    public HLAccountInfo(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Both the user name and the password must be given.
     */
    public boolean isValid() {
        // Null and "" both count as missing. For example, ("user", "") gives false and ("user",
        // "pw") gives true.
        return !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password);
    }
}
