/*
 * Holds the app's shared constant values and no logic: date-time patterns, string keys for intent
 * extras, broadcast actions, fragment and dialog tags, menu destinations and analytics, plus
 * integer tab positions, request and result codes, and sentinel ids for special list entries. Each
 * String or primitive field set from a literal is a compile-time constant that the Java compiler
 * copies into every class that reads it, so a changed value reaches only classes compiled again.
 * Groups are told apart only by string or int equality, and several constants in different groups
 * share the same text.
 */
package com.telrerix.eventsential.model;

public class Constants {
    /**
     * Letters follow Java date pattern syntax: yyyy year, MM month, dd day, HH hour on a 24-hour
     * clock, mm minutes, ss seconds, with the quoted T as a literal separator. The pattern has no
     * zone part, so times are read and written in whatever zone the formatter is set to.
     */
    public static final String TIMEZONE_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * The quoted Z is a literal character, not a zone field, so a formatter using this pattern
     * neither writes nor reads an offset; the text is in UTC only if the formatter's own zone is
     * set to UTC.
     */
    public static final String UTC_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /**
     * Here Z is an unquoted pattern letter, so the offset is part of the text, unlike
     * UTC_DATE_FORMAT where Z is only a literal; how five Z letters render depends on which
     * formatter class applies the pattern.
     */
    public static final String UTC_DATE_FORMAT_TIMEZONE = "yyyy-MM-dd'T'HH:mm:ssZZZZZ";
    /**
     * The real schedule tabs run from 0 to 2, so -1 lies outside that range and can never be
     * mistaken for one of them.
     */
    public static final int SCHEDULE_TAB_CHOOSE_APPROPRIATE = -1;
    public static final int SCHEDULE_TAB_MYSCHEDULE = 0;
    public static final int SCHEDULE_TAB_ALL = 1;
    public static final int SCHEDULE_TAB_NOTES = 2;
    /**
     * CUSTOM_FIELD_NAME has the same text as INTENT_EXTRA_NAME, and CUSTOM_FIELD_DATE the same as
     * CUSTOM_DATE_STYLE_DATE, so the string alone does not show which group a value came from.
     */
    public static final String CUSTOM_FIELD_NAME = "Name";
    public static final String CUSTOM_FIELD_CUSTOM1 = "Custom1";
    public static final String CUSTOM_FIELD_CUSTOM2 = "Custom2";
    public static final String CUSTOM_FIELD_ABOUT_CONTENT = "AboutContent";
    public static final String CUSTOM_FIELD_DATE = "Date";
    public static final String CUSTOM_FIELD_SORTING = "Sorting";
    public static final String CUSTOM_FIELD_LOGO_IMAGE = "LogoImage";
    public static final String CUSTOM_FIELD_PHOTO_IMAGE = "PhotoImage";
    public static final String CUSTOM_FIELD_WEBSITE_URL = "WebsiteUrl";
    public static final String CUSTOM_FIELD_PHONE = "Phone";
    public static final String CUSTOM_FIELD_EMAIL = "Email";
    /**
     * Four date style strings, one per DateStyle constant. DateStyle.valueOf is case-sensitive, so
     * DateStyle.valueOf("DateTime") throws IllegalArgumentException; upper-casing first works,
     * since "DateTime" becomes "DATETIME" and each of the four strings upper-cased gives an enum
     * name exactly.
     */
    public static final String CUSTOM_DATE_STYLE_NONE = "None";
    public static final String CUSTOM_DATE_STYLE_DATE = "Date";
    public static final String CUSTOM_DATE_STYLE_DATETIME = "DateTime";
    public static final String CUSTOM_DATE_STYLE_SPAN = "Span";
    /**
     * CONTENT_TYPE_URL has the same text as ADDITIONAL_INFORMATION_TYPE_URL and INTENT_EXTRA_URL,
     * and CONTENT_TYPE_CONTRIBUTOR the same as LEADERBOARD_ITEM_TYPE_CONTRIBUTOR.
     */
    public static final String CONTENT_TYPE_URL = "URL";
    public static final String CONTENT_TYPE_HTML = "HTML";
    public static final String CONTENT_TYPE_FEED_ITEM = "FeedItem";
    public static final String CONTENT_TYPE_TIMELINE_COMMENT = "TimelineComment";
    public static final String CONTENT_TYPE_TIMELINE_POST = "TimelinePost";
    public static final String CONTENT_TYPE_CONTRIBUTOR = "Contributor";
    /**
     * The session and exhibitor values equal RELATED_ITEM_TYPE_SESSION and
     * RELATED_ITEM_TYPE_EXHIBITOR, so one equals check matches both groups.
     */
    public static final String LEADERBOARD_ITEM_TYPE_SESSION = "Session";
    public static final String LEADERBOARD_ITEM_TYPE_CONTRIBUTOR = "Contributor";
    public static final String LEADERBOARD_ITEM_TYPE_EXHIBITOR = "Exhibitor";
    /**
     * Three access states as exact, case-sensitive strings. Calling equals on the constant, as in
     * ACCESS_CONTROL_HIDDEN.equals(value), returns false for a null value instead of throwing.
     */
    public static final String ACCESS_CONTROL_VISIBLE = "Visible";
    public static final String ACCESS_CONTROL_HIDDEN = "Hidden";
    public static final String ACCESS_CONTROL_LOCKED = "Locked";
    public static final String WIDGET_TYPE_DASHBOARD = "Dashboard";
    public static final String DASHBOARD_WIDGET_ITEM_EVENTS = "Events";
    public static final String DASHBOARD_WIDGET_ITEM_ANNOUNCEMENTS = "Announcements";
    public static final String DASHBOARD_WIDGET_ITEM_CONVERSATIONS = "Conversations";
    /**
     * Same text as DASHBOARD_WIDGET_ITEM_CONVERSATIONS; it differs from
     * ANALYTICS_AREA_CONVERSATION only by the trailing s, so the two never match under equals.
     */
    public static final String DIRECTORY_TYPE_CONVERSATIONS = "Conversations";
    /**
     * Four sign-in provider names compared as exact strings; the Twitter value has the same text
     * as ANALYTICS_AREA_TWITTER.
     */
    public static final String EXTERNAL_IDENTITY_AUTH_LINKEDIN = "LinkedIn";
    public static final String EXTERNAL_IDENTITY_AUTH_TWITTER = "Twitter";
    public static final String EXTERNAL_IDENTITY_AUTH_FACEBOOK = "Facebook";
    public static final String EXTERNAL_IDENTITY_AUTH_HIGHERLOGIC = "HigherLogic";

    /**
     * Lower-case content types, separate from CONTENT_TYPE_URL and CONTENT_TYPE_HTML: "url" and
     * "URL" differ under equals but match under equalsIgnoreCase, so the two sets stay apart only
     * with a case-sensitive compare.
     */
    public static final String BOLOGNA_CONTENT_TYPE_URL = "url";
    public static final String BOLOGNA_CONTENT_TYPE_HTML = "html";
    public static final String BOLOGNA_CONTENT_TYPE_FEED = "feed";
    public static final String BOLOGNA_CONTENT_TYPE_STOCK = "stock";

    /**
     * The URL value repeats CONTENT_TYPE_URL; WYSIWYG and RSS appear nowhere else in the class.
     */
    public static final String ADDITIONAL_INFORMATION_TYPE_URL = "URL";
    public static final String ADDITIONAL_INFORMATION_TYPE_WYSIWYG = "WYSIWYG";
    public static final String ADDITIONAL_INFORMATION_TYPE_RSS = "RSS";

    public static final String SYSTEM_MESSAGE_ES2_PROTECTED_EVENTS_PROMPT = "ES2ProtectedEventsPrompt";
    public static final String LOGIN_MESSAGE_RESTRICTED_EVENT = "RestrictedEvent";
    public static final String LOGIN_MESSAGE_LIKE_OR_COMMENT = "LikeOrComment";
    public static final String LOGIN_MESSAGE_ONE_TIME_UPGRADE = "OneTimeUpgrade";
    public static final String LOGIN_MESSAGE_REPORT = "ReportContent";
    /**
     * Unlike its neighbours this value is all lower case, so a compare against
     * CUSTOM_DATE_STYLE_NONE, whose text is "None", does not match it.
     */
    public static final String LOGIN_MESSAGE_NONE = "none";
    public static final String LOGIN_MESSAGE_MESSAGING = "Messaging";
    /**
     * Despite the compose name, the text is "TimelinePost", the same as
     * CONTENT_TYPE_TIMELINE_POST.
     */
    public static final String LOGIN_MESSAGE_TIMELINE_COMPOSE = "TimelinePost";

    public static final String AD_SIZE_LEADERBOARD = "leaderboard";
    public static final String AD_SIZE_BANNER = "banner";

    public static final String RELATED_ITEM_TYPE_SESSION = "Session";
    public static final String RELATED_ITEM_TYPE_SPEAKER = "Speaker";
    public static final String RELATED_ITEM_TYPE_EXHIBITOR = "Exhibitor";
    /**
     * The stored text differs from the constant name: the custom list item type is "Custom" and
     * the resource type is "Handout", so compares have to use these constants rather than text
     * built from the names.
     */
    public static final String RELATED_ITEM_TYPE_CUSTOM_LIST_ITEM = "Custom";
    public static final String RELATED_ITEM_TYPE_RESOURCE = "Handout";

    // Generic request codes
    public static final int REQUEST_CODE_EDIT = 1001;
    /**
     * Together with REQUEST_CODE_EDIT these run from 1001 to 1012 with no gaps or repeats, and the
     * permission codes 201 and 202 further down lie outside that range, so no two of the fourteen
     * request codes share a number.
     */
    public static final int REQUEST_CODE_CAMERA = 1002;
    public static final int REQUEST_CODE_GALLERY = 1003;
    public static final int REQUEST_CODE_AVATAR = 1004;
    public static final int REQUEST_CODE_BIO = 1005;
    public static final int REQUEST_CODE_SESSION = 1006;
    public static final int REQUEST_CODE_EMAIL = 1007;
    public static final int REQUEST_CODE_COMPOSE_POST = 1008;
    public static final int REQUEST_CODE_COMPOSE_COMMENT = 1009;
    public static final int REQUEST_CODE_CHOOSE_RECIPIENT = 1010;
    public static final int REQUEST_CODE_CHOOSE_ORG = 1011;
    public static final int REQUEST_CODE_SHARE = 1012;

    /**
     * Intent extra keys. No two keys in this group share text, so a value stored under one key
     * cannot overwrite another key's value in the same extras.
     */
    public static final String INTENT_EXTRA_ID = "id";
    public static final String INTENT_EXTRA_ALLOW_CLOSE = "AllowClose";
    public static final String INTENT_EXTRA_ATTENDEEID = "AttendeeID";
    public static final String INTENT_EXTRA_BOOTHS = "Booths";
    public static final String INTENT_EXTRA_BIO = "Bio";
    public static final String INTENT_EXTRA_COMPANY = "Company";
    public static final String INTENT_EXTRA_CONTACT_KEY = "ContactKey";
    public static final String INTENT_EXTRA_CONTENT = "Content";
    public static final String INTENT_EXTRA_CONTENT_IS_HTML = "ContentIsHtml";
    public static final String INTENT_EXTRA_CONTENT_TYPE = "ContentType";
    public static final String INTENT_EXTRA_CONTEXT_TENANT_ID = "ContextTenantID";
    public static final String INTENT_EXTRA_CONTEXT_EVENT_ID = "ContextEventID";
    public static final String INTENT_EXTRA_EMAIL_ADDRESS = "EmailAddress";
    public static final String INTENT_EXTRA_EXHIBITORID = "ExhibitorID";
    public static final String INTENT_EXTRA_EVENTID = "EventID";
    public static final String INTENT_EXTRA_IAMKEY = "IAMKey";
    public static final String INTENT_EXTRA_INFOID = "InfoID";
    public static final String INTENT_EXTRA_IS_LINK = "IsLink";
    public static final String INTENT_EXTRA_ISPRIMARY = "IsPrimary";
    public static final String INTENT_EXTRA_IS_ADDING_SECONDARY_ORG = "IsAddingSecondaryOrg";
    public static final String INTENT_EXTRA_ISVERIFIED = "IsVerified";
    public static final String INTENT_EXTRA_JUST_DOWNLOADED = "JustDownloaded";
    public static final String INTENT_EXTRA_MAP_FILTER = "MapFilter";
    public static final String INTENT_EXTRA_NAME = "Name";
    public static final String INTENT_EXTRA_PREVIEWCODE = "PreviewCode";
    public static final String INTENT_EXTRA_REFRESH = "Refresh";
    public static final String INTENT_EXTRA_SEARCH_PERFORMED = "SearchPerformed";
    public static final String INTENT_EXTRA_SESSIONID = "SessionID";
    public static final String INTENT_EXTRA_SESSION_NAME = "SessionName";
    public static final String INTENT_EXTRA_SPEAKERID = "SpeakerID";
    public static final String INTENT_EXTRA_TENANTID = "TenantID";
    public static final String INTENT_EXTRA_USERID = "UserID";
    public static final String INTENT_EXTRA_TITLE = "Title";
    public static final String INTENT_EXTRA_SUCCESS = "Success";
    public static final String INTENT_EXTRA_REASON = "Reason";
    public static final String INTENT_EXTRA_REASON_AUTHFAILED = "AuthFailed";
    public static final String INTENT_EXTRA_EVENT_ITEM_ID = "EventItemID";
    /**
     * The key text is "OverrideTransition", not "Transition", so it must be read and written
     * through this constant.
     */
    public static final String INTENT_EXTRA_TRANSITION = "OverrideTransition";
    public static final String INTENT_EXTRA_FLOORPLANTYPE = "FloorplanType";
    public static final String INTENT_EXTRA_LOGIN_MESSAGE = "LoginMessage";
    public static final String INTENT_EXTRA_ACCOUNT_ACTION = "AccountAction";
    public static final String INTENT_EXTRA_ACCOUNT_ACTION_LOGIN = "AccountLogin";
    public static final String INTENT_EXTRA_ACCOUNT_ACTION_RESET = "AccountReset";
    public static final String INTENT_EXTRA_ACCOUNT_ACTION_SIGNUP = "AccountSignup";
    public static final String INTENT_EXTRA_PROVIDER = "Provider";
    public static final String INTENT_EXTRA_ALERTID = "AlertID";
    public static final String INTENT_EXTRA_FROM_NOTIFICATION = "FromNotification";
    public static final String INTENT_EXTRA_BEACON_MESSAGE_ID = "BeaconMessageID";
    public static final String INTENT_EXTRA_MESSAGE_TYPE = "MessageType";
    public static final String INTENT_EXTRA_LOADING = "Loading";
    public static final String INTENT_EXTRA_SHOW_PAST_EVENTS = "ShowPastEvents";
    public static final String INTENT_EXTRA_EVENT_DETAILS_LOADED = "EventDetailsLoaded";
    public static final String INTENT_EXTRA_EVENT_PRELOAD_PAGES_LEFT = "PreloadPagesLeft";
    public static final String INTENT_EXTRA_LOADING_FINISHED = "LoadingFinished";
    public static final String INTENT_EXTRA_AUTO_LINK_PROFILE = "AutoLinkProfile";
    public static final String INTENT_EXTRA_SELECTED_ITEM_HREF = "SelectedItemHref";
    public static final String INTENT_EXTRA_SELECTED_ITEM_ID = "SelectedItemId";
    /**
     * The key text, "IsAuthenticatingForRestricted", is shorter than the constant name, so any key
     * built from the name would not match it.
     */
    public static final String INTENT_EXTRA_IS_AUTHENTICATING_FOR_RESTRICTED_EVENT = "IsAuthenticatingForRestricted";
    public static final String INTENT_EXTRA_IS_ONE_TIME_UPGRADE = "IsOneTimeUpgrade";
    public static final String INTENT_EXTRA_FORCE_UPDATE = "ForceUpdate";
    /**
     * The two constants after this one hold the flavor names, compared as exact, case-sensitive
     * strings.
     */
    public static final String INTENT_EXTRA_PRODUCT_FLAVOR = "ProductFlavor";
    public static final String INTENT_EXTRA_PRODUCT_FLAVOR_EVENTSENTIAL = "Eventsential";
    public static final String INTENT_EXTRA_PRODUCT_FLAVOR_ENGAGEFULLY = "Engagefully";
    public static final String INTENT_EXTRA_SCHEMA_CHANGE_FORCE_UPDATE = "SchemaChangeForceUpdate";
    public static final String INTENT_EXTRA_POSTID = "PostID";
    public static final String INTENT_EXTRA_HIDE_SEND_MESSAGE_BUTTON = "HideSendMessageButton";
    public static final String INTENT_EXTRA_APPOINTMENTID = "AppointmentID";
    public static final String INTENT_EXTRA_SOCIAL_PROFILE = "SocialProfile";
    public static final String INTENT_EXTRA_IS_RELOGIN_PROMPT = "IsReloginPrompt";
    public static final String INTENT_EXTRA_MAP_IDS = "MapIds";
    public static final String INTENT_EXTRA_SUBTITLE = "Subtitle";
    public static final String INTENT_EXTRA_SUMMARY = "Summary";
    public static final String INTENT_EXTRA_SUMMARY_IS_HTML = "SummaryIsHtml";
    public static final String INTENT_EXTRA_TIMESTAMP = "Timestamp";
    public static final String INTENT_EXTRA_URL = "URL";

    /**
     * Broadcast action names; every one but INTENT_FILTER_CUSTOM_LIST shares the same prefix, and
     * each string is distinct from the rest.
     */
    public static final String INTENT_FILTER_BEACON_MESSAGE_RECEIVED = "RD_Palermo_BeaconMessageReceived";
    /**
     * The bracketed [id] is literal text in this constant. Used as is, all custom lists would
     * share one action; replacing the token with a list id, for example 42, gives
     * RD_CustomListID_42, a separate action per list.
     */
    public static final String INTENT_FILTER_CUSTOM_LIST = "RD_CustomListID_[id]";
    public static final String INTENT_FILTER_DIRECTORY = "RD_Palermo_Directory";
    public static final String INTENT_FILTER_EVENT_ALERTS = "RD_Palermo_AlertsUpdated";
    public static final String INTENT_FILTER_EVENTS = "RD_Palermo_EventsUpdated";
    public static final String INTENT_FILTER_EVENT_DETAILS = "RD_Palermo_EventDetailsUpdated";
    public static final String INTENT_FILTER_EVENT_LOADED = "RD_Palermo_EventLoaded";
    public static final String INTENT_FILTER_EVENT_PRELOAD_PAGE_COMPLETED = "RD_Palermo_PreloadPageCompleted";
    public static final String INTENT_FILTER_EXHIBITORS = "RD_Palermo_ExhibitorsUpdated";
    public static final String INTENT_FILTER_FORCE_DESTINATION = "RD_Palermo_ForceDestination";
    public static final String INTENT_FILTER_INSTALL_REFERRER_UPDATED = "RD_Palermo_InstallReferrerUpdated";
    public static final String INTENT_FILTER_MESSAGES = "RD_Palermo_Messages";
    public static final String INTENT_FILTER_ORG_LOADED = "RD_Palermo_OrgLoaded";
    public static final String INTENT_FILTER_PREVIEW_ORG_LOADED = "RD_Palermo_PreviewOrgLoaded";
    public static final String INTENT_FILTER_PREVIEW_EVENT_LOADED = "RD_Palermo_PreviewEventLoaded";
    public static final String INTENT_FILTER_PROFILE = "RD_Palermo_Profile";
    public static final String INTENT_FILTER_SCHEDULE = "RD_Palermo_ScheduleUpdated";
    public static final String INTENT_FILTER_SPEAKERS = "RD_Palermo_SpeakersUpdated";
    public static final String INTENT_FILTER_TENANTS = "RD_Palermo_TenantsUpdated";
    public static final String INTENT_FILTER_TENANT_ALERTS = "RD_Palermo_TenantAlertsUpdated";
    public static final String INTENT_FILTER_TIMELINE = "RD_Palermo_Timeline";
    public static final String INTENT_FILTER_UPDATE_STREAM = "RD_Palermo_UpdateStreamUpdated";

    /**
     * Notification types in mixed styles, hyphenated "org-announce" beside camel-case
     * "privateMessage", so each must be matched exactly as written.
     */
    public static final String NOTIFICATION_TYPE_EVENT_ANNOUNCEMENT = "announcement";
    public static final String NOTIFICATION_TYPE_ORG_ANNOUNCEMENT = "org-announce";
    public static final String NOTIFICATION_TYPE_PRIVATE_MESSAGE = "privateMessage";
    /**
     * Tag templates with bracketed tokens. Replacing orgId with 7 and senderId with 15 gives
     * O=7/S=15; the event form gives E=7/S=15 and the global form S=15, so with numeric ids the
     * three kinds cannot produce the same tag.
     */
    public static final String NOTIFICATION_TAG_PRIVATE_MESSAGE_ORG = "O=[orgId]/S=[senderId]";
    public static final String NOTIFICATION_TAG_PRIVATE_MESSAGE_EVENT = "E=[eventId]/S=[senderId]";
    public static final String NOTIFICATION_TAG_PRIVATE_MESSAGE_GLOBAL = "S=[senderId]";

    /**
     * The prefixes differ in their first letter, so an id built as prefix plus org id, such as
     * ds-12 or ps-12, shows by a startsWith check which kind it is.
     */
    public static final String ORG_DYNAMIC_SHORTCUT_PREFIX = "ds-";
    public static final String ORG_PINNED_SHORTCUT_PREFIX = "ps-";

    public static final String MENU_ITEM_ANNOUNCEMENTS = "screen://announcements";
    public static final String MENU_ITEM_COMMUNITY = "screen://community";
    public static final String MENU_ITEM_CONVERSATIONS = "screen://conversations";
    public static final String MENU_ITEM_CUSTOM_LIST = "screen://custom-list";
    public static final String MENU_ITEM_DASHBOARD = "screen://dashboard";
    public static final String MENU_ITEM_DASHBOARD_WIDGET = "screen://widget-dashboard";
    public static final String MENU_ITEM_DIRECTORY = "screen://directory";
    public static final String MENU_ITEM_EVENT_DETAILS = "screen://event-details";
    public static final String MENU_ITEM_ABOUT = "screen://about";
    public static final String MENU_ITEM_MY_ORGANIZATIONS = "screen://my-organizations";
    public static final String MENU_ITEM_ORG_SHORTCUT = "screen://org-shortcut";
    public static final String MENU_ITEM_EVENTS = "screen://events";
    public static final String MENU_ITEM_EVENT_INFO_ITEM = "screen://info/";
    public static final String MENU_ITEM_FEED_INFO_ITEM = "screen://feed.info/";
    public static final String MENU_ITEM_EXHIBITORS = "screen://exhibitors";
    public static final String MENU_ITEM_SCHEDULE = "screen://schedule";
    public static final String MENU_ITEM_SPEAKERS = "screen://speakers";
    public static final String MENU_ITEM_MAPS = "screen://maps";
    public static final String MENU_ITEM_TIMELINE = "screen://timeline";
    public static final String MENU_ITEM_TWITTER = "screen://twitter";
    public static final String MENU_ITEM_TOP_CONTRIBUTOR = "screen://top-contributor";
    /**
     * Unlike the strings above, this is a boxed Long and not a compile-time constant. With == two
     * Long objects compare by identity, and -4214 lies outside the -128 to 127 range that boxing
     * always caches, so matching this value needs equals or an unboxed compare.
     */
    public static final Long MENU_ITEM_HERO = -4214L;

    /**
     * Some tag texts differ from the constant names, for example FRAGMENT_INFO is
     * "EventInfoDetailFragment", FRAGMENT_MY_ORGANIZATIONS is "MyOrgsFragment" and
     * FRAGMENT_TENANT_ALERTS is "OrgAlertsFragment"; no two tags share text, so a lookup by tag
     * finds at most one kind.
     */
    public static final String FRAGMENT_ABOUT_THIS_APP = "AboutThisAppFragment";
    public static final String FRAGMENT_ACCESS_DENIED = "AccessDeniedFragment";
    public static final String FRAGMENT_ALERTS = "AlertsFragment";
    public static final String FRAGMENT_ALERT_DETAIL = "AlertDetailFragment";
    public static final String FRAGMENT_APPOINTMENT_DETAIL = "AppointmentDetailFragment";
    public static final String FRAGMENT_COMMUNITY = "CommunityFragment";
    public static final String FRAGMENT_CONVERSATIONS = "ConversationsFragment";
    public static final String FRAGMENT_CONVERSATION_DETAIL = "ConversationDetailFragment";
    public static final String FRAGMENT_CUSTOM = "CustomFragment";
    public static final String FRAGMENT_CUSTOM_LIST = "CustomListFragment";
    public static final String FRAGMENT_CUSTOM_LIST_DETAIL = "CustomListDetailFragment";
    public static final String FRAGMENT_DASHBOARD = "DashboardFragment";
    public static final String FRAGMENT_DIRECTORY = "DirectoryFragment";
    public static final String FRAGMENT_EVENTS = "EventsFragment";
    public static final String FRAGMENT_EVENT_DETAIL = "EventDetailFragment";
    public static final String FRAGMENT_EXHIBITORS = "ExhibitorsFragment";
    public static final String FRAGMENT_EXHIBITOR_DETAIL = "ExhibitorDetailFragment";
    public static final String FRAGMENT_FEED = "FeedFragment";
    public static final String FRAGMENT_FEED_ITEM_DETAIL = "FeedItemDetailFragment";
    public static final String FRAGMENT_FLOORPLAN = "FloorplanFragment";
    public static final String FRAGMENT_HIGHER_LOGIC_PROFILE = "HLProfileFragment";
    public static final String FRAGMENT_INFO = "EventInfoDetailFragment";
    public static final String FRAGMENT_LEADERBOARD = "LeaderboardFragment";
    public static final String FRAGMENT_MY_ORGANIZATIONS = "MyOrgsFragment";
    public static final String FRAGMENT_ORG_SHORTCUT_INFO = "OrgShortcutInfoFragment";
    public static final String FRAGMENT_WIDGET_INFO = "WidgetInfoFragment";
    public static final String FRAGMENT_RESOURCES = "SessionResourcesFragment";
    public static final String FRAGMENT_SCHEDULE = "ScheduleFragment";
    public static final String FRAGMENT_SESSION_DETAIL = "SessionDetailFragment";
    public static final String FRAGMENT_SETTINGS = "SettingsFragment";
    public static final String FRAGMENT_SOCIAL_LIKES = "SocialLikesFragment";
    public static final String FRAGMENT_SOCIAL_PROFILE = "SocialProfileFragment";
    public static final String FRAGMENT_SPEAKERS = "SpeakersFragment";
    public static final String FRAGMENT_SPEAKER_DETAIL = "SpeakerDetailFragment";
    public static final String FRAGMENT_TENANT_ALERTS = "OrgAlertsFragment";
    public static final String FRAGMENT_TENANT_ALERT_DETAIL = "OrgAlertDetailFragment";
    public static final String FRAGMENT_TIMELINE = "TimelineFragment";
    public static final String FRAGMENT_TIMELINE_POST_DETAIL = "TimelinePostDetailFragment";
    public static final String FRAGMENT_TIMELINE_POST_COMPOSE = "TimelinePostComposeFragment";
    public static final String FRAGMENT_TIMELINE_COMMENT_COMPOSE = "TimelineCommentComposeFragment";
    public static final String FRAGMENT_TWITTER = "TwitterFragment";
    public static final String FRAGMENT_WEBVIEW = "WebViewFragment";

    /**
     * Every dialog tag ends in DialogFragment, so none equals a fragment tag above.
     */
    public static final String DIALOG_LOADING = "LoadingDialogFragment";
    public static final String DIALOG_ALERT = "AlertDialogFragment";
    public static final String DIALOG_ERROR = "ErrorDialogFragment";
    public static final String DIALOG_YESNO = "YesNoDialogFragment";
    public static final String DIALOG_LOGINPROMPT = "LoginPromptDialogFragment";
    public static final String DIALOG_DATEPICKER = "DatePickerDialogFragment";
    public static final String DIALOG_TIMEPICKER = "TimePickerDialogFragment";

    /**
     * The calendar value contains a space; the summary value has the same text as
     * INTENT_EXTRA_SUMMARY.
     */
    public static final String ANALYTICS_ACTIVITYTYPE_CALENDAR_EVENT = "Calendar Event";
    public static final String ANALYTICS_ACTIVITYTYPE_SUMMARY = "Summary";

    /**
     * Area names are display text, some with spaces, such as "My Community" for
     * ANALYTICS_AREA_COMMUNITY. ANALYTICS_AREA_DASHBOARD equals WIDGET_TYPE_DASHBOARD, and the
     * events and announcements areas equal the matching DASHBOARD_WIDGET_ITEM values.
     */
    public static final String ANALYTICS_AREA_ANNOUNCEMENTS = "Announcements";
    public static final String ANALYTICS_AREA_COMMUNITY = "My Community";
    public static final String ANALYTICS_AREA_CONVERSATION = "Conversation";
    public static final String ANALYTICS_AREA_CUSTOM_LIST = "Custom List";
    public static final String ANALYTICS_AREA_DASHBOARD = "Dashboard";
    public static final String ANALYTICS_AREA_DIRECTORY = "Directory";
    public static final String ANALYTICS_AREA_EVENTS = "Events";
    public static final String ANALYTICS_AREA_EVENTDETAILS = "Event Details";
    public static final String ANALYTICS_AREA_ABOUTTHISAPP = "About This App";
    public static final String ANALYTICS_AREA_EXHIBITORS = "Exhibitors";
    public static final String ANALYTICS_AREA_FEED = "Feed";
    public static final String ANALYTICS_AREA_FLOORPLAN = "Floorplan";
    public static final String ANALYTICS_AREA_HTML_CONTENT = "HTML Content";
    public static final String ANALYTICS_AREA_MESSAGING = "Messaging";
    public static final String ANALYTICS_AREA_RESOURCES = "Resources";
    public static final String ANALYTICS_AREA_SCHEDULE = "Schedule";
    public static final String ANALYTICS_AREA_SPEAKERS = "Speakers";
    public static final String ANALYTICS_AREA_TIMELINE = "Timeline";
    public static final String ANALYTICS_AREA_TWITTER = "Twitter";

    /**
     * Event texts are phrases that differ from the constant names, for example
     * ANALYTICS_EVENT_SHARED_AN_ITEM is "Sharing Completed".
     */
    public static final String ANALYTICS_EVENT_CHANGED_INTEREST_LEVEL = "Set Interest Level";
    public static final String ANALYTICS_EVENT_EVENT_ENTERED = "Enter Event";
    public static final String ANALYTICS_EVENT_EVENT_SELECTED = "Select Event";
    public static final String ANALYTICS_EVENT_MEMBERCENTRIC_LAUNCHED = "Opened MemberCentric";
    public static final String ANALYTICS_EVENT_ORGANIZATION_ENTERED = "Enter Organization";
    public static final String ANALYTICS_EVENT_ORGANIZATION_EXITED = "Exit Organization";
    public static final String ANALYTICS_EVENT_SHARED_AN_ITEM = "Sharing Completed";
    public static final String ANALYTICS_EVENT_TIMELINE_COMMENTING = "Timeline Commenting";
    public static final String ANALYTICS_EVENT_TIMELINE_POSTING = "Timeline Posting";
    public static final String ANALYTICS_EVENT_VIEW_EVENTS = "View Organization Events";

    public static final String ANALYTICS_PARAM_ACTIVITYTYPE = "activityType";
    public static final String ANALYTICS_PARAM_EVENTID = "eventID";
    public static final String ANALYTICS_PARAM_EVENTNAME = "eventName";
    public static final String ANALYTICS_PARAM_ITEMID = "itemID";
    public static final String ANALYTICS_PARAM_ITEMNAME = "itemName";
    public static final String ANALYTICS_PARAM_MEMBERCENTRICLABEL = "memberCentricLabel";
    public static final String ANALYTICS_PARAM_MEMBERCENTRICURL = "memberCentricURL";
    public static final String ANALYTICS_PARAM_NAME = "name";
    public static final String ANALYTICS_PARAM_NEWINTEREST = "newInterest";
    public static final String ANALYTICS_PARAM_TARGET = "target";
    /**
     * The key text is "organizationID", while CRASHLYTICS_CUSTOM_KEY_ORGID is "organizationId";
     * they differ only in the case of the last letter and are different keys.
     */
    public static final String ANALYTICS_PARAM_TENANTID = "organizationID";

    /**
     * Declared in the same order as the CUSTOM_DATE_STYLE strings, so ordinals 0 to 3 line up with
     * None, Date, DateTime and Span. The semicolon after the body is an empty declaration and has
     * no effect.
     */
    public enum DateStyle { NONE, DATE, DATETIME, SPAN };

    /**
     * Interest levels start at 0 for the default in each group; only exhibitors have a third
     * level, 2 for visited.
     */
    public static final int INTEREST_LEVEL_CUSTOM_DEFAULT = 0;
    public static final int INTEREST_LEVEL_CUSTOM_SELECTED = 1;

    public static final int INTEREST_LEVEL_EXHIBITOR_DEFAULT = 0;
    public static final int INTEREST_LEVEL_EXHIBITOR_SELECTED = 1;
    public static final int INTEREST_LEVEL_EXHIBITOR_VISITED = 2;

    public static final int INTEREST_LEVEL_SCHEDULE_DEFAULT = 0;
    public static final int INTEREST_LEVEL_SCHEDULE_SELECTED = 1;

    // Special id marking a "load more" entry in lists.
    public static final long LOAD_MORE_LONG = -3864;

    /**
     * String form of the load-more marker. The three string markers all start with __ID_ and
     * differ after it, and the numeric markers -3864, -5112 and -1 are distinct, so no marker
     * matches another of the same type.
     */
    public static final String LOAD_MORE_STR = "__ID_LOAD_MORE";

    // Same idea as "load more", but for the past events item.
    public static final long PAST_EVENTS = -5112;

    // Same idea as "load more", but for old timeline content.
    public static final String TIMELINE_OLD_CONTENT = "__ID_OLD_CONTENT";

    // Same idea as "load more", but for conversations in the directory.
    public static final String DIRECTORY_CONVERSATIONS = "__ID_CONVERSATIONS";

    // Special id for the event description entry.
    public static final long EVENTDETAILS_DESCRIPTION = -1;

    // Notification ids, one per notification kind.
    public static final int NOTIFICATION_ID_UPCOMING = 999998;
    /**
     * Four distinct ids, 999996 to 999999, listed out of numeric order. The platform identifies a
     * posted notification by its tag and id together, and posting again with the same pair
     * replaces the earlier one.
     */
    public static final int NOTIFICATION_ID_EVENT_ALERTS = 999999;
    public static final int NOTIFICATION_ID_ORG_ALERTS = 999996;
    public static final int NOTIFICATION_ID_MESSAGES = 999997;

    /**
     * Action names are lower case, and "select event" contains a space.
     */
    public static final String GOOGLE_ANALYTICS_ACTION_ENTRY = "entry";
    public static final String GOOGLE_ANALYTICS_ACTION_EXIT = "exit";
    public static final String GOOGLE_ANALYTICS_ACTION_INTEREST = "interest";
    public static final String GOOGLE_ANALYTICS_ACTION_SELECT_EVENT = "select event";
    public static final String GOOGLE_ANALYTICS_ACTION_LAUNCH = "launch";
    public static final String GOOGLE_ANALYTICS_ACTION_BROWSE = "browse";

    public static final String GOOGLE_ANALYTICS_TARGET_EXHIBITOR = "Exhibitor";
    public static final String GOOGLE_ANALYTICS_TARGET_EXHIBITOR_NOTES = "Exhibitor Notes";
    public static final String GOOGLE_ANALYTICS_TARGET_SESSION = "Session";
    public static final String GOOGLE_ANALYTICS_TARGET_SESSION_NOTES = "Session Notes";
    public static final String GOOGLE_ANALYTICS_TARGET_NOTEBOOK = "Notebook";
    public static final String GOOGLE_ANALYTICS_TARGET_CUSTOM = "Custom List Item";

    /**
     * Each label ends in a bar so an id can follow; "session|" plus 42 gives session|42, and the
     * part before the bar shows which kind the id belongs to.
     */
    public static final String GOOGLE_ANALYTICS_LABEL_EXHIBITOR = "exhibitor|";
    public static final String GOOGLE_ANALYTICS_LABEL_SESSION = "session|";
    public static final String GOOGLE_ANALYTICS_LABEL_CUSTOM_LIST_ITEM = "custom|";

    public static final String GOOGLE_ANALYTICS_NETWORK_MEMBERCENTRIC = "MemberCentric";
    public static final String GOOGLE_ANALYTICS_NETWORK_SHARING = "Sharing";

    public static final String GOOGLE_ANALYTICS_CATEGORY_ORGANIZATION = "organization";
    public static final String GOOGLE_ANALYTICS_CATEGORY_EVENT = "event";
    public static final String GOOGLE_ANALYTICS_CATEGORY_AGENDA = "agenda";

    /**
     * Dimension indices start at 1 with no repeats.
     */
    public static final int GOOGLE_ANALYTICS_DIMENSION_EVENTID = 1;
    public static final int GOOGLE_ANALYTICS_DIMENSION_TENANTID = 2;
    public static final int GOOGLE_ANALYTICS_DIMENSION_PACKAGEID = 3;
    public static final int GOOGLE_ANALYTICS_DIMENSION_ITEMID = 4;
    /**
     * The sign gives the direction of an interest change. For example, exhibitor interest going
     * from INTEREST_LEVEL_EXHIBITOR_SELECTED (1) to INTEREST_LEVEL_EXHIBITOR_DEFAULT (0) is
     * nonzero to zero and matches -1, while going from 1 to INTEREST_LEVEL_EXHIBITOR_VISITED (2)
     * stays nonzero and matches neither value.
     */
    public static final int GOOGLE_ANALYTICS_METRIC_INTEREST_CHANGED_FROM_NONZERO_TO_ZERO = -1;
    public static final int GOOGLE_ANALYTICS_METRIC_INTEREST_CHANGED_FROM_ZERO_TO_NONZERO = 1;

    public static final String GOOGLE_ANALYTICS_TRACKING_PREF_KEY = "trackingPreference";

    public static final String CRASHLYTICS_CUSTOM_KEY_ORGID = "organizationId";
    public static final String CRASHLYTICS_CUSTOM_KEY_EVENTID = "eventId";

    /**
     * The two row kinds for filter lists, lower case and distinct.
     */
    public static final String FILTER_LIST_ITEM_TYPE_HEADING = "heading";
    public static final String FILTER_LIST_ITEM_TYPE_ITEM = "item";

    public static final String REASON_LOGINREQUIRED = "LoginRequired";

    public static final String TRANSITION_SLIDE = "Slide";
    public static final String TRANSITION_REVEAL = "Reveal";

    public static final String ORIGIN_X = "OriginX";
    public static final String ORIGIN_Y = "OriginY";

    /**
     * These positions, 0 and 1, are the same numbers as the events and directory tabs below, so
     * the int alone does not say which screen it belongs to.
     */
    public static final int CUSTOM_TAB_ALL = 0;
    public static final int CUSTOM_TAB_SELECTED = 1;

    /**
     * Durations are in milliseconds: 500 for the new activity button, 200 for both the filter
     * panel and the snackbar.
     */
    public static final long NEW_ACTIVITY_BUTTON_ANIMATION_DURATION = 500L; /* milliseconds */
    public static final long FILTER_PANEL_ANIMATION_DURATION = 200L; /* milliseconds */
    public static final long SNACKBAR_ANIMATION_DURATION = 200L; /* milliseconds */

    /**
     * The directory value equals ANALYTICS_AREA_DIRECTORY, and the messaging value equals
     * LOGIN_MESSAGE_MESSAGING and ANALYTICS_AREA_MESSAGING.
     */
    public static final String CONTACT_SEARCH_TYPE_DIRECTORY = "Directory";
    public static final String CONTACT_SEARCH_TYPE_MESSAGING = "Messaging";

    /**
     * The leading dot lets the suffix follow a package name directly: appended to
     * com.telrerix.eventsential it gives com.telrerix.eventsential.fileprovider.
     */
    public static final String FILE_PROVIDER_SUFFIX = ".fileprovider";

    /**
     * Both are negative and differ from the platform's RESULT_OK (-1) and RESULT_CANCELED (0), so
     * a caller can tell them apart from an ordinary success or cancel.
     */
    public static final int RESULT_CODE_DELETED = -555;
    public static final int RESULT_CODE_CHANGED_TO_PRIMARY = -556;

    public static final int REQUEST_CODE_PERMISSION_COARSE_LOCATION = 201;
    public static final int REQUEST_CODE_PERMISSION_EXTERNAL_STORAGE = 202;

    /**
     * Floor plan type values; the exhibitors value equals ANALYTICS_AREA_EXHIBITORS.
     */
    public static final String INTENT_EXTRA_FLOORPLANTYPE_EXHIBITORS = "Exhibitors";
    public static final String INTENT_EXTRA_FLOORPLANTYPE_SESSIONS = "Sessions";
    public static final String INTENT_EXTRA_FLOORPLANTYPE_OTHER = "Other";
    /**
     * Unlike the three values above, this one is lower case, so a case-sensitive compare against
     * "Unknown" does not match it.
     */
    public static final String INTENT_EXTRA_FLOORPLANTYPE_UNKNOWN = "unknown";

    /**
     * Tab positions in each screen count from 0 with no gaps.
     */
    public static final int EVENTS_TAB_UPCOMING = 0;
    public static final int EVENTS_TAB_PAST = 1;

    public static final int DIRECTORY_TAB_PEOPLE = 0;
    public static final int DIRECTORY_TAB_ORGANIZATIONS = 1;

    public static final int EXHIBITORS_TAB_ALL = 0;
    public static final int EXHIBITORS_TAB_SELECTED = 1;
    public static final int EXHIBITORS_TAB_VISITED = 2;
    /**
     * Exhibitors have four tabs, 0 through 3, one more than the schedule's 0 through 2.
     */
    public static final int EXHIBITORS_TAB_NOTES = 3;
}
