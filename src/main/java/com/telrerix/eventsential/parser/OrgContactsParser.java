/*
 * Turns a server contact-list response into a list of TenantSocialProfile objects. readJsonStream
 * finds the contacts array, readProfiles reads each element through readProfile, and
 * skipRestOfObject restores the reader's position when an element fails part-way. JSON nulls count
 * as missing keys, and unrecognized keys are logged and skipped.
 */
package com.telrerix.eventsential.parser;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.telrerix.eventsential.greendao.TenantSocialProfile;
import com.telrerix.eventsential.util.Tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A parser that parses organization contact lists returned by the server.
 */
public class OrgContactsParser {
    private static final String TAG = "OrgContactsParser";

    /**
     * Returns an empty list when the contacts key is missing or null.
     */
    public List<TenantSocialProfile> readJsonStream(JsonReader reader) throws IOException {
        List<TenantSocialProfile> parsedContacts = new ArrayList<>();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                continue;
            }
            if (name.equalsIgnoreCase("contacts")) {
                parsedContacts = readProfiles(reader);
            } else {
                Log.w(TAG, "Unrecognized key '" + name + "' in root element; skipping");
                reader.skipValue();
            }
        }
        reader.endObject();

        return parsedContacts;
    }

    private List<TenantSocialProfile> readProfiles(JsonReader reader) throws IOException {
        List<TenantSocialProfile> profiles = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            // Checked before reading because recovery differs after a failure. An object may be
            // left half-read, and skipRestOfObject finishes it. A non-object element makes
            // beginObject fail before anything is consumed, so skipValue drops it whole.
            boolean isObject = reader.peek() == JsonToken.BEGIN_OBJECT;
            try {
                profiles.add(readProfile(reader));
            } catch (Exception e) {
                Log.e(TAG, "Unable to parse profile: " + e.getMessage());
                if (isObject) {
                    skipRestOfObject(reader);
                } else {
                    reader.skipValue();
                }
            }
        }
        reader.endArray();
        return profiles;
    }

    /**
     * Called with the reader inside an object after readProfile stopped part-way. If the failure
     * came after a name but before its value was consumed, for example organizationID given as
     * non-numeric text so nextLong failed, that pending value is skipped first. The remaining
     * name/value pairs are then skipped and the object is closed.
     */
    private void skipRestOfObject(JsonReader reader) throws IOException {
        JsonToken token = reader.peek();
        if (token != JsonToken.NAME && token != JsonToken.END_OBJECT) {
            reader.skipValue();
        }
        while (reader.hasNext()) {
            reader.nextName();
            reader.skipValue();
        }
        reader.endObject();
    }

    /**
     * Has no field-level error handling of its own: a wrong-typed value throws out of this method,
     * and readProfiles recovers.
     */
    private TenantSocialProfile readProfile(JsonReader reader) throws IOException {
        TenantSocialProfile parsedProfile = new TenantSocialProfile();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                continue;
            }
            if (name.equalsIgnoreCase("organizationID")) {
                parsedProfile.setTenantId(reader.nextLong());
            } else if (name.equalsIgnoreCase("userID")) {
                parsedProfile.setUserId(reader.nextString());
            } else if (name.equalsIgnoreCase("givenName")) {
                parsedProfile.setGivenName(reader.nextString());
            } else if (name.equalsIgnoreCase("familyName")) {
                parsedProfile.setFamilyName(reader.nextString());
            } else if (name.equalsIgnoreCase("title")) {
                parsedProfile.setTitle(reader.nextString());
            } else if (name.equalsIgnoreCase("organization")) {
                parsedProfile.setCompany(reader.nextString());
            } else if (name.equalsIgnoreCase("pictureURL")) {
                parsedProfile.setPictureUrl(reader.nextString());
            } else if (name.equalsIgnoreCase("messagingOption")) {
                parsedProfile.setMessagingOption(reader.nextBoolean());
            } else if (name.equals("isFavorite")) {
                parsedProfile.setIsFavorite(reader.nextBoolean());
            } else if (name.equals("latestMessageDate")) {
                // A date that fails to parse is logged and leaves latestMessageDate unset.
                try {
                    parsedProfile.setLatestMessageDate(Tools.parseDateString(reader.nextString(), new Date()));
                } catch(Exception e) {
                    Log.e(TAG, "Error attempting to parse latestMessageDate: " + e.getMessage());
                }
            } else {
                Log.w(TAG, "Unrecognized key '" + name + "' in profile; skipping");
                reader.skipValue();
            }
        }
        reader.endObject();

        return parsedProfile;
    }

}
