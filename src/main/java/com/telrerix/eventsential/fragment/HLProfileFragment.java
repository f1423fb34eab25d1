/*
 * Fetches one community contact's profile in the background and fills the name, title, company,
 * email and photo views from the returned JSON. onCreate reads the contact key and provider from
 * the arguments. onResume either starts the fetch on the thread pool or, when there is no stored
 * token for the provider, hands off to the login screen and closes the host activity. A successful
 * parse sets isLoaded so later resumes do not fetch again. A failure shows a toast and leaves
 * isLoaded false, so the next resume tries again.
 */
package com.telrerix.eventsential.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.activity.HLLoginActivity;
import com.telrerix.eventsential.api.HLNetworkDelegate;
import com.telrerix.eventsential.api.HLUserDataManager;
import com.telrerix.eventsential.api.NetworkResponse;
import com.telrerix.eventsential.model.HLAuthToken;
import com.telrerix.eventsential.util.PicassoHttp;
import com.telrerix.eventsential.util.Tools;

import org.json.JSONObject;

/**
 * Shows one HigherLogic community contact, chosen by the "ContactKey" and "Provider" arguments.
 * The community only answers a signed-in member: without a token for the provider the login
 * screen opens instead, and it returns to the profile afterwards.
 */
public class HLProfileFragment extends BaseFragment {
    private static final String TAG = "HLProfileFragment";

    private String contactKey;
    private String provider;

    private ImageView photo;
    private TextView name;
    private TextView title;
    private TextView company;
    private TextView email;
    private ProgressBar spinner;

    /**
     * Kept so onResume can see a fetch still in flight and not start a second one.
     */
    private FetchHLProfileTask fetchHLProfileTask = null;
    /**
     * Set only after the JSON is parsed and shown, never on failure.
     */
    private boolean isLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments both values stay null and are passed on as null to the login intent
        // and the request.
        if (args != null) {
            contactKey = args.getString("ContactKey");
            provider = args.getString("Provider");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_hl_profile, container, false);

        photo = (ImageView) v.findViewById(R.id.photo);
        name = (TextView) v.findViewById(R.id.name);
        title = (TextView) v.findViewById(R.id.title);
        company = (TextView) v.findViewById(R.id.company);
        email = (TextView) v.findViewById(R.id.email);
        spinner = (ProgressBar) v.findViewById(R.id.spinner);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Nothing is done if the profile is already shown or a fetch is still running, for example
        // when the user returns from another app mid-request.
        if (isLoaded || (fetchHLProfileTask != null && fetchHLProfileTask.getStatus() == AsyncTask.Status.RUNNING)) {
            return;
        }

        HLAuthToken token = HLUserDataManager.getAuthToken(getActivity(), provider);
        if (token == null) {
            // HLLoginActivity opens HLProfileActivity again for this contact once logged in.
            Intent intent = new Intent(getActivity(), HLLoginActivity.class);
            intent.putExtra("Provider", provider);
            intent.putExtra("ContactKey", contactKey);
            intent.putExtra("AutoLinkProfile", false);
            startActivity(intent);
            // The host activity is closed, since the login screen opens the profile activity
            // afresh for this contact.
            getActivity().finish();
            return;
        }

        fetchHLProfileTask = new FetchHLProfileTask(getActivity(), token.getIamKey());
        // The thread pool lets this fetch run alongside other AsyncTasks instead of waiting in the
        // default serial queue.
        fetchHLProfileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setUpView(JSONObject contact) {
        // The display name is always set. The three optional fields below are hidden when they are
        // null or empty.
        name.setText(Tools.optString(contact, "DisplayName"));
        setOptionalText(title, Tools.optString(contact, "CompanyTitle"));
        setOptionalText(company, Tools.optString(contact, "CompanyName"));
        setOptionalText(email, Tools.optString(contact, "EmailAddress"));

        String photoUrl = Tools.optString(contact, "ProfileImageURL");
        // With no image URL, the photo view keeps whatever the layout gives it. The application
        // context is passed to PicassoHttp.getInstance.
        if (!TextUtils.isEmpty(photoUrl)) {
            PicassoHttp.getInstance(getActivity().getApplicationContext()).load(photoUrl).into(photo);
        }
    }

    private void setOptionalText(TextView view, String text) {
        view.setText(text);
        // TextUtils.isEmpty is true for both null and "", so either one hides the view.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    private class FetchHLProfileTask extends AsyncTask<Void, Void, NetworkResponse> {
        private Context context;
        private String iamKey;

        public FetchHLProfileTask(Context context, String iamKey) {
            // Only the application context is kept, so the background task does not hold the
            // activity after it closes.
            this.context = context.getApplicationContext();
            this.iamKey = iamKey;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            spinner.setVisibility(View.VISIBLE);
        }

        @Override
        protected NetworkResponse doInBackground(Void... params) {
            // This runs on a worker thread and reads provider and contactKey from the fragment's
            // fields.
            return HLNetworkDelegate.getInstance().getUserProfile(context, provider, iamKey, contactKey);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            // The user may have left while the request ran.
            if (getActivity() == null || !isAdded()) {
                return;
            }

            // The spinner is hidden whether the request succeeded or failed.
            spinner.setVisibility(View.GONE);

            if (response.success && response.data != null) {
                try {
                    // The response data is expected to be a JSON string. A failed cast or parse is
                    // caught below and ends in the toast.
                    setUpView(new JSONObject((String) response.data));
                    isLoaded = true;
                    // Returning here skips the error toast that both failure paths fall through
                    // to.
                    return;
                } catch (Exception e) {
                    Log.e(TAG, "Unable to parse HL contact JSON: " + e.getMessage());
                }
            } else {
                Log.e(TAG, "FetchHLProfileTask failed: " + response.statusCode);
            }

            // Both a parse failure and an unsuccessful response end here. isLoaded stays false, so
            // the fetch runs again on the next resume.
            Toast.makeText(getActivity(), R.string.ErrorUnableToLoadProfile, Toast.LENGTH_SHORT).show();
        }
    }
}
