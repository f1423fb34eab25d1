/*
 * Turns a server directory response, read token by token from a JsonReader, into a PackedDirectory
 * of entries plus two custom field labels. readJsonStream walks the root object and hands the
 * entries array to readProfiles, which calls readProfile once per element. readProfile fills a
 * SocialProfile and collects SocialExternalIdentity records through readExternalIdentity and
 * concatenateStringArray. Keys match case-insensitively, JSON nulls count as missing keys, and
 * unknown keys are logged and skipped. A profile with a wrong-typed field is left out while later
 * profiles still parse.
 */
package com.telrerix.eventsential.parser;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.telrerix.eventsential.greendao.SocialExternalIdentity;
import com.telrerix.eventsential.greendao.SocialProfile;
import com.telrerix.eventsential.model.PackedDirectory;
import com.telrerix.eventsential.model.PackedDirectoryEntry;
import com.telrerix.eventsential.util.Tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A parser that parses directories returned by the server.
 */
public class DirectoryParser {
    private static final String TAG = "DirectoryParser";

    /**
     * Values stay at their defaults when their keys are missing: with no entries key the list is
     * empty, and absent labels stay null. If entries appears twice, the later array replaces the
     * earlier one.
     */
    public PackedDirectory readJsonStream(JsonReader reader) throws IOException {
        List<PackedDirectoryEntry> parsedEntries = new ArrayList<>();
        String parsedCustom1Label = null;
        String parsedCustom2Label = null;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // A JSON null is consumed and treated like a missing key, so a null label stays null
            // instead of making nextString throw.
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                continue;
            }
            if (name.equalsIgnoreCase("custom1Label")) {
                parsedCustom1Label = reader.nextString();
            } else if (name.equalsIgnoreCase("custom2Label")) {
                parsedCustom2Label = reader.nextString();
            } else if (name.equalsIgnoreCase("entries")) {
                parsedEntries = readProfiles(reader);
            } else if (name.equalsIgnoreCase("eventID")) {
                // A root-level eventID is consumed but not used; each profile carries its own
                // eventID.
                reader.skipValue();
            } else {
                Log.w(TAG, "Unrecognized key '" + name + "' in root element; skipping");
                reader.skipValue();
            }
        }
        reader.endObject();

        return new PackedDirectory(parsedEntries, parsedCustom1Label, parsedCustom2Label);
    }

    /**
     * Any exception from one element is logged and that element is left out, so one malformed
     * profile gives a shorter list rather than a failed parse. readProfile raises its field errors
     * only after reaching the end of its object, which leaves the reader at the next element.
     */
    private List<PackedDirectoryEntry> readProfiles(JsonReader reader) throws IOException {
        List<PackedDirectoryEntry> profiles = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            try {
                profiles.add(readProfile(reader));
            } catch (Exception e) {
                Log.e(TAG, "Unable to parse profile: " + e.getMessage());
            }
        }
        reader.endArray();
        return profiles;
    }

    /**
     * Fields may arrive in any order, so identities are collected first and linked to the profile
     * only after the whole object is read. A value of the wrong type, such as text where nextLong
     * is expected or a boolean where nextString is expected, is caught, skipped and remembered.
     * The object is still read to its end before the error is thrown, and only the last such
     * message is kept.
     */
    private PackedDirectoryEntry readProfile(JsonReader reader) throws IOException {
        SocialProfile parsedProfile = new SocialProfile();
        List<SocialExternalIdentity> parsedExternalIdentities = new ArrayList<>();

        reader.beginObject();
        String fieldError = null;
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                continue;
            }
            try {
            if (name.equalsIgnoreCase("eventID")) {
                parsedProfile.setEventId(reader.nextLong());
            } else if (name.equalsIgnoreCase("id")) {
                parsedProfile.setId(reader.nextString());
            } else if (name.equalsIgnoreCase("userID")) {
                parsedProfile.setUserId(reader.nextString());
            } else if (name.equalsIgnoreCase("type")) {
                parsedProfile.setType(reader.nextString());
            } else if (name.equalsIgnoreCase("emailAddress")) {
                parsedProfile.setEmailAddress(reader.nextString().toLowerCase());
            } else if (name.equalsIgnoreCase("givenName")) {
                parsedProfile.setGivenName(reader.nextString());
            } else if (name.equalsIgnoreCase("familyName")) {
                parsedProfile.setFamilyName(reader.nextString());
            } else if (name.equalsIgnoreCase("title")) {
                parsedProfile.setTitle(reader.nextString());
            } else if (name.equalsIgnoreCase("organization")) {
                parsedProfile.setCompany(reader.nextString());
            } else if (name.equalsIgnoreCase("websiteURL")) {
                parsedProfile.setWebsiteUrl(reader.nextString());
            } else if (name.equalsIgnoreCase("phoneNumber")) {
                parsedProfile.setPhoneNumber(reader.nextString());
            } else if (name.equalsIgnoreCase("bio")) {
                parsedProfile.setBio(reader.nextString());
            } else if (name.equalsIgnoreCase("pictureURL")) {
                parsedProfile.setPictureUrl(reader.nextString());
            } else if (name.equalsIgnoreCase("custom1")) {
                parsedProfile.setCustom1(reader.nextString());
            } else if (name.equalsIgnoreCase("custom2")) {
                parsedProfile.setCustom2(reader.nextString());
            } else if (name.equalsIgnoreCase("messagingOption")) {
                parsedProfile.setMessagingOption(reader.nextBoolean());
            } else if (name.equalsIgnoreCase("hideEmail")) {
                parsedProfile.setHideEmail(reader.nextBoolean());
            } else if (name.equalsIgnoreCase("alternateIDs")) {
                parsedProfile.setAlternateIds(concatenateStringArray(reader));
            } else if (name.equalsIgnoreCase("updatedOn")) {
                // The string is consumed before the date is parsed, so a parse failure only logs
                // and leaves updatedOn unset without putting the reader out of step.
                String updatedOn = reader.nextString();
                try {
                    parsedProfile.setUpdatedOn(Tools.parseDateString(updatedOn, new Date()));
                } catch(Exception e) {
                    Log.e(TAG, "Error attempting to parse updatedOn: " + e.getMessage());
                }
            } else if (name.equalsIgnoreCase("social")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    parsedExternalIdentities.add(readExternalIdentity(reader));
                }
                reader.endArray();
            } else {
                Log.w(TAG, "Unrecognized key '" + name + "' in profile; skipping");
                reader.skipValue();
            }
            } catch (NumberFormatException | IllegalStateException e) {
                fieldError = "Bad value for '" + name + "': " + e.getMessage();
                reader.skipValue();
            }
        }
        reader.endObject();
        if (fieldError != null) {
            throw new IllegalStateException(fieldError);
        }

        // Each identity is stamped with the profile's id and event id, which may only have been
        // read after the social array.
        for (SocialExternalIdentity externalIdentity : parsedExternalIdentities) {
            externalIdentity.setUserId(parsedProfile.getId());
            externalIdentity.setEventId(parsedProfile.getEventId());
        }

        // Set unconditionally for every entry, since no key in the payload carries this flag.
        parsedProfile.setShowInDirectory(true);

        return new PackedDirectoryEntry(parsedProfile, parsedExternalIdentities);
    }

    /**
     * Joins the string elements of an array, putting a comma before every element except the
     * first: ["x","y","z"] gives "x,y,z", a one-element array gives just that element, and an
     * empty array gives "".
     */
    private String concatenateStringArray(JsonReader reader) throws IOException {
        StringBuilder concatenated = new StringBuilder();
        reader.beginArray();
        while (reader.hasNext()) {
            if (concatenated.length() > 0) {
                concatenated.append(',');
            }
            concatenated.append(reader.nextString());
        }
        reader.endArray();
        return concatenated.toString();
    }

    /**
     * Reads one object of the social array with the same null and unknown-key handling as a
     * profile. Its user and event ids are not read here; readProfile fills them in afterwards.
     */
    private SocialExternalIdentity readExternalIdentity(JsonReader reader) throws IOException {
        SocialExternalIdentity parsedState = new SocialExternalIdentity();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                continue;
            }
            if (name.equalsIgnoreCase("source")) {
                parsedState.setSource(reader.nextString());
            } else if (name.equalsIgnoreCase("name")) {
                parsedState.setName(reader.nextString());
            } else if (name.equalsIgnoreCase("value")) {
                parsedState.setValue(reader.nextString());
            } else if (name.equalsIgnoreCase("key")) {
                parsedState.setKey(reader.nextString());
            } else if (name.equalsIgnoreCase("provider")) {
                parsedState.setProvider(reader.nextString());
            } else if (name.equalsIgnoreCase("url")) {
                parsedState.setUrl(reader.nextString());
            } else {
                Log.w(TAG, "Unrecognized key '" + name + "' in external identity; skipping");
                reader.skipValue();
            }
        }
        reader.endObject();

        return parsedState;
    }

}
