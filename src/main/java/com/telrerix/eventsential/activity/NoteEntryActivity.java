package com.telrerix.eventsential.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.greendao.Exhibitor;
import com.telrerix.eventsential.greendao.Session;

/**
 * Edits the notes of the session given by the "SessionID" extra, or of the exhibitor given by
 * "ExhibitorID". As in the detail screens' inline editors, changed notes are saved when the
 * screen pauses.
 */
public class NoteEntryActivity extends BaseActivity {

    private long sessionId = 0;
    private long exhibitorId = 0;
    private EditText notes;
    private boolean userHasChangedNotes = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (CONTEXT_INVALID) {
            finish();
            return;
        }

        setContentView(R.layout.activity_note_entry);

        sessionId = getIntent().getLongExtra("SessionID", 0);
        exhibitorId = getIntent().getLongExtra("ExhibitorID", 0);

        ActionBar actionBar = setUpActionBar((Toolbar) findViewById(R.id.toolbar), getBrandingColor(), false);
        notes = (EditText) findViewById(R.id.notes);

        String name;
        String currentNotes;
        if (sessionId > 0) {
            Session session = getApplicationManager().getDaoSession().getSessionDao().load(sessionId);
            name = session != null ? session.getName() : null;
            currentNotes = session != null ? session.getNotes() : null;
        } else {
            Exhibitor exhibitor = getApplicationManager().getDaoSession().getExhibitorDao().load(exhibitorId);
            name = exhibitor != null ? exhibitor.getName() : null;
            currentNotes = exhibitor != null ? exhibitor.getNotes() : null;
        }
        if (name == null) {
            Toast.makeText(this, R.string.ErrorUnableToLoadItem, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if (actionBar != null) actionBar.setTitle(name);
        notes.setText(currentNotes);
        notes.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                userHasChangedNotes = true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (CONTEXT_INVALID) {
            finish();
            return;
        }
    }

    @Override
    protected void onPause() {
        saveNotesIfNecessary();
        super.onPause();
    }

    private void saveNotesIfNecessary() {
        if (!userHasChangedNotes) return;
        if (sessionId > 0) {
            Session session = getApplicationManager().getDaoSession().getSessionDao().load(sessionId);
            if (session != null) {
                session.setNotes(notes.getText().toString());
                getApplicationManager().getDaoSession().getSessionDao().update(session);
            }
        } else {
            Exhibitor exhibitor = getApplicationManager().getDaoSession().getExhibitorDao().load(exhibitorId);
            if (exhibitor != null) {
                exhibitor.setNotes(notes.getText().toString());
                getApplicationManager().getDaoSession().getExhibitorDao().update(exhibitor);
            }
        }
        userHasChangedNotes = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
