/*
 * Converts a server messages response into a PackedConversationSet. readJsonStream reads the root
 * object, readConversations reads each conversation through readConversation, and readConversation
 * gathers its Message records through readMessage. The other party's details arrive as a nested
 * object and are flattened onto the conversation itself. Keys match case-insensitively and JSON
 * nulls count as missing keys. No element-level errors are caught, so one malformed conversation
 * or message ends the whole parse with an exception.
 */
package com.telrerix.eventsential.parser;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.telrerix.eventsential.greendao.Message;
import com.telrerix.eventsential.model.PackedConversation;
import com.telrerix.eventsential.model.PackedConversationSet;
import com.telrerix.eventsential.util.Tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessagesParser {
    private static final String TAG = "MessagesParser";

    /**
     * Unknown root keys are skipped without logging, unlike at the nested levels. Setters run only
     * for keys that are present, so a missing key leaves whatever the set holds by default.
     */
    public PackedConversationSet readJsonStream(JsonReader reader) throws IOException {
        PackedConversationSet parsedConversationSet = new PackedConversationSet();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                continue;
            }
            if (name.equalsIgnoreCase("currentThrough")) {
                parsedConversationSet.setCurrentThrough(reader.nextLong());
            } else if (name.equalsIgnoreCase("conversations")) {
                parsedConversationSet.setConversations(readConversations(reader));
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return parsedConversationSet;
    }

    /**
     * An exception from any one conversation propagates out and abandons the list read so far.
     */
    private List<PackedConversation> readConversations(JsonReader reader) throws IOException {
        List<PackedConversation> conversations = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            conversations.add(readConversation(reader));
        }
        reader.endArray();
        return conversations;
    }

    private PackedConversation readConversation(JsonReader reader) throws IOException {
        PackedConversation parsedConversation = new PackedConversation();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                continue;
            }
            if (name.equalsIgnoreCase("eventID")) {
                parsedConversation.setEventId(reader.nextLong());
            } else if (name.equalsIgnoreCase("organizationID")) {
                parsedConversation.setTenantId(reader.nextLong());
            } else if (name.equalsIgnoreCase("otherPartyID")) {
                parsedConversation.setOtherUserId(reader.nextString());
            } else if (name.equalsIgnoreCase("otherParty")) {
                reader.beginObject();
                while (reader.hasNext()) {
                    String otherPartyName = reader.nextName();
                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull();
                        continue;
                    }
                    if (otherPartyName.equalsIgnoreCase("userID")) {
                        reader.skipValue();
                    } else if (otherPartyName.equalsIgnoreCase("givenName")) {
                        parsedConversation.setOtherUserGivenName(reader.nextString());
                    } else if (otherPartyName.equalsIgnoreCase("familyName")) {
                        parsedConversation.setOtherUserFamilyName(reader.nextString());
                    } else if (otherPartyName.equalsIgnoreCase("title")) {
                        parsedConversation.setOtherUserTitle(reader.nextString());
                    } else if (otherPartyName.equalsIgnoreCase("organization")) {
                        parsedConversation.setOtherUserOrganization(reader.nextString());
                    } else if (otherPartyName.equalsIgnoreCase("pictureURL")) {
                        parsedConversation.setOtherUserPictureUrl(reader.nextString());
                    } else if (otherPartyName.equalsIgnoreCase("messagingOption")) {
                        parsedConversation.setOtherUserMessagingOption(reader.nextBoolean());
                    } else if (otherPartyName.equalsIgnoreCase("eventID")) {
                        reader.skipValue();
                    } else if (otherPartyName.equalsIgnoreCase("organizationID")) {
                        reader.skipValue();
                    } else {
                        // Unknown keys inside otherParty are logged with that context and skipped,
                        // leaving the reader at the next key.
                        Log.w(TAG, "Unrecognized key '" + otherPartyName + "' in conversation element (otherParty sub-object); skipping");
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } else if (name.equalsIgnoreCase("currentThrough")) {
                // currentThrough, nextPageURL and discontinuity are kept per conversation,
                // separate from the set-level currentThrough read in readJsonStream.
                parsedConversation.setCurrentThrough(reader.nextLong());
            } else if (name.equalsIgnoreCase("nextPageURL")) {
                parsedConversation.setNextPageUrl(reader.nextString());
            } else if (name.equalsIgnoreCase("discontinuity")) {
                parsedConversation.setDiscontinuity(reader.nextLong());
            } else if (name.equalsIgnoreCase("messages")) {
                // Messages are kept in server order; when this key is absent or null, setMessages
                // is never called.
                reader.beginArray();
                List<Message> parsedMessages = new ArrayList<>();
                while (reader.hasNext()) {
                    parsedMessages.add(readMessage(reader));
                }
                parsedConversation.setMessages(parsedMessages);
                reader.endArray();
            } else {
                Log.w(TAG, "Unrecognized key '" + name + "' in conversation element; skipping");
                reader.skipValue();
            }
        }
        reader.endObject();

        return parsedConversation;
    }

    /**
     * Reads one message object; its tenant and event ids come from the message's own keys, not
     * from the enclosing conversation.
     */
    private Message readMessage(JsonReader reader) throws IOException {
        Message parsedMessage = new Message();
        parsedMessage.setIsRead(false); // default assumption is not read yet

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                continue;
            }
            if (name.equalsIgnoreCase("id")) {
                parsedMessage.setId(reader.nextString());
            } else if (name.equalsIgnoreCase("otherPartyID")) {
                parsedMessage.setOtherPartyId(reader.nextString());
            } else if (name.equalsIgnoreCase("isOutgoing")) {
                parsedMessage.setIsOutgoing(reader.nextBoolean());
            } else if (name.equalsIgnoreCase("organizationID")) {
                parsedMessage.setTenantId(reader.nextLong());
            } else if (name.equalsIgnoreCase("eventID")) {
                parsedMessage.setEventId(reader.nextLong());
            } else if (name.equalsIgnoreCase("content")) {
                parsedMessage.setContent(reader.nextString());
            } else if (name.equalsIgnoreCase("sentOn")) {
                // If parseDateString throws, the error is logged and sentOn stays unset;
                // nextString has already consumed the value, so parsing continues with the next
                // key.
                try {
                    parsedMessage.setSentOn(Tools.parseDateString(reader.nextString(), new Date()));
                } catch(Exception e) {
                    Log.e(TAG, "Error attempting to parse sentOn: " + e.getMessage());
                }
            } else if (name.equalsIgnoreCase("timestamp")) {
                // timestamp is read as a raw long, independently of sentOn.
                parsedMessage.setTimestamp(reader.nextLong());
            } else {
                Log.w(TAG, "Unrecognized key '" + name + "' in message; skipping");
                reader.skipValue();
            }
        }
        reader.endObject();

        return parsedMessage;
    }

}
