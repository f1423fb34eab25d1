package com.telrerix.eventsential.activity;

import com.telrerix.eventsential.greendao.Event;

/**
 * Base for activities that run in an event context: CONTEXT_INVALID is also set when the event
 * named by the ContextEventID extra is no longer stored. It need not be joined: the restricted-event
 * screens run for an event the user is still joining.
 */
public class EventBaseActivity extends BaseActivity {

    @Override
    protected void checkContext() {
        super.checkContext();
        long eventId = getIntent().getLongExtra("ContextEventID", 0);
        if (eventId != 0) {
            Event event = getApplicationManager().getDaoSession().getEventDao().load(eventId);
            if (event == null) CONTEXT_INVALID = true;
        }
    }
}
