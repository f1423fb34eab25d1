// Stand-in for Urban Airship's NamedUser: keeps the named user id the app sets (null clears it).
package com.urbanairship.push;

public class NamedUser {

    private String id;

    public void setId(String id) {
        // Stored untrimmed, unlike Urban Airship.
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
