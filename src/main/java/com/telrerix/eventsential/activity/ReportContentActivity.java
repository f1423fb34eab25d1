/*
 * Lets the user report a timeline post or comment and optionally mute its author. onCreate reads
 * the item id, content type, author id and name from the intent, and closes at once if the id or
 * type is missing. It then looks up the social participation record for the selected event to
 * choose between the report form and a mute-only view. The submit click collects the checked
 * reason and calls sendReport, which mutes and, for an approved participant, starts
 * SendReportTask. That task shows a loading dialog, calls the account manager in the background,
 * and on success marks the item and its snapshot copies as reported before finishing.
 */
package com.telrerix.eventsential.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.NetworkResponse;
import com.telrerix.eventsential.dialog.LoadingDialogFragment;
import com.telrerix.eventsential.greendao.SocialParticipation;
import com.telrerix.eventsential.greendao.TimelineComment;
import com.telrerix.eventsential.greendao.TimelinePost;
import com.telrerix.eventsential.greendao.TimelineSnapshotComment;
import com.telrerix.eventsential.greendao.TimelineSnapshotPost;
import com.telrerix.eventsential.greendao.dao.SocialParticipationDao;
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotCommentDao;
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotPostDao;

import java.util.List;

public class ReportContentActivity extends EventBaseActivity {

    private static final String TAG = "ReportContentAct";

    private TextView title;
    private TextView instructions;
    private RadioGroup reasonGroup;
    private RadioButton reasonSpam;
    private RadioButton reasonInappropriate;
    private RadioButton reasonOther;
    private TextView notApproved;
    private CheckBox mute;
    private LinearLayout muteInfo;
    private ImageView muteInfoIcon;
    private TextView muteInfoText;
    private AppCompatButton submit;
    private AppCompatButton cancel;
    /**
     * Holds the last started report task, so a second tap while it is RUNNING does not start
     * another.
     */
    private SendReportTask sendReportTask = null;

    private String itemId;
    private String intentContentType = null;
    /**
     * Parsed from intentContentType; stays null when the extra is missing or unrecognized, and in
     * both cases onCreate finishes before switching on it.
     */
    private ContentType contentType = null;
    private String authorId;
    private String authorName;
    /**
     * The user's participation record for the selected event; null when the lookup fails, which is
     * treated the same as not approved.
     */
    private SocialParticipation socialParticipation;
    /**
     * Built from a string template whose [type] and [name] placeholders are filled in onCreate.
     */
    private String notApprovedMessage;

    private enum ContentType {
        TIMELINE_POST,
        TIMELINE_COMMENT
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stop before touching views or data when CONTEXT_INVALID is true.
        if (CONTEXT_INVALID) {
            finish();
            return;
        }
        setContentView(R.layout.activity_flag_content);

        itemId = getIntent().getStringExtra("id");
        intentContentType = getIntent().getStringExtra("ContentType");
        authorId = getIntent().getStringExtra("UserID");
        authorName = getIntent().getStringExtra("Name");

        if (TextUtils.isEmpty(itemId)) {
            Log.e(TAG, "Item ID is empty");
        }

        // Maps the extra to the enum; "TimelinePost" and "TimelineComment" are the only accepted
        // values.
        if (TextUtils.isEmpty(intentContentType)) {
            Log.e(TAG, "Content type is null or empty");
            contentType = null;
        }
        else if ("TimelinePost".equals(intentContentType)) {
            contentType = ContentType.TIMELINE_POST;
        }
        else if ("TimelineComment".equals(intentContentType)) {
            contentType = ContentType.TIMELINE_COMMENT;
        }
        else {
            Log.e(TAG, "Unrecognized content type: "+intentContentType);
            contentType = null;
            // Clearing the raw string as well lets the single check below reject unrecognized
            // types along with missing ones.
            intentContentType = null;
        }

        // After this check contentType is non-null, so the switch further down can run on it.
        if (TextUtils.isEmpty(itemId)||TextUtils.isEmpty(intentContentType)) {
            Log.e(TAG, "Item information is invalid, can't proceed");
            Toast.makeText(this, R.string.ErrorUnableToLoadItem, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Fallback name used in the mute label and the not-approved message.
        if (TextUtils.isEmpty(authorName)) {
            authorName = getString(R.string.ReportContentAuthorNameGeneric);
        }

        title = (TextView)findViewById(R.id.title);
        instructions = (TextView)findViewById(R.id.instructions);
        reasonGroup = (RadioGroup)findViewById(R.id.reasonGroup);
        reasonSpam = (RadioButton)findViewById(R.id.reasonSpam);
        reasonInappropriate = (RadioButton)findViewById(R.id.reasonInappropriate);
        reasonOther = (RadioButton)findViewById(R.id.reasonOther);
        notApproved = (TextView)findViewById(R.id.notApprovedMessage);
        mute = (CheckBox)findViewById(R.id.muteUser);
        muteInfo = (LinearLayout)findViewById(R.id.muteInfo);
        muteInfoIcon = (ImageView)findViewById(R.id.muteInfoIcon);
        muteInfoText = (TextView)findViewById(R.id.muteInfoText);
        submit = (AppCompatButton)findViewById(R.id.submit);
        cancel = (AppCompatButton)findViewById(R.id.cancel);

        notApprovedMessage = getString(R.string.ReportContentNotApproved);

        int brandingColor = getBrandingColor();
        ActionBar actionBar = setUpActionBar((Toolbar)findViewById(R.id.toolbar),brandingColor,true);

        // unique() throws when more than one row matches. Any other exception in this chain lands
        // in the same catch, and every one of them leaves the record null.
        try {
            socialParticipation = getApplicationManager().getDaoSession().getSocialParticipationDao().queryBuilder().where(SocialParticipationDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId())).unique();
        }
        catch (Exception e) {
            Log.e(TAG, "Social participation record was not unique!");
            socialParticipation = null;
        }


        // Fills the [type] placeholder in the title, the instructions and the not-approved
        // message, for example with the post word for TIMELINE_POST. The action bar gets the same
        // title as the on-screen heading.
        switch (contentType) {
            case TIMELINE_POST:
                String postTitle = getString(R.string.ReportContentTitle).replace("[type]",getString(R.string.ReportContentTypePost));
                title.setText(postTitle);
                actionBar.setTitle(postTitle);
                instructions.setText(getString(R.string.ReportContentInstructions).replace("[type]",getString(R.string.ReportContentTypePost)));
                notApprovedMessage = getString(R.string.ReportContentNotApproved).replace("[type]",getString(R.string.ReportContentTypePost));
                break;

            case TIMELINE_COMMENT:
                String commentTitle = getString(R.string.ReportContentTitle).replace("[type]",getString(R.string.ReportContentTypeComment));
                title.setText(commentTitle);
                actionBar.setTitle(commentTitle);
                instructions.setText(getString(R.string.ReportContentInstructions).replace("[type]",getString(R.string.ReportContentTypeComment)));
                notApprovedMessage = getString(R.string.ReportContentNotApproved).replace("[type]",getString(R.string.ReportContentTypeComment));
                break;

            default:
                String defaultTitle = getString(R.string.ReportContentTitle).replace("[type]",getString(R.string.ReportContentTypeGeneric));
                title.setText(defaultTitle);
                actionBar.setTitle(defaultTitle);
                instructions.setText(getString(R.string.ReportContentInstructions).replace("[type]",getString(R.string.ReportContentTypeGeneric)));
                notApprovedMessage = getString(R.string.ReportContentNotApproved).replace("[type]",getString(R.string.ReportContentTypeGeneric));
                break;
        }

        // Without an author id there is no one to mute, so the checkbox is hidden. Otherwise
        // [name] is replaced with the author name, which is the generic name from above when the
        // intent had none.
        if (TextUtils.isEmpty(authorId)) {
            mute.setVisibility(View.GONE);
        }
        else {
            mute.setVisibility(View.VISIBLE);
            mute.setText(getString(R.string.ReportContentMuteUser).replace("[name]",authorName));
            notApprovedMessage = notApprovedMessage.replace("[name]", authorName);
            notApproved.setText(notApprovedMessage);
        }

        // A null record, a null flag or false all count as not approved. In that case the reason
        // list is hidden and the submit button becomes a mute button, since only approved
        // participants send a report to the server.
        if (socialParticipation==null||socialParticipation.getIsApproved()==null||!socialParticipation.getIsApproved()) {
            instructions.setVisibility(View.GONE);
            reasonGroup.setVisibility(View.GONE);
            notApproved.setVisibility(View.VISIBLE);
            submit.setText(R.string.ReportContentMuteButton);
        }
        else {
            instructions.setVisibility(View.VISIBLE);
            reasonGroup.setVisibility(View.VISIBLE);
            notApproved.setVisibility(View.GONE);
            submit.setText(R.string.ReportContentSubmit);
        }

        // The mute info box, its icon and its text use the fixed app blue rather than the event
        // branding color.
        ViewCompat.setBackgroundTintList(muteInfo, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.ESBlue)));
        muteInfoIcon.setColorFilter(ContextCompat.getColor(this, R.color.ESBlue), PorterDuff.Mode.SRC_ATOP);
        muteInfoText.setTextColor(ContextCompat.getColor(this, R.color.ESBlue));

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // reason stays null when no radio button is checked, and it is passed on as null.
                String reason = null;
                int selectedRadioId = reasonGroup.getCheckedRadioButtonId();
                if (selectedRadioId==reasonSpam.getId()) {
                    reason = "Spam";
                }
                else if (selectedRadioId==reasonInappropriate.getId()) {
                    reason = "Inappropriate content";
                }
                else if (selectedRadioId==reasonOther.getId()) {
                    reason = "Other";
                }

                sendReport(reason, mute.isChecked());
            }
        });
        ViewCompat.setBackgroundTintList(submit, ColorStateList.valueOf(brandingColor));

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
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

    /**
     * Muting happens first and does not depend on approval. An approved participant then gets a
     * report task, unless one is already RUNNING. An unapproved one who chose to mute gets a
     * confirmation and the screen closes. Unapproved with mute unchecked does nothing and leaves
     * the screen open.
     */
    private void sendReport(String reason, boolean mute) {
        if (mute) {
            ESAccountManager.getInstance().setIsMuted(authorId, authorName, true);
        }

        if (socialParticipation!=null&&socialParticipation.getIsApproved()!=null&&socialParticipation.getIsApproved()) {
            if (sendReportTask==null||sendReportTask.getStatus()!= AsyncTask.Status.RUNNING) {
                sendReportTask = new SendReportTask(this, itemId, contentType, reason);
                sendReportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        else if (mute&&(socialParticipation==null||socialParticipation.getIsApproved()==null||!socialParticipation.getIsApproved())) {
            Toast.makeText(ReportContentActivity.this, R.string.ReportContentMuteSuccessful, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Inner, non-static task, so it can use the activity's fragment manager, strings, application
     * manager and finish(). It keeps its own copies of the id, type and reason.
     */
    private class SendReportTask extends AsyncTask<Void,Void,NetworkResponse> {

        private Context context;
        private String itemId;
        private ContentType type;
        private String reason;

        public SendReportTask(Context context, String id, ContentType type, String reason) {
            super();
            this.context = context;
            this.itemId = id;
            this.type = type;
            this.reason = reason;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown under a fixed tag so onPostExecute can find it again and dismiss it.
            LoadingDialogFragment frag = LoadingDialogFragment.newInstance(getString(R.string.DialogMessageSendingReport));
            frag.show(getSupportFragmentManager(), "LoadingDialogFragment");
        }

        @Override
        protected NetworkResponse doInBackground(Void... params) {
            // Offline short-circuits with status -999 without calling the server; onPostExecute
            // turns that code into the no-connection message.
            if (!getApplicationManager().isOnline()) {
                return new NetworkResponse(false, -999);
            }
            // Dispatches to the account manager report call that matches the content type; any
            // other type yields an unsuccessful response.
            switch (type) {
                case TIMELINE_POST:
                    return ESAccountManager.getInstance().reportTimelinePost(context, itemId, reason);
                case TIMELINE_COMMENT:
                    return ESAccountManager.getInstance().reportTimelineComment(context, itemId, reason);
                default:
                    return new NetworkResponse(false);
            }
        }

        @Override
        protected void onPostExecute(NetworkResponse resp) {
            super.onPostExecute(resp);
            LoadingDialogFragment frag = (LoadingDialogFragment)getSupportFragmentManager().findFragmentByTag("LoadingDialogFragment");
            if (frag!=null) {
                // dismissAllowingStateLoss avoids an exception if the activity state was already
                // saved while the task ran.
                frag.dismissAllowingStateLoss();
            }

            // On success the local copies are flagged too: the live post or comment loaded by id,
            // if present, and every snapshot row whose PostId or CommentId equals the item id,
            // updated in one transaction.
            if (resp!=null&&resp.success) {
                Toast.makeText(context, R.string.ReportContentSuccessful, Toast.LENGTH_SHORT).show();

                switch (type) {
                    case TIMELINE_POST:
                        TimelinePost passedPost = getApplicationManager().getDaoSession().getTimelinePostDao().load(itemId);
                        if (passedPost != null) {
                            passedPost.setHasBeenReportedByUser(true);
                            getApplicationManager().getDaoSession().getTimelinePostDao().update(passedPost);
                        }

                        TimelineSnapshotPostDao timelineSnapshotPostDao = getApplicationManager().getDaoSession().getTimelineSnapshotPostDao();
                        List<TimelineSnapshotPost> cachedPosts = timelineSnapshotPostDao.queryBuilder().where(TimelineSnapshotPostDao.Properties.PostId.eq(itemId)).list();
                        // Skip the transaction when no snapshot row refers to this post.
                        if ( cachedPosts.size() > 0 ) {
                            for ( TimelineSnapshotPost cachedPost : cachedPosts ) {
                                cachedPost.setHasBeenReportedByUser(true);
                            }
                            timelineSnapshotPostDao.updateInTx(cachedPosts);
                        }
                        break;

                    case TIMELINE_COMMENT:
                        TimelineComment passedComment = getApplicationManager().getDaoSession().getTimelineCommentDao().load(itemId);
                        if (passedComment != null) {
                            passedComment.setHasBeenReportedByUser(true);
                            getApplicationManager().getDaoSession().getTimelineCommentDao().update(passedComment);
                        }

                        TimelineSnapshotCommentDao timelineSnapshotCommentDao = getApplicationManager().getDaoSession().getTimelineSnapshotCommentDao();
                        List<TimelineSnapshotComment> cachedComments = timelineSnapshotCommentDao.queryBuilder().where(TimelineSnapshotCommentDao.Properties.CommentId.eq(itemId)).list();
                        // Same skip for comment snapshots.
                        if ( cachedComments.size() > 0 ) {
                            for ( TimelineSnapshotComment cachedComment : cachedComments ) {
                                cachedComment.setHasBeenReportedByUser(true);
                            }
                            timelineSnapshotCommentDao.updateInTx(cachedComments);
                        }
                        break;

                    default:
                        break;
                }

                // Only a successful report closes the screen; on failure it stays open so the user
                // can submit again.
                finish();
            }
            else if (resp != null) {
                String errorMessage;
                // Maps known negative status codes to specific messages; -999 is the offline code
                // set in doInBackground, and any other code falls back to the service-unavailable
                // message.
                switch (resp.statusCode) {
                    case -999:
                        errorMessage = getString(R.string.ErrorNoConnection);
                        break;
                    case -998:
                        errorMessage = getString(R.string.ErrorInvalidSession);
                        break;
                    case -996:
                        errorMessage = getString(R.string.ErrorPermissionDeniedInternet);
                        break;
                    default:
                        errorMessage = getString(R.string.ErrorServiceUnavailable);
                        break;
                }
                Toast.makeText(context, errorMessage , Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(context, R.string.ErrorServiceUnavailable, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The toolbar home button simply closes the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
