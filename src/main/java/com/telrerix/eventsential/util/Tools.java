/*
 * Collects static helpers that turn raw values into display or storage forms: dips into pixels,
 * booleans into view visibility, JSON fields into nullable strings, date and hex color strings
 * into Date and color ints, and entities into text. Most parsers take a default that is returned
 * on empty or failing input instead of throwing, and several treat the literal text "null" as
 * absent. The two ISO date parsers share the static formatter fields and set their time zone to
 * UTC just before each parse, so each such call changes class-wide state. The snapshot converters
 * copy live timeline posts, comments and likes into snapshot entities tagged with a snapshot event
 * id. The notebook methods append a session or exhibitor to a caller-owned StringBuilder and
 * return that same builder.
 */
package com.telrerix.eventsential.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.Exhibitor;
import com.telrerix.eventsential.greendao.Session;
import com.telrerix.eventsential.greendao.SocialProfile;
import com.telrerix.eventsential.greendao.TimelineComment;
import com.telrerix.eventsential.greendao.TimelineLike;
import com.telrerix.eventsential.greendao.TimelinePost;
import com.telrerix.eventsential.greendao.TimelineSnapshotComment;
import com.telrerix.eventsential.greendao.TimelineSnapshotLike;
import com.telrerix.eventsential.greendao.TimelineSnapshotPost;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The tools to aid use complete tasks.
 */
public class Tools {

    private static final String TAG = "Tools";

    /**
     * The quoted Z is matched as plain text, not read as an offset, so the time is taken in
     * whatever zone the formatter holds when it parses.
     */
    private static SimpleDateFormat udf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    /**
     * Used for strings that end in an offset instead of a literal Z; the ZZZZZ field parses that
     * offset from the text.
     */
    private static SimpleDateFormat udfTz = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
    private static SimpleDateFormat tdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * Converts dp to pixels.
	 * @param context the context the convert from.
	 * @param dips the number of dips to convert.
	 * @return the number of pixels the dips value converts to.
	 */
	public static float convertDipsIntoPx(Context context, int dips) {
		Resources r = context.getResources();
		// Scales by the display density, so on a screen with density 2.0, 16 dips returns 32.0
		// pixels.
		float px = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				dips,
				r.getDisplayMetrics()
				);
		return px;
	}

	/**
	 * Turns a Boolean into the View visibility value equivalent.
	 * @param condition the Boolean you wish to make into a visibility.
	 * @return View.VISIBLE if condition is true, View.GONE if condition is false.
	 */
	public static int showIf(boolean condition) {
		// Passes preserveSize as false, so a false condition gives View.GONE and the view gives up
		// its layout space.
		return showIf(condition, false);
	}

	/**
	 * Turns a Boolean into the View visibility value equivalent.
	 * @param condition the Boolean you wish to make into a visibility.
	 * @param preserveSize indicates whether to use View.GONE or View.INVISIBLE
	 * @return View.VISIBLE if condition is true, or View.GONE or View.INVISIBLE if condition is false.
	 */
	public static int showIf(boolean condition, boolean preserveSize) {
		if (condition) {
			return View.VISIBLE;
		} else {
			// INVISIBLE hides the view but keeps its space in the layout; GONE removes it from
			// layout as well.
			return preserveSize ? View.INVISIBLE : View.GONE;
		}
	}

	/**
	 * Passes a null default, so a missing key or a JSON null value yields null.
	 */
	public static String optString(@NonNull JSONObject jsonObject, @NonNull String name) {
        return optString(jsonObject, name, null);
    }

    public static String optString(@NonNull JSONObject jsonObject, @NonNull String name, @Nullable String def) {
        // An absent key or a JSON null falls back to def, and a default spelled "null" in any
        // letter case is itself turned into null.
        if (!jsonObject.has(name) || jsonObject.isNull(name)) {
            return (def == null || def.equalsIgnoreCase("null")) ? null : def;
        }

        // A present, non-null value comes back in string form, so numbers and booleans are
        // returned as text.
        return jsonObject.optString(name);
    }

    public static String optString(@NonNull JSONArray jsonArray, int index) {
        // isNull is true both for a JSON null and for an index outside the array, so either case
        // returns null.
        if (jsonArray.isNull(index)) return null;
        else return jsonArray.optString(index);
    }

    public static Date parseDateString(String dateStr) {
        // With a null default, empty or unparseable input yields null.
        return parseDateString(dateStr, null);
    }

    /**
     * Picks the formatter by the last character: a string ending in Z goes through udf, and any
     * other string, such as one ending in +01:00, goes through udfTz.
     */
    public static Date parseDateString(String dateStr, Date def) {
        if (TextUtils.isEmpty(dateStr)) return def;

        try {
            if (dateStr.endsWith("Z")) {
                // Setting UTC here makes the literal Z mean UTC; without it the shared formatter
                // would read the time in the device's default zone.
                udf.setTimeZone(TimeZone.getTimeZone("UTC"));
                return udf.parse(dateStr);
            }

            udfTz.setTimeZone(TimeZone.getTimeZone("UTC"));
            return udfTz.parse(dateStr);
        }
        catch (Exception e) {
            // Any parse error or runtime failure is logged and turned into the default instead of
            // propagating.
            Log.e(TAG, "Unable to parse date string [" + dateStr + "]: " + e.getMessage());
            return def;
        }
    }

    public static Date parseDateString(String dateStr, String format, Date def) {
        // Passes a null zone, so the formatter keeps the device's default zone.
        return parseDateString(dateStr, format, null, def);
    }

    public static Date parseDateString(String dateStr, String format, TimeZone tz, Date def) {
        if (TextUtils.isEmpty(dateStr)) return def;
        if (TextUtils.isEmpty(format)) return def;

        try {
            // A new formatter per call leaves the shared fields untouched, and Locale.US keeps
            // English month and day names parseable whatever the device language.
            SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
            if (tz != null) formatter.setTimeZone(tz);
            return formatter.parse(dateStr);
        }
        catch (Exception e) {
            Log.e(TAG, "Unable to parse date string [" + dateStr + "]: " + e.getMessage());
            return def;
        }
    }

    public static int parseHexColor(String hexColorStr, int def) {
        // Null or the text "null" returns def at once; any other bad string makes Color.parseColor
        // throw, and the catch returns def.
        if (hexColorStr == null || hexColorStr.equals("null")) return def;

        try {
            // Adds a missing leading #, so "FF0000" is parsed as "#FF0000".
            return hexColorStr.startsWith("#") ? Color.parseColor(hexColorStr) : Color.parseColor("#" + hexColorStr);
        }
        catch (Exception e) {
            Log.w(TAG, "Unable to parse hex color: " + hexColorStr);
            return def;
        }
    }

    public static int getDarkenedColor(int color) {
        float[] hsv = new float[3];
        Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsv);
        // Lowers the HSV value by 15 percent and keeps hue and saturation, so a value of 0.8
        // becomes 0.68; HSVToColor returns an opaque color, so any alpha in the input is dropped.
        hsv[2] = hsv[2] - hsv[2] * 0.15f;
        return Color.HSVToColor(hsv);
    }

    public static ColorStateList getPressableColorStateList(int baseColor) {
        // ColorStateList uses the first entry whose states match, so the first row leaves out
        // pressed views, which then reach the darkened color. Each row pairs with the color at
        // the same index below.
        int[][] states = new int[][] {
            new int[] { android.R.attr.state_enabled, -android.R.attr.state_pressed},
            new int[] { -android.R.attr.state_enabled},
            new int[] { android.R.attr.state_pressed}
        };
        // A view that is both disabled and pressed matches the second row first, so it shows light
        // gray rather than the darkened color.
        int[] colors = new int[] {
            baseColor,
            Color.LTGRAY,
            getDarkenedColor(baseColor)
        };
        return new ColorStateList(states, colors);

    }

    public static String generateDateAndLocationStringForEvent(Event event) {
        // Detail level 2 adds the locality line but not the venue.
        return generateDateAndLocationStringForEvent(event, 2);
    }

    /**
     * Returns an HTML fragment, with an en dash entity and <br> line breaks, so the caller has to
     * render it as HTML rather than plain text.
     */
    public static String generateDateAndLocationStringForEvent(Event event, int detailLevel){
        String dateString = "";

        try{
            // A null start date makes the code in this try throw; the catch logs it and leaves
            // dateString empty, so only the venue and locality lines can follow.
            Calendar startDateCalendar = Calendar.getInstance();
            startDateCalendar.setTime(event.getStartDate());

            Calendar endDateCalendar = Calendar.getInstance();
            if (event.getEndDate() != null) endDateCalendar.setTime(event.getEndDate());

            DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.LONG);
            dateString = dateFormatter.format(event.getStartDate());
            // Compares only the day of the year, so an end date on a different day number adds " –
            // end date", while a same-day event shows just its start date.
            if(event.getEndDate() != null && endDateCalendar.get(Calendar.DAY_OF_YEAR) != startDateCalendar.get(Calendar.DAY_OF_YEAR)){
                dateString += " &ndash; " + dateFormatter.format(event.getEndDate());
            }
        }
        catch(Exception ex){
            Log.e(TAG, "Exception caught while attempting to format the event date: " + ex.getMessage());
        }

        // Level 3 or above adds the venue before the locality; level 1 or below adds neither.
        if (detailLevel >= 3 && !TextUtils.isEmpty(event.getVenue()) && !event.getVenue().equals("null"))
            dateString += "<br>" + event.getVenue();

        if (detailLevel >= 2 && !TextUtils.isEmpty(event.getLocality()) && !event.getLocality().equals("null"))
            dateString += "<br>" + event.getLocality();

        return dateString;
    }

    /**
     * Passes userID as both the first and the fourth constructor argument, the fixed text
     * "Profile" as the third and the current time as the last; eventID falls back to 0 and
     * messagingOption to false when absent.
     */
    public static SocialProfile parseProfile(JSONObject jsonObject) {
        return new SocialProfile(optString(jsonObject, "userID"), jsonObject.optLong("eventID"), "Profile",
                optString(jsonObject, "userID"), null, optString(jsonObject, "givenName"), optString(jsonObject, "familyName"),
                optString(jsonObject, "title"), optString(jsonObject, "organization"), null, null, null,
                optString(jsonObject, "pictureURL"), null, null, null,
                jsonObject.optBoolean("messagingOption"), false,true,
                new Date());
    }

    public static CharSequence trim(CharSequence s) {
        // Null or empty input is returned unchanged; otherwise the result is a subSequence of the
        // input, so a styled input keeps its spans.
        if (s == null || s.length() == 0) return s;

        int firstChar = 0;
        int lastChar = s.length();

        while (firstChar < lastChar && Character.isWhitespace(s.charAt(firstChar))) {
            firstChar++;
        }
        // This loop stops at firstChar, so all-whitespace input gives an empty sequence; for "  ab
        // " the bounds end up at 2 and 4, giving "ab".
        while (lastChar > firstChar && Character.isWhitespace(s.charAt(lastChar - 1))) {
            lastChar--;
        }

        return s.subSequence(firstChar, lastChar);
    }

    public static String limitHtmlImageWidth(String html) {
        // The fragment is inserted as is, and the style caps images and iframes at the full width
        // of the page.
        return "<html><head>"
                + "<style>img{max-width: 100%;} iframe{max-width: 100%;}</style>"
                + "</head><body>"
                + html
                + "</body></html>";
    }

    public static boolean areStringsNullOrEqual(String string1, String string2) {
        // Two nulls count as equal, while one null never equals a string, not even an empty one.
        if (string1 == null && string2 == null) return true;
        else if (string1 == null || string2 == null) return false;
        else return string1.equals(string2);
    }

    public static int blendColor(int color1, int color2, float ratio) {
        // ratio is the weight of color1: with 0.25, red channels of 200 and 40 give 200 * 0.25 +
        // 40 * 0.75 = 80.
        float inverseRatio = 1f - ratio;

        int r = (int) ((Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio));
        int g = (int) ((Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio));
        int b = (int) ((Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio));

        // Casting truncates each channel, and the alpha of both inputs is ignored, since the
        // result is always opaque.
        return Color.argb(255, r, g, b);
    }

    /**
     * Checks run in order and the first match returns true; the final check accepts only a ".pdf"
     * or ".PDF" ending, so ".Pdf" returns false.
     */
    public static boolean shouldOpenUrlInExternalBrowser(String url) {
        if (url == null) {
            Log.e(TAG, "URL given to shouldOpenUrlInExternalBrowser was null");
            return false;
        }

        // Mail and phone links are opened externally.
        if(url.startsWith("mailto:") || url.startsWith("tel:")) return true;

        // If the thing looks like a URL but is not a standard HTTP/HTTPS/FTP URL then open it in the external browser.
        if(url.contains("://") && !url.startsWith("http") && !url.startsWith("ftp")) return true;

        // Whitelist any known names that we do not want to open within the app.
        // YouTube
        if(url.contains("youtube.com") || url.contains("youtu.be")) return true;

        // Google Maps
        if(url.contains("google.com/maps") || url.contains("goo.gl/maps")) return true;

        // Twitter
        if(url.contains("twitter.com")) return true;

        // Facebook
        if(url.contains("facebook.com")) return true;

        // LinkedIn
        if(url.contains("linkedin.com")) return true;

        // PDF files
        return url.endsWith(".pdf") || url.endsWith(".PDF");
    }


    /**
     * Appends a plain-text block for one session in a fixed order: name, start date and time, end
     * time, location, parent line, notes, then a blank line.
     */
    public static StringBuilder appendToNotebook(Context context, StringBuilder text, Session session, DateFormat dateFormatter, DateFormat timeFormatter){
        if (!TextUtils.isEmpty(session.getName()) && !session.getName().equals("null")) {
            // Html.fromHtml turns the name into plain text, dropping its markup and decoding its
            // entities.
            text.append(Html.fromHtml(session.getName()).toString());
            text.append("\n");
        }

        if (session.getStartTime() != null) {
            text.append(dateFormatter.format(session.getStartTime()));
            text.append(" ");
            text.append(Html.fromHtml(timeFormatter.format(session.getStartTime())));
            // With only a start time, the newline comes here; when an end time exists, the same
            // line goes on with " -- " and the end time, and that block adds the newline.
            if (session.getEndTime() == null) text.append("\n");
        }

        // An end time without a start time yields a line that begins with " -- ".
        if (session.getEndTime() != null) {
            text.append(" -- ");
            text.append(timeFormatter.format(session.getEndTime()));
            text.append("\n");
        }

        if (!TextUtils.isEmpty(session.getLocation()) && !session.getLocation().equals("null")) {
            text.append(session.getLocation());
            text.append("\n");
        }

        if (session.getParent() != null && !TextUtils.isEmpty(session.getParent().getName()) && !session.getParent().getName().equals("null")) {
            text.append("\n");
            // The [parentSessionName] placeholder in the string resource is replaced with the
            // parent's name.
            text.append(context.getResources().getString(R.string.ParentSessionIdentifier).replace("[parentSessionName]", session.getParent().getName()));
            text.append("\n");
        }

        // Notes are checked only for emptiness, not for the text "null", and come after a blank
        // line.
        if(!TextUtils.isEmpty(session.getNotes())) {
            text.append("\n");
            text.append(session.getNotes());
            text.append("\n");
        }

        // The closing newline leaves a blank line between entries appended one after another.
        text.append("\n");

        return text;
    }

    /**
     * Appends name, booth, about text, website, phone and notes in that order; each line other
     * than notes is skipped when its value is empty or the text "null".
     */
    public static StringBuilder appendToNotebook(Context context, StringBuilder text, Exhibitor exhibitor){
        if(!TextUtils.isEmpty(exhibitor.getName()) && !exhibitor.getName().equals("null")){
            text.append(Html.fromHtml(exhibitor.getName()).toString());
            text.append("\n");
        }
        if(!TextUtils.isEmpty(exhibitor.getBooth()) && !exhibitor.getBooth().equals("null")){
            // [Booth] takes the event's booth term and [boothNumber] takes this exhibitor's booth value.
            text.append(context.getString(R.string.ExhibitorBooth).replace("[Booth]", EventTerminologyHelper.INSTANCE.getExhibitorPropertyBooth(context)).replace("[boothNumber]", exhibitor.getBooth()));
            text.append("\n");
        }
        if(!TextUtils.isEmpty(exhibitor.getAboutContent()) && !exhibitor.getAboutContent().equals("null")){
            // The about content is parsed as HTML and appended as text, so its markup is dropped.
            text.append(Html.fromHtml(exhibitor.getAboutContent()));
            text.append("\n");
        }
        if(!TextUtils.isEmpty(exhibitor.getUrl()) && !exhibitor.getUrl().equals("null")){
            text.append(context.getString(R.string.ExhibitorWebsiteHeading));
            text.append(" ");
            text.append(exhibitor.getUrl());
            text.append("\n");
        }
        if(!TextUtils.isEmpty(exhibitor.getPhone()) && !exhibitor.getPhone().equals("null")){
            text.append(context.getString(R.string.ExhibitorPhoneHeading));
            text.append(" ");
            text.append(exhibitor.getPhone());
            text.append("\n");
        }

        if(!TextUtils.isEmpty(exhibitor.getNotes())) {
            text.append("\n");
            text.append(exhibitor.getNotes());
            text.append("\n");
        }

        text.append("\n");

        return text;
    }

    /**
     * Copies every field of the live post into a new snapshot entity, passing null as the first
     * constructor argument, snapshotEventId as the second and the post's own id as the third.
     */
    @NonNull
    public static TimelineSnapshotPost convertTimelinePostToSnapshot(@NonNull Long snapshotEventId, @NonNull TimelinePost timelinePost) {
        return new TimelineSnapshotPost(null,
            snapshotEventId,
            timelinePost.getId(),
            timelinePost.getUserId(),
            timelinePost.getContent(),
            timelinePost.getPhotoUrl(),
            timelinePost.getEventItemId(),
            timelinePost.getEventItemType(),
            timelinePost.getEventItemName(),
            timelinePost.getPostedOn(),
            timelinePost.getTimestamp(),
            timelinePost.getLatestContentOn(),
            timelinePost.getCommentsCount(),
            timelinePost.getLikesCount(),
            timelinePost.getLikedByUser(),
            timelinePost.getIsRemoved(),
            timelinePost.getHasBeenReportedByUser());
    }

    @NonNull
    public static List<TimelineSnapshotPost> convertTimelinePostsToSnapshot(@NonNull Long snapshotEventId, @NonNull List<TimelinePost> timelinePosts) {
        // Returns a new list in input order; an empty input gives an empty list.
        List<TimelineSnapshotPost> snapshotPosts = new ArrayList<>();
        for(TimelinePost post : timelinePosts) snapshotPosts.add(convertTimelinePostToSnapshot(snapshotEventId, post));
        return snapshotPosts;
    }

    @NonNull
    public static List<TimelineSnapshotComment> convertTimelineCommentsToSnapshot(@NonNull Long snapshotEventId, @NonNull List<TimelineComment> timelineComments) {
        List<TimelineSnapshotComment> snapshotComments = new ArrayList<>();
        for(TimelineComment comment : timelineComments) {
            // Each snapshot comment keeps the live post id and the comment's own id alongside the
            // snapshot event id.
            snapshotComments.add(new TimelineSnapshotComment(null,
                    snapshotEventId,
                    comment.getTimelinePostId(),
                    comment.getId(),
                    comment.getUserId(),
                    comment.getContent(),
                    comment.getPostedOn(),
                    comment.getIsRemoved(),
                    comment.getHasBeenReportedByUser()));
        }
        return snapshotComments;
    }

    @NonNull
    public static List<TimelineSnapshotLike> convertTimelineLikesToSnapshot(@NonNull Long snapshotEventId, @NonNull List<TimelineLike> timelineLikes) {
        List<TimelineSnapshotLike> snapshotLikes = new ArrayList<>();
        for(TimelineLike like : timelineLikes) {
            // A snapshot like holds only the snapshot event id, the live post id and the user id.
            snapshotLikes.add(new TimelineSnapshotLike(null,
                    snapshotEventId,
                    like.getTimelinePostId(),
                    like.getUserId()));
        }
        return snapshotLikes;
    }

    @Nullable
    public static String serializeJSONArray(@Nullable JSONArray jsonArray) {
        // A null array gives null and an empty array gives an empty string, which lets callers
        // tell the two apart.
        if (jsonArray == null) return null;
        if (jsonArray.length() == 0) return "";

        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < jsonArray.length(); index++) {
            String str = jsonArray.optString(index);
            if (TextUtils.isEmpty(str)) continue;

            // A "|" goes before each kept entry whose index is above zero, so entries "a" and "b"
            // give "a|b"; empty-string entries are skipped.
            if (index > 0) builder.append("|");
            builder.append(str);
        }

        return builder.toString();
    }

    /**
     * Each object becomes field^isDescending joined by "|", so sorting by name ascending then date
     * descending gives "name^false|date^true".
     */
    @Nullable
    public static String serializeCustomListSortProperties(@Nullable JSONArray jsonArray) {
        if (jsonArray == null) return null;
        if (jsonArray.length() == 0) return "";

        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < jsonArray.length(); index++) {
            JSONObject jsonObj = jsonArray.optJSONObject(index);
            // Entries that are not JSON objects are skipped.
            if (jsonObj == null) continue;

            if (index > 0) builder.append("|");
            // A missing field gives null here, which StringBuilder appends as the text "null".
            builder.append(optString(jsonObj, "field"));
            builder.append("^");
            // A missing flag is written as false, meaning ascending.
            builder.append(jsonObj.optBoolean("isDescending", false));
        }

        return builder.toString();
    }

}
