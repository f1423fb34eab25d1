/*
 * Orders a mixed list of Session and Appointment items by start time and breaks ties by trimmed
 * name, ignoring case. Both arguments must be one of these two types, with a non-null start time
 * and name, because the date and title are read without null checks.
 */
package com.telrerix.eventsential.util;

import com.telrerix.eventsential.greendao.Appointment;
import com.telrerix.eventsential.greendao.Session;

import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class ScheduleItemsComparator implements Comparator<Object> {
    @Override
    public int compare(Object lhs, Object rhs) {
        Date lhsDate = null, rhsDate = null;
        String lhsTitle = null, rhsTitle = null;

        if (lhs instanceof Session) {
            lhsDate = ((Session) lhs).getStartTime();
            lhsTitle = ((Session) lhs).getName().trim().toLowerCase(Locale.getDefault());
        } else if (lhs instanceof Appointment) {
            lhsDate = ((Appointment) lhs).getStartTime();
            lhsTitle = ((Appointment) lhs).getName().trim().toLowerCase(Locale.getDefault());
        }
        if (rhs instanceof Session) {
            rhsDate = ((Session) rhs).getStartTime();
            rhsTitle = ((Session) rhs).getName().trim().toLowerCase(Locale.getDefault());
        } else if (rhs instanceof Appointment) {
            rhsDate = ((Appointment) rhs).getStartTime();
            rhsTitle = ((Appointment) rhs).getName().trim().toLowerCase(Locale.getDefault());
        }
        // Example: two items that both start at 09:00, named " Keynote" and "agenda", compare as
        // "keynote" against "agenda", so agenda sorts first.
        if (lhsDate.equals(rhsDate)) {
            return lhsTitle.compareToIgnoreCase(rhsTitle);
        }
        return lhsDate.compareTo(rhsDate);
    }
};
