/*
 * Creates or edits one appointment for the currently selected event. onCreate binds the views and
 * wires the close, delete and save buttons and the date-then-time pickers for start and end; when
 * an appointment id is passed in, loadDetails fills the form from the stored record. The pickers
 * and loadDetails share the startTime/endTime Calendars and startDate/endDate Dates.
 * saveAppointment validates those fields, builds a fresh Appointment from them and the form text,
 * and hands it to the application manager. A timed Flurry event runs from onResume to onPause.
 */
package com.telrerix.eventsential.activity;

import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.dialog.DatePickerDialogFragment;
import com.telrerix.eventsential.dialog.DatePickerDialogFragmentListener;
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment;
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener;
import com.telrerix.eventsential.dialog.TimePickerDialogFragment;
import com.telrerix.eventsential.dialog.TimePickerDialogFragmentListener;
import com.telrerix.eventsential.greendao.Appointment;
import com.telrerix.eventsential.model.Constants;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AppointmentEditActivity extends EventBaseActivity {
	private static final String TAG = "AppointmentEditActivity";
	
	/**
	 * Zero marks a new appointment: it is the default when the intent carries no "AppointmentID",
	 * it hides the footer, it skips loading, and on save it becomes a null id.
	 */
	private Long appointmentId = 0l;
	private Long apiId = null;
	/**
	 * Lazily filled cache used by getAppointment, so loadDetails and deleteAppointment work on the
	 * same loaded record.
	 */
	private Appointment _appointment = null;
	/**
	 * Holds the loaded record's identifier so a save keeps it; when it is still null at save time,
	 * a random UUID is generated.
	 */
	private UUID clientIdentifier = null;
	private String version = null;
	/**
	 * The Calendars are set by the pickers or by loadDetails; the Dates come from loadDetails and
	 * are rebuilt from the Calendars at save time.
	 */
	private Calendar startTime = null;
	private Calendar endTime = null;
	private Date startDate = null;
	private Date endDate = null;
	/**
	 * Default shown by both pickers when no start has been chosen yet: the event's start date, in
	 * the event's time zone.
	 */
	private Calendar earliestMoment = null;
	
	private FrameLayout header;
	private FrameLayout footer;
	private ImageButton close;
	private EditText title;
	private EditText location;
	private TextView start;
	private TextView end;
	private EditText notes;
	private AppCompatButton save;
	private AppCompatButton delete;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the base class flags CONTEXT_INVALID, the activity closes before inflating its
		// layout or touching the selected event.
		if(CONTEXT_INVALID) {
			finish();
			return;
		}
		
		setContentView(R.layout.activity_appointmentedit);

		setUpStatusBar(getBrandingColor());

		appointmentId = getIntent().getLongExtra("AppointmentID", 0l);
		
		header = (FrameLayout)findViewById(R.id.header);
		footer = (FrameLayout)findViewById(R.id.footer);
		close = (ImageButton)findViewById(R.id.close);
		title = (EditText)findViewById(R.id.eventTitle);
		location = (EditText)findViewById(R.id.eventLocation);
		start = (TextView)findViewById(R.id.eventStart);
		end = (TextView)findViewById(R.id.eventEnd);
		notes = (EditText)findViewById(R.id.eventNotes);
		save = (AppCompatButton)findViewById(R.id.save);
		delete = (AppCompatButton)findViewById(R.id.delete);

		header.setBackgroundColor(getBrandingColor());

		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayCancelPrompt();
			}
		});
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayDeletePrompt();
			}
		});
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAppointment();
			}
		});
		
		// New appointments get no footer.
		if(appointmentId == 0l) footer.setVisibility(View.GONE);
		
		//quickly set up time picking boundaries
		earliestMoment = Calendar.getInstance();
		earliestMoment.setTime(getApplicationManager().getSelectedEvent().getStartDate());
		earliestMoment.setTimeZone(getApplicationManager().getSelectedEvent().getTimeZone());
		
		//setup click listeners for date and time pickers
		start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar defaultCal;
				
				// The start picker opens on a copy of the current start, or of the event start, so
				// cancelling the picker leaves startTime unchanged.
				if(startTime != null)
					defaultCal = (Calendar)startTime.clone();
				else
					defaultCal = (Calendar)earliestMoment.clone();
				
				// Sets the event time zone so the picker works with the event's local fields
				// rather than the device's.
				defaultCal.setTimeZone(getApplicationManager().getSelectedEvent().getTimeZone());
				
				//first, prompt for a date
				DatePickerDialogFragment datePicker = DatePickerDialogFragment.newInstance(AppointmentEditActivity.this, R.string.AppointmentStartTime, defaultCal);
				datePicker.setDatePickerDialogFragmentListener(new DatePickerDialogFragmentListener() {
					@Override
					public void datePickerDialogFragmentDateSet(Calendar givenDate) {
						//once the date has been selected, prompt for a time
						TimePickerDialogFragment timePicker = TimePickerDialogFragment.newInstance(AppointmentEditActivity.this, R.string.AppointmentStartTime, givenDate);
						// The time picker gets the date chosen in the first dialog, so its result
						// carries both the date and the time.
						timePicker.setTimePickerDialogFragmentListener(new TimePickerDialogFragmentListener() {
							@Override
							public void timePickerDialogFragmentDateSet(Calendar fullDate) {
								// The chosen Calendar replaces startTime and is shown as a medium
								// date with a short time in the event's time zone.
								startTime = fullDate;
								DateFormat format = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
								format.setTimeZone(getApplicationManager().getSelectedEvent().getTimeZone());
								start.setText(format.format(fullDate.getTime()));
							}
						});
						timePicker.show(getSupportFragmentManager(), "TimePickerDialogFragment");
					}
				});
				datePicker.show(getSupportFragmentManager(), "DatePickerDialogFragment");
			}
		});
		end.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar defaultCal;
				
				// The end picker defaults to one hour after the chosen start, e.g. a 14:00 start
				// opens at 15:00; without a start it opens at the event start.
				if(startTime != null) {
					defaultCal = (Calendar)startTime.clone();
					defaultCal.add(Calendar.HOUR, 1);
				}
				else {
					defaultCal = (Calendar)earliestMoment.clone();
				}
				
				defaultCal.setTimeZone(getApplicationManager().getSelectedEvent().getTimeZone());
				
				//first, prompt for a date
				DatePickerDialogFragment datePicker = DatePickerDialogFragment.newInstance(AppointmentEditActivity.this, R.string.AppointmentEndTime, defaultCal);
				datePicker.setDatePickerDialogFragmentListener(new DatePickerDialogFragmentListener() {
					@Override
					public void datePickerDialogFragmentDateSet(Calendar givenDate) {
						//once the date has been selected, prompt for a time
						TimePickerDialogFragment timePicker = TimePickerDialogFragment.newInstance(AppointmentEditActivity.this, R.string.AppointmentEndTime, givenDate);
						timePicker.setTimePickerDialogFragmentListener(new TimePickerDialogFragmentListener() {
							@Override
							public void timePickerDialogFragmentDateSet(Calendar fullDate) {
								// Only endTime is set here; whether it falls before the start is
								// checked later, in saveAppointment.
								endTime = fullDate;
								DateFormat format = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
								format.setTimeZone(getApplicationManager().getSelectedEvent().getTimeZone());
								end.setText(format.format(fullDate.getTime()));
							}
						});
						timePicker.show(getSupportFragmentManager(), "TimePickerDialogFragment");
					}
				});
				datePicker.show(getSupportFragmentManager(), "DatePickerDialogFragment");
			}
		});

		// Fields are filled only when editing; a new appointment starts blank.
		if(appointmentId != 0l) {
			loadDetails();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(CONTEXT_INVALID) {
			finish();
			return;
		}
		// Event id and name are sent as parameters; the true flag makes this a timed event, which
		// onPause ends.
		Map<String, String> flurryParams = new HashMap<String, String>();
		flurryParams.put("eventID", String.valueOf(getApplicationManager().getSelectedEvent().getId()));
		flurryParams.put("eventName", getApplicationManager().getSelectedEvent().getName());
		FlurryAgent.logEvent("Schedule", flurryParams, true);
	}
	
	@Override
	public void onPause() {
		// Ends the timed event before the base class pauses.
		FlurryAgent.endTimedEvent("Schedule");
		super.onPause();	
	}
	
	private void loadDetails() {
		if(appointmentId == 0l)
			return;
		
		Appointment appointment = getAppointment();
		if(appointment != null) {
			//parse clientIdentifier
			try {
				// A malformed identifier throws and is only logged, and a null one also ends in
				// the catch; clientIdentifier then stays null, so the next save gives the
				// appointment a new random UUID.
				clientIdentifier = UUID.fromString(appointment.getClientIdentifier());
			} catch(Exception e) {
				Log.e(TAG, "Unable to parse client identifier: "+appointment.getClientIdentifier());
			}
			version = appointment.getVersion();
			apiId = appointment.getApiId();
			
			title.setText(appointment.getName());
			location.setText(appointment.getLocation());
			
			DateFormat format = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
			format.setTimeZone(getApplicationManager().getSelectedEvent().getTimeZone());
			// The start is both displayed and kept as a Date and a Calendar in the event time
			// zone, so a save works without reopening the picker.
			start.setText(format.format(appointment.getStartTime()));
			startDate = appointment.getStartTime();
			startTime = Calendar.getInstance();
			startTime.setTime(startDate);
			startTime.setTimeZone(getApplicationManager().getSelectedEvent().getTimeZone());
			
			// A stored end time may be missing; endTime and endDate then stay null, and save asks
			// the user to choose an end.
			if(appointment.getEndTime() != null) {
				end.setText(format.format(appointment.getEndTime()));
				endDate = appointment.getEndTime();
				endTime = Calendar.getInstance();
				endTime.setTime(endDate);
				endTime.setTimeZone(getApplicationManager().getSelectedEvent().getTimeZone());
			}
			
			notes.setText(appointment.getAboutContent());
		}
		else {
			Log.e(TAG, "Appointment was null");
			Toast.makeText(this, getString(R.string.ErrorUnableToLoadItem), Toast.LENGTH_SHORT).show();
			// A missing record closes the screen after the toast, since nothing can be edited.
			finish();
		}
	}
	
	private void saveAppointment() {
		// The checks run in order and only the first failure shows a toast; nothing is saved until
		// all pass. The start-after-end check runs only when both Calendars are set, which
		// includes after loadDetails.
		if(TextUtils.isEmpty(title.getText()))
			Toast.makeText(AppointmentEditActivity.this, R.string.ErrorEnterAppointmentTitle, Toast.LENGTH_SHORT).show();
		else if(TextUtils.isEmpty(location.getText()))
			Toast.makeText(AppointmentEditActivity.this, R.string.ErrorEnterALocation, Toast.LENGTH_SHORT).show();
		else if(startTime == null && startDate == null)
			Toast.makeText(AppointmentEditActivity.this, R.string.ErrorChooseAStartTime, Toast.LENGTH_SHORT).show();
		else if(endTime == null && endDate == null)
			Toast.makeText(AppointmentEditActivity.this, R.string.ErrorChooseAnEndTime, Toast.LENGTH_SHORT).show();
		else if(startTime != null && endTime != null && startTime.after(endTime))
			Toast.makeText(this, R.string.ErrorSwappedTimes, Toast.LENGTH_SHORT).show();
		else {
			try {
				// Rebuilds the Dates from the Calendars, so a picked time overrides the loaded
				// value.
				if(startTime != null) {
					Long millis = startTime.getTime().getTime();
					startDate = new Date(millis);
				}
				
				if(endTime != null) {
					Long millis = endTime.getTime().getTime();
					endDate = new Date(millis);
				}
				
				//here we will generate our client-side UUID
				if(clientIdentifier == null) {
					clientIdentifier = UUID.randomUUID();
				}
				
				Appointment appointment;
				// A new appointment passes a null id; an edited one reuses its existing id,
				// identifier, apiId and version.
				appointment = new Appointment(
						(appointmentId != 0l) ? appointmentId : null,
						clientIdentifier.toString(),
						apiId,
						getApplicationManager().getSelectedEvent().getId(),
						title.getText().toString(),
						notes.getText().toString(),
						location.getText().toString(),
						startDate,
						endDate,
						version,
						null,
						true,
						false,
						new Date(),
						true);
				
				// finish runs only if this call returns without throwing; on an exception the form
				// stays open with the user's input and shows an error toast.
				getApplicationManager().addOrUpdateAppointment(appointment);
				
				finish();
			}
			catch(Exception e) {
				Log.e(TAG, "Exception caught while trying to save appointment: "+e.getMessage());
				// Prints the stack trace when the exception has no message, because the log line
				// above would then carry no detail.
				if(e.getMessage() == null)
					e.printStackTrace();
				Toast.makeText(AppointmentEditActivity.this, R.string.ErrorUnableToSaveAppointment, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private void deleteAppointment() {
		// Uses the cached record from getAppointment and returns RESULT_CODE_DELETED so the
		// calling screen can react to the removal.
		getApplicationManager().deactivateAppointment(getAppointment());
		setResult(Constants.RESULT_CODE_DELETED);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// Back goes through the same cancel check as the close button.
		displayCancelPrompt();
	}
	
	/**
	 * A confirmation appears only for a new appointment whose title, location, start or end has
	 * been filled in. Notes alone do not trigger it, and editing an existing appointment closes at
	 * once.
	 */
	private void displayCancelPrompt() {
		//if this is a newly created item being edited, then prompt user if they want to cancel
		if((appointmentId == 0l) &&
			(!TextUtils.isEmpty(title.getText()) ||
			 !TextUtils.isEmpty(location.getText()) ||
			 startTime != null ||
			 endTime != null)) {
				
			MultiButtonDialogFragment dialog = MultiButtonDialogFragment.newInstance();
			Bundle args = new Bundle();
			args.putInt("iconId", 0);
			args.putString("title", getString(android.R.string.cancel));
			args.putString("message", getString(R.string.DialogMessageConfirmCancel));
			args.putString("yesButtonText", getString(R.string.Yes));
			args.putString("noButtonText", getString(R.string.No));
			dialog.setArguments(args);
			dialog.setListener(new MultiButtonDialogFragmentListener() {
				@Override
				public void onPositiveActionSelected() {
					try {
						// Finds the dialog by the tag it was shown under and dismisses it before
						// finishing; a failed lookup or dismiss is only logged, so finish still
						// runs.
						MultiButtonDialogFragment yesNoDialogFragment = (MultiButtonDialogFragment)getSupportFragmentManager().findFragmentByTag("YesNoDialogFragment");
						if(yesNoDialogFragment != null) {
							yesNoDialogFragment.dismiss();
						}
					} catch(Exception e) {
						Log.w(TAG, "Could not close dialog fragment");
					}
					finish();
				}
				
				@Override
				public void onNeutralActionSelected() {
					
				}
				
				@Override
				public void onNegativeActionSelected() {
					// "No" only dismisses the dialog and leaves the form open with its input.
					try {
						MultiButtonDialogFragment yesNoDialogFragment = (MultiButtonDialogFragment)getSupportFragmentManager().findFragmentByTag("YesNoDialogFragment");
						if(yesNoDialogFragment != null) {
							yesNoDialogFragment.dismiss();
						}
					} catch(Exception e) {
						Log.w(TAG, "Could not close dialog fragment");
					}
				}
			});
			// This tag must match the one the listeners use to find and dismiss the dialog.
			dialog.show(getSupportFragmentManager(), "YesNoDialogFragment");
		}
		else {
			finish();
		}
	}
	
	/**
	 * Asks for confirmation before deleting: "Delete" dismisses the dialog and calls
	 * deleteAppointment, and "Cancel" only dismisses it.
	 */
	private void displayDeletePrompt() {
		MultiButtonDialogFragment dialog = MultiButtonDialogFragment.newInstance();
		Bundle args = new Bundle();
		args.putInt("iconId", 0);
		args.putString("title", getString(R.string.Delete));
		args.putString("message", getString(R.string.DialogMessageConfirmDeleteEvent));
		args.putString("yesButtonText", getString(R.string.Delete));
		args.putString("noButtonText", getString(R.string.Cancel));
		dialog.setArguments(args);
		dialog.setListener(new MultiButtonDialogFragmentListener() {
			@Override
			public void onPositiveActionSelected() {
				try {
					MultiButtonDialogFragment yesNoDialogFragment = (MultiButtonDialogFragment)getSupportFragmentManager().findFragmentByTag("YesNoDialogFragment");
					if(yesNoDialogFragment != null) {
						yesNoDialogFragment.dismiss();
					}
				} catch(Exception e) {
					Log.w(TAG, "Could not close dialog fragment");
				}
				deleteAppointment();
			}
			
			@Override
			public void onNeutralActionSelected() {
				
			}
			
			@Override
			public void onNegativeActionSelected() {
				try {
					MultiButtonDialogFragment yesNoDialogFragment = (MultiButtonDialogFragment)getSupportFragmentManager().findFragmentByTag("YesNoDialogFragment");
					if(yesNoDialogFragment != null) {
						yesNoDialogFragment.dismiss();
					}
				} catch(Exception e) {
					Log.w(TAG, "Could not close dialog fragment");
				}
			}
		});
		// Shown under the same tag the listeners look up.
		dialog.show(getSupportFragmentManager(), "YesNoDialogFragment");
	}
	
	private Appointment getAppointment() {
		// Loads from the DAO by appointmentId on first use; a null result is not cached, so the
		// next call queries again.
		if(_appointment == null)
			_appointment = getApplicationManager().getDaoSession().getAppointmentDao().load(appointmentId);
		return _appointment;
	}
}
