/*
 * Runs the loading screen for one event, loaded from the database by the "EventID" extra. If the
 * event is already selected and has nav menu items it opens at once; otherwise it asks the
 * application manager to fetch the event's details. The result comes back as a broadcast to
 * LoadCompletedReceiver, which is registered in onResume and unregistered in onPause. That
 * receiver shows the Continue button, shows the retry button, or sends the user to a login or
 * authentication screen. When social features are on and the user is logged in, openEvent first
 * saves and pushes the participation switches through PushSocialParticipationTask before starting
 * EventMainActivity.
 */
package com.telrerix.eventsential.activity;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.NetworkResponse;
import com.telrerix.eventsential.dialog.LoadingDialogFragment;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.EventPushPreferences;
import com.telrerix.eventsential.greendao.SelectedTenant;
import com.telrerix.eventsential.greendao.SocialParticipation;
import com.telrerix.eventsential.greendao.UserProfile;
import com.telrerix.eventsential.greendao.dao.EventDao;
import com.telrerix.eventsential.greendao.dao.SelectedTenantDao;
import com.telrerix.eventsential.greendao.dao.SocialParticipationDao;
import com.telrerix.eventsential.layout.AvatarLayout;
import com.telrerix.eventsential.util.Analytics;
import com.telrerix.eventsential.util.EnhancedSwitch;
import com.telrerix.eventsential.util.PicassoHttp;
import com.telrerix.eventsential.util.RSGaussianBlurTransformation;
import com.telrerix.eventsential.util.Tools;

import de.greenrobot.dao.DaoException;

import java.util.Date;

//Used for both initial event download AND schema sync.
public class EventLoaderActivity extends BaseActivity {
	private static final String TAG = "EventLoaderActivity";
	private ProgressBar progress;
	private TextView loadingLabel;
	private AppCompatButton retryButton;
	private AppCompatButton continueButton;
	private LoadCompletedReceiver loadCompletedReceiver = null;
	/**
	 * Each broadcast's "EventID" extra is compared against this value, so broadcasts for other
	 * events are ignored.
	 */
	private Long eventId = 0L;
	private Event event;
	/**
	 * These two flags drive onSaveInstanceState and the reset in onPause. hasFinishedLoading is
	 * also the gate that lets openEvent do anything.
	 */
	private boolean hasStartedLoading = false;
	private boolean hasFinishedLoading = false;
    /**
     * When true, loadEvent fetches with the event's stored version and catch-up values and skips
     * the already-selected shortcut.
     */
    private boolean isSchemaChanged = false;
	private ImageView backdrop;
	/**
	 * Each preference value is only read when its matching hasTouched flag is true.
	 */
	private boolean directoryPreference = false;
	private boolean messagingPreference = false;
	private boolean showEmailPreference = false;
	/**
	 * True once onResume has shown the logged-in social controls. A successful push clears it, so
	 * the second call to openEvent goes on to open the event.
	 */
	private boolean setPreferences = false;
	private boolean hasTouchedDirectorySwitch = false;
	private boolean hasTouchedMessagingSwitch = false;
	private boolean hasTouchedShowEmailSwitch = false;
	/**
	 * onCreate already calls loadEvent, so onResume skips it on the first resume to avoid a second
	 * fetch.
	 */
	private boolean firstLoad = true;
	/**
	 * Passed on to EventMainActivity as "IsAuthenticatingForRestricted".
	 */
	private boolean justAuthenticated = false;

	//EventDetails
	private TextView body;
	private TextView tagline;
	private RelativeLayout userProfile;
	private RelativeLayout loggedInSocialOnContainer;
	private RelativeLayout loggedOutSocialOnContainer;
	private ImageView socialParticipationCheckbox;
	private EnhancedSwitch directorySwitch;
	private EnhancedSwitch messagingSwitch;
	private EnhancedSwitch showEmailSwitch;

	private AvatarLayout avatar;
	private TextView name;
	private TextView email;

	/**
	 * Kept so that a push which is still running blocks a second one.
	 */
	private PushSocialParticipationTask pushSocialParticipationTask = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_eventloader);
		loadCompletedReceiver = new LoadCompletedReceiver();
		eventId = getIntent().getLongExtra("EventID", 0);
		isSchemaChanged = getIntent().getBooleanExtra("SchemaChangeForceUpdate", false);
		justAuthenticated = getIntent().getBooleanExtra("IsAuthenticatingForRestricted", false);

		// Runs before any view setup because everything below reads event. loadEvent may also have
		// opened the event and finished this activity already.
		loadEvent();
		if(event == null) {
			//loadEvent() has already finished the activity
			return;
		}

		body = (TextView) findViewById(R.id.body);
		tagline = (TextView) findViewById(R.id.tagline);
        userProfile = (RelativeLayout) findViewById(R.id.userProfile);
		loggedInSocialOnContainer = (RelativeLayout) findViewById(R.id.loggedInSocialOnContainer);
		loggedOutSocialOnContainer = (RelativeLayout) findViewById(R.id.loggedOutSocialOnContainer);
		socialParticipationCheckbox = (ImageView) findViewById(R.id.socialParticipationCheckbox);
		directorySwitch = (EnhancedSwitch) findViewById(R.id.directorySwitch);
		showEmailSwitch = (EnhancedSwitch) findViewById(R.id.showEmailSwitch);
		messagingSwitch = (EnhancedSwitch) findViewById(R.id.messagingSwitch);

		avatar = (AvatarLayout) findViewById(R.id.userPhoto);
		name = (TextView) findViewById(R.id.userName);
		email = (TextView) findViewById(R.id.userEmail);

		progress = (ProgressBar) findViewById(R.id.progress);
		loadingLabel = (TextView) findViewById(R.id.loadingLabel);
		retryButton = (AppCompatButton) findViewById(R.id.retryButton);
		continueButton = (AppCompatButton) findViewById(R.id.continueButton);
		backdrop = (ImageView) findViewById(R.id.backdrop);

		// The event's branding color, when set, replaces the theme color for the toolbar, both
		// buttons and the progress bar.
		int color = ContextCompat.getColor(this, R.color.ThemeColor);
		if(event.getBrandingColor() != null) {
			color = event.getBrandingColor();
		}
		final ActionBar ab = setUpActionBar((Toolbar)findViewById(R.id.toolbar), color, false);

		if(ab != null) {
			ab.setDisplayHomeAsUpEnabled(false);
			ab.setHomeButtonEnabled(false);
			ab.setDisplayShowHomeEnabled(false);
		}

		if (getApplicationManager().isTabletMode()) {
			setUpStatusBar(0);
		}

		ViewCompat.setBackgroundTintList(retryButton, ColorStateList.valueOf(color));
		ViewCompat.setBackgroundTintList(continueButton, ColorStateList.valueOf(color));
		// The progress bar tint setters exist only from API 21, so older devices keep the default
		// tint.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			progress.setIndeterminateTintList(ColorStateList.valueOf(color));
			progress.setIndeterminateTintMode(PorterDuff.Mode.SRC_ATOP);
			progress.setProgressTintList(ColorStateList.valueOf(color));
			progress.setProgressTintMode(PorterDuff.Mode.SRC_ATOP);
		}

		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(event == null) {
					Log.e(TAG, "Event was null, can't retry");
					return;
				}
				// Retry always makes a fresh fetch, the same as a first load in loadEvent: no
				// version, catch up from 1, and no caught-up-through value. The outcome arrives in
				// LoadCompletedReceiver.
				getApplicationManager().fetchEventDetails(eventId, event.getIsPreview(), event.getPreviewCode(), null, true, true, 1, null);
				progress.setIndeterminate(true);
				loadingLabel.setText(R.string.EventLoaderLoading);
				loadingLabel.setTextColor(ContextCompat.getColor(EventLoaderActivity.this, R.color.MaterialPrimaryTextColor));
				retryButton.setVisibility(View.GONE);
			}
		});

		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openEvent();
			}
		});
		
		// The blur radius of 12 is applied to the event logo before it fills the backdrop. The
		// null check covers layouts without a backdrop view.
		if(backdrop != null) {
			PicassoHttp.getInstance(getApplicationContext()).load(event.getLogoUrl()).transform(new RSGaussianBlurTransformation(this, 12)).into(backdrop);
		}
		
		// Restores only the visible state. A load still in progress shows indeterminate progress
		// again, and a finished load shows the complete state without another fetch.
		if(savedInstanceState != null) {
			if(savedInstanceState.getBoolean("Loading", false)) {
				hasStartedLoading = true;
				progress.setIndeterminate(true);
			} else if(savedInstanceState.getBoolean("LoadingFinished", false)) {
				showLoadComplete();
			}
		}
	}

	@Override
	protected void onPause() {
		// No broadcasts are received while paused, so a result that arrives in the background is
		// never seen.
		unregisterReceiver(loadCompletedReceiver);
		// An unfinished load resets the stored row to unselected, with version cleared, catch-up
		// from 1 and caught-up-through cleared. A later visit therefore starts a full download
		// instead of trusting partial data. The row is reloaded here rather than taken from the
		// field.
		if(!hasFinishedLoading) {
			EventDao eventDao = getApplicationManager().getDaoSession().getEventDao();
			Event event = eventDao.load(eventId);
			event.setIsSelected(false);
			event.setLastVersion(null);
			event.setCatchUpFrom(1);
			event.setCaughtUpThrough(null);
			eventDao.update(event);
		}
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(loadCompletedReceiver, new IntentFilter("RD_Palermo_EventLoaded"));
		// On later resumes the event is reloaded. It may now be selected and open at once, or it
		// may start another fetch.
		if(!firstLoad) {
			loadEvent();
		} else {
			firstLoad = false;
		}

        //Grab the profile so we can show the avatar
        UserProfile userProfile = ESAccountManager.getInstance().getMyProfile(EventLoaderActivity.this);
        if(userProfile != null) {
            avatar.setAvatar(userProfile.getDisplayPictureUrl(), userProfile.getGivenName(), userProfile.getFamilyName());
			name.setText(userProfile.getName());
			email.setText(userProfile.getEmailAddress());
			this.userProfile.setVisibility(View.VISIBLE);
        } else {
			//Hide due to not being logged in
			this.userProfile.setVisibility(View.GONE);
		}

		// There are four layouts. Social on and logged in shows the switches. Social on and logged
		// out shows the logged-out container and the tagline. Social off hides both containers and
		// the tagline, with only the body text changing.
		if(event.getHasSocial() != null && event.getHasSocial()) {
			if(userProfile != null) {
				body.setText(R.string.EventLoaderLoggedInSocialOnBody);
				loggedInSocialOnContainer.setVisibility(View.VISIBLE);
				loggedOutSocialOnContainer.setVisibility(View.GONE);
				tagline.setVisibility(View.GONE);
				try {
					// openEvent saves participation only when this is set and at least one switch
					// was touched.
					setPreferences = true;
					// unique() returns null when no row matches and throws DaoException when more
					// than one does, which the catch below handles.
					SocialParticipation socialParticipation = getApplicationManager().getDaoSession().getSocialParticipationDao().queryBuilder().where(SocialParticipationDao.Properties.EventId.eq(event.getId())).unique();
					if(socialParticipation != null) {
						socialParticipationCheckbox.setImageResource(socialParticipation.getIsApproved() != null && socialParticipation.getIsApproved() ? R.drawable.profile_progress_done : R.drawable.profile_progress_incomplete);
						directorySwitch.silentlySetChecked(socialParticipation.getDirectoryOption() != null && socialParticipation.getDirectoryOption());
						showEmailSwitch.silentlySetChecked(socialParticipation.getShowEmail() != null && socialParticipation.getShowEmail());
						messagingSwitch.silentlySetChecked(socialParticipation.getMessagingOption() != null && socialParticipation.getMessagingOption());
					} else {
						// With no record, the switches show directory on, email hidden and
						// messaging on. saveSocialParticipation uses the same values for untouched
						// switches when it creates a record.
						socialParticipationCheckbox.setImageResource(R.drawable.profile_progress_incomplete);
						directorySwitch.silentlySetChecked(true);
						showEmailSwitch.silentlySetChecked(false);
						messagingSwitch.silentlySetChecked(true);
					}

					// Each listener only records that the user changed the switch and its new
					// value. Nothing is written until openEvent runs.
					directorySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							hasTouchedDirectorySwitch = true;
							directoryPreference = isChecked;
						}
					});

					showEmailSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							hasTouchedShowEmailSwitch = true;
							showEmailPreference = isChecked;
						}
					});

					messagingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							hasTouchedMessagingSwitch = true;
							messagingPreference = isChecked;
						}
					});
				} catch (DaoException e) {
					Log.e(TAG, "Unable to load social participation data: SocialParticipation record was not unique. Deleting all SocialParticipation records for this event.");
					// Deleting every duplicate makes the next query return null. The defaults then
					// show, and a later save creates a single new record.
					getApplicationManager().getDaoSession().getSocialParticipationDao().queryBuilder().where(SocialParticipationDao.Properties.EventId.eq(event.getId())).buildDelete().forCurrentThread().executeDeleteWithoutDetachingEntities();
				}
			} else {
				body.setText(R.string.EventLoaderLoggedOutSocialOnBody);
				loggedInSocialOnContainer.setVisibility(View.GONE);
				loggedOutSocialOnContainer.setVisibility(View.VISIBLE);
				tagline.setVisibility(View.VISIBLE);
			}
		} else {
			if(userProfile != null) {
				body.setText(R.string.EventLoaderLoggedInSocialOffBody);
				loggedInSocialOnContainer.setVisibility(View.GONE);
				loggedOutSocialOnContainer.setVisibility(View.GONE);
				tagline.setVisibility(View.GONE);
			} else {
				body.setText(R.string.EventLoaderLoggedOutSocialOffBody);
				loggedInSocialOnContainer.setVisibility(View.GONE);
				loggedOutSocialOnContainer.setVisibility(View.GONE);
				tagline.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Ends in one of three ways: it finishes the activity when the row is missing, it opens the
	 * event directly, or it starts a fetch whose result comes back through LoadCompletedReceiver.
	 */
	private void loadEvent() {
		event = getApplicationManager().getDaoSession().getEventDao().load(eventId);
		if(event == null) {
			Log.e(TAG, "Event data not found");
			Toast.makeText(this, R.string.ErrorUnableToLoadEvent, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		if(isSchemaChanged) {
			// A forced schema update continues from the event's stored version and catch-up
			// markers, and a toast tells the user. hasStartedLoading is not set on this path.
			getApplicationManager().fetchEventDetails(eventId, event.getIsPreview(), event.getPreviewCode(), event.getLastVersion(), true, true, event.getCatchUpFrom(), event.getCaughtUpThrough());
			Toast.makeText(this, R.string.EventLoaderIsForced, Toast.LENGTH_SHORT).show();
		} else {
			// A selected event with at least one nav menu item counts as already downloaded.
			// hasFinishedLoading is set first because openEvent does nothing without it.
			if(event.getIsSelected() != null && event.getIsSelected() && event.getNavMenuItems() != null && event.getNavMenuItems().size() > 0) {
				hasFinishedLoading = true;
				openEvent();
			} else {
				hasStartedLoading = true;
                // A first load fetches fresh: null version, catch up from 1, and null
                // caught-up-through.
                getApplicationManager().fetchEventDetails(eventId, event.getIsPreview(), event.getPreviewCode(), null, true, true, 1, null);
			}
		}
	}
	
	private void openEvent() {
		// Does nothing until loading has finished. Continue only becomes visible in
		// showLoadComplete, which sets the flag.
		if(hasFinishedLoading) {
			// The save happens only if the logged-in social controls were shown and at least one
			// switch was changed by the user. The push runs asynchronously, and on success its
			// callback calls openEvent again with setPreferences cleared, so this block is skipped
			// the second time and the event opens then.
			if(setPreferences && (hasTouchedDirectorySwitch || hasTouchedShowEmailSwitch || hasTouchedMessagingSwitch)) {
				saveSocialParticipation();
				return;
			}

			Long tenantId = event.getTenantId();
			if(tenantId == null) {
				Log.e(TAG, "TenantID was null, unable to load event");
				Toast.makeText(this, R.string.ErrorUnableToLoadEvent, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			// The tenant is registered as selected if it isn't yet, using the same unique lookup
			// by tenant ID.
			SelectedTenant selectedTenant = getApplicationManager().getDaoSession().getSelectedTenantDao().queryBuilder().where(SelectedTenantDao.Properties.TenantId.eq(tenantId)).unique();
			if(selectedTenant == null) {
				//Load this tenant as well
				selectedTenant = new SelectedTenant(tenantId, true, new Date(), true, false);
				getApplicationManager().getDaoSession().getSelectedTenantDao().insert(selectedTenant);
			}
			// The stored selected flag is what loadEvent checks on a later visit to skip the
			// download.
			event.setIsSelected(true);
			getApplicationManager().getDaoSession().getEventDao().update(event);
			getApplicationManager().setSelectedEvent(event);
			// Push preferences for this event are replaced with all four options set to true.
			EventPushPreferences pushPref = new EventPushPreferences(eventId, true, true, true, true);
			getApplicationManager().getDaoSession().getEventPushPreferencesDao().insertOrReplace(pushPref);
			getApplicationManager().updateUAProperties(this);
			Analytics.logEvent_event_selected(event);
			Intent eventIntent = new Intent(this, EventMainActivity.class);
			eventIntent.putExtra("EventID", eventId);
			eventIntent.putExtra("ContextEventID", eventId);
			// The optional transition override and the restricted-authentication marker are passed
			// through to the main screen.
			if(getIntent().hasExtra("OverrideTransition")) eventIntent.putExtra("OverrideTransition", getIntent().getStringExtra("OverrideTransition"));
			if (justAuthenticated) eventIntent.putExtra("IsAuthenticatingForRestricted", true);
			startActivity(eventIntent);
			finish();
		}
	}

	private void saveSocialParticipation() {
		try {
			SocialParticipation socialParticipation = getApplicationManager().getDaoSession().getSocialParticipationDao().queryBuilder().where(SocialParticipationDao.Properties.EventId.eq(event.getId())).unique();
			// An existing record only takes the touched switches, so untouched fields keep the
			// values that were last synced.
			if(socialParticipation != null) {
				if(hasTouchedDirectorySwitch) socialParticipation.setDirectoryOption(directoryPreference);
				if(hasTouchedShowEmailSwitch) socialParticipation.setShowEmail(showEmailPreference);
				if(hasTouchedMessagingSwitch) socialParticipation.setMessagingOption(messagingPreference);
			} else {
				// A new record takes the touched switches' values. Any switch that was not touched
				// contributes the default the switch displays.
				socialParticipation = new SocialParticipation(event.getId(), null, hasTouchedDirectorySwitch ? directoryPreference : true, hasTouchedMessagingSwitch ? messagingPreference : true, showEmailPreference, new Date(), null);
			}
			getApplicationManager().getDaoSession().getSocialParticipationDao().insertOrReplace(socialParticipation);
			// The row is stored before the push. The event opens only from the push task's success
			// callback. If the query throws instead, nothing is pushed and the screen stays until
			// Continue is pressed again, which then creates a fresh record.
			pushSocialParticipationToAPI(socialParticipation);
		} catch (DaoException e) {
			Log.e(TAG, "Unable to set directory preference: SocialParticipation record was not unique. Deleting all SocialParticipation records for this event.");
			getApplicationManager().getDaoSession().getSocialParticipationDao().queryBuilder().where(SocialParticipationDao.Properties.EventId.eq(event.getId())).buildDelete().forCurrentThread().executeDeleteWithoutDetachingEntities();
		}
	}

	private void pushSocialParticipationToAPI(SocialParticipation socialParticipation) {
		//Let's not double-click it please
		if(pushSocialParticipationTask == null || pushSocialParticipationTask.getStatus() != AsyncTask.Status.RUNNING) {
			pushSocialParticipationTask = new PushSocialParticipationTask(this, socialParticipation);
			// Runs on the thread pool executor instead of the serial default. The empty argument
			// array is fine because the task holds its record in a field.
			pushSocialParticipationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new SocialParticipation[]{});
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// "Loading" and "LoadingFinished" are mutually exclusive, and onCreate reads them back in
		// that order.
		if(hasStartedLoading && !hasFinishedLoading) {
			outState.putBoolean("Loading", true);
		} else if(hasFinishedLoading) {
			outState.putBoolean("LoadingFinished", true);
		}
	}

	/**
	 * Called when details arrive for a logged-in user. It updates the approval icon and any switch
	 * the user has not touched from the newly synced record.
	 */
	private void refreshSocialControls() {
		try {
			SocialParticipation socialParticipation = getApplicationManager().getDaoSession().getSocialParticipationDao().queryBuilder().where(SocialParticipationDao.Properties.EventId.eq(event.getId())).unique();
			if(socialParticipation != null) {
				socialParticipationCheckbox.setImageResource(socialParticipation.getIsApproved() != null && socialParticipation.getIsApproved() ? R.drawable.profile_progress_done : R.drawable.profile_progress_incomplete);

				//The syncing of social participation data could happen after the user has started interacting with the controls. So, don't touch them if we shouldn't.
				if(!hasTouchedDirectorySwitch) {
					directorySwitch.silentlySetChecked(socialParticipation.getDirectoryOption() != null && socialParticipation.getDirectoryOption());
				} else {
					Log.v(TAG, "Directory switch has been touched by the user, so leaving it alone");
				}

				if(!hasTouchedShowEmailSwitch) {
					showEmailSwitch.silentlySetChecked(socialParticipation.getShowEmail() != null && socialParticipation.getShowEmail());
				} else {
					Log.v(TAG, "Email privacy switch has been touched by the user, so leaving it alone");
				}

				if(!hasTouchedMessagingSwitch) {
					messagingSwitch.silentlySetChecked(socialParticipation.getMessagingOption() != null && socialParticipation.getMessagingOption());
				} else {
					Log.v(TAG, "Messaging switch has been touched by the user, so leaving it alone");
				}
			} else {
				Log.e(TAG, "Unable to set social participation preferences: no SocialParticipation record exists.");
			}
		} catch (DaoException e) {
			Log.e(TAG, "Unable to set directory preference: SocialParticipation record was not unique. Deleting all SocialParticipation records for this event.");
			getApplicationManager().getDaoSession().getSocialParticipationDao().queryBuilder().where(SocialParticipationDao.Properties.EventId.eq(event.getId())).buildDelete().forCurrentThread().executeDeleteWithoutDetachingEntities();
		}
	}

	private void showLoadComplete() {
		// Setting this flag enables openEvent and stops onPause from resetting the event row.
		hasFinishedLoading = true;
		progress.setIndeterminate(false);
		progress.setMax(100);
		progress.setProgress(100);
		loadingLabel.setText(R.string.EventLoaderComplete);
		continueButton.setVisibility(View.VISIBLE);

		// The Continue button starts 100dp below its place and slides up over 750 ms.
		float px = Tools.convertDipsIntoPx(this, 100);
		continueButton.setTranslationY(px);

		ObjectAnimator anim = ObjectAnimator.ofFloat(continueButton, View.TRANSLATION_Y, px, 0);
		anim.setInterpolator(new FastOutSlowInInterpolator());
		anim.setDuration(750);
		anim.start();
	}
	
	/**
	 * Shows a saving dialog while one participation record is pushed to the API in the background.
	 * Success opens the event, and failure shows a toast.
	 */
	private class PushSocialParticipationTask extends AsyncTask<SocialParticipation, Void, NetworkResponse> {
		private Context context;
		private SocialParticipation sp;
		
		public PushSocialParticipationTask(Context context, SocialParticipation sp) {
			super();
			this.context = context;
			this.sp = sp;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			LoadingDialogFragment newFragment = LoadingDialogFragment.newInstance(getString(R.string.DialogMessageSavingParticipation));
			newFragment.show(getSupportFragmentManager(), "LoadingDialogFragment");
		}
		
		@Override
		protected NetworkResponse doInBackground(SocialParticipation... params) {
			// A null show-email value is sent as false. The directory and messaging values are
			// passed as stored.
			return ESAccountManager.getInstance().pushSocialParticipationToAPI(context, sp.getEventId(), sp.getDirectoryOption(), sp.getMessagingOption(), sp.getShowEmail() != null ? sp.getShowEmail() : false, sp.getVersion());
		}
		
		@Override
		protected void onPostExecute(NetworkResponse result) {
			super.onPostExecute(result);
			LoadingDialogFragment loadingFragment = (LoadingDialogFragment) getSupportFragmentManager().findFragmentByTag("LoadingDialogFragment");
			if (loadingFragment != null && loadingFragment.getActivity() != null) {
				// The removal allows state loss because the activity may already have saved its
				// state when the push finishes.
				getSupportFragmentManager().beginTransaction().remove(loadingFragment).commitAllowingStateLoss();
			}

			// Success clears setPreferences so that openEvent skips the save block and opens the
			// event. Failure leaves the user here, and pressing Continue repeats the save and
			// push.
			if(result.success) {
				setPreferences = false;
				openEvent();
			} else {
				try {
					String reason = getString(R.string.ErrorFailedToSave);
					// Two specific status codes get their own messages. Any other failure shows
					// the generic save error.
					switch(result.statusCode) {
						case -996:
							reason = getString(R.string.ErrorPermissionDeniedInternet);
							break;
						case -999:
							reason = getString(R.string.ErrorUnableToConnectFatalShort);
							break;
					}
					Toast.makeText(context, reason, Toast.LENGTH_SHORT).show();
				} catch(Exception e) {
					Log.e(TAG, "Unable to show error message: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Reacts to load results broadcast for this event. Results for any other event ID are ignored.
	 */
	public class LoadCompletedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getLongExtra("EventID", 0) != eventId) {
				//Ignore it; another event is loading from somewhere.
				return;
			}
			if(intent.getBooleanExtra("Success", false)) {
				// A success flagged EventDetailsLoaded only refreshes the social switches and does
				// not complete loading. Only a success without that flag shows the complete state.
				if(intent.getBooleanExtra("EventDetailsLoaded", false)) {
					if(ESAccountManager.getInstance().isLoggedIn(EventLoaderActivity.this)) {
						refreshSocialControls();
					}
				} else {
					showLoadComplete();
				}
			} else {
				// Failures are ignored once loading has finished.
				if(!hasFinishedLoading) {
					String reason = intent.getStringExtra("Reason");
					if(reason != null && reason.equals("LoginRequired")) {
						Log.d(TAG, "User needs to log in!");
						//Redirect to the 'Sign Up' Activity with a specific pitch message to continue joining this restricted event
						Intent salesPitch = new Intent(EventLoaderActivity.this, AccountSalesPitchActivity.class);
						salesPitch.putExtra("LoginMessage", "RestrictedEvent");
						salesPitch.putExtra("EventID", eventId);
						startActivity(salesPitch);
						finish();
						return;
					} else if(reason != null && reason.equals("AuthFailed")) {
						// For "AuthFailed", external authentication goes to its own screen. Any
						// other non-null value except the string "null" goes to the add-email
						// screen. With no authentication type, nothing on the screen changes.
						if(event.getAuthentication() != null && event.getAuthentication().equalsIgnoreCase("External")) {
							//Authenticate through the external authentication screen
							Intent authIntent = new Intent(EventLoaderActivity.this, EventAuthExternalActivity.class);
							authIntent.putExtra("EventID", eventId);
							authIntent.putExtra("ContextEventID", eventId);
							startActivity(authIntent);
							finish();
							return;
						} else if(event.getAuthentication() != null && !event.getAuthentication().equals("null")) {
							Intent authIntent = new Intent(EventLoaderActivity.this, EventAuthAddEmailActivity.class);
							ESAccountManager esam = ESAccountManager.getInstance();
							if(esam.isLoggedIn(context)) {
								UserProfile profile = esam.getMyProfile(context);
								// The email is prefilled only when the logged-in user's address is
								// not yet verified.
								if(profile != null && !TextUtils.isEmpty(profile.getEmailAddress()) && !esam.isEmailAddressVerified(profile.getEmailAddress())) {
									authIntent.putExtra("EmailAddress", profile.getEmailAddress());
								}
							}
							authIntent.putExtra("EventID", eventId);
							authIntent.putExtra("ContextEventID", eventId);
							startActivity(authIntent);
							finish();
							return;
						}
					} else {
						Log.e(TAG, "Event details download failed");
						// Any other failure shows empty progress, a red failure label, a long
						// toast and the retry button.
						progress.setIndeterminate(false);
						progress.setMax(100);
						progress.setProgress(0);
						loadingLabel.setTextColor(Color.RED);
						Toast.makeText(EventLoaderActivity.this, R.string.ErrorUnableToLoadEvent, Toast.LENGTH_LONG).show();
						loadingLabel.setText(R.string.EventLoaderFailed);
						retryButton.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}
}
