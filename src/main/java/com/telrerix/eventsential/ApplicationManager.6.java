package com.telrerix.eventsential;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;
import com.telrerix.eventsential.greendao.CustomListItem;
import com.telrerix.eventsential.greendao.CustomListItemTag;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.Exhibitor;
import com.telrerix.eventsential.greendao.ExhibitorBooth;
import com.telrerix.eventsential.greendao.ExhibitorTag;
import com.telrerix.eventsential.greendao.Floorplan;
import com.telrerix.eventsential.greendao.Handout;
import com.telrerix.eventsential.greendao.Information;
import com.telrerix.eventsential.greendao.Session;
import com.telrerix.eventsential.greendao.SessionSpeaker;
import com.telrerix.eventsential.greendao.SessionTag;
import com.telrerix.eventsential.greendao.Speaker;
import com.telrerix.eventsential.greendao.SpeakerTag;
import com.telrerix.eventsential.greendao.Tag;
import com.telrerix.eventsential.greendao.TagGroup;
import com.telrerix.eventsential.greendao.dao.CustomListItemDao;
import com.telrerix.eventsential.greendao.dao.CustomListItemTagDao;
import com.telrerix.eventsential.greendao.dao.EventDao;
import com.telrerix.eventsential.greendao.dao.ExhibitorBoothDao;
import com.telrerix.eventsential.greendao.dao.ExhibitorDao;
import com.telrerix.eventsential.greendao.dao.ExhibitorTagDao;
import com.telrerix.eventsential.greendao.dao.FloorplanDao;
import com.telrerix.eventsential.greendao.dao.HandoutDao;
import com.telrerix.eventsential.greendao.dao.InformationDao;
import com.telrerix.eventsential.greendao.dao.SessionDao;
import com.telrerix.eventsential.greendao.dao.SessionSpeakerDao;
import com.telrerix.eventsential.greendao.dao.SessionTagDao;
import com.telrerix.eventsential.greendao.dao.SpeakerDao;
import com.telrerix.eventsential.greendao.dao.SpeakerTagDao;
import com.telrerix.eventsential.greendao.dao.TagDao;
import com.telrerix.eventsential.greendao.dao.TagGroupDao;
import com.telrerix.eventsential.util.Tools;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Application class. Parses paged event update payloads into the local database and reports
 * progress through broadcasts.
 */
public class ApplicationManager extends MultiDexApplication {

	/**
	 * TenantID, EventID and Success are set first. Keys in extra are merged afterwards, so an
	 * extra key with the same name replaces these values.
	 */
	public void sendUpdateBroadcast(
			String action,
			Long tenantId, 
			Long eventId, 
			boolean successful,
			Bundle extra
	) {
		Intent intent = new Intent(action);
		intent.putExtra("TenantID", tenantId);
		intent.putExtra("EventID", eventId);
		intent.putExtra("Success", successful);
		intent.putExtras(extra);
		sendBroadcast(intent);
	}
	
	/**
	 * Synchronized so two pages cannot interleave their reads and batch writes. Returns false only
	 * when an exception escapes. A failure in the items section aborts the whole page, which also
	 * skips the event update and the next-page request. Tag group failures are logged and parsing
	 * continues.
	 */
	private synchronized boolean parseEventUpdateData(Long eventId, Boolean retrieveAllItems, String accessToken, String jsonString) {
		try {
			// Read before any writes, because the end of this method may overwrite catchUpFrom.
			// The next-page request must use the value the event had when this page arrived.
			int catchUpFrom = getDaoSession().getEventDao().queryBuilder().where(EventDao.Properties.Id.eq(eventId)).unique().getCatchUpFrom();
			JSONObject updateJSON = new JSONObject(jsonString);
			if (updateJSON != null) {
				// Tag Groups
				try {
					JSONArray tagGroupsArray = updateJSON.optJSONArray("tagGroups");
					if (tagGroupsArray != null) {
						TagGroupDao dao = getDaoSession().getTagGroupDao();
			    		List<TagGroup> tagGroupsToSave = new ArrayList<>();
			    		List<Long> tagGroupIds = new ArrayList<>();
						int count = tagGroupsArray.length();
						for (int i = 0; i < count; i++) {
							try {
								JSONObject jsonObject = tagGroupsArray.optJSONObject(i);
								if (jsonObject != null) {
									Long id = jsonObject.optLong("id");
									String itemType = Tools.optString(jsonObject, "itemType");
									String name = Tools.optString(jsonObject, "name");
									String role = Tools.optString(jsonObject, "role");
									Long sortOrder = jsonObject.optLong("sortOrder");
									TagGroup tagGroup = new TagGroup(id, eventId, itemType, name, role, sortOrder);
									tagGroupsToSave.add(tagGroup);
									tagGroupIds.add(tagGroup.getId());
								}
							}
							catch (Exception e) {
								Log.e("ApplicationManager", "Unable to process tag group: " + e.getMessage());
								// The stack trace is printed only when there is no message, so the
								// log line is never left without detail.
								if (e.getMessage() == null) {
									e.printStackTrace();
								}
							}
						}
						// Saves come before the prune. A group missing from this payload, or one
						// whose entry failed to parse, has no id in tagGroupIds. Its stored row
						// for this event is then deleted. If the "tagGroups" key is absent, stored
						// groups are left untouched.
						dao.insertOrReplaceInTx(tagGroupsToSave);
						List<TagGroup> currentTagGroups = dao.queryBuilder().where(TagGroupDao.Properties.EventId.eq(eventId)).list();
						List<TagGroup> tagGroupsToDelete = new ArrayList<>();
						for (TagGroup tagGroup : currentTagGroups) {
							if (!tagGroupIds.contains(tagGroup.getId())) {
								tagGroupsToDelete.add(tagGroup);
							}
						}
						dao.deleteInTx(tagGroupsToDelete);
					}
				}
				catch (Exception e) {
					Log.e("ApplicationManager", "Exception caught while attempting to parse tag groups: " + e.getMessage());
					if (e.getMessage() == null) {
						e.printStackTrace();
					}
				}
				// Items
				JSONArray itemsArray = updateJSON.optJSONArray("items");
				if (itemsArray != null) {
					SessionDao sessionDao = getDaoSession().getSessionDao();
					SpeakerDao speakerDao = getDaoSession().getSpeakerDao();
					SessionSpeakerDao sessionSpeakerDao = getDaoSession().getSessionSpeakerDao();
					ExhibitorDao exhibitorDao = getDaoSession().getExhibitorDao();
					ExhibitorBoothDao exhibitorBoothDao = getDaoSession().getExhibitorBoothDao();
					HandoutDao handoutDao = getDaoSession().getHandoutDao();
					InformationDao informationDao = getDaoSession().getInformationDao();
					FloorplanDao floorplanDao = getDaoSession().getFloorplanDao();
					CustomListItemDao customListItemDao = getDaoSession().getCustomListItemDao();
					TagDao tagDao = getDaoSession().getTagDao();
					SessionTagDao sessionTagDao = getDaoSession().getSessionTagDao();
					ExhibitorTagDao exhibitorTagDao = getDaoSession().getExhibitorTagDao();
					SpeakerTagDao speakerTagDao = getDaoSession().getSpeakerTagDao();
					CustomListItemTagDao customListItemTagDao = getDaoSession().getCustomListItemTagDao();
					ArrayList<Session> sessionsToSave = new ArrayList<>();
					ArrayList<SessionSpeaker> sessionSpeakersToSave = new ArrayList<>();
					ArrayList<SessionSpeaker> sessionSpeakersToDelete = new ArrayList<>();
					ArrayList<Speaker> speakersToSave = new ArrayList<>();
					ArrayList<Exhibitor> exhibitorsToSave = new ArrayList<>();
					HashMap<Long, List<ExhibitorBooth>> boothsByExhibitor = new HashMap<>();
					ArrayList<ExhibitorBooth> exhibitorBoothsToSave = new ArrayList<>();
					ArrayList<ExhibitorBooth> exhibitorBoothsToDelete = new ArrayList<>();
					ArrayList<Handout> handoutsToSave = new ArrayList<>();
					ArrayList<Information> informationToSave = new ArrayList<>();
					ArrayList<Floorplan> floorplansToSave = new ArrayList<>();
					ArrayList<CustomListItem> customListItemsToSave = new ArrayList<>();
					ArrayList<Tag> tagsToSave = new ArrayList<>();
					ArrayList<Tag> tagsToDelete = new ArrayList<>();
					ArrayList<SessionTag> sessionTagsToSave = new ArrayList<>();
					ArrayList<SessionTag> sessionTagsToDelete = new ArrayList<>();
					ArrayList<ExhibitorTag> exhibitorTagsToSave = new ArrayList<>();
					ArrayList<ExhibitorTag> exhibitorTagsToDelete = new ArrayList<>();
					ArrayList<SpeakerTag> speakerTagsToSave = new ArrayList<>();
					ArrayList<SpeakerTag> speakerTagsToDelete = new ArrayList<>();
					ArrayList<CustomListItemTag> customListItemTagsToSave = new ArrayList<>();
					ArrayList<CustomListItemTag> customListItemTagsToDelete = new ArrayList<>();
					int count = itemsArray.length();
					for (int i = 0; i < count; i++) {
						JSONObject itemJSON = itemsArray.optJSONObject(i);
						if (itemJSON != null) {
							String itemType = Tools.optString(itemJSON, "itemType");
							// Items of any other itemType are skipped without logging.
							if (itemType.equals("session")) {
								Session session = sessionDao.load(itemJSON.optLong("id"));
								// A missing or unparsable start or end time falls back to the
								// current time here. Custom items fall back to null instead.
								Date startTime = Tools.parseDateString(Tools.optString(itemJSON, "startTime"), new Date());
								Date endTime = Tools.parseDateString(Tools.optString(itemJSON, "endTime"), new Date());
								// Interest level, modified flag and notes are user data held only
								// locally. They are copied from the stored session so a server
								// refresh does not wipe them. A new session starts at 0, false and
								// null.
								int interestLevel = session == null || session.getInterestLevel() == null ? 0 : session.getInterestLevel();
								boolean isModified = session == null || session.getIsModified() == null ? false : session.getIsModified();
								String notes = session == null || session.getNotes() == null ? null : session.getNotes();
								Long id = itemJSON.optLong("id");
								Long jsonEventId = itemJSON.optLong("eventID");
								String name = Tools.optString(itemJSON, "name");
								String content = Tools.optString(itemJSON, "aboutContent");
								String location = Tools.optString(itemJSON, "location");
								String hashtag = Tools.optString(itemJSON, "hashtag");
								String version = Tools.optString(itemJSON, "version");
								String custom1 = Tools.optString(itemJSON, "custom1");
								String custom2 = Tools.optString(itemJSON, "custom2");
								// The evaluation count is reset to 0 on every refresh of the
								// session.
								int numberOfEvaluations = 0;
								boolean isActive = itemJSON.optBoolean("isActive");
								Long parentSessionId = itemJSON.optLong("parentSessionID");
								String relatedCustomItemIdsString = Tools.serializeJSONArray(itemJSON.optJSONArray("relatedCustomItemIDs"));
								Session jsonSession = new Session(id, jsonEventId, name, content, location, hashtag, version, startTime, endTime, custom1, custom2, numberOfEvaluations, null, notes, isActive, interestLevel, null, isModified, parentSessionId, relatedCustomItemIdsString);
								sessionsToSave.add(jsonSession);
								// Speakers
								JSONArray speakerIdsArray = itemJSON.optJSONArray("speakerIDs");
								List<Long> speakerIdsFromJSON = new ArrayList<>();
								if (speakerIdsArray != null) {
									int speakerCount = speakerIdsArray.length();
									for (int j = 0; j < speakerCount; j++) {
										// An entry that is not a number is read as 0 and still
										// creates a link.
										long speakerId = speakerIdsArray.optLong(j);
										speakerIdsFromJSON.add(speakerId);
										SessionSpeaker sessionSpeakerLink = new SessionSpeaker(null, itemJSON.optLong("id"), speakerId, 0);
										sessionSpeakersToSave.add(sessionSpeakerLink);
									}
								}
				    			// Stored links for this session whose speaker is not listed in the
				    			// payload are queued for deletion. An absent "speakerIDs" array
				    			// therefore removes all of them.
				    			List<SessionSpeaker> sessionSpeakers = sessionSpeakerDao.queryBuilder()
				    					.where(SessionSpeakerDao.Properties.SessionId.eq(itemJSON.optLong("id")))
				    					.list();
								for (SessionSpeaker sessionSpeaker : sessionSpeakers) {
									if (!speakerIdsFromJSON.contains(sessionSpeaker.getSpeakerId())) {
										sessionSpeakersToDelete.add(sessionSpeaker);
									}
								}
								// Tags
								JSONArray tagsArray = itemJSON.optJSONArray("tags");
								List<Long> tagIdsFromJSON = new ArrayList<>();
								if (tagsArray != null) {
									int tagCount = tagsArray.length();
									for (int j = 0; j < tagCount; j++) {
										JSONObject jsonObject = tagsArray.optJSONObject(j);
										if (jsonObject != null) {
											Long id2 = jsonObject.optLong("id");
											Long tagGroupId = jsonObject.optLong("groupID");
											String name2 = Tools.optString(jsonObject, "name");
											String sortLabel = Tools.optString(jsonObject, "sortLabel");
											Tag tag = new Tag(id2, tagGroupId, name2, sortLabel);
											tagIdsFromJSON.add(jsonObject.optLong("id"));
											tagsToSave.add(tag);
											SessionTag sessionTagLink = new SessionTag(null, itemJSON.optLong("id"), jsonObject.optLong("id"));
											sessionTagsToSave.add(sessionTagLink);
										}
										else {
											Log.w("ApplicationManager", "Unable to parse tag " + j + " for session ID " + itemJSON.optLong("id"));
										}
									}
								}
				    			// With no "tags" array, every stored tag link of this session is
				    			// queued for deletion. The Tag rows themselves are kept.
				    			List<SessionTag> sessionTags = sessionTagDao.queryBuilder()
				    					.where(SessionTagDao.Properties.SessionId.eq(itemJSON.optLong("id")))
				    					.list();
								for (SessionTag sessionTag : sessionTags) {
									if (!tagIdsFromJSON.contains(sessionTag.getTagId())) {
										sessionTagsToDelete.add(sessionTag);
									}
								}
							}
							else if (itemType.equals("speaker")) {
								Long id = itemJSON.optLong("id");
								String firstName = Tools.optString(itemJSON, "firstName");
								String lastName = Tools.optString(itemJSON, "lastName");
								String title = Tools.optString(itemJSON, "title");
								String comany = Tools.optString(itemJSON, "company");
								String content = Tools.optString(itemJSON, "aboutContent");
								String photoUrl = Tools.optString(itemJSON, "photoURL");
								String email = Tools.optString(itemJSON, "email");
								String phone = Tools.optString(itemJSON, "phone");
								String twitterUserName = Tools.optString(itemJSON, "twitterUsername");
								String websiteUrl = Tools.optString(itemJSON, "websiteURL");
								String custom1 = Tools.optString(itemJSON, "custom1");
								String custom2 = Tools.optString(itemJSON, "custom2");
								Long jsonEventId = itemJSON.optLong("eventID");
								String name = Tools.optString(itemJSON, "name");
								String version = Tools.optString(itemJSON, "version");
								boolean isActive = itemJSON.optBoolean("isActive");
								String relatedCustomItemIdsString = Tools.serializeJSONArray(itemJSON.optJSONArray("relatedCustomItemIDs"));
								Speaker speaker = new Speaker(id, firstName, lastName, title, comany, content, photoUrl, email, phone, twitterUserName, websiteUrl, custom1, custom2, jsonEventId, name, version, isActive, relatedCustomItemIdsString);
								speakersToSave.add(speaker);
								// Sessions related to speaker
								JSONArray sessionIDsArray = itemJSON.optJSONArray("sessionIDs");
								List<Long> sessionIdsFromJSON = new ArrayList<>();
								if (sessionIDsArray != null) {
									int sessionCount = sessionIDsArray.length();
									for (int j = 0; j < sessionCount; j++) {
										long sessionId = sessionIDsArray.optLong(j);
										sessionIdsFromJSON.add(sessionId);
										SessionSpeaker sessionSpeakerLink = new SessionSpeaker(null, sessionId, itemJSON.optLong("id"), 0);
										sessionSpeakersToSave.add(sessionSpeakerLink);
									}
								}
				    			List<SessionSpeaker> sessionSpeakers = sessionSpeakerDao.queryBuilder()
				    					.where(SessionSpeakerDao.Properties.SpeakerId.eq(itemJSON.optLong("id")))
				    					.list();
								for (SessionSpeaker sessionSpeaker : sessionSpeakers) {
									if (!sessionIdsFromJSON.contains(sessionSpeaker.getSessionId())) {
										sessionSpeakersToDelete.add(sessionSpeaker);
									}
								}
								// Tags
								JSONArray tagsArray = itemJSON.optJSONArray("tags");
								List<Long> tagIdsFromJSON = new ArrayList<>();
								if (tagsArray != null) {
									int tagCount = tagsArray.length();
									for (int j = 0; j < tagCount; j++) {
										JSONObject jsonObject = tagsArray.optJSONObject(j);
										if (jsonObject != null) {
											Long id2 = jsonObject.optLong("id");
											Long tagGroupId = jsonObject.optLong("groupID");
											String name2 = Tools.optString(jsonObject, "name");
											String sortLabel = Tools.optString(jsonObject, "sortLabel");
											Tag tag = new Tag(id2, tagGroupId, name2, sortLabel);
											tagIdsFromJSON.add(jsonObject.optLong("id"));
											tagsToSave.add(tag);
											SpeakerTag speakerTagLink = new SpeakerTag(null, itemJSON.optLong("id"), jsonObject.optLong("id"));
											speakerTagsToSave.add(speakerTagLink);
										}
										else {
											Log.w("ApplicationManager", "Unable to parse tag " + j + " for speaker ID " + itemJSON.optLong("id"));
										}
									}
								}
				    			List<SpeakerTag> speakerTags = speakerTagDao.queryBuilder()
				    					.where(SpeakerTagDao.Properties.SpeakerId.eq(itemJSON.optLong("id")))
				    					.list();
								for (SpeakerTag speakerTag : speakerTags) {
									if (!tagIdsFromJSON.contains(speakerTag.getTagId())) {
										speakerTagsToDelete.add(speakerTag);
									}
								}
							}
							else if (itemType.equals("exhibitor")) {
								// Only the notes are carried over from the stored exhibitor.
								// needsAttention and the evaluation count restart at false and 0.
								Exhibitor oldExhibitor = exhibitorDao.load(itemJSON.optLong("id"));
								Long id = itemJSON.optLong("id");
								Long jsonEventId = itemJSON.optLong("eventID");
								String name = Tools.optString(itemJSON, "name");
								String booth = Tools.optString(itemJSON, "booth");
								String content = Tools.optString(itemJSON, "aboutContent");
								String address = Tools.optString(itemJSON, "address");
								String websiteUrl = Tools.optString(itemJSON, "websiteURL");
								String email = Tools.optString(itemJSON, "email");
								String phone = Tools.optString(itemJSON, "phone");
								String fax = Tools.optString(itemJSON, "fax");
								String facebook = Tools.optString(itemJSON, "facebook");
								String linkedIn = Tools.optString(itemJSON, "linkedIn");
								String twitter = Tools.optString(itemJSON, "twitter");
								String youTube = Tools.optString(itemJSON, "youTube");
								String logoUrl = Tools.optString(itemJSON, "logoURL");
								String custom1 = Tools.optString(itemJSON, "custom1");
								String custom2 = Tools.optString(itemJSON, "custom2");
								String notes = oldExhibitor == null ? null : oldExhibitor.getNotes();
								String version = Tools.optString(itemJSON, "version");
								boolean isFeatured = itemJSON.optBoolean("isFeatured");
								boolean isActive = itemJSON.optBoolean("isActive");
								int numberOfEvaluations = 0;
								boolean needsAttention = false;
								String relatedCustomItemIdsString = Tools.serializeJSONArray(itemJSON.optJSONArray("relatedCustomItemIDs"));
								Exhibitor exhibitor = new Exhibitor(id, jsonEventId, name, booth, null, content, address, websiteUrl, email, phone, fax, facebook, linkedIn, twitter, youTube, logoUrl, custom1, custom2, notes, version, isFeatured, isActive, numberOfEvaluations, null, needsAttention, relatedCustomItemIdsString);
								// Computed fields are filled in before the exhibitor is queued, so
								// the saved row already holds them.
								exhibitor.calculateComputedFields();
								exhibitorsToSave.add(exhibitor);
								// Stored booths of this exhibitor for the current event. A payload
								// booth is compared against these to decide whether it needs
								// inserting.
								List<ExhibitorBooth> oldBooths = exhibitorBoothDao.queryBuilder().where(ExhibitorBoothDao.Properties.EventId.eq(eventId), ExhibitorBoothDao.Properties.ExhibitorId.eq(id)).list();
								List<ExhibitorBooth> currentBooths = new ArrayList<>();
								List<ExhibitorBooth> newBooths = new ArrayList<>();
								JSONArray boothsArray = itemJSON.optJSONArray("booths");
								if (boothsArray != null) {
									int boothCount = boothsArray.length();
									for (int j = 0; j < boothCount; j++) {
										JSONObject jsonObject = boothsArray.optJSONObject(j);
										if (jsonObject != null) {
											String boothName = Tools.optString(jsonObject, "identifier");
											String boothMapId = Tools.optString(jsonObject, "mapID");
											currentBooths.add(new ExhibitorBooth(null, eventId, id, boothMapId, boothName));
											boolean existing = false;
											// A payload booth counts as existing only if some
											// stored booth matches both its name and its map id.
											// Only booths with no match are queued for insert, so
											// an unchanged booth keeps its stored row.
											for (ExhibitorBooth oldBooth : oldBooths) {
												// Compare both booth names and map ids
												if (
														Tools.areStringsNullOrEqual(boothName, oldBooth.getBooth()) 
														&& Tools.areStringsNullOrEqual(boothMapId, oldBooth.getMapId())
												) {
													existing = true;
												}
											}
											if (!existing) {
												newBooths.add(new ExhibitorBooth(null, eventId, id, boothMapId, boothName));
											}
										}
									}
								}
								// Records every booth listed in this payload, old or new, for the
								// deletion pass after the loop. An exhibitor with no "booths"
								// array maps to an empty list, so all its stored booths for this
								// event are deleted. Exhibitors absent from this page keep their
								// booths.
								boothsByExhibitor.put(id, currentBooths);
								if (newBooths != null && !newBooths.isEmpty()) {
									exhibitorBoothsToSave.addAll(newBooths);
								}
								// Tags
								JSONArray tagsArray = itemJSON.optJSONArray("tags");
								List<Long> tagIdsFromJSON = new ArrayList<>();
								if (tagsArray != null) {
									int tagCount = tagsArray.length();
									for (int j = 0; j < tagCount; j++) {
										JSONObject jsonObject = tagsArray.optJSONObject(j);
										if (jsonObject != null) {
											Long id2 = jsonObject.optLong("id");
											Long tagGroupId = jsonObject.optLong("groupID");
											String name2 = Tools.optString(jsonObject, "name");
											String sortLabel = Tools.optString(jsonObject, "sortLabel");
											Tag tag = new Tag(id2, tagGroupId, name2, sortLabel);
											tagIdsFromJSON.add(jsonObject.optLong("id"));
											tagsToSave.add(tag);
											ExhibitorTag exhibitorTagLink = new ExhibitorTag(null, itemJSON.optLong("id"), jsonObject.optLong("id"));
											exhibitorTagsToSave.add(exhibitorTagLink);
										}
										else {
											Log.w("ApplicationManager", "Unable to parse tag " + j + " for exhibitor ID " + itemJSON.optLong("id"));
										}
									}
								}
				    			List<ExhibitorTag> exhibitorTags = exhibitorTagDao.queryBuilder()
				    					.where(ExhibitorTagDao.Properties.ExhibitorId.eq(itemJSON.optLong("id")))
				    					.list();
								for (ExhibitorTag exhibitorTag : exhibitorTags) {
									if (!tagIdsFromJSON.contains(exhibitorTag.getTagId())) {
										exhibitorTagsToDelete.add(exhibitorTag);
									}
								}
							}
							else if (itemType.equals("handout")) {
								Long id = itemJSON.optLong("id");
								Long jsonEventId = itemJSON.optLong("eventID");
								Long itemId = itemJSON.optLong("itemID");
								String name = Tools.optString(itemJSON, "name");
								String content = Tools.optString(itemJSON, "aboutContent");
								String fileUrl = Tools.optString(itemJSON, "fileURL");
								String version = Tools.optString(itemJSON, "version");
								boolean isActive = itemJSON.optBoolean("isActive");
								Handout handout = new Handout(id, jsonEventId, itemId, name, content, fileUrl, version, isActive);
								handoutsToSave.add(handout);
							}
							else if (itemType.equals("floorplan")) {
								Floorplan oldFloorplan = floorplanDao.load(itemJSON.optLong("id"));
								Floorplan floorplan;
								// Computed from the payload alone, even for a stored floorplan.
								// Only active, non-"Dynamic" floorplans are flagged for a file
								// download. A missing "isActive" counts as false.
								boolean needToDownload = itemJSON.optBoolean("isActive") && !(Tools.optString(itemJSON, "kind").equals("Dynamic"));
								// For a known floorplan, each field absent from the payload keeps
								// its stored value. The local file path is always kept, so an
								// existing download is not lost. A new floorplan starts with no
								// file path.
								if (oldFloorplan != null) {
									Long id = itemJSON.optLong("id", oldFloorplan.getId());
									Long jsonEventId = itemJSON.optLong("eventID", oldFloorplan.getEventId());
									String area = Tools.optString(itemJSON, "area", oldFloorplan.getArea());
									String name = Tools.optString(itemJSON, "name", oldFloorplan.getName());
									String content = Tools.optString(itemJSON, "aboutContent", oldFloorplan.getAboutContent());
									String kind = Tools.optString(itemJSON, "kind", oldFloorplan.getType());
									String fileUrl = Tools.optString(itemJSON, "fileURL", oldFloorplan.getUrl());
									String oldFileName = oldFloorplan.getFilePath();
									String version = Tools.optString(itemJSON, "version", oldFloorplan.getVersion());
									boolean isActive = itemJSON.optBoolean("isActive", oldFloorplan.getIsActive());
									String mapId = Tools.optString(itemJSON, "mapID", oldFloorplan.getMapId());
									String dynamicMapProvider = Tools.optString(itemJSON, "dynamicMapProvider", oldFloorplan.getDynamicMapProvider());
									floorplan = new Floorplan(id, jsonEventId, area, name, content, kind, fileUrl, oldFileName, version, isActive, needToDownload, mapId, dynamicMapProvider);
								}
								else {
									Long id = itemJSON.optLong("id");
									Long jsonEventId = itemJSON.optLong("eventID");
									String area = Tools.optString(itemJSON, "area");
									String name = Tools.optString(itemJSON, "name");
									String content = Tools.optString(itemJSON, "aboutContent");
									String kind = Tools.optString(itemJSON, "kind");
									String fileUrl = Tools.optString(itemJSON, "fileURL");
									String version = Tools.optString(itemJSON, "version");
									boolean isActive = itemJSON.optBoolean("isActive");
									String mapId = Tools.optString(itemJSON, "mapID");
									String dynamicMapProvider = Tools.optString(itemJSON, "dynamicMapProvider");
									floorplan = new Floorplan(id, jsonEventId, area, name, content, kind, fileUrl, null, version, isActive, needToDownload, mapId, dynamicMapProvider);
								}
								floorplansToSave.add(floorplan);
							}
							else if (itemType.equals("information")) {
								Long id = itemJSON.optLong("id");
								Long jsonEventId = itemJSON.optLong("eventID");
								String infoType = Tools.optString(itemJSON, "informationType");
								String name = Tools.optString(itemJSON, "name");
								String contentUrl = Tools.optString(itemJSON, "contentURL");
								String content = Tools.optString(itemJSON, "aboutContent");
								String extractedContent = Tools.optString(itemJSON, "extractedContent");
								String custom1 = Tools.optString(itemJSON, "custom1");
								String custom2 = Tools.optString(itemJSON, "custom2");
								String version = Tools.optString(itemJSON, "version");
								boolean isActive = itemJSON.optBoolean("isActive");
								Information information = new Information(id, jsonEventId, infoType, name, contentUrl, content, extractedContent, custom1, custom2, version, isActive);
								informationToSave.add(information);
							}
							else if (itemType.equals("custom")) {
								CustomListItem oldItem = customListItemDao.load(itemJSON.optLong("id"));
								Date startTime = Tools.parseDateString(Tools.optString(itemJSON, "startTime"), null);
								Date endTime = Tools.parseDateString(Tools.optString(itemJSON, "endTime"), null);
								int interestLevel = 0;
								boolean isModified = false;
								Date lastModified = null;
								// Interest level, modified flag and last-modified time are local
								// state. Each keeps its stored value unless that value is null.
								if (oldItem != null) {
									interestLevel = oldItem.getInterestLevel() == null ? interestLevel : oldItem.getInterestLevel();
									isModified = oldItem.getIsModified() == null ? isModified : oldItem.getIsModified();
									lastModified = oldItem.getLastModified() == null ? lastModified : oldItem.getLastModified();
								}
								Long id = itemJSON.optLong("id");
								String listDefinitionId = Tools.optString(itemJSON, "listDefinitionID");
								Long jsonEventId = itemJSON.optLong("eventID");
								// Always equals "custom", since this branch is only reached for
								// that itemType.
								String itemType2 = Tools.optString(itemJSON, "itemType");
								String name = Tools.optString(itemJSON, "name");
								String content = Tools.optString(itemJSON, "aboutContent");
								String custom1 = Tools.optString(itemJSON, "custom1");
								String custom2 = Tools.optString(itemJSON, "custom2");
								String photoImageUrl = Tools.optString(itemJSON, "photoImageURL");
								String logoImageUrl = Tools.optString(itemJSON, "logoImageURL");
								String websiteUrl = Tools.optString(itemJSON, "websiteURL");
								String phone = Tools.optString(itemJSON, "phone");
								String email = Tools.optString(itemJSON, "email");
								String keywords = Tools.optString(itemJSON, "keywords");
								String sorting = Tools.optString(itemJSON, "sorting");
								String relatedItemIdsString = Tools.serializeJSONArray(itemJSON.optJSONArray("relatedItemIDs"));
								// Unlike the other item types, a custom item with no "isActive"
								// key defaults to active.
								boolean isActive = itemJSON.optBoolean("isActive", true);
								String version = Tools.optString(itemJSON, "version");
								Long apiLevel = itemJSON.optLong("apiLevel");
								String handoutIdsString = Tools.serializeJSONArray(itemJSON.optJSONArray("handoutIDs"));
								CustomListItem listItem = new CustomListItem(id, listDefinitionId, jsonEventId, itemType2, name, content, custom1, custom2, photoImageUrl, startTime, endTime, logoImageUrl, websiteUrl, phone, email, keywords, sorting, relatedItemIdsString, isActive, version, apiLevel, handoutIdsString, interestLevel, lastModified, isModified);
								customListItemsToSave.add(listItem);
								// Tags
								JSONArray tagsArray = itemJSON.optJSONArray("tags");
								List<Long> tagIdsFromJSON = new ArrayList<>();
								if (tagsArray != null) {
									int tagCount = tagsArray.length();
									for (int j = 0; j < tagCount; j++) {
										JSONObject jsonObject = tagsArray.optJSONObject(j);
										if (jsonObject != null) {
											Long id2 = jsonObject.optLong("id");
											Long tagGroupId = jsonObject.optLong("groupID");
											String name2 = Tools.optString(jsonObject, "name");
											String sortLabel = Tools.optString(jsonObject, "sortLabel");
											Tag tag = new Tag(id2, tagGroupId, name2, sortLabel);
											tagIdsFromJSON.add(jsonObject.optLong("id"));
											tagsToSave.add(tag);
											CustomListItemTag listItemTagLink = new CustomListItemTag(null, itemJSON.optLong("id"), jsonObject.optLong("id"));
											customListItemTagsToSave.add(listItemTagLink);
										}
										else {
											Log.w("ApplicationManager", "Unable to parse tag " + j + " for custom list item ID " + itemJSON.optLong("id"));
										}
									}
								}
				    			List<CustomListItemTag> listItemTags = customListItemTagDao.queryBuilder()
				    					.where(CustomListItemTagDao.Properties.CustomListItemId.eq(itemJSON.optLong("id")))
				    					.list();
								for (CustomListItemTag listItemTag : listItemTags) {
									if (!tagIdsFromJSON.contains(listItemTag.getTagId())) {
										customListItemTagsToDelete.add(listItemTag);
									}
								}
							}
						}
					}
					// Delete stored booths of the updated exhibitors that are no longer listed
					List<ExhibitorBooth> globalAllBooths = exhibitorBoothDao.queryBuilder()
							.where(
									ExhibitorBoothDao.Properties.EventId.eq(eventId)
									, ExhibitorBoothDao.Properties.ExhibitorId.in(boothsByExhibitor.keySet())
							)
							.list();
					for (ExhibitorBooth booth : globalAllBooths) {
						boolean stillExists = false;
						// Never null: the query only returned booths whose exhibitor id is a key
						// of boothsByExhibitor.
						List<ExhibitorBooth> boothsFromThisExhibitor = boothsByExhibitor.get(booth.getExhibitorId());
						for (ExhibitorBooth newBooth : boothsFromThisExhibitor) {
							if(
									!TextUtils.isEmpty(booth.getBooth())
									&& newBooth.getBooth() != null
									&& booth.getBooth().equals(newBooth.getBooth())
									&& Tools.areStringsNullOrEqual(booth.getMapId(), newBooth.getMapId())
							) {
								stillExists = true;
							}
						}
						if (!stillExists) {
							exhibitorBoothsToDelete.add(booth);
						}
					}
					// Each call runs its own transaction, so a failure partway leaves the earlier
					// tables written. Link deletes use rows loaded before these writes, so they
					// cannot remove links inserted by this page.
					sessionDao.insertOrReplaceInTx(sessionsToSave);
					sessionSpeakerDao.insertOrReplaceInTx(sessionSpeakersToSave);
					sessionSpeakerDao.deleteInTx(sessionSpeakersToDelete);
					speakerDao.insertOrReplaceInTx(speakersToSave);
					exhibitorDao.insertOrReplaceInTx(exhibitorsToSave);
					exhibitorBoothDao.insertOrReplaceInTx(exhibitorBoothsToSave);
					exhibitorBoothDao.deleteInTx(exhibitorBoothsToDelete);
					handoutDao.insertOrReplaceInTx(handoutsToSave);
					informationDao.insertOrReplaceInTx(informationToSave);
					floorplanDao.insertOrReplaceInTx(floorplansToSave);
					customListItemDao.insertOrReplaceInTx(customListItemsToSave);
					tagDao.insertOrReplaceInTx(tagsToSave);
					tagDao.deleteInTx(tagsToDelete);
					sessionTagDao.insertOrReplaceInTx(sessionTagsToSave);
					sessionTagDao.deleteInTx(sessionTagsToDelete);
					exhibitorTagDao.insertOrReplaceInTx(exhibitorTagsToSave);
					exhibitorTagDao.deleteInTx(exhibitorTagsToDelete);
					speakerTagDao.insertOrReplaceInTx(speakerTagsToSave);
					speakerTagDao.deleteInTx(speakerTagsToDelete);
					customListItemTagDao.insertOrReplaceInTx(customListItemTagsToSave);
					customListItemTagDao.deleteInTx(customListItemTagsToDelete);
				}
				EventDao dao = getDaoSession().getEventDao();
				Event event = dao.load(eventId);
				String lastVersion = Tools.optString(updateJSON, "lastVersion");
				// These checks skip a JSON null that arrives as the text "null". In that case the
				// stored value stays in place.
				if (event != null && lastVersion != null && !lastVersion.equals("null")) {
					event.setLastVersion(lastVersion);
				}
				String caughtUpThrough = Tools.optString(updateJSON, "caughtUpThrough");
				if (event != null && caughtUpThrough != null && !caughtUpThrough.equals("null")) {
					event.setCaughtUpThrough(caughtUpThrough);
				}
				dao.update(event);
				String nextPageURL = Tools.optString(updateJSON, "nextPageURL");
				// More pages remain. The next page is requested with this page's lastVersion and
				// caughtUpThrough. Listeners get the server's remaining page count, or 0 if it is
				// absent.
				if (nextPageURL != null && !nextPageURL.equals("null")) {
					// Request next page and send out next page update
					fetchEventUpdates(eventId, retrieveAllItems, accessToken, lastVersion, nextPageURL, catchUpFrom, caughtUpThrough);
					Intent intent = new Intent("RD_Palermo_PreloadPageCompleted");
					intent.putExtra("EventID", eventId);
					intent.putExtra("PreloadPagesLeft", updateJSON.optInt("remainingPages"));
					sendBroadcast(intent);
				}
				else {
					// Send out final page update
					Intent intent = new Intent("RD_Palermo_PreloadPageCompleted");
					intent.putExtra("EventID", eventId);
					intent.putExtra("PreloadPagesLeft", 0);
					sendBroadcast(intent);
					// Map downloads
					List<Floorplan> floorplansToDownload = getDaoSession().getFloorplanDao().queryBuilder()
							.where(FloorplanDao.Properties.EventId.eq(eventId), FloorplanDao.Properties.NeedToDownload.eq(true))
							.list();
					// Downloads run in parallel on the shared thread pool. The loaded broadcast
					// below does not wait for them to finish.
					if (floorplansToDownload != null && floorplansToDownload.size() > 0) {
						for (Floorplan floorplan : floorplansToDownload) {
							Long floorplanLocalId = floorplan.getId();
							String url = floorplan.getUrl();
							new FloorplanDownloadTask(floorplanLocalId, url).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
					sendUpdateBroadcast("RD_Palermo_EventLoaded", null, eventId, true);
				}
				// Runs after every page, not only the last. limit(1) matters because unique()
				// throws when more than one row matches. Among active "Dynamic" maps for the
				// "Exhibitors" area, the one with the lowest URL wins.
				Floorplan luckyValuedMapForExhibitorLocations = getDaoSession().getFloorplanDao().queryBuilder()
						.where(FloorplanDao.Properties.EventId.eq(eventId), FloorplanDao.Properties.Type.eq("Dynamic"), FloorplanDao.Properties.IsActive.eq(true), FloorplanDao.Properties.Area.eq("Exhibitors")).orderAsc(FloorplanDao.Properties.Url)
						.limit(1)
						.unique();
				if (event != null) {
					if (luckyValuedMapForExhibitorLocations != null) {
						event.setDefaultMap(luckyValuedMapForExhibitorLocations.getUrl());
					}
					int esapiVersion = getESAPIVersion();
					// A version below 1 leaves the stored catchUpFrom unchanged.
					if (esapiVersion >= 1) {
						event.setCatchUpFrom(esapiVersion);
					}
					// Reset caught up through
					event.setCaughtUpThrough(null);
				}
				dao.update(event);
			}
			return true;
		} catch (Exception e) {
			Log.e("ApplicationManager", "Exception caught while parsing update data: " + e.getMessage());
			if (e.getMessage() == null) {
				e.printStackTrace();
			}
		}
		return false;
	}

}
