/*
 * Lets the signed-in user write a comment on one timeline post and send it. The post id comes from
 * the "PostID" argument in onCreate, and the view holds the user's avatar and a text box. Choosing
 * the post menu item with non-empty text starts a PostCommentTask. That task checks connectivity
 * off the main thread and sends the comment through ESAccountManager, then shows a toast and
 * finishes the host activity on success. Cancelling goes through displayCancelPrompt, which asks
 * for confirmation only when hasUnsavedChanges reports typed text or a tagged item.
 */
package com.telrerix.eventsential.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.activity.EventMainActivity;
import com.telrerix.eventsential.activity.TimelineCommentComposeActivity;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.NetworkResponse;
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment;
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener;
import com.telrerix.eventsential.greendao.UserProfile;
import com.telrerix.eventsential.layout.AvatarLayout;
import com.telrerix.eventsential.util.Analytics;

public class TimelineCommentComposeFragment extends BaseFragment {
    private static final String TAG = "TimelineCmmtCompFrag";

    /**
     * Id of the post being commented on; it stays null when the fragment has no arguments and is
     * passed as is to the task.
     */
    private String postId = null;
    private Menu menu = null;

    private long taggedEventItemId = 0; //If it's a '0', nothing... only valid if it's something > 0

    private AvatarLayout avatar;
    private EditText content;

    /**
     * Holds the last started task so postComment can tell whether a send is still running.
     */
    private PostCommentTask postCommentTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null){
            postId = args.getString("PostID");
        }

        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called, which is how the
        // post action reaches this fragment.
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container the fragment is not placed in a layout, so a bare view is returned and
        // avatar and content are left unset.
        if (container == null) {
            return new View(getActivity());
        }

        View view = inflater.inflate(R.layout.fragment_timeline_comment_compose, container, false);

        avatar = (AvatarLayout) view.findViewById(R.id.avatar);
        content = (EditText) view.findViewById(R.id.content);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        //Display my own avatar
        UserProfile myProfile = ESAccountManager.getInstance().getMyProfile(getActivity());
        if (myProfile == null) {
            avatar.setVisibility(View.INVISIBLE); //Do not hide it... we still want it to take up space on the screen
        } else {
            avatar.setAvatar(myProfile.getDisplayPictureUrl(), myProfile.getGivenName(), myProfile.getFamilyName());
            avatar.setVisibility(View.VISIBLE);
        }

        if (getApplicationManager().getSelectedEvent() != null) {
            Analytics.logEvent_timeline_comment_compose_opened(getApplicationManager().getSelectedEvent());
        }
    }

    /**
     * True as soon as the text box holds any character, whitespace included, since
     * TextUtils.isEmpty only checks length; otherwise taggedEventItemId decides.
     */
    public boolean hasUnsavedChanges(){
        if (!TextUtils.isEmpty(content.getText())){
            return true;
        }

        return taggedEventItemId > 0; //If it's a '0', nothing... only valid if it's something > 0
    }

    /**
     * Closes straight away when nothing would be lost; otherwise shows a Yes/No dialog, where only
     * Yes closes the screen and No just removes the dialog and keeps the draft.
     */
    public void displayCancelPrompt(){
        if(!hasUnsavedChanges()){
            dismiss();

        } else {
            MultiButtonDialogFragment dialog = MultiButtonDialogFragment.newInstance();
            Bundle args = new Bundle();
            args.putInt("iconId", 0);
            args.putString("title", getString(android.R.string.cancel));
            args.putString("message", getString(R.string.DialogMessageConfirmCancelTimelinePost));
            args.putString("yesButtonText", getString(R.string.Yes));
            args.putString("noButtonText", getString(R.string.No));
            dialog.setArguments(args);

            //Set the listener
            dialog.setListener(new MultiButtonDialogFragmentListener() {

                @Override
                public void onPositiveActionSelected() {
                    try{
                        // Looks the dialog up by the same tag passed to show below, so the two
                        // strings must stay equal; a failed lookup is only logged and the screen
                        // still closes.
                        MultiButtonDialogFragment alert = (MultiButtonDialogFragment) getFragmentManager().findFragmentByTag("YesNoDialogFragment");
                        if(alert != null){
                            alert.dismiss();
                        }
                    }catch(Exception e){
                        Log.w(TAG, "Could not close dialog fragment");
                    }

                    dismiss();
                }

                @Override
                public void onNegativeActionSelected() {
                    try{
                        MultiButtonDialogFragment alert = (MultiButtonDialogFragment) getFragmentManager().findFragmentByTag("YesNoDialogFragment");
                        if(alert != null){
                            alert.dismiss();
                        }
                    }catch(Exception e){
                        Log.w(TAG, "Could not close dialog fragment");
                    }
                }

                @Override
                public void onNeutralActionSelected() {}
            });


            dialog.show(getFragmentManager(), "YesNoDialogFragment");
        }
    }

    /**
     * Returns quietly if the fragment is detached; when hosted by TimelineCommentComposeActivity,
     * finishing that activity closes the composer.
     */
    private void dismiss(){
        Activity activity = getActivity();

        if (activity == null){
            return;
        }

        if (activity instanceof TimelineCommentComposeActivity) {
            activity.finish();

        } else if (activity instanceof EventMainActivity) {
            Toast.makeText(activity, "Close me", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.timeline_comment, menu);
        this.menu = menu;

        setUpMenu();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With empty text the post item falls through to super, so nothing is sent.
        if (item.getItemId() == R.id.post && content.getText().toString().length() > 0) {
            postComment(content.getText().toString());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setUpMenu(){
        if (menu == null || getActivity() == null){
            return;
        }
    }

    private void postComment(String commentContent) {
        // Starts a new task unless the previous one is still RUNNING, so a second tap while a send
        // is in progress does nothing.
        if (postCommentTask == null || postCommentTask.getStatus() != AsyncTask.Status.RUNNING) {
            postCommentTask = new PostCommentTask(getActivity(), postId, commentContent);
            // The thread pool executor lets this send run alongside other AsyncTasks instead of
            // waiting behind them in the default serial queue.
            postCommentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private class PostCommentTask extends AsyncTask<Void, Void, NetworkResponse> {
        private Context context;
        private String postId;
        private String comment;

        public PostCommentTask(Context context, String postId, String comment) {
            this.context = context;
            this.postId = postId;
            this.comment = comment;
        }

        @Override
        protected NetworkResponse doInBackground(Void... voids) {
            Log.v(TAG, "PostCommentTask#doInBackground");

            // When offline, the network call is skipped and a failed response is returned, which
            // onPostExecute reports with the failure toast and a logged status code.
            if (!getApplicationManager().isOnline()) {
                return new NetworkResponse(false, -999);
            }

            return ESAccountManager.getInstance().postTimelineComment(getActivity(), postId, comment);
        }

        @Override
        protected void onPostExecute(NetworkResponse result) {
            super.onPostExecute(result);

            Log.v(TAG, "PostCommentTask#onPostExecute");

            // Success shows a toast and finishes the host activity if the fragment is still
            // attached; failure leaves the screen and the typed text in place so the user can post
            // again.
            if (result.success) {
                Toast.makeText(context, R.string.TimelineCommentPosted, Toast.LENGTH_SHORT).show();
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            } else {
                Toast.makeText(context, R.string.ErrorTimelineCommentPostFailed, Toast.LENGTH_SHORT).show();
                Log.e(TAG, "PostCommentTask failed: " + result.statusCode);
            }
        }
    }
}
