/*
 * Shows one appointment, loaded by id through the DAO session, with its name, its date and time
 * range in the selected event's time zone, its location and notes, an edit button and a calendar
 * share action. The id comes from the "AppointmentID" argument or from setAppointmentId, and
 * loadDetails fills every view from the stored record. loadDetails runs on each resume and again
 * whenever a schedule-updated broadcast for the selected event reports success. The receiver is
 * registered only between onResume and onPause, and edits go through AppointmentEditActivity,
 * which receives the same id.
 */
package com.telrerix.eventsential.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.activity.AppointmentEditActivity;
import com.telrerix.eventsential.greendao.Appointment;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.model.Constants;
import com.telrerix.eventsential.util.Tools;

import java.text.DateFormat;

public class AppointmentDetailFragment extends BaseFragment {

    @SuppressWarnings("unused")
	private static final String TAG = "ApptDetFrag";

	/**
	 * Zero means no appointment is chosen, and loadDetails, setShareIntent and the receiver all do
	 * nothing while it stays zero.
	 */
	private Long appointmentId = 0l;
	
	private ScrollView scrollView = null;
    private TextView title = null;
    private TextView date = null;
    private TextView location = null;
    private ImageView detailsIcon = null;
    private TextView details = null;
    private FloatingActionButton edit = null;

    /**
     * Created once in onCreate and reused, because the same instance must be passed to both
     * registerReceiver and unregisterReceiver.
     */
    private ScheduleUpdateReceiver receiver = null;
	private MenuItem shareMenuItem = null;
	private ShareActionProvider shareActionProvider = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			// getLong returns 0 when the key is absent, which leaves the fragment in the
			// no-appointment state.
			appointmentId = args.getLong("AppointmentID");
		}
		receiver = new ScheduleUpdateReceiver();
		setHasOptionsMenu(true);
	}	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
	    // With no parent container the fragment shows no view, and the view fields stay null.
	    if (container == null) {
            return null;
        }

		View v = inflater.inflate(R.layout.fragment_appointmentdetail, container, false);

        scrollView = (ScrollView) v.findViewById(R.id.scrollView);
		title = (TextView)v.findViewById(R.id.appointmentName);
		date = (TextView)v.findViewById(R.id.appointmentDate);
		location = (TextView)v.findViewById(R.id.appointmentLocation);
		detailsIcon = (ImageView)v.findViewById(R.id.notesIcon);
		details = (TextView)v.findViewById(R.id.appointmentDetails);
		edit = (FloatingActionButton) v.findViewById(R.id.edit);
		edit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), AppointmentEditActivity.class);
				// The edit screen gets the id under the same key that the fragment reads from its
				// arguments.
				intent.putExtra("AppointmentID", appointmentId);
				startActivityForResult(intent, Constants.REQUEST_CODE_EDIT);
			}});

		return v;
	}

	public class ScheduleUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (getActivity() == null) {
				return; //prevent crash if we are being dismissed
			} else if(getApplicationManager().getSelectedEvent() == null
					|| intent.getLongExtra("EventID", 0) != getApplicationManager().getSelectedEvent().getId()) {
				return; //make sure the updated feed belongs to us.
			} else {
				if (getActivity() != null) {
					// Only a successful refresh reloads, so a failed one leaves the current
					// details on screen.
					if (   intent.getBooleanExtra("Success", false) == true
						&& appointmentId != 0) {
						/*
						 * We successfully refreshed the data so update our
						 * local information and UI..
						 */
						loadDetails();
					}
				}
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();

        // Because the receiver is registered here and unregistered in onPause, refreshes are
        // applied only while the fragment is resumed.
        getActivity().registerReceiver(receiver, new IntentFilter("RD_Palermo_ScheduleUpdated"));

		// Tints the edit button with the event or organisation branding color resolved in
		// BaseFragment.
		edit.setBackgroundTintList(ColorStateList.valueOf(getBrandingColor()));

		loadDetails();
	}

	@Override
	public void onPause() {
		getActivity().unregisterReceiver(receiver);
		super.onPause();
	}
	
	/**
	 * Reads the appointment from the database on every call instead of keeping a copy, so the
	 * screen matches the stored record each time this runs.
	 */
	public void loadDetails() {
		if (getActivity() == null || appointmentId == 0) {
			return;
		}

        Event selectedEvent = getApplicationManager().getSelectedEvent();
		Appointment appointment = getApplicationManager().getDaoSession().getAppointmentDao().load(appointmentId);
        // A missing or deactivated appointment hides the whole detail pane. On phones the hosting
        // activity is also closed, while in tablet mode the empty pane stays.
        if (appointment == null || appointment.getIsActive() == false) {
            scrollView.setVisibility(View.GONE);

            if (getApplicationManager().isTabletMode() == false
                    && getActivity() != null) {
                getActivity().finish(); //finish the activity when not in tablet mode
            }

            return;
        } else {
            scrollView.setVisibility(View.VISIBLE);
        }
		title.setText(appointment.getName());

		// The date line uses the FULL style and the time range the SHORT style. Both are set to
		// the event's time zone rather than the device's default zone.
		DateFormat startDateFormat = DateFormat.getDateInstance(DateFormat.FULL);
		startDateFormat.setTimeZone(selectedEvent.getTimeZone());
		String startDate = startDateFormat.format(appointment.getStartTime());

		//Define our two date strings and show them appropriately
		DateFormat startTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		startTimeFormat.setTimeZone(selectedEvent.getTimeZone());
		String startTime = startTimeFormat.format(appointment.getStartTime());
		String endTime = startTimeFormat.format(appointment.getEndTime());

		// For a 9:00 to 10:30 slot in a US English locale, the second line reads "9:00 AM – 10:30
		// AM". The &ndash; entity is resolved by Html.fromHtml.
		date.setText(Html.fromHtml(startDate + "<br>" + startTime + " &ndash; " + endTime));

		// Handle location
        if(   TextUtils.isEmpty(appointment.getLocation())
                || appointment.getLocation().equals("null")) {
            location.setText(R.string.AppointmentLocationNone);
            location.setTextColor(ContextCompat.getColor(getActivity(), R.color.MaterialDisabledTextColor));
        } else {
            location.setText(appointment.getLocation());
            location.setTextColor(ContextCompat.getColor(getActivity(), R.color.MaterialPrimaryTextColor));
        }

		// Handle details
		if(   TextUtils.isEmpty(appointment.getAboutContent())
           || appointment.getAboutContent().equals("null")) {
			details.setVisibility(View.GONE);
			detailsIcon.setVisibility(View.GONE);
		} else {
			details.setText(Tools.trim(Html.fromHtml(appointment.getAboutContent())));
			details.setVisibility(View.VISIBLE);
			detailsIcon.setVisibility(View.VISIBLE);
		}

		//Handle edit button
        if (appointment.getIsReadOnly() == true) {
            edit.setVisibility(View.GONE);
        } else {
            edit.setVisibility(View.VISIBLE);
        }
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The share intent is built as soon as the menu exists, because the ShareActionProvider is
		// only reachable from the inflated menu item.
		inflater.inflate(R.menu.appointmentdetail, menu);
		shareMenuItem = menu.findItem(R.id.share);
		shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareMenuItem);
		setShareIntent();
	}

	/**
	 * Builds an ACTION_EDIT intent on the calendar event item type. Begin and end times are passed
	 * as epoch milliseconds, and HTML is stripped from the title and location.
	 */
	private void setShareIntent() {
        if(appointmentId == 0) {
            return;
        }
		// Any exception while loading the appointment or building the intent, including having no
		// stored record for the id, is reported with the missing-feature toast.
		try {
			Appointment appt = getApplicationManager().getDaoSession().getAppointmentDao().load(appointmentId);
			Intent intent = new Intent(Intent.ACTION_EDIT);
			intent.setType("vnd.android.cursor.item/event");
			// Each extra is added only when its value is present, and the literal text "null" is
			// skipped for the title and location.
			if(appt.getStartTime() != null) {
				intent.putExtra("beginTime", appt.getStartTime().getTime());
			}
			if(appt.getEndTime() != null) {
				intent.putExtra("endTime", appt.getEndTime().getTime());
			}
			if(appt.getName() != null && appt.getName().equals("null") == false) {
				intent.putExtra("title", Html.fromHtml(appt.getName()).toString());
			}
			if(appt.getLocation() != null && appt.getLocation().equals("null") == false) {
				intent.putExtra("eventLocation", Html.fromHtml(appt.getLocation()).toString());
			}
			shareActionProvider.setShareIntent(intent);
		} catch (Exception e) {
			Toast.makeText(getActivity(), R.string.ErrorMissingFeature, Toast.LENGTH_LONG).show();
		}
	}

    /**
     * Changes the shown appointment and scrolls back to the top. It does not reload, so
     * loadDetails must run before the new id appears.
     */
    public void setAppointmentId(Long appointmentId) {
        this.appointmentId = appointmentId;
        if(scrollView != null) {
            scrollView.scrollTo(0,0);
        }
    }
}
