/*
 * Turns one page of timeline JSON into a PackedTimelinePostSet holding posts, the profiles of
 * their posters, paging metadata and the IDs of removed posts. readJsonStream walks the root
 * object and hands each element of the posters and posts arrays to readProfile and readPost, and
 * readPost in turn hands each comment to readComment and builds likes from the liker ID strings.
 * Every method consumes exactly one JSON object from the shared reader, so the reader must be
 * positioned at that object's start when it is called. All of them match keys case-insensitively,
 * consume null values without setting anything, and log and skip unknown keys.
 */
package com.telrerix.eventsential.parser;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.telrerix.eventsential.greendao.SocialProfile;
import com.telrerix.eventsential.greendao.TimelineComment;
import com.telrerix.eventsential.greendao.TimelineLike;
import com.telrerix.eventsential.greendao.TimelinePost;
import com.telrerix.eventsential.model.PackedTimelinePost;
import com.telrerix.eventsential.model.PackedTimelinePostSet;
import com.telrerix.eventsential.util.Tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Has no instance fields, so one instance can parse any number of streams.
 */
public class TimelineParser {
  private static final String TAG = "TimelineParser";

  /**
   * The posts and posters lists are always set on the result, empty when their keys are absent,
   * while metadata fields and the removed-ID set are set only when their keys appear with non-null
   * values.
   */
  public PackedTimelinePostSet readJsonStream(JsonReader reader)
                            throws IOException {
    PackedTimelinePostSet packedPostSet
      = new PackedTimelinePostSet();
    Collection<PackedTimelinePost> posts =
      new ArrayList<PackedTimelinePost>();
    Collection<SocialProfile> profiles = new ArrayList<SocialProfile>();
    String elementName = null;

    reader.beginObject();
    // Root keys may arrive in any order; each branch reads its whole value before the loop asks
    // for the next name.
    while (reader.hasNext()) {
      elementName = reader.nextName();
      // Ignore variables with null values.
      if (reader.peek() == JsonToken.NULL) {
        // Checking for null before dispatching on the name is required, because nextLong,
        // nextString or beginArray would throw on a NULL token.
        reader.nextNull();
      } else if (elementName.equalsIgnoreCase("posters")) {
        reader.beginArray();
        while (reader.hasNext()) {
          // Posters are kept in a separate list from posts; nothing here links a profile to the
          // posts it wrote beyond the IDs in the data.
          profiles.add(readProfile(reader));
        }
        reader.endArray();
      } else if (elementName.equalsIgnoreCase("posts")) {
        reader.beginArray();
        while (reader.hasNext()) {
          posts.add(readPost(reader));
        }
        reader.endArray();
      } else if (elementName.equalsIgnoreCase("metadata")) {
        reader.beginObject();
        while (reader.hasNext()) {
          elementName = reader.nextName();
          if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
          } else if (elementName.equalsIgnoreCase("eventID")) {
            // Each metadata value goes straight to the result set, so a later duplicate key
            // overwrites an earlier one.
            packedPostSet.setEventId(reader.nextLong());
          } else if (elementName.equalsIgnoreCase("pageSize")) {
            packedPostSet.setPageSize(reader.nextInt());
          } else if (elementName.equalsIgnoreCase("cursor")) {
            packedPostSet.setCursor(reader.nextLong());
          } else if (elementName.equalsIgnoreCase("discontinuity")) {
            packedPostSet.setDiscontinuity(reader.nextLong());
          } else if (elementName.equalsIgnoreCase("nextPageURL")) {
            packedPostSet.setNextPageUrl(reader.nextString());
          } else {
            Log.w(TAG, "Unrecognized key '" + elementName
                       + "' in metadata element; skipping");
            // skipValue discards a whole nested value, keeping the reader aligned on the next key.
            reader.skipValue();
          }
        }
        reader.endObject();
      } else if (elementName.equalsIgnoreCase("removedPostIDs")) {
        // A set collapses duplicate IDs, so ["a","a","b"] yields two entries; an empty array still
        // replaces the set with an empty one.
        Set<String> removedPostIds = new HashSet<>();
        reader.beginArray();
        while (reader.hasNext()) {
          removedPostIds.add(reader.nextString());
        }
        reader.endArray();
        packedPostSet.setRemovedPostIds(removedPostIds);
      } else {
        Log.w(TAG, "Unrecognized key '" + elementName
                   + "' in root element; skipping");
        // Unknown root keys are tolerated so the parser does not fail on fields it does not yet
        // handle.
        reader.skipValue();
      }
    }
    reader.endObject();

    // The collections are attached only after the root object ends, since posts and posters may
    // appear in either order.
    packedPostSet.setPosts(posts);
    packedPostSet.setPosters(profiles);
    return packedPostSet;
  }

  /**
   * Reads one post object, including its nested eventItem, comments and liker IDs, and packs them
   * together.
   */
  public PackedTimelinePost readPost(JsonReader reader)
                           throws IOException {
    // Initialize the objects we'll be returning.
    TimelinePost post = new TimelinePost();
    List<TimelineComment> comments = new ArrayList<TimelineComment>();
    List<TimelineLike> likes = new ArrayList<TimelineLike>();
    // Variables used temporarily in this routine.
    String elementName = null;

    reader.beginObject();
    while (reader.hasNext()) {
      elementName = reader.nextName();
      if (reader.peek() == JsonToken.NULL) {
        // Ignore variables with null values.
        reader.nextNull();
      } else if (elementName.equalsIgnoreCase("id")) {
        post.setId(reader.nextString());
      } else if (elementName.equalsIgnoreCase("eventID")) {
        post.setEventId(reader.nextLong());
      } else if (elementName.equalsIgnoreCase("posterID")) {
        post.setUserId(reader.nextString());
      } else if (elementName.equalsIgnoreCase("content")) {
        post.setContent(reader.nextString());
      } else if (elementName.equalsIgnoreCase("photoURL")) {
        post.setPhotoUrl(reader.nextString());
      } else if (elementName.equalsIgnoreCase("eventItem")) {
        // The eventItem sub-object is flattened into the post's own eventItem fields instead of
        // becoming a separate object.
        reader.beginObject();
        while (reader.hasNext()) {
          // Reusing elementName here is harmless because the outer loop reads a fresh name on its
          // next pass.
          elementName = reader.nextName();
          if (reader.peek() == JsonToken.NULL) {
            // Ignore variables with null values.
            reader.nextNull();
          } else if (elementName.equalsIgnoreCase("id")) {
            post.setEventItemId(reader.nextLong());
          } else if (elementName.equalsIgnoreCase("name")) {
            post.setEventItemName(reader.nextString());
          } else if (elementName.equalsIgnoreCase("type")) {
            post.setEventItemType(reader.nextString());
          } else {
            Log.w(TAG, "Unrecognized key '" + elementName
                       + "' in timeline post (eventItem sub-object); "
                       + "skipping");
            reader.skipValue();
          }
        }
        reader.endObject();
      } else if (elementName.equalsIgnoreCase("timestamp")) {
        post.setTimestamp(reader.nextLong());
      } else if (elementName.equalsIgnoreCase("postedOn")) {
        try {
          // A failed date parse is caught and logged so one bad timestamp leaves postedOn unset
          // instead of aborting the whole page.
          post.setPostedOn(Tools.parseDateString(reader.nextString(),
                                                 new Date()));
        } catch (Exception e) {
          Log.e(TAG, "Error attempting to parse postedOn: " + e.getMessage());
        }
      } else if (elementName.equalsIgnoreCase("latestContentOn")) {
        try {
          post.setLatestContentOn(Tools.parseDateString(reader.nextString(),
                                                        new Date()));
        } catch (Exception e) {
          Log.e(TAG, "Error attempting to parse latestContentOn: " + e.getMessage());
        }
      } else if (elementName.equalsIgnoreCase("commentsCount")) {
        // The count comes from the server and is stored as given, independent of how many comments
        // the comments array holds.
        post.setCommentsCount(reader.nextInt());
      } else if (elementName.equalsIgnoreCase("comments")) {
        reader.beginArray();
        while (reader.hasNext()) {
          // Each comment keeps the postID from its own JSON; readPost never overwrites it with the
          // enclosing post's ID.
          comments.add(readComment(reader));
        }
        reader.endArray();
      } else if (elementName.equalsIgnoreCase("likesCount")) {
        post.setLikesCount(reader.nextInt());
      } else if (elementName.equalsIgnoreCase("likerIDs")) {
        reader.beginArray();
        while (reader.hasNext()) {
          // The post ID may not have been read yet when likerIDs arrives, so each like is created
          // without it and linked after the object ends.
          likes.add(new TimelineLike(null, null, reader.nextString()));
        }
        reader.endArray();
      } else if (elementName.equalsIgnoreCase("likedByUser")) {
        post.setLikedByUser(reader.nextBoolean());
      } else if (elementName.equalsIgnoreCase("isRemoved")) {
        post.setIsRemoved(reader.nextBoolean());
      } else {
        Log.w(TAG, "Unrecognized key '" + elementName
                   + "' in timeline post; skipping");
        reader.skipValue();
      }
    }
    reader.endObject();

    // Linking here works whatever the key order: for {"likerIDs":["u1","u2"],"id":"p9"} both likes
    // get p9; if id is absent or null, the likes get whatever getId returns for an unset post.
    for (TimelineLike like : likes) {
      like.setTimelinePostId(post.getId());
    }

    // The comments and likes lists are passed as built, empty when their keys were absent or null.
    return new PackedTimelinePost(post, comments, likes, 0);
  }

  /**
   * Reads one poster profile embedded in the timeline response; the caller adds it to the page's
   * posters list.
   */
  private SocialProfile readProfile(JsonReader reader)
                               throws IOException {
    // Initialize the object we'll be returning.
    SocialProfile profile = new SocialProfile();
    // Variables used temporarily in this routine.
    String elementName = null;

    reader.beginObject();
    while (reader.hasNext()) {
      elementName = reader.nextName();
      // Ignore variables with null values.
      if (reader.peek() == JsonToken.NULL) {
        reader.nextNull();
      } else if (elementName.equalsIgnoreCase("userID")) {
        // The user ID also serves as the profile ID.
        String userId = reader.nextString();
        profile.setUserId(userId);
        // Setting both fields from the same value means a profile without a userID key has neither
        // field set.
        profile.setId(userId);
      } else if (elementName.equalsIgnoreCase("eventID")) {
        profile.setEventId(reader.nextLong());
      } else if (elementName.equalsIgnoreCase("organizationID")) {
        // This key is not saved. We use organization name instead.
        reader.skipValue();
      } else if (elementName.equalsIgnoreCase("givenName")) {
        profile.setGivenName(reader.nextString());
      } else if (elementName.equalsIgnoreCase("familyName")) {
        profile.setFamilyName(reader.nextString());
      } else if (elementName.equalsIgnoreCase("title")) {
        profile.setTitle(reader.nextString());
      } else if (elementName.equalsIgnoreCase("organization")) {
        // The JSON key organization is stored through setCompany, while organizationID above is
        // discarded.
        profile.setCompany(reader.nextString());
      } else if (elementName.equalsIgnoreCase("pictureURL")) {
        profile.setPictureUrl(reader.nextString());
      } else if (elementName.equalsIgnoreCase("messagingOption")) {
        // nextBoolean requires a JSON true or false here; a string value would throw and end the
        // whole parse.
        profile.setMessagingOption(reader.nextBoolean());
      } else {
        Log.w(TAG, "Unrecognized key '" + elementName
                   + "' in timeline embedded profile; skipping");
        reader.skipValue();
      }
    }
    reader.endObject();

    return profile;
  }

  /**
   * Reads one comment object from a post's comments array.
   */
  private TimelineComment readComment(JsonReader reader)
                                 throws IOException {
    // Initialize the object we'll be returning.
    TimelineComment comment = new TimelineComment();
    // Variables used temporarily in this routine.
    String elementName = null;

    reader.beginObject();
    while (reader.hasNext()) {
      elementName = reader.nextName();
      // Ignore variables with null values.
      if (reader.peek() == JsonToken.NULL) {
        reader.nextNull();
      } else if (elementName.equalsIgnoreCase("id")) {
        comment.setId(reader.nextString());
      } else if (elementName.equalsIgnoreCase("postID")) {
        // The link to the parent post comes only from this key, so a comment without postID stays
        // unlinked.
        comment.setTimelinePostId(reader.nextString());
      } else if (elementName.equalsIgnoreCase("eventID")) {
        // This key is not saved.
        reader.skipValue();
      } else if (elementName.equalsIgnoreCase("organizationID")) {
        // This key is not saved.
        reader.skipValue();
      } else if (elementName.equalsIgnoreCase("posterID")) {
        comment.setUserId(reader.nextString());
      } else if (elementName.equalsIgnoreCase("content")) {
        comment.setContent(reader.nextString());
      } else if (elementName.equalsIgnoreCase("postedOn")) {
        try {
          // As with posts, a date that fails to parse is logged and the comment keeps no postedOn
          // value.
          comment.setPostedOn(Tools.parseDateString(reader.nextString(),
                                                    new Date()));
        } catch (Exception e) {
          Log.e(TAG, "Error attempting to parse "
                     + "postedOn: " + e.getMessage());
        }
      } else if (elementName.equalsIgnoreCase("isRemoved")) {
        // The removed flag is stored as given; removed comments are still returned to the caller.
        comment.setIsRemoved(reader.nextBoolean());
      } else {
        Log.w(TAG, "Unrecognized key '" + elementName
                   + "' in timeline comment; skipping");
        reader.skipValue();
      }
    }
    reader.endObject();

    return comment;
  }
}
