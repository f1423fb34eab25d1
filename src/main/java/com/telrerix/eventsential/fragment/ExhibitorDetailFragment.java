/*
 * Shows one exhibitor's detail screen. loadDetails fills the header, tags, featured badge, contact
 * rows, social buttons, handouts, interest toggle and notes from the exhibitor loaded through the
 * DAO session, and it hides each part whose data is empty or the literal text "null". View
 * references are bound in onCreateView and drawables and fixed listeners in onActivityCreated.
 * onResume then tints them with the branding color before loading, so these three steps must run
 * in that order. Listeners on the rows read their targets from view tags that loadDetails sets,
 * and the options menu leads to the booth map and to the three sharing modes. Edited notes are
 * written back to the DAO on pause, before the exhibitor changes and before sharing. A receiver
 * registered between onResume and onPause reloads the screen when exhibitors of the selected event
 * are updated.
 */
package com.telrerix.eventsential.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.activity.NoteEntryActivity;
import com.telrerix.eventsential.activity.WebViewActivity;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.Exhibitor;
import com.telrerix.eventsential.greendao.ExhibitorBooth;
import com.telrerix.eventsential.greendao.ExhibitorTag;
import com.telrerix.eventsential.greendao.Floorplan;
import com.telrerix.eventsential.greendao.Handout;
import com.telrerix.eventsential.greendao.Session;
import com.telrerix.eventsential.greendao.Tag;
import com.telrerix.eventsential.greendao.TagGroup;
import com.telrerix.eventsential.greendao.dao.ExhibitorBoothDao;
import com.telrerix.eventsential.greendao.dao.ExhibitorDao;
import com.telrerix.eventsential.greendao.dao.FloorplanDao;
import com.telrerix.eventsential.greendao.dao.HandoutDao;
import com.telrerix.eventsential.greendao.dao.SessionDao;
import com.telrerix.eventsential.greendao.dao.TagDao;
import com.telrerix.eventsential.greendao.dao.TagGroupDao;
import com.telrerix.eventsential.util.Analytics;
import com.telrerix.eventsential.util.EventTerminologyHelper;
import com.telrerix.eventsential.util.PicassoHttp;
import com.telrerix.eventsential.util.TerminologyStyle;
import com.telrerix.eventsential.util.Tools;

import java.io.File;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Detail fragment for a single exhibitor of the selected event. It holds one exhibitor id at a
 * time, caches the loaded entity in _exhibitor, and reuses the same views when setExhibitorId
 * switches to another exhibitor.
 */
public class ExhibitorDetailFragment extends EventItemDetailFragment { 
	private static final String TAG = "ExhibitorDetailFragment";
	/**
	 * Id of the exhibitor on display. It comes from the "ExhibitorID" argument or from
	 * setExhibitorId, and 0 means none was given. The receiver skips reloading while it is 0.
	 */
	private Long exhibitorId = 0l;
	/**
	 * Lazily loaded entity for exhibitorId. Set it to null to force getExhibitor to read the DAO
	 * again.
	 */
	private Exhibitor _exhibitor = null;
	/**
	 * Created once in onCreate, registered in onResume and unregistered in onPause, so it only
	 * receives updates while the fragment is resumed.
	 */
	private ExhibitorsUpdateReceiver receiver = null;
		
	/* Inner views */
	private FrameLayout outerContainer;
	private ScrollView scrollView;
	private LinearLayout innerContainer;
	private TextView title;
	private TextView description;
	private TextView booth;
    private TextView tags;
    private TextView featured;
    private View spacer;
    private TextView email;
    private TextView website;
    private TextView phone;
    private TextView fax;
    private TextView address;
    private TextView custom1Label;
    private TextView custom2Label;
    private TextView custom1;
    private TextView custom2;
    private ImageView toggle;
    private RelativeLayout emailRow;
    private RelativeLayout websiteRow;
    private RelativeLayout phoneRow;
    private RelativeLayout faxRow;
    private RelativeLayout addressRow;
    private RelativeLayout custom1Row;
    private RelativeLayout custom2Row;
    private ImageView emailIcon;
    private ImageView websiteIcon;
    private ImageView phoneIcon;
    private ImageView faxIcon;
    private ImageView addressIcon;
    private ImageView logo;
    private EditText notes;
    private TextView notesLink;
    private AppCompatButton facebookLink;
    private AppCompatButton linkedinLink;
    private AppCompatButton twitterLink;
    private AppCompatButton youtubeLink;
    
    /**
     * Resource views: a header, a container of inflated handout rows, and a message view that
     * replaces the rows when access is denied.
     */
    private TextView resourcesHeader;
    private LinearLayout resourcesItemsContainer;
    private TextView resourcesNoItems;

    /**
     * Holds related custom items. loadRelatedCustomItems hides it, and the base class fills it
     * when the exhibitor has related ids.
     */
    private LinearLayout customItemsContainer;
	
	/* State */
	private Drawable unselected;
	/**
	 * The three interest-level images for the toggle: unselected for level 0 and other values,
	 * selected for 1, visited for 2. Only selected is tinted with the branding color.
	 */
	private Drawable selected;
	private Drawable visited;
	/**
	 * Icons for the contact rows. onResume tints them with the branding color each time, because
	 * the color is read again on every resume.
	 */
	private Drawable emailDrawable;
	private Drawable websiteDrawable;
	private Drawable phoneDrawable;
	private Drawable faxDrawable;
	private Drawable addressDrawable;
	/**
	 * Options menu captured in onCreateOptionsMenu. It stays null until the menu exists, so
	 * setUpMenu does nothing on earlier calls.
	 */
	private Menu menu = null;
    /**
     * Branding color read in onResume and used for the featured badge and the tinted drawables. It
     * must be set before loadDetails runs.
     */
    private int brandingColor;
	/**
	 * Set by the notes text watcher. While true, loadDetails does not overwrite the editor, and
	 * saveNotesIfNecessary writes the text back to the DAO and then clears it.
	 */
	private boolean userHasChangedNotes = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Turns on the options menu, so onCreateOptionsMenu is called and can build the map and
		// share items.
		setHasOptionsMenu(true);
		
        // Setup state
        Bundle arguments = getArguments();
        // Without arguments the id stays 0, and getExhibitor then finds nothing unless
        // setExhibitorId supplies an id later.
        if (arguments != null) {
        	exhibitorId = arguments.getLong("ExhibitorID");
        }
        receiver = new ExhibitorsUpdateReceiver();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
		// With no parent container, the placeholder view leaves every view field null, so the
		// later lifecycle steps rely on a real container.
		if (parent == null) {
			// Currently in a layout without a container, so no reason to create our view.
			return new View(getActivity());
		}
		
		// Inflate our layout
		View rootView = inflater.inflate(R.layout.fragment_exhibitordetail, parent, false);
		
		// Set up other objects
		outerContainer = (FrameLayout)rootView.findViewById(R.id.container);
		// Binds every view the rest of the fragment uses. The ids must exist in
		// fragment_exhibitordetail, or the casts and later calls fail.
		scrollView = (ScrollView)rootView.findViewById(R.id.scrollView);
        innerContainer = (LinearLayout)rootView.findViewById(R.id.innerContainer);
        title = (TextView)rootView.findViewById(R.id.exhibitorName);
        spacer = rootView.findViewById(R.id.spacer);
        description = (TextView)rootView.findViewById(R.id.exhibitorDescription);
        booth = (TextView)rootView.findViewById(R.id.exhibitorBooth);
        email = (TextView)rootView.findViewById(R.id.exhibitorEmail);
        website = (TextView)rootView.findViewById(R.id.exhibitorWebsite);
        phone = (TextView)rootView.findViewById(R.id.exhibitorPhone);
        fax = (TextView)rootView.findViewById(R.id.exhibitorFax);
        address = (TextView)rootView.findViewById(R.id.exhibitorAddress);
        custom1Label = (TextView)rootView.findViewById(R.id.exhibitorCustom1Label);
        custom2Label = (TextView)rootView.findViewById(R.id.exhibitorCustom2Label);
        custom1 = (TextView)rootView.findViewById(R.id.exhibitorCustom1);
        custom2 = (TextView)rootView.findViewById(R.id.exhibitorCustom2);
        toggle = (ImageView) rootView.findViewById(R.id.exhibitorToggle);
        featured = (TextView)rootView.findViewById(R.id.featured);
        tags = (TextView) rootView.findViewById(R.id.exhibitorTags);
        emailRow = (RelativeLayout)rootView.findViewById(R.id.exhibitorEmailRow);
        websiteRow = (RelativeLayout)rootView.findViewById(R.id.exhibitorWebsiteRow);
        phoneRow = (RelativeLayout)rootView.findViewById(R.id.exhibitorPhoneRow);
        faxRow = (RelativeLayout)rootView.findViewById(R.id.exhibitorFaxRow);
        addressRow = (RelativeLayout)rootView.findViewById(R.id.exhibitorAddressRow);
        custom1Row = (RelativeLayout)rootView.findViewById(R.id.exhibitorCustom1Row);
        custom2Row = (RelativeLayout)rootView.findViewById(R.id.exhibitorCustom2Row);
        emailIcon = (ImageView)rootView.findViewById(R.id.exhibitorEmailIcon);
        websiteIcon = (ImageView)rootView.findViewById(R.id.exhibitorWebsiteIcon);
        phoneIcon = (ImageView)rootView.findViewById(R.id.exhibitorPhoneIcon);
        faxIcon = (ImageView)rootView.findViewById(R.id.exhibitorFaxIcon);
        addressIcon = (ImageView)rootView.findViewById(R.id.exhibitorAddressIcon);
        logo = (ImageView)rootView.findViewById(R.id.exhibitorLogo);
        notes = (EditText)rootView.findViewById(R.id.notes);
        notesLink = (TextView)rootView.findViewById(R.id.notesLink);
        facebookLink = (AppCompatButton)rootView.findViewById(R.id.facebookLink);
        linkedinLink = (AppCompatButton)rootView.findViewById(R.id.linkedinLink);
        twitterLink = (AppCompatButton)rootView.findViewById(R.id.twitterLink);
        youtubeLink = (AppCompatButton)rootView.findViewById(R.id.youtubeLink);

        resourcesHeader = (TextView)rootView.findViewById(R.id.resourcesHeader);
        resourcesItemsContainer = (LinearLayout)rootView.findViewById(R.id.resourcesItemsContainer);
        resourcesNoItems = (TextView)rootView.findViewById(R.id.resourcesNoItems);

        customItemsContainer = (LinearLayout)rootView.findViewById(R.id.customItemsContainer);

		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs after onCreateView, so the view fields used by the listeners below are already
		// bound.
		super.onActivityCreated(savedInstanceState);
		
        // Set up images
		unselected = ContextCompat.getDrawable(getActivity(), R.drawable.exhibitor_unselected_selector);
		// Loads the toggle state drawables once. They are tinted later in onResume, so the
		// branding color can change between resumes.
		selected = ContextCompat.getDrawable(getActivity(), R.drawable.exhibitor_selected_selector);
		visited = ContextCompat.getDrawable(getActivity(), R.drawable.exhibitor_visited_selector);
		emailDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.profile_email);
		websiteDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.profile_website);
		phoneDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.profile_phone);
		faxDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.profile_fax);
		addressDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.profile_address);
        
        // Set up listeners
        View.OnClickListener socialOpenLinkListener = new View.OnClickListener() {
          // Shared by the website row and the four social buttons. Each of them keeps its URL in
          // the view tag that loadDetails sets, and openUrl handles a null or empty tag by
          // returning early.
          @Override
          public void onClick(View v) {
            try {
                String url = (String)v.getTag();
                openUrl(url);
            } catch (Exception ex) {
                Log.e(TAG, "Failed to open URL: " + ex.getMessage());
            }
          }
        };

        // The number is taken from the row tag that loadDetails sets when the phone is shown.
        // ACTION_DIAL opens the dialer with the number filled in, and if no activity can handle
        // it, the catch shows a toast instead.
        phoneRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String phoneNumber = (String)v.getTag();
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
                    startActivity(intent);
                } catch (Exception ex) {
                    Log.w(TAG, "Unable to parse exhibitor's fax number: " + ex.getMessage());
                    if (ex.getMessage() == null) {
                        ex.printStackTrace();
                    }

                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.ErrorUnableToDialNumber), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Works the same way as the phone row, but with the fax number from the fax row's tag.
        faxRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String faxNumber = (String)v.getTag();
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + faxNumber));
                    startActivity(intent);
                } catch (Exception ex) {
                    Log.w(TAG, "Unable to parse exhibitor's fax number: " + ex.getMessage());
                    if (ex.getMessage() == null) {
                        ex.printStackTrace();
                    }

                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.ErrorUnableToDialNumber), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // The website row uses the shared URL listener. loadDetails stores the exhibitor URL in
        // its tag.
        websiteRow.setOnClickListener(socialOpenLinkListener);

        addressRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String address = (String)v.getTag();

                    // The address from the row tag is URL-encoded as UTF-8 and put into a maps
                    // search query, so spaces and commas survive in the URI. A null tag makes the
                    // encoder throw, and the catch then shows the address error toast.
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("https://maps.google.com/maps?q=" + URLEncoder.encode(address, "UTF-8")));
                    startActivity(intent);
                } catch (Exception ex) {
                    Log.w(TAG, "Unable to parse exhibitor's address: " + ex.getMessage());
                    if (ex.getMessage() == null) {
                        ex.printStackTrace();
                    }

                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.ErrorUnableToParseAddress), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        Drawable facebookIcon = ContextCompat.getDrawable(getActivity(), R.drawable.profile_facebook);
        Drawable linkedInIcon = ContextCompat.getDrawable(getActivity(), R.drawable.profile_linkedin);
        Drawable twitterIcon = ContextCompat.getDrawable(getActivity(), R.drawable.profile_twitter);
        Drawable youtubeIcon = ContextCompat.getDrawable(getActivity(), R.drawable.profile_youtube);

        // Each social icon is tinted white on top of a button background in the network's brand
        // color. The buttons stay hidden until loadDetails finds a URL for them.
        facebookIcon.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
        facebookLink.setCompoundDrawablesWithIntrinsicBounds(facebookIcon, null, null, null);
        ViewCompat.setBackgroundTintList(facebookLink, ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.FacebookBranding)));
        facebookLink.setOnClickListener(socialOpenLinkListener);

        linkedInIcon.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
        linkedinLink.setCompoundDrawablesWithIntrinsicBounds(linkedInIcon, null, null, null);
        ViewCompat.setBackgroundTintList(linkedinLink, ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.LinkedInBranding)));
        linkedinLink.setOnClickListener(socialOpenLinkListener);

        twitterIcon.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
        twitterLink.setCompoundDrawablesWithIntrinsicBounds(twitterIcon, null, null, null);
        ViewCompat.setBackgroundTintList(twitterLink, ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.TwitterBranding)));
        twitterLink.setOnClickListener(socialOpenLinkListener);

        youtubeIcon.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
        youtubeLink.setCompoundDrawablesWithIntrinsicBounds(youtubeIcon, null, null, null);
        ViewCompat.setBackgroundTintList(youtubeLink, ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.YouTubeBranding)));
        youtubeLink.setOnClickListener(socialOpenLinkListener);
        
        // Only onTextChanged matters here. Any change to the editor marks the notes as dirty.
        notes.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) { }

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				userHasChangedNotes = true;
			}
        });
	}
	
	@Override
	public void onResume() {	
		super.onResume();
		// Registering here and unregistering in onPause keeps the pair balanced. Unregistering a
		// receiver that was never registered throws.
		getActivity().registerReceiver(receiver, new IntentFilter("RD_Palermo_ExhibitorsUpdated"));
		// The color must be known before the drawables are tinted and before loadDetails colors
		// the featured badge.
		brandingColor = getBrandingColor();

		// SRC_ATOP keeps the icon's alpha shape and replaces its color with the branding color.
		selected.setColorFilter(brandingColor,  PorterDuff.Mode.SRC_ATOP);
		emailDrawable.setColorFilter(brandingColor,  PorterDuff.Mode.SRC_ATOP);
		phoneDrawable.setColorFilter(brandingColor,  PorterDuff.Mode.SRC_ATOP);
		websiteDrawable.setColorFilter(brandingColor,  PorterDuff.Mode.SRC_ATOP);
		faxDrawable.setColorFilter(brandingColor,  PorterDuff.Mode.SRC_ATOP);
		addressDrawable.setColorFilter(brandingColor,  PorterDuff.Mode.SRC_ATOP);
		emailIcon.setImageDrawable(emailDrawable);
		phoneIcon.setImageDrawable(phoneDrawable);
		websiteIcon.setImageDrawable(websiteDrawable);
		faxIcon.setImageDrawable(faxDrawable);
		addressIcon.setImageDrawable(addressDrawable);
		
		// Reloads on every resume, so changes made elsewhere, such as notes from
		// NoteEntryActivity, appear when the user returns.
		loadDetails();
	}
	
	@Override
	public void onPause() {
		// Notes are saved before the receiver is removed and before the base pause, while the view
		// and activity are still there.
		saveNotesIfNecessary();
		getActivity().unregisterReceiver(receiver);
		super.onPause();
	}

	/**
	 * Fills every section from the cached exhibitor. The receiver and onResume call it again, so
	 * each visibility is set in both branches to reset the state left by an earlier exhibitor. It
	 * ends by loading related items and updating the menu.
	 */
	public void loadDetails() {
		
		// The fragment may be detached when a broadcast or a delayed call arrives, and getActivity
		// is then null.
		if (getActivity() == null) {
			return;
		}
		
		final Event event = getApplicationManager().getSelectedEvent();
		if (event == null) {
			return;
		}
		
		// Uses the cached entity. Call refreshExhibitor or setExhibitorId first to read fresh
		// data.
		Exhibitor exhibitor = getExhibitor();
		
		// A missing exhibitor hides the whole content. The toast shows only on phones, since in
		// tablet mode this pane sits beside the list.
		if (exhibitor == null) {
			innerContainer.setVisibility(View.GONE);
			if (!getApplicationManager().isTabletMode() && getActivity() != null) {
                Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadItem), Toast.LENGTH_SHORT).show();
            }
		}
		else {
			innerContainer.setVisibility(View.VISIBLE);
			title.setText(exhibitor.getName());
			// Server fields can hold the text "null", so this is treated like an empty value. The
			// HTML is converted to styled text and trimmed.
			if (!TextUtils.isEmpty(exhibitor.getAboutContent()) && !exhibitor.getAboutContent().equals("null")) {
				description.setText(Tools.trim(Html.fromHtml(exhibitor.getAboutContent())));
				description.setVisibility(View.VISIBLE);
             }
             else {
				description.setVisibility(View.GONE);
             }
			 
			// The string resource is a template. [Booth] becomes the event's term for a booth and
			// [boothNumber] becomes the exhibitor's booth value. With no booth the view is
			// INVISIBLE, so it keeps its space in the layout.
			if (!TextUtils.isEmpty(exhibitor.getBooth()) && !exhibitor.getBooth().equals("null")) {
				booth.setText(getString(R.string.ExhibitorBooth)
				                      .replace("[Booth]", EventTerminologyHelper.INSTANCE.getExhibitorPropertyBooth(getApplicationManager()))
                                      .replace("[boothNumber]", exhibitor.getBooth()));
				booth.setVisibility(View.VISIBLE);
             }
             else {
				booth.setVisibility(View.INVISIBLE);
             }
			 
			 // Hide featured status by default
			 featured.setVisibility(View.GONE);

			 // Determine if this exhibitor is listed in the featured tag group
			 TagDao tagDao = getApplicationManager().getDaoSession().getTagDao();
			 // The first tag whose group role is exactly "featured" gives the badge its text.
			 // Missing tags and groups without a role are skipped, and errors per tag are logged
			 // without stopping the loop.
			 for (ExhibitorTag exhibitorTag : exhibitor.getTags()) {
			 	Tag tag = tagDao.load(exhibitorTag.getTagId());
			 	if (tag == null) {
			 		continue;
				}

				try {
                    TagGroup group = tag.getTagGroup();
                    if (group == null || group.getRole() == null) {
                        continue;
                    }

                    if (group.getRole().equals("featured")) {
                        featured.setText(tag.getName());
                        // The badge background drawable and its text both take the branding color.
                        featured.getBackground().setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
                        featured.setTextColor(brandingColor);
                        featured.setVisibility(View.VISIBLE);
                        break;
                    }
                } catch (Exception ex) {
                    Log.w(TAG, "Unable to check tag featured status: " + ex.getMessage());
                    if (ex.getMessage() == null) {
                        ex.printStackTrace();
                    }
                }
			 }

			 // Fall back to the exhibitor's own featured flag
			 if (featured.getVisibility() == View.GONE && exhibitor.getIsFeatured() != null && exhibitor.getIsFeatured()) {
			 	// Used only when no featured tag group set the badge above.
			 	featured.setText(R.string.ExhibitorOldFeaturedLabel);
			 	featured.getBackground().setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
			 	featured.setTextColor(brandingColor);
			 	featured.setVisibility(View.VISIBLE);
			 }
			 
			 // Builds one line per tag group. A TreeMap keeps the group names sorted and joins the
			 // tags of a group with commas. Example: group "Industry" with tags "Software" and
			 // "Cloud" gives "<b>Industry:</b> Software, Cloud", and a <br/> goes between groups.
			 tags.setVisibility(View.GONE);
			 try {
				if (exhibitor.getTags() != null && exhibitor.getTags().size() > 0) {
					SortedMap<String, String> groupsAndTags = new TreeMap<String, String>();
					TagGroupDao tagGroupDao = getApplicationManager().getDaoSession().getTagGroupDao();
					for (ExhibitorTag tag : exhibitor.getTags()) {
						Tag t = tagDao.load(tag.getTagId());
						if (t != null) {
							TagGroup tg = tagGroupDao.load(t.getGroupId());
							if (tg == null) {
								Log.w(TAG, "TagGroup is null");
							}
							else {
								// Tags in the same group are added in the order of
								// exhibitor.getTags(), and only the group names are sorted.
								if (groupsAndTags.containsKey(tg.getName())) {
									groupsAndTags.put(tg.getName(), groupsAndTags.get(tg.getName()) + ", " + t.getName());
								}
								else {
									groupsAndTags.put(tg.getName(), t.getName());
								}
							}
						}
					}
					
					if (groupsAndTags.size() > 0) {
						StringBuilder sb = new StringBuilder();
						for (Map.Entry<String, String> entry : groupsAndTags.entrySet()) {
							sb.append("<b>");
							sb.append(entry.getKey());
							sb.append(":</b> ");
							sb.append(entry.getValue());
							// No line break after the last group, so the text view has no trailing
							// empty line.
							if (!entry.getKey().equals(groupsAndTags.lastKey())) {
								sb.append("<br/>");	
							}
						}
						tags.setText(Html.fromHtml(sb.toString()));
						tags.setVisibility(View.VISIBLE);
					}
				}
			 }
			 catch (Exception ex) {
				 Log.e(TAG, "Exception caught while attempting to build list of tags: " + ex.getMessage());
				 if (ex.getMessage() == null) {
					 ex.printStackTrace();
				 }
			 }
			 
			 // Toggle spacer visibility
			 if (booth.getVisibility() == View.GONE && tags.getVisibility() == View.GONE && featured.getVisibility() == View.GONE) {
				 // The spacer shows only when booth, tags and featured are all GONE.
				 spacer.setVisibility(View.VISIBLE);
			 }
			 else {
				 spacer.setVisibility(View.GONE);
			 }
			 
			 // Values of one character after trimming are treated as missing, as is the text
			 // "null". The same rule is used for the website, phone, fax and address rows below.
			 if (!TextUtils.isEmpty(exhibitor.getEmail()) && exhibitor.getEmail().trim().length() > 1 && !exhibitor.getEmail().equals("null")) {
				 email.setText(exhibitor.getEmail());
				 emailRow.setVisibility(View.VISIBLE);
                 // Unlike the other rows, the email listener is attached here and reads the
                 // address from the email text view, not from a tag.
                 emailRow.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                         try {
                             Uri uri = null;
                             try {
                                    // A failed parse leaves uri null, and the code below then
                                    // shows a toast instead of starting an activity.
                                    String mailto = "mailto:" + email.getText().toString();
                                 uri = Uri.parse(mailto);
                             } catch (Exception ex) {
                                 Log.w(TAG, "Unable to parse exhibitor's email: " + ex.getMessage());
                                 if (ex.getMessage() == null) {
                                     ex.printStackTrace();
                                 }
                             }

                             if (uri != null) {
                                 Intent emailIntent = new Intent(Intent.ACTION_VIEW, uri);
                                 startActivity(emailIntent);
                             } else if (getActivity() != null) {
                                 Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadEmail), Toast.LENGTH_SHORT).show();
                             }
                         } catch (Exception ex) {
                             Log.w(TAG, "Unable to open a new email message: " + ex.getMessage());
                             if (ex.getMessage() == null) {
                                 ex.printStackTrace();
                             }

                             if (getActivity() != null) {
                                 Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadEmail), Toast.LENGTH_SHORT).show();
                             }
                         }
                     }
                 });
			 }
			 else {
				 emailRow.setVisibility(View.GONE);
			 }
			 
			 if (!TextUtils.isEmpty(exhibitor.getUrl()) && exhibitor.getUrl().trim().length() > 1 && !exhibitor.getUrl().equals("null")) {
				 website.setText(exhibitor.getUrl());
				 websiteRow.setVisibility(View.VISIBLE);
				 // The shared URL listener reads this tag. If the row is hidden, its tag may still
				 // hold an earlier exhibitor's URL, but a hidden row cannot be tapped.
				 websiteRow.setTag(exhibitor.getUrl());
			 }
			 else {
				 websiteRow.setVisibility(View.GONE);
			 }
			 
			 if (!TextUtils.isEmpty(exhibitor.getPhone()) && exhibitor.getPhone().trim().length() > 1 && !exhibitor.getPhone().equals("null")) {
				 phone.setText(exhibitor.getPhone());
				 phoneRow.setTag(exhibitor.getPhone());
				 phoneRow.setVisibility(View.VISIBLE);
			 }
			 else {
				 phoneRow.setVisibility(View.GONE);
			 }
			 
			 if (!TextUtils.isEmpty(exhibitor.getFax()) && exhibitor.getFax().trim().length() > 1 && !exhibitor.getFax().equals("null")) {
				 fax.setText(exhibitor.getFax());
				 faxRow.setTag(exhibitor.getFax());
				 faxRow.setVisibility(View.VISIBLE);
			 }
			 else {
				 faxRow.setVisibility(View.GONE);
			 }

			 if (!TextUtils.isEmpty(exhibitor.getAddress()) && exhibitor.getAddress().trim().length() > 1 && !exhibitor.getAddress().equals("null")) {
				 address.setText(exhibitor.getAddress());
				 addressRow.setTag(exhibitor.getAddress());
				 addressRow.setVisibility(View.VISIBLE);
			 }
			 else {
				 addressRow.setVisibility(View.GONE);
			 }
			 
			 // A custom field shows only when it has a value. The label from the event is
			 // INVISIBLE when empty, so the value stays aligned in the row.
			 if (!TextUtils.isEmpty(exhibitor.getCustom1())) {
				 if ( !TextUtils.isEmpty(getApplicationManager().getSelectedEvent().getExhibitorCustom1Label())) {
					 custom1Label.setText(getApplicationManager().getSelectedEvent().getExhibitorCustom1Label());
					 custom1Label.setVisibility(View.VISIBLE);
				 }
				 else {
					 custom1Label.setVisibility(View.INVISIBLE);
				 }
				 
				 custom1.setText(exhibitor.getCustom1());
				 custom1Row.setVisibility(View.VISIBLE);
			 }
			 else {
				 custom1Row.setVisibility(View.GONE);
			 }
			 
			 if (!TextUtils.isEmpty(exhibitor.getCustom2())) {
				 if (!TextUtils.isEmpty(getApplicationManager().getSelectedEvent().getExhibitorCustom2Label())) {
					 custom2Label.setText(getApplicationManager().getSelectedEvent().getExhibitorCustom2Label());
					 custom2Label.setVisibility(View.VISIBLE);
				 }
				 else {
					 custom2Label.setVisibility(View.INVISIBLE);
				 }
				 
				 custom2.setText(exhibitor.getCustom2());
				 custom2Row.setVisibility(View.VISIBLE);
			 }
			 else {
				 custom2Row.setVisibility(View.GONE);
			 }
			 
			 // The image is loaded asynchronously into the logo view through the shared Picasso
			 // instance, built on the application context so the activity is not held.
			 if (!TextUtils.isEmpty(exhibitor.getLogoUrl()) && exhibitor.getLogoUrl().length() > 1 && !exhibitor.getLogoUrl().equals("null")) {
                 PicassoHttp.getInstance(getActivity().getApplicationContext()).load(exhibitor.getLogoUrl()).into(logo);
                 logo.setVisibility(View.VISIBLE);
			 }
			 else {
				 logo.setVisibility(View.GONE);
			 }
			
			// Each social button shows only when its URL is non-empty, and the URL goes into the
			// tag read by the shared URL listener.
			if (!TextUtils.isEmpty(exhibitor.getFacebookUrl())) {
				facebookLink.setTag(exhibitor.getFacebookUrl());
				facebookLink.setVisibility(View.VISIBLE);
			}
			else {
				facebookLink.setVisibility(View.GONE);
			}

			if (!TextUtils.isEmpty(exhibitor.getLinkedinUrl())) {
				linkedinLink.setTag(exhibitor.getLinkedinUrl());
				linkedinLink.setVisibility(View.VISIBLE);
			}
			else {
				linkedinLink.setVisibility(View.GONE);
			}

			if (!TextUtils.isEmpty(exhibitor.getTwitterUrl())) {
				twitterLink.setTag(exhibitor.getTwitterUrl());
				twitterLink.setVisibility(View.VISIBLE);
			}
			else {
				twitterLink.setVisibility(View.GONE);
			}

			if (!TextUtils.isEmpty(exhibitor.getYoutubeUrl())) {
				youtubeLink.setTag(exhibitor.getYoutubeUrl());
				youtubeLink.setVisibility(View.VISIBLE);
			}
			else {
				youtubeLink.setVisibility(View.GONE);
			}
				
			// Handouts are matched where the handout's SessionId column equals exhibitorId, only
			// active ones, sorted by name.
			List<Handout> handouts = getApplicationManager().getDaoSession().getHandoutDao().queryBuilder()
					.where(HandoutDao.Properties.SessionId.eq(exhibitorId),
							HandoutDao.Properties.IsActive.eq(true))
					.orderAsc(HandoutDao.Properties.Name)
					.list();
			// With no matching handouts the whole resources section is hidden.
			if (handouts.size() > 0) {

				ESAccountManager accountManager = ESAccountManager.getInstance();
				String resourceRequirementId = event.getSessionResourceRequirementId();

				// Access is restricted only when the event sets a resource requirement id. The
				// user is then blocked if not logged in, or if logged in without access to that
				// requirement.
				if (!TextUtils.isEmpty(resourceRequirementId) && (!accountManager.isLoggedIn(getActivity()) || !accountManager.canAccessResource(event.getId(), null, resourceRequirementId))) {
					// Disallow access
					resourcesHeader.setVisibility(View.VISIBLE);
					resourcesItemsContainer.setVisibility(View.GONE);
					resourcesNoItems.setVisibility(View.VISIBLE);

					// The two messages differ by login state. Both replace [resources] with the
					// event's plural term in lower case.
					if (!accountManager.isLoggedIn(getActivity())) {
						resourcesNoItems.setText(
								getString(R.string.AccessDeniedResourcesNotLoggedIn)
										.replace("[resources]", EventTerminologyHelper.INSTANCE.getResourceName(ApplicationManager.getInstance(), TerminologyStyle.COLLECTIVE).toLowerCase()));
					}
					else {
						resourcesNoItems.setText(
								getString(R.string.AccessDeniedResources)
										.replace("[resources]", EventTerminologyHelper.INSTANCE.getResourceName(ApplicationManager.getInstance(), TerminologyStyle.COLLECTIVE).toLowerCase()));
					}
 				}
				else {
					// Build list of items
					resourcesItemsContainer.removeAllViews();
					// Old rows are removed first, so reloading does not add the handouts twice.
					LayoutInflater la = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					for (Handout handout : handouts) {
						// Handouts with a null or "null" URL are skipped. If every handout is
						// skipped, the header shows over an empty container.
						if (handout.getFileUrl() == null || handout.getFileUrl().equals("null")) {
							// Skip handouts that have no URL
							continue;
						}

						// Inflated with innerContainer as the parent for layout parameters only,
						// without attaching it, and then added to resourcesItemsContainer.
						LinearLayout itemRow = (LinearLayout)la.inflate(R.layout.listitem_related_resource, innerContainer, false);
						TextView itemName = (TextView)itemRow.findViewById(R.id.handoutName);
						TextView itemDetails = (TextView)itemRow.findViewById(R.id.handoutDetails);

						itemName.setText(handout.getName());
						if (!TextUtils.isEmpty(handout.getAboutContent()) && !handout.getAboutContent().equals("null")) {
							itemDetails.setText(handout.getAboutContent());
							itemDetails.setVisibility(View.VISIBLE);
						}
						else {
							itemDetails.setVisibility(View.GONE);
						}

						itemRow.setFocusable(true);
						// The click listener reads the file URL from this tag.
						itemRow.setTag(handout.getFileUrl());
						itemRow.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									String fileUrl = (String)v.getTag();
									Uri uri = null;
									try {
										uri = Uri.parse(fileUrl.startsWith("http") ? fileUrl : "http://" + fileUrl);
									} catch (Exception ex) {
										Log.w(TAG, "Unable to open resources: " + ex.getMessage());
										if (ex.getMessage() == null) {
											ex.printStackTrace();
										}
									}

									if (uri != null) {
										Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
										startActivity(webIntent);
									} else if (getActivity() != null) {
										Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadAsset).replace("[resource]", EventTerminologyHelper.INSTANCE.getResourceName(getApplicationManager(), TerminologyStyle.SINGULAR).toLowerCase()), Toast.LENGTH_LONG).show();
									}
								} catch (Exception ex) {
									Log.w(TAG, "Unable to open resources: " + ex.getMessage());
									if (ex.getMessage() == null) {
										ex.printStackTrace();
									}

									if (getActivity() != null) {
										Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadAsset).replace("[resource]", EventTerminologyHelper.INSTANCE.getResourceName(getApplicationManager(), TerminologyStyle.SINGULAR).toLowerCase()), Toast.LENGTH_LONG).show();
									}
								}
							}
						});

						resourcesItemsContainer.addView(itemRow);
					}

					resourcesHeader.setVisibility(View.VISIBLE);
					resourcesItemsContainer.setVisibility(View.VISIBLE);
					resourcesNoItems.setVisibility(View.GONE);
				}
			}
			 else {
				resourcesHeader.setVisibility(View.GONE);
				resourcesItemsContainer.setVisibility(View.GONE);
				resourcesNoItems.setVisibility(View.GONE);
			}

             final String exhibitorName = exhibitor.getName();
			 // Interest levels: 1 shows selected, 2 shows visited, and any other value shows
			 // unselected.
			 switch (exhibitor.getInterestLevel()) {
				 case 1:
					toggle.setImageDrawable(selected);
					break;
				 case 2:
					toggle.setImageDrawable(visited);
					break;
				 default:
					toggle.setImageDrawable(unselected);
					break;
			 }

             // The id and the current level are stored on the toggle itself, so the listener can
             // compute the next level without reloading the exhibitor.
             toggle.setTag(R.id.exhibitorListItemExhibitorId, exhibitor.getId());
			 toggle.setTag(R.id.exhibitorListItemInterestLevel, exhibitor.getInterestLevel());
			 toggle.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View view) {
				     try {
                         // Either tag missing makes the click do nothing.
                         Long exhibitorId = (Long)view.getTag(R.id.exhibitorListItemExhibitorId);
                         Integer currentFlag = (Integer)view.getTag(R.id.exhibitorListItemInterestLevel);
                         if (currentFlag == null || exhibitorId == null) {
                             return;
                         }

                         // Cycles the level 0→1→2→0. A current value of 2 or more resets to 0, and
                         // a negative value also gives 0 because newFlag starts at 0. Example:
                         // level 1 becomes 2, shown with the visited image.
                         Integer newFlag = 0;
                         if (currentFlag.intValue() >= 2) {
                             newFlag = 0;
                         } else if (currentFlag.intValue() >= 0) {
                             newFlag = currentFlag.intValue() + 1;
                         }

                         // Logs the change to analytics and stores the flag through
                         // ApplicationManager before the image changes. The level tag is updated
                         // only after that, so the next tap starts from the new value.
                         updateExhibitorSelection(exhibitorId, exhibitorName, newFlag);
                         switch (newFlag) {
                             case 1:
                                 ((ImageView) view).setImageDrawable(selected);
                                 break;
                             case 2:
                                 ((ImageView) view).setImageDrawable(visited);
                                 break;
                             default:
                                 ((ImageView) view).setImageDrawable(unselected);
                                 break;
                         }

                         // Set tag for quick access
                         view.setTag(R.id.exhibitorListItemInterestLevel, newFlag);

                         // Perform haptic feedback
                         view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                     }
                     catch (Exception ex) {
				         Log.e(TAG, "Exception caught while attempting to update exhibitor selection: " + ex.getMessage());
				         if (ex.getMessage() == null) {
				             ex.printStackTrace();
                         }
                     }
				 }
			 });
			 
			 // Show notes widget
			 if (getApplicationManager().isTabletMode()) {
				// On tablets the notes are edited in place. Text the user has typed is kept and
				// not replaced by the stored notes on reload.
				notes.setVisibility(View.VISIBLE);
				notesLink.setVisibility(View.GONE);
				// Reloads triggered by the receiver would otherwise overwrite unsaved typing.
				if (!userHasChangedNotes) {
					notes.setText(exhibitor.getNotes());
				}
			}
			else {
				notes.setVisibility(View.GONE);
				notesLink.setVisibility(View.VISIBLE);

				// On phones, notes are edited in NoteEntryActivity for the same exhibitor id. The
				// link shows the saved notes in primary color, or a hint in hint color when there
				// are none.
				notesLink.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(getActivity(), NoteEntryActivity.class);
					    intent.putExtra("ExhibitorID", exhibitorId);
					    startActivity(intent);
					}
				});

				if (!TextUtils.isEmpty(exhibitor.getNotes())) {
					notesLink.setText(exhibitor.getNotes());
					notesLink.setTextColor(ContextCompat.getColor(getActivity(), R.color.MaterialPrimaryTextColor));
				} else {
					notesLink.setText(R.string.SessionNotesLink);
					notesLink.setTextColor(ContextCompat.getColor(getActivity(), R.color.MaterialHintTextColor));
				}
			}
		}

        // These run even when the exhibitor is missing: the related items method returns early,
        // and setUpMenu leaves the menu unchanged.
        loadRelatedCustomItems();
		setUpMenu();
	}

	/**
	 * Hides the custom items container and lets the base class fill it only when the exhibitor has
	 * related custom item ids.
	 */
	private void loadRelatedCustomItems() {
        if (getActivity() == null) {
            return;
        }

        final Exhibitor exhibitor = getExhibitor();

        if (exhibitor == null) {
            return;
        }

        customItemsContainer.setVisibility(View.GONE);
        if (TextUtils.isEmpty(exhibitor.getRelatedCustomItemIds())) {
            return;
        }

        super.loadRelatedCustomItems(customItemsContainer, exhibitor.getRelatedCustomItemIds());
    }
	
	/**
	 * Writes the editor text to the exhibitor row only after an edit. It reloads the entity from
	 * the DAO first, so other fields are not overwritten with cached values.
	 */
	private void saveNotesIfNecessary() {
		// The flag is still cleared when the exhibitor no longer exists, so the same edit is not
		// tried again.
		if (exhibitorId == null || !userHasChangedNotes) {
			return;
		}
		
		Exhibitor exhibitor = getApplicationManager().getDaoSession().getExhibitorDao().load(exhibitorId);
		if (exhibitor != null) {
			exhibitor.setNotes(notes.getText().toString());
			getApplicationManager().getDaoSession().getExhibitorDao().update(exhibitor);
			// Replaces the cached entity, so later reads such as NOTES sharing see the saved
			// notes.
			refreshExhibitor();
		}
		
		userHasChangedNotes = false;
	}

	/**
	 * Opens a URL either in the external browser or in WebViewActivity, as decided by
	 * Tools.shouldOpenUrlInExternalBrowser. Failures are logged and shown as a toast.
	 */
	private void openUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			return;
		}

		try {
			String completeURL = url.startsWith("http") ? url : "http://" + url;
			if (Tools.shouldOpenUrlInExternalBrowser(completeURL)) {
				Intent webIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(completeURL));
				startActivity(webIntent);
			} else {
				Intent webIntent = new Intent(getActivity(), WebViewActivity.class);
				webIntent.putExtra("ContentType", "URL");
				webIntent.putExtra("URL", completeURL);
				startActivity(webIntent);
			}
		} catch (Exception ex) {
			Log.w(TAG, "Unable to open exhibitor's website: " + ex.getMessage());
			if (ex.getMessage() == null) {
				ex.printStackTrace();
			}

			if (getActivity() != null) {
				Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadURL), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Switches the displayed exhibitor. Pending notes are saved under the old id before it
	 * changes, the cache is cleared, and the view scrolls back to the top. The screen is not
	 * refilled here.
	 */
	public void setExhibitorId(Long exhibitorId) {
		saveNotesIfNecessary();
		this.exhibitorId = exhibitorId;
		_exhibitor = null;
		if (scrollView != null) {
			scrollView.scrollTo(0,0);
		}
	}
	
	/**
	 * Loads the exhibitor from the DAO on first use and returns the cached object after that. A
	 * failed load leaves the cache null, so the next call tries again.
	 */
	private Exhibitor getExhibitor() {
		if (_exhibitor == null) {
			_exhibitor = getApplicationManager().getDaoSession().getExhibitorDao().load(exhibitorId);
		}
		return _exhibitor;
	}
	
	/**
	 * Clears the cache and then loads again, so the cache holds the current row.
	 */
	public void refreshExhibitor() {
		_exhibitor = null;
		_exhibitor = getExhibitor();
	}
	
	/**
	 * Does nothing without a selected event. Otherwise it logs analytics with the exhibitor name
	 * and then stores the flag for the event through ApplicationManager.
	 */
	private void updateExhibitorSelection(Long exhibitorId, String exhibitorName, Integer interestLevel) {
		 if (getApplicationManager().getSelectedEvent() != null) {
 			Analytics.logEvent_exhibitors_interestLevelChanged(getApplicationManager().getSelectedEvent(), exhibitorId, exhibitorName, interestLevel);
 			getApplicationManager().updateExhibitorFlag(exhibitorId, getApplicationManager().getSelectedEvent().getId(), interestLevel);
 		 }
	 }
	
	/**
	 * Reloads the details after a successful exhibitor update for the currently selected event.
	 */
	public class ExhibitorsUpdateReceiver extends BroadcastReceiver {
		 public ExhibitorsUpdateReceiver() {
		 }
		
		 @Override
		 public void onReceive(Context context, Intent intent) {

		 	if (getActivity() == null) {
		 		// Currently not visible
		 		return;
		 	}

		 	// The event id extra defaults to 0, so a broadcast without one is ignored unless the
		 	// selected event's id is 0.
		 	if (getApplicationManager().getSelectedEvent() == null ||
					intent.getLongExtra("EventID",  0) != getApplicationManager().getSelectedEvent().getId()) {
		 		// Not relevant to us
		 		return;
			}
		 	
			 // Reloads only when the update reports success and an exhibitor is set. The cached
			 // entity is not cleared, so loadDetails redraws from _exhibitor.
			 if (getActivity() != null && intent.getBooleanExtra("Success", false) &&
					 exhibitorId.longValue() != 0) {
				 loadDetails();
			 }
		 		
		 }
	}
	
	/**
	 * The three share modes offered by the options menu and handled in shareContent.
	 */
	private enum ShareType {
		SUMMARY,
		NOTES,
		ALL_NOTES
	}
	
	/**
	 * Sorts booths by their booth label, ignoring case, for the booth list in openMap.
	 */
	private class ExhibitorBoothsComparator implements Comparator<ExhibitorBooth> {
		 @Override
		 public int compare(ExhibitorBooth lhs, ExhibitorBooth rhs) {
		 	 return lhs.getBooth().compareToIgnoreCase(rhs.getBooth());
		 }
	}

	/**
	 * Maps a path or URL to a MIME type through its file extension. Returns null when there is no
	 * extension or the extension is unknown.
	 */
	private static String getMimeType(String url) 
   {
       String type = null;
       String extension = MimeTypeMap.getFileExtensionFromUrl(url);
       if (extension != null) {
           type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
       }
       return type;
   }
	
	/**
	 * Caches for the default map. An empty string means no default map was found, so later calls
	 * skip the lookup, and null means nothing has been computed yet.
	 */
	private String _defaultMapUrl = null;
	private String _defaultMapId = null;
	/**
	 * Returns the selected event's default map URL, or an empty string when there is none. When
	 * the event has no default map, it looks for one and saves it to the event.
	 */
	@Nullable
	private String getDefaultMapUrl() {
		// Once set, even to "", the value is kept for the life of the fragment, including across
		// exhibitors.
		if (_defaultMapUrl != null) {
			return _defaultMapUrl;
		}
		
		Event currentEvent = getApplicationManager().getSelectedEvent();
		if (currentEvent == null) {
			return null;
		}
		
		if (TextUtils.isEmpty(currentEvent.getDefaultMap())) {
			// Picks the first active Dynamic floorplan for the Exhibitors area of this event,
			// sorted by URL.
			Floorplan floorplan= getApplicationManager().getDaoSession().getFloorplanDao()
            		.queryBuilder()
            		.where(FloorplanDao.Properties.EventId.eq(currentEvent.getId()),
            				FloorplanDao.Properties.Type.eq("Dynamic"),
            				FloorplanDao.Properties.IsActive.eq(true),
            				FloorplanDao.Properties.Area.eq("Exhibitors"))
            				.orderAsc(FloorplanDao.Properties.Url)
            				.limit(1).unique();
			// The found URL is saved on the event, written through the event DAO, and set again as
			// the selected event, so other screens see it too.
			if (floorplan != null && !TextUtils.isEmpty(floorplan.getUrl())) {
				Log.v(TAG, "Repairing default map property: " + floorplan.getUrl());
				currentEvent.setDefaultMap(floorplan.getUrl());
				getApplicationManager().getDaoSession().getEventDao().update(currentEvent);
				getApplicationManager().setSelectedEvent(currentEvent);
			}
		}
		
		if (TextUtils.isEmpty(currentEvent.getDefaultMap())) {
			_defaultMapUrl = "";
		}
		else {
			_defaultMapUrl = currentEvent.getDefaultMap();
		}
		
		return _defaultMapUrl;
	}
	
	/**
	 * Derives the default map id by removing every non-digit from the default map URL. Example: a
	 * URL ending in "/maps/1234" gives "1234". Returns "" with no map and null if this throws.
	 */
	@Nullable
	private String getDefaultMapId() {
		if (_defaultMapId != null) {
			return _defaultMapId;
		}
		
		try {
			String mapUrl = getDefaultMapUrl();
			// An empty URL gives "" and not null, so callers can test both cases with
			// TextUtils.isEmpty.
			if (TextUtils.isEmpty(mapUrl)) {
				_defaultMapId = "";
			}
			else {
				_defaultMapId = mapUrl.replaceAll("[^0-9]+","");
			}
			
			return _defaultMapId;
		}
		catch (Exception ex) {
			Log.e(TAG, "Unable to generate default map ID: " + ex.getMessage());
			if (ex.getMessage() == null) {
				ex.printStackTrace();
			}
			return null;
		}
	}
	
	/**
	 * Opens the floor map for the exhibitor's booths. With several booths it asks which one first.
	 * With one booth it uses that booth's map, or the default map when the booth has none.
	 */
	private void openMap() {
		Exhibitor exhibitor = getExhibitor();
		// Nothing happens when the exhibitor has no booths or no event is selected.
		if (exhibitor.getBooths() != null && exhibitor.getBooths().size() > 0 && getApplicationManager().getSelectedEvent() != null) {
			
			// Sorting the list by booth label fixes the order in the dialog.
			ArrayList<ExhibitorBooth> booths = (ArrayList<ExhibitorBooth>) exhibitor.getBooths();
			Collections.sort(booths, new ExhibitorBoothsComparator());
			
			// The dialog lists one row per booth. BoothsAdapter puts the map data each row needs
			// into the row's tags.
			if (booths.size() > 1) {
				ListView listView = new ListView(getActivity());
				listView.setAdapter(new BoothsAdapter(getActivity(), R.layout.listitem_exhibitordetail_booth, booths));
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                try {
                                        // All values come from tags set in BoothsAdapter.getView.
                                        // A row that returned early has no isDefault tag, so
                                        // unboxing fails and the outer catch shows the floorplan
                                        // error.
                                        String urlTag = (String)view.getTag(R.id.boothListItemMapUrl);
                                        String pathTag = (String)view.getTag(R.id.boothListItemMapPath);
                                        String titleTag = (String)view.getTag(R.id.boothListItemMapTitle);
                                        String boothTag = (String)view.getTag(R.id.boothListItemId);
                                        String typeTag = (String)view.getTag(R.id.boothListItemMapType);
                                        boolean isDefault = (Boolean)view.getTag(R.id.boothListItemIsDefault);

                                        // Default-map rows open the tagged URL, which getView took
                                        // from the default map's Dynamic floorplan, and use that
                                        // floorplan's name as the title.
                                        if (isDefault) {
                                                // Map assigned to exhibitor cannot be found, or none is assigned,
                                                // so use default map instead
                                                String mapId = getDefaultMapId();
                                                if (!TextUtils.isEmpty(mapId)) {
                                                        Floorplan floorplan = getApplicationManager().getDaoSession().getFloorplanDao()
                                                            		.queryBuilder()
                                                            		.where(FloorplanDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()),
                                                            				FloorplanDao.Properties.Area.eq("Exhibitors"),
                                                            				FloorplanDao.Properties.IsActive.eq(true),
                                                            				FloorplanDao.Properties.MapId.eq(mapId),
                                                            				FloorplanDao.Properties.Type.eq("Dynamic"))
                                                            					.unique();

                                                        Intent intent = new Intent(getActivity(), WebViewActivity.class);
                                                        intent.putExtra("ContentType", "URL");
                                                        // The booth label goes in the "booths" query
                                                        // parameter. Example: a URL ending in "/map" with
                                                        // booth "A12" gives "/map?booths=A12".
                                                        intent.putExtra("URL", urlTag + "?booths=" + boothTag);
                                                        intent.putExtra("Title", floorplan.getName());
                                                        startActivity(intent);
                                                }
                                        }
                                        else if (typeTag.equals("Dynamic") && !TextUtils.isEmpty(urlTag)) {
                                                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                                                intent.putExtra("ContentType", "URL");
                                                intent.putExtra("URL", urlTag + "?booths=" + boothTag);
                                                intent.putExtra("Title", titleTag);
                                                startActivity(intent);
                                        }
                                        else if ((typeTag.equals("PDF") || typeTag.equals("Image")) && !TextUtils.isEmpty(pathTag)) {
                                                File file = new File(pathTag);

                                                try {
                                                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                                                    // The content URI comes from the app's FileProvider,
                                                    // whose authority is the package name plus
                                                    // ".fileprovider". Read permission is granted to the
                                                    // viewer for this URI.
                                                    Uri fileUri = FileProvider.getUriForFile(getActivity(), getApplicationManager().getPackageName().concat(".fileprovider"), file);
                                                    intent.setDataAndType(fileUri, getMimeType(pathTag));
                                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    startActivity(intent);
                                                }
                                                catch (Exception ex) {
                                                    Log.w(TAG, "Unable to open floorplan: " + ex.getMessage());
                                                    Toast.makeText(getActivity(), getString(R.string.ErrorMissingFeature), Toast.LENGTH_LONG).show();
                                                }
                                        }
                                        else {
                                                // Unsupported type
                                                Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadFloorplan), Toast.LENGTH_LONG).show();
                                        }
                                }
                                catch (Exception ex) {
                                        Log.w(TAG, "Unable to open floorplan: " + ex.getMessage());
                                        Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadFloorplan), Toast.LENGTH_LONG).show();
                                }
                        }
        });

				// The dialog title and message are templates. [Booth] and [boothNumber] are
				// replaced with the event's booth term, the second one in lower case.
				new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.ExhibitorDetailsDialogTitle).replace("[Booth]", EventTerminologyHelper.INSTANCE.getExhibitorPropertyBooth(getApplicationManager())))
				.setMessage(getString(R.string.ExhibitorDetailsDialogMessage).replace("[boothNumber]", EventTerminologyHelper.INSTANCE.getExhibitorPropertyBooth(getApplicationManager()).toLowerCase()))
				.setView(listView)
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						
						}
				})
				.show();
			}
			else if (booths.size() == 1 && !TextUtils.isEmpty(booths.get(0).getMapId()) && !booths.get(0).getMapId().equals("null")){
				boolean isStaticMap = false;
				
				Floorplan floorplan = getApplicationManager().getDaoSession().getFloorplanDao()
                		.queryBuilder()
                		.where(FloorplanDao.Properties.EventId.eq(exhibitor.getEventId()),
                				FloorplanDao.Properties.Area.eq("Exhibitors"),
                				FloorplanDao.Properties.IsActive.eq(true),
                				FloorplanDao.Properties.Type.eq("Dynamic"),
                				FloorplanDao.Properties.MapId.eq(booths.get(0).getMapId())).unique();
				if (floorplan != null) {
					isStaticMap = false;
				}
				else {
					floorplan = getApplicationManager().getDaoSession().getFloorplanDao()
	                		.queryBuilder()
	                		.where(FloorplanDao.Properties.EventId.eq(exhibitor.getEventId()),
	                				FloorplanDao.Properties.Area.eq("Exhibitors"),
	                				FloorplanDao.Properties.IsActive.eq(true),
	                				FloorplanDao.Properties.Type.notEq("Dynamic"),
	                				FloorplanDao.Properties.MapId.eq(booths.get(0).getMapId())).unique();
					isStaticMap = true;
				}
				// Concatenating with "" turns a null booth into the text "null".
				String boothId = "" + booths.get(0).getBooth();
				
				// A Dynamic map shows the booth highlighted in the web view. The title is set only
				// when the floorplan has a name.
				if (!isStaticMap) {
					Intent intent = new Intent(getActivity(), WebViewActivity.class);
		            intent.putExtra("ContentType", "URL");
		            intent.putExtra("URL", floorplan.getUrl() + "?booths=" + boothId);
		            if (!TextUtils.isEmpty(floorplan.getName())) {
		            	intent.putExtra("Title", floorplan.getName());
		            }
		            startActivity(intent);
				}
				else if (floorplan != null && !TextUtils.isEmpty(floorplan.getFilePath())) {
					File file = new File(floorplan.getFilePath());

                    try {
                        Intent intent;
                        Uri fileUri = FileProvider.getUriForFile(
                                getActivity(),
                                getApplicationManager().getPackageName().concat(".fileprovider"),
                                file);
                        if (fileUri != null) {
                            intent = new Intent(Intent.ACTION_VIEW);
                            // The MIME type comes from the content resolver for the FileProvider
                            // URI, and the normalizing setter lower-cases the scheme and type.
                            intent.setDataAndTypeAndNormalize(fileUri, getActivity().getContentResolver().getType(fileUri));
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);
                        }
                        else {
                            Log.e(TAG, "Unable to open map: file URI is null");
                        }
                    } catch (Exception ex) {
                        Log.w(TAG, "Unable to open map: " + ex.getMessage());
                        Toast.makeText(getActivity(), getString(R.string.ErrorMissingFeature), Toast.LENGTH_LONG).show();
                    }
				}
				else if (floorplan != null && !TextUtils.isEmpty(floorplan.getUrl())) {
					Intent intent = new Intent(getActivity(), WebViewActivity.class);
			        intent.putExtra("ContentType", "URL");
			        intent.putExtra("URL", floorplan.getUrl());
			        intent.putExtra("Title", floorplan.getName());
			        startActivity(intent);
				}
				else {
					Log.e(TAG, "Could not open static map: path and URL were both empty");
					Toast.makeText(getActivity(), R.string.ErrorUnableToLoadFloorplan, Toast.LENGTH_SHORT).show();
				}
			}
			else if (booths.size() == 1 && (TextUtils.isEmpty(booths.get(0).getMapId()) || booths.get(0).getMapId().equals("null"))) {
				// Show default map with booth highlight
				getDefaultMapId();
				// One booth without a map id opens the default map URL with the booth highlighted.
				// The Dynamic floorplan with that exact URL is looked up only for the title. With
				// no default map, nothing happens.
				String mapUrl = getDefaultMapUrl();
				if (!TextUtils.isEmpty(mapUrl)) {
					Floorplan floorplan = getApplicationManager().getDaoSession().getFloorplanDao()
	                		.queryBuilder()
	                		.where(FloorplanDao.Properties.EventId.eq(exhibitor.getEventId()),
	                				FloorplanDao.Properties.Area.eq("Exhibitors"),
	                				FloorplanDao.Properties.IsActive.eq(true),
	                				FloorplanDao.Properties.Type.eq("Dynamic"),
	                				FloorplanDao.Properties.Url.eq(mapUrl)).unique();
					
					String boothId = "";
					if (!TextUtils.isEmpty(booths.get(0).getBooth())) {
						boothId = "" + booths.get(0).getBooth();
					}
					
					Intent intent = new Intent(getActivity(), WebViewActivity.class);
			        intent.putExtra("ContentType", "URL");
			        intent.putExtra("URL", mapUrl + "?booths=" + boothId);
			        if (floorplan != null) {
			        	intent.putExtra("Title", floorplan.getName());
			        }
			        startActivity(intent);
				}
			}
			else {
				// Other cases, such as zero booths here, use the first booth's label with the
				// default map. An empty label gives a toast.
				String boothId = "";
				if (!TextUtils.isEmpty(booths.get(0).getBooth())) {
					boothId = "" + booths.get(0).getBooth();
				}
				
				if (!TextUtils.isEmpty(boothId)) {
					String mapId = getDefaultMapId();
					String mapUrl = getDefaultMapUrl();
					
					// The default map id selects the Dynamic floorplan whose name is used as the
					// title.
					Floorplan floorplan = getApplicationManager().getDaoSession().getFloorplanDao()
	                		.queryBuilder()
	                		.where(FloorplanDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()),
	                				FloorplanDao.Properties.Area.eq("Exhibitors"),
	                				FloorplanDao.Properties.IsActive.eq(true),
	                				FloorplanDao.Properties.MapId.eq(mapId),
	                				FloorplanDao.Properties.Type.eq("Dynamic"))
	                				.unique();

					Intent intent = new Intent(getActivity(), WebViewActivity.class);
			        intent.putExtra("ContentType", "URL");
		            intent.putExtra("URL", mapUrl + "?booths=" + boothId);
		            intent.putExtra("Title", floorplan.getName());
		            startActivity(intent);
				}
				else {
					Toast.makeText(getActivity(), R.string.ErrorUnableToLoadFloorplan, Toast.LENGTH_SHORT).show();
				}
			}
		}
	 }
	
	 /**
	  * Adapter for the booth dialog. Each row shows a booth label, and the map data the click
	  * handler needs is stored in row tags.
	  */
	 private class BoothsAdapter extends ArrayAdapter<ExhibitorBooth> {
		 private static final String TAG = "ExhibitorDetailFragment$BoothsAdapter";
		 private final int resource;
		 private LayoutInflater inflater;
		 private Context context;
		 
		
		 /**
		  * The inflater is taken once from the adapter's context and reused for every row.
		  */
		 public BoothsAdapter(Context context, int resource, ArrayList<ExhibitorBooth> objects) {
			 super(context, resource, objects);
			 this.context = context;
			 this.resource = resource;
			 
			 // Cache the LayoutInflater for efficiency
			 inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 }

		 /**
		  * Builds or reuses a row for one booth. It then resolves which floorplan the booth points
		  * to and stores the floorplan's URL, file path, name and type, the booth label, and
		  * whether the default map was used.
		  */
		 @Override
		 public View getView(int position, View convertView, ViewGroup parent) {

		 	// Set up our booth item
        ExhibitorBooth booth = this.getItem(position);
			
        // A null item returns an empty view with no tags.
        if (booth == null) {
        	return new View(context);
        }
			
        // Inflate layout
        LinearLayout rowView;
        // New rows wrap the inflated layout in a LinearLayout. Recycled rows are cast back to
        // LinearLayout, so convertView must come from this adapter.
        if (convertView == null) {
        	rowView = new LinearLayout(getContext());
        	inflater.inflate(resource, rowView, true);
        }
        else {
        	rowView = (LinearLayout)convertView;
        }
			
        // Update row content with booth name
        TextView text = (TextView)rowView.findViewById(R.id.booth);
        text.setText(booth.getBooth());
        // Uses the booth's own map id unless it is null or "null". Otherwise it falls back to the
        // default map id and marks the row as default.
        String mapId = getDefaultMapId();
        if (booth.getMapId() != null && !booth.getMapId().equals("null")) {
        	mapId = booth.getMapId();
					rowView.setTag(R.id.boothListItemIsDefault, false);
        }
        else if (TextUtils.isEmpty(mapId)) {
        		// With no map id from either source, the row is returned with only its label, and
        		// none of the map tags are set.
        		return rowView;
        }
        else {
					rowView.setTag(R.id.boothListItemIsDefault, true);
        }
        // Tries the floorplan types in order: Dynamic, then PDF, then Image. mapType records which
        // one matched and stays "" when none did.
        String mapType = "";
        Floorplan floorplan = getApplicationManager().getDaoSession().getFloorplanDao()
        		.queryBuilder()
        		.where(FloorplanDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()),
        				FloorplanDao.Properties.Area.eq("Exhibitors"),
        				FloorplanDao.Properties.IsActive.eq(true),
        				FloorplanDao.Properties.MapId.eq(mapId),
        				FloorplanDao.Properties.Type.eq("Dynamic"))
        				.unique();
        if (floorplan != null) {
        	mapType = "Dynamic";
        }
        if (floorplan == null) {
        	floorplan = getApplicationManager().getDaoSession().getFloorplanDao()
	        		.queryBuilder()
	        		.where(FloorplanDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()),
	        				FloorplanDao.Properties.Area.eq("Exhibitors"),
	        				FloorplanDao.Properties.IsActive.eq(true),
	        				FloorplanDao.Properties.MapId.eq(mapId),
	        				FloorplanDao.Properties.Type.eq("PDF"))
	        				.unique();
        	if (floorplan != null) {
        		mapType = "PDF";
        	}
        	
        	if (floorplan == null) {
        		floorplan = getApplicationManager().getDaoSession().getFloorplanDao()
        	        		.queryBuilder()
        	        		.where(FloorplanDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()),
        	        				FloorplanDao.Properties.Area.eq("Exhibitors"),
        	        				FloorplanDao.Properties.IsActive.eq(true),
        	        				FloorplanDao.Properties.MapId.eq(mapId),
        	        				FloorplanDao.Properties.Type.eq("Image"))
        	        				.unique();
        		if (floorplan != null) {
        			mapType = "Image";
        		}
        	}
        }
        // Without a floorplan the tags are set to "", which the click handler treats as an
        // unsupported type.
        if (floorplan != null) {
        	rowView.setTag(R.id.boothListItemMapUrl, floorplan.getUrl());
        	rowView.setTag(R.id.boothListItemMapPath, floorplan.getFilePath());
        	rowView.setTag(R.id.boothListItemMapTitle, floorplan.getName());
        	rowView.setTag(R.id.boothListItemMapType, mapType);
        }
        else {
        	rowView.setTag(R.id.boothListItemMapUrl, "");
        	rowView.setTag(R.id.boothListItemMapPath, "");
        	rowView.setTag(R.id.boothListItemMapTitle, "");
        	rowView.setTag(R.id.boothListItemMapType, mapType);
        }
        // The booth label is stored for the "booths" query parameter used by the click handler.
        rowView.setTag(R.id.boothListItemId, booth.getBooth());
			
        return rowView;
		 }
	}

    /**
     * Builds plain text for the chosen share mode and hands it to a chooser. It needs a selected
     * event, whose time zone is used for the dates and times of session notes.
     */
    private void shareContent(ShareType shareType) {
        final Event currentEvent = getApplicationManager().getSelectedEvent();

        if (currentEvent == null || shareType == null) {
            return;
        }

        DateFormat fullDateFormatter = DateFormat.getDateInstance(DateFormat.FULL);
        DateFormat fullTimeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT);
        fullDateFormatter.setTimeZone(currentEvent.getTimeZone());
        fullTimeFormatter.setTimeZone(currentEvent.getTimeZone());
        // The summary adds the name, the about text with HTML removed, and then email, website and
        // phone with their headings, using the same empty and "null" checks as the screen. Related
        // custom item text is added at the end.
        if (shareType == ShareType.SUMMARY) {
            try {
                Exhibitor exhibitor = getExhibitor();

                if (exhibitor != null) {
                    StringBuilder body = new StringBuilder();

                    // Start a new Intent
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");

                    if (!TextUtils.isEmpty(exhibitor.getName()) && !exhibitor.getName().equals("null")) {
                        body.append(exhibitor.getName());
                        body.append("\n");
                    }
                    if (!TextUtils.isEmpty(exhibitor.getAboutContent()) && !exhibitor.getAboutContent().equals("null")) {
                        body.append(Html.fromHtml(exhibitor.getAboutContent()).toString());
                        body.append("\n\n");
                    }
                    if (!TextUtils.isEmpty(exhibitor.getEmail()) && exhibitor.getEmail().trim().length() > 1 && !exhibitor.getEmail().equals("null")) {
                        body.append(getString(R.string.ExhibitorEmailHeading));
                        body.append(" ");
                        body.append(exhibitor.getEmail());
                        body.append("\n");
                    }
                    if (!TextUtils.isEmpty(exhibitor.getUrl()) && exhibitor.getUrl().trim().length() > 1 && !exhibitor.getUrl().equals("null")) {
                        body.append(getString(R.string.ExhibitorWebsiteHeading));
                        body.append(" ");
                        body.append(exhibitor.getUrl());
                        body.append("\n");
                    }
                    if (!TextUtils.isEmpty(exhibitor.getPhone()) && exhibitor.getPhone().trim().length() > 1 && !exhibitor.getPhone().equals("null")) {
                        body.append(getString(R.string.ExhibitorPhoneHeading));
                        body.append(" ");
                        body.append(exhibitor.getPhone());
                        body.append("\n");
                    }
                    if (exhibitor.getRelatedCustomItemIds() != null) {
                        String content = getRelatedCustomItemsShareContent(exhibitor.getRelatedCustomItemIds());
                        if (!TextUtils.isEmpty(content)) {
                            body.append(content);
                        }
                    }

                    shareIntent.putExtra(Intent.EXTRA_TEXT, body.toString());

                    Analytics.logEvent_shared_an_item(currentEvent, "Exhibitor", "Summary");
                    // Any failure, such as no app to share with, shows the missing-feature toast.
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.MenuItemShareAsSummary)));
                }
            } catch (Exception ex) {
                Toast.makeText(getActivity(), R.string.ErrorMissingFeature, Toast.LENGTH_LONG).show();
            }
        } else if (shareType == ShareType.NOTES) {
            StringBuilder builder = new StringBuilder();

            // Pending editor text is saved first, so the shared notes include the latest edits.
            saveNotesIfNecessary();

            final Exhibitor exhibitor = getExhibitor();

            if (exhibitor == null) {
                return;
            }

            if (TextUtils.isEmpty(exhibitor.getNotes())) {
                Toast.makeText(getActivity(), getString(R.string.ErrorExhibitorEmptyNotes).replace("[exhibitor]", EventTerminologyHelper.INSTANCE.getExhibitorName(getApplicationManager(), TerminologyStyle.SINGULAR).toLowerCase()), Toast.LENGTH_SHORT).show();
                return;
            }

            // The exhibitor's notes are formatted by Tools.appendToNotebook, the same formatter
            // used for the full notebook below.
            builder = Tools.appendToNotebook(getActivity(), builder, exhibitor);

            Analytics.logEvent_shared_an_item(currentEvent, "Exhibitor Notes", "Summary");

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
            startActivity(Intent.createChooser(shareIntent, getString(R.string.MenuItemShareNotes)));
        } else if (shareType == ShareType.ALL_NOTES) {
            StringBuilder builder = new StringBuilder();

            // Collects every session and exhibitor of the event whose notes are neither null nor
            // empty. Sessions come first, with dates and times in the event's time zone.
            saveNotesIfNecessary();

            // Load notes
            List<Session> sessions = getApplicationManager().getDaoSession().getSessionDao().queryBuilder()
                    .where(SessionDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()), SessionDao.Properties.Notes.isNotNull(), SessionDao.Properties.Notes.notEq(""))
                    .list();
            List<Exhibitor> exhibitors = getApplicationManager().getDaoSession().getExhibitorDao().queryBuilder()
                    .where(ExhibitorDao.Properties.EventId.eq(getApplicationManager().getSelectedEvent().getId()), ExhibitorDao.Properties.Notes.isNotNull(), ExhibitorDao.Properties.Notes.notEq(""))
                    .list();

            for (Session session : sessions) {
                builder = Tools.appendToNotebook(getActivity(), builder, session, fullDateFormatter, fullTimeFormatter);
            }
            for (Exhibitor exhibitor : exhibitors) {
                builder = Tools.appendToNotebook(getActivity(), builder, exhibitor);
            }

            String notes = builder.toString();

            // An empty combined text shows a toast instead of opening the chooser.
            if (TextUtils.isEmpty(notes)) {
                Toast.makeText(getActivity(), R.string.ErrorEmptyNotebook, Toast.LENGTH_SHORT).show();
            }
            else {
                Analytics.logEvent_shared_an_item(currentEvent, "Notebook", "Summary");

                Intent emailIntent = new Intent();
                emailIntent.setAction(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_TEXT, notes);
                startActivity(Intent.createChooser(emailIntent,getString(R.string.MenuItemShareAllNotes)));
            }
        }
    }
	
	/**
	 * Keeps a reference to the menu and applies the map item rules right away. loadDetails may
	 * have run before the menu existed.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.exhibitordetail, menu);
		this.menu = menu;
		setUpMenu();
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	/**
	 * Shows the floorplan item only when the exhibitor has a booth value other than "null", a
	 * default map id exists, and at least one booth row belongs to the exhibitor. It is called
	 * after every load and on menu creation.
	 */
	private void setUpMenu() {
		Log.v(TAG, "setUpMenu()");
		Exhibitor exhibitor = getExhibitor();
		Event event = getApplicationManager().getSelectedEvent();
		if (menu != null && event != null && exhibitor != null) {
			// Counts the booth rows in the booth table by exhibitor id, which is separate from the
			// single booth field checked below.
			long count = getApplicationManager().getDaoSession().getExhibitorBoothDao()
					.queryBuilder().where(ExhibitorBoothDao.Properties.ExhibitorId.eq(exhibitor.getId())).count();
			String defaultMapId = getDefaultMapId();
            
			if (TextUtils.isEmpty(exhibitor.getBooth()) || exhibitor.getBooth().equals("null") ||
				TextUtils.isEmpty(defaultMapId) ||
				count <= 0) {
				Log.v(TAG, "Setting map button OFF");
				menu.findItem(R.id.floorplanHighlight).setEnabled(false);
				menu.findItem(R.id.floorplanHighlight).setVisible(false);
			}
			else {
				Log.v(TAG, "Setting map button ON");
				menu.findItem(R.id.floorplanHighlight).setEnabled(true);
				menu.findItem(R.id.floorplanHighlight).setVisible(true);
			}
		}
		else {
			Log.v(TAG, "Aborting setUpMenu()");
		}
	}
	
	/**
	 * Sends the map item to openMap and the three share items to shareContent. Any other item goes
	 * to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.floorplanHighlight) {
			openMap();
			return true;
		}
		else if (item.getItemId() == R.id.shareAsText) {
			shareContent(ShareType.SUMMARY);
			return true;
		}
		else if (item.getItemId() == R.id.shareNotes) {
			shareContent(ShareType.NOTES);
			return true;
		}
		else if (item.getItemId() == R.id.shareAllNotes) {
			shareContent(ShareType.ALL_NOTES);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
