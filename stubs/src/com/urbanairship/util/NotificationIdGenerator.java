// Stand-in for Urban Airship's NotificationIdGenerator: hands out increasing notification ids.
package com.urbanairship.util;

public class NotificationIdGenerator {

    private static int nextId = 1000;

    public static synchronized int nextID() {
        // Never wraps, unlike Urban Airship's.
        return nextId++;
    }
}
