/*
 * Exposes the app's C2D_MESSAGE permission name as a compile-time constant.
 */
package com.telrerix.eventsential;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.telrerix.eventsential.branded.smfm.permission.C2D_MESSAGE";
    }
}
