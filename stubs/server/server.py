#!/usr/bin/env python3
"""Stand-in for the app's own server: the REST API behind R.string.API_ROOT that
api/NetworkDelegate.java calls (accounts and tokens, the organization and event catalog,
event content and its update stream, agenda, timeline, private messages, directory, ads).

It serves every path NetworkDelegate uses on 127.0.0.1, keeps all state in memory and loads
its content (organizations, events, users, ...) from data.json at start. Python 3 standard
library only:

    python3 stubs/server/server.py [--port 8917] [--data stubs/server/data.json]

It also serves, under /hl/, the paths of the HigherLogic (Hub Cloud) API that api/HLAuthenticationManager and
api/HLNetworkDelegate call (token for a user name and password, my profile, a contact), for the community
contacts in data.json; the app reaches them when the system property hl.api.root is this server's root + "hl/".
Under /graph/ it answers Facebook's Graph API "me" request for the access tokens of data.json's facebookUsers
(the tests route the SDK's https://graph.facebook.com/ there).
Under /twitter/ it is a tweet service for the Twitter Kit stand-in (stubs/src/com/twitter), reached when the system
property twitter.api.root is this server's root + "twitter/": a user's timeline (statuses/user_timeline.json?
screen_name=&since_id=&exclude_replies=&include_rts=) and a search (search/tweets.json?q=&since_id=), each a JSON
list of data.json's tweets, newest first.

Files under /files/ are a 1x1 image, but for an ad's image (its "adURL"), which is its size's banner shape (banner
320x50, leaderboard 728x90) in one solid colour, as an ad server would serve it.

Feeds in data.json are served as RSS at /feeds/<name>.rss; an organization menu item or an event information
item naming a "feed" carries that feed's items as the JSON the app reads (its "content" or "extractedContent").

"{root}" in data.json is replaced by this server's own root URL. Testing paths (not part of
the real API): POST /__reset reloads data.json and drops all state; POST /__verify-email
{"emailAddress": ...} marks an address verified, as the link in the confirmation mail would; POST /__change-item
{"eventID": ..., "id": ..., field: value...} changes an event's item as its organizers would, giving it the newest version.
POST /__fail {"path": "organizations", "status": 503} makes every request to that path answer that status, as a
server that is down or refuses would; an optional "body" is the answer's JSON (a string, as a captive portal's page).
GET /__reports lists the content reports received.
"""

import argparse
import base64
import json
import re
import struct
import sys
import threading
import time
import uuid
import zlib
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit
from xml.sax.saxutils import escape

TOKEN_LIFETIME = 3600          # seconds an access token is valid
UPDATES_PAGE = 10              # items per page of an event's update stream
TIMELINE_PAGE = 20             # posts per timeline page
MESSAGES_PAGE = 50             # messages per conversation page
ANNOUNCEMENTS_PAGE = 20        # announcements per further page of an organization's list
PNG = base64.b64decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")
AD_SHAPES = {"banner": (320, 50), "leaderboard": (728, 90)}
ABBREVIATED_KEYS = ("name", "startDate", "endDate", "venue", "locality", "timeZoneName", "aboutContent", "logoURL",
                    "brandingColor", "searchKeywords", "authentication", "authInstructions", "externalAuthLoginURL",
                    "externalAuthSuccessURL", "isActive", "eventCode", "isPreview", "hasSocial", "socialDefaults",
                    "twitterTimelineConfig", "childSessionsLabel", "profileAccessRoleID")

ARGS = None
LOCK = threading.Lock()
S = {}                         # all state; see load()


class Fail(Exception):
    def __init__(self, status, body=None):
        self.status, self.body = status, body


def now_iso():
    return datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def ms(iso=None):
    if iso is None:
        return int(time.time() * 1000)
    return int(datetime.strptime(iso, "%Y-%m-%dT%H:%M:%SZ").replace(tzinfo=timezone.utc).timestamp() * 1000)


def root():
    return "http://127.0.0.1:%d/" % ARGS.port


def load():
    with open(ARGS.data, encoding="utf-8") as f:
        data = json.loads(f.read().replace("{root}", root()))
    S.clear()
    S.update(orgs={o["id"]: o for o in data["organizations"]}, events={e["id"]: e for e in data["events"]},
             providers=data["externalIdentityProviders"], providerDetails=data["externalIdentityProviderDetails"],
             ads=data["ads"], users={}, tokens={}, refresh={}, posts={}, comments={}, reports=[], messages=[],
             agenda={}, itemLikes={}, appointmentSeq=0, externalAuth=set(), failing={},
             hlContacts={c["ContactKey"]: c for c in data.get("higherLogicContacts", [])}, hlTokens={},
             facebookUsers=data.get("facebookUsers", []), tweets=data.get("tweets", []),
             feeds=data.get("feeds", {}))
    for org in S["orgs"].values():
        for item in org.get("bolognaContent", {}).get("menu", {}).get("items", []):
            if item.get("feed"):
                item["content"] = feed_json(item["feed"])
        for n, a in enumerate(org.get("announcements", []), 1):
            a.setdefault("version", str(n))
            a.setdefault("timestamp", ms(a["postedOn"]))
    for ev in S["events"].values():
        # Each item carries its event and a version; the update stream pages by that version.
        for n, item in enumerate(ev["items"], 1):
            item.setdefault("eventID", ev["id"])
            item.setdefault("version", str(n))
            if item.get("feed"):
                item.update(contentURL="%sfeeds/%s.rss" % (root(), item["feed"]), extractedContent=feed_json(item["feed"]))
        for group in ev.get("tagGroups", []):
            group.setdefault("eventID", ev["id"])
    for u in data["users"]:
        add_user(u["emailAddress"], u["password"], u, verified=True)
        user = S["users"][u["id"]]
        user["selectedOrgs"] = {o: {"isActive": True, "updatedOn": now_iso()} for o in u.get("selectedOrgs", [])}
        user["participation"] = {int(e): participation_record(int(e), p) for e, p in u.get("participation", {}).items()}
        user["roles"] = {int(e): r for e, r in u.get("roles", {}).items()}
    for p in data.get("timeline", []):
        store_post(p["posterID"], p["eventID"], p["content"], p.get("photoURL"), p.get("eventItemID"), p["postedOn"], p["id"])
        for c in p.get("comments", []):
            store_comment(c["posterID"], p["id"], c["content"], c["postedOn"], c["id"])
        S["posts"][p["id"]]["likers"].update(p.get("likerIDs", []))
    for m in data.get("messages", []):
        store_message(m["fromID"], m["toID"], m.get("organizationID"), m.get("eventID"), m["content"], m["sentOn"], m["id"])


def feed_json(name):
    # A feed's items as the server extracts them for the app.
    return json.dumps([{"Id": i["guid"], "Title": i["title"], "PublishDate": i["pubDate"], "Summary": i["description"],
                        "SummaryIsHtml": True, "Link": i["link"]} for i in S["feeds"][name]["items"]])


def rss(name):
    feed = S["feeds"].get(name)
    if feed is None:
        raise Fail(404)
    items = "".join("<item><guid>%s</guid><title>%s</title><link>%s</link><pubDate>%s</pubDate><description>%s</description></item>"
                    % tuple(escape(i[k]) for k in ("guid", "title", "link", "pubDate", "description")) for i in feed["items"])
    return ('<?xml version="1.0" encoding="UTF-8"?><rss version="2.0"><channel><title>%s</title><link>%s</link>%s</channel></rss>'
            % (escape(feed["title"]), escape(feed["link"]), items)).encode("utf-8")


# ---------------------------------------------------------------- accounts

def add_user(email, password, fields, verified=False):
    uid = fields.get("id") or str(uuid.uuid4())
    S["users"][uid] = {
        "id": uid, "password": password, "emailAddress": email.lower(), "emails": {email.lower(): verified},
        "givenName": fields.get("givenName"), "familyName": fields.get("familyName"), "title": fields.get("title"),
        "organization": fields.get("organization"), "websiteURL": fields.get("websiteURL"),
        "phoneNumber": fields.get("phoneNumber"), "bio": fields.get("bio"), "pictureURL": fields.get("pictureURL"),
        "version": 1, "selectedOrgs": {}, "selectedEvents": set(), "participation": {}, "roles": {},
        "favorites": {}, "muted": {}, "identities": {}}
    return S["users"][uid]


def user_by_email(email):
    email = (email or "").lower()
    return next((u for u in S["users"].values() if email in u["emails"]), None)


def issue_token(user):
    access, refresh = uuid.uuid4().hex, uuid.uuid4().hex
    S["tokens"][access] = {"user": user["id"], "expires": time.time() + TOKEN_LIFETIME, "refresh": refresh}
    S["refresh"][refresh] = access
    return {"access_token": access, "token_type": "bearer", "expires_in": TOKEN_LIFETIME, "refresh_token": refresh}


def name_of(u):
    return " ".join(x for x in (u["givenName"], u["familyName"]) if x)


def profile(u):
    return {
        "id": u["id"], "emailAddress": u["emailAddress"], "givenName": u["givenName"], "familyName": u["familyName"],
        "name": name_of(u), "title": u["title"], "organization": u["organization"], "websiteURL": u["websiteURL"],
        "phoneNumber": u["phoneNumber"], "bio": u["bio"], "pictureURL": u["pictureURL"],
        "displayPictureURL": u["pictureURL"], "version": str(u["version"]),
        "emailAddresses": [{"emailAddress": e, "isVerified": v} for e, v in u["emails"].items()],
        "externalIdentities": list(u["identities"].values()),
        "mutedUsers": [dict(m, userID=k) for k, m in u["muted"].items()],
        "favoritePeople": [dict(f, emailAddress=k) for k, f in u["favorites"].items()],
        "selectedOrgs": selected_orgs(u)}


def selected_orgs(u):
    return [dict(s, organizationID=o) for o, s in u["selectedOrgs"].items()]


def login_reply(u):
    return {"token": issue_token(u), "user": profile(u)}


def create_account(h, b):
    if user_by_email(b.get("emailAddress")):
        raise Fail(409, {"message": "E-mail address already in use."})
    if len(b.get("password") or "") < 6:
        raise Fail(400, {"message": "The request is invalid.",
                         "modelState": {"password": ["The password must be at least 6 characters long."]}})
    u = add_user(b["emailAddress"], b["password"], b)
    return 201, login_reply(u)


def login(h, b):
    u = user_by_email(b.get("emailAddress"))
    if u is None or u["password"] != b.get("password"):
        raise Fail(400, {"error": "invalid_grant", "error_description": "The e-mail address or password is incorrect."})
    return 200, login_reply(u)


def refresh_token(h, b):
    access = S["refresh"].pop(b.get("refresh_token"), None)
    if access is None:
        raise Fail(400, {"error": "invalid_grant"})
    record = S["tokens"].pop(access, None)
    return 200, issue_token(S["users"][record["user"]])


def logout(h, b):
    record = S["tokens"].pop(h.token, None)
    if record is None:
        raise Fail(401)
    S["refresh"].pop(record["refresh"], None)
    return 204, None


def reset_password(h, b):
    if user_by_email(b.get("emailAddress")) is None:
        raise Fail(404)
    print("password reset mail for %s" % b["emailAddress"], file=sys.stderr)
    return 204, None


def change_password(h, b):
    u = h.user()
    if u["password"] != b.get("oldPassword"):
        raise Fail(400, {"message": "The current password is incorrect."})
    u["password"] = b.get("newPassword")
    return 204, None


def get_profile(h, b):
    return 200, profile(h.user())


def update_profile(h, b):
    u = h.user()
    email = (b.get("emailAddress") or u["emailAddress"]).lower()
    owner = user_by_email(email)
    if owner is not None and owner is not u:
        raise Fail(409)
    u["emails"].setdefault(email, False)
    u["emailAddress"] = email
    for k in ("givenName", "familyName", "title", "organization", "websiteURL", "phoneNumber", "bio", "pictureURL"):
        u[k] = b.get(k)
    u["version"] += 1
    return 200, profile(u)


def add_email(h, b):
    u, email = h.user(), (b.get("emailAddress") or "").lower()
    owner = user_by_email(email)
    if owner is not None and owner is not u:
        raise Fail(409)
    # Adding an address the account already has sends the confirmation again.
    u["emails"].setdefault(email, False)
    print("confirmation mail for %s" % email, file=sys.stderr)
    return 201, {"emailAddress": email, "isVerified": u["emails"][email]}


def delete_email(h, b, email):
    u, email = h.user(), unquote(email).lower()
    if email not in u["emails"] or email == u["emailAddress"]:
        raise Fail(404 if email not in u["emails"] else 409)
    del u["emails"][email]
    return 204, None


def verify_email(h, b):
    u = user_by_email(b.get("emailAddress"))
    if u is None:
        raise Fail(404)
    u["emails"][b["emailAddress"].lower()] = True
    return 204, None


def put_selected_orgs(h, b):
    u = h.user()
    for s in b:
        u["selectedOrgs"][int(s["organizationID"])] = {"isActive": s.get("isActive", True),
                                                        "updatedOn": s.get("updatedOn") or now_iso()}
    return 200, {"selectedOrgs": selected_orgs(u)}


def put_selections(h, b):
    u = h.user()
    u["selectedEvents"].update(b.get("eventIDs", []))
    for o in b.get("organizationIDs", []):
        u["selectedOrgs"].setdefault(o, {"isActive": True, "updatedOn": now_iso()})
    return 200, {"socialParticipation": [participation(u, e) for e in b.get("eventIDs", []) if e in S["events"]],
                 "selectedOrgs": selected_orgs(u)}


def put_favorites(h, b):
    u = h.user()
    for f in b:
        u["favorites"][f["emailAddress"].lower()] = {"isActive": f.get("isActive", True),
                                                     "updatedOn": f.get("updatedOn") or now_iso()}
    return 200, {"favoritePeople": profile(u)["favoritePeople"]}


def get_muted(h, b):
    return 200, {"mutedUsers": profile(h.user())["mutedUsers"]}


def put_muted(h, b):
    u = h.user()
    for m in b:
        u["muted"][m["userID"]] = {"name": m.get("name"), "isActive": m.get("isActive", True),
                                   "updatedOn": m.get("updatedOn") or now_iso()}
    return 200, {"mutedUsers": profile(u)["mutedUsers"]}


def get_providers(h, b):
    return 200, S["providers"]


def get_provider_details(h, b, source, provider):
    for d in S["providerDetails"]:
        if d["source"].lower() == unquote(source).lower() and d["provider"].lower() == unquote(provider).lower():
            return 200, {k: v for k, v in d.items() if k != "source"}
    raise Fail(404)


def put_identity(h, b):
    u = h.user()
    # One identity per auth (and provider) on an account: a second one replaces the first.
    found = next((i for i in u["identities"].values()
                  if i["auth"] == b.get("auth") and i["provider"] == b.get("provider")), None)
    ident = found or {"id": str(uuid.uuid4()), "auth": b.get("auth"), "provider": b.get("provider")}
    name = next((p["name"] for p in S["providers"] if p["auth"] == b.get("auth") and p.get("provider") == b.get("provider")),
                b.get("auth"))
    ident.update(name=name, externalName=b.get("externalName"), externalKey=b.get("externalKey"),
                 profileURL=b.get("profileURL"))
    u["identities"][ident["id"]] = ident
    return (200 if found else 201), ident


def delete_identity(h, b, ident):
    if h.user()["identities"].pop(ident, None) is None:
        raise Fail(404)
    return 204, None


# ---------------------------------------------------------------- organizations and events

def org_json(org, user):
    out = {k: v for k, v in org.items() if k != "announcements"}
    out["events"] = [event_summary(e, user) for e in S["events"].values()
                     if e["organizationID"] == org["id"] and not e["details"].get("isPreview")]
    return out


def event_summary(ev, user):
    out = {k: ev["details"][k] for k in ABBREVIATED_KEYS if k in ev["details"]}
    out.update(id=ev["id"], selectedByUser=user is not None and ev["id"] in user["selectedEvents"])
    return out


def visible_org(org_id, code):
    org = S["orgs"].get(org_id)
    if org is None or (org.get("isPreview") and org.get("previewCode") != code):
        raise Fail(404)
    return org


def get_orgs(h, b):
    codes = [c for c in h.q("previewCodes", "").split(",") if c]
    return 200, {"organizations": [org_json(o, h.user(False)) for o in S["orgs"].values()
                                   if not o.get("isPreview") or o.get("previewCode") in codes]}


def get_org(h, b, org_id):
    return 200, org_json(visible_org(int(org_id), h.q("previewCode")), h.user(False))


def preview_org(h, b, code):
    org = next((o for o in S["orgs"].values() if o.get("isPreview") and o.get("previewCode") == code), None)
    if org is None:
        raise Fail(404)
    return 200, org_json(org, h.user(False))


def get_org_announcements(h, b, org_id):
    org = visible_org(int(org_id), h.q("previewCode"))
    items = org.get("announcements", [])
    since, older = h.q("sinceVersion"), h.q("olderThan")
    if since:
        items = [a for a in items if int(a["version"]) > int(since)]
    meta = {}
    if older:  # a further page, newest first, before the given timestamp
        items = sorted((a for a in items if a["isActive"] and a["timestamp"] < int(older)), key=lambda a: -a["timestamp"])
        if len(items) > ANNOUNCEMENTS_PAGE:
            meta["nextPageURL"] = "%sorganizations/%s/announcements?olderThan=%d&previewCode=%s" % (
                root(), org["id"], items[ANNOUNCEMENTS_PAGE - 1]["timestamp"], h.q("previewCode") or "")
        items = items[:ANNOUNCEMENTS_PAGE]
    versions = [int(a["version"]) for a in org.get("announcements", [])]
    return 200, {"announcements": [a for a in items if a["isActive"]],
                 "inactiveAnnouncementIDs": [a["id"] for a in items if not a["isActive"]],
                 "lastVersion": str(max(versions)) if versions else None, "metadata": meta}


def event_by_code(code):
    ev = next((e for e in S["events"].values() if e["details"].get("eventCode") == code), None)
    if ev is None:
        raise Fail(404)
    return ev


def event_by_id(event_id):
    ev = S["events"].get(int(event_id))
    if ev is None or ev["details"].get("isPreview"):
        raise Fail(404)
    return ev


def preview_event(h, b, code):
    ev = event_by_code(code)
    out = event_summary(ev, h.user(False))
    out.update(organizationID=ev["organizationID"], organization=org_json(S["orgs"][ev["organizationID"]], h.user(False)))
    return 200, out


def check_access(ev, user):
    # An event with an authentication method is open only to accounts with a verified address
    # on its list: 401 without an account, 403 with one that isn't listed. An "External" one is
    # open to the accounts that have opened its login page (external_login).
    if ev["details"].get("authentication"):
        if user is None:
            raise Fail(401)
        if ev["details"]["authentication"] == "External":
            if (user["id"], ev["id"]) not in S["externalAuth"]:
                raise Fail(403)
        elif not any(v and e in ev.get("authorizedEmails", []) for e, v in user["emails"].items()):
            raise Fail(403)


def external_login(h, b, event_id):
    # Stands in for the outside site behind an "External" event's externalAuthLoginURL: the account
    # whose token the app's web view sends is let into the event.
    S["externalAuth"].add((h.user()["id"], event_by_id(event_id)["id"]))
    return 204, None


def updates(ev, last_version, path):
    items = sorted(ev["items"], key=lambda i: int(i["version"]))
    newer = [i for i in items if int(i["version"]) > int(last_version or 0)]
    page, rest = newer[:UPDATES_PAGE], len(newer) - UPDATES_PAGE
    out = {"tagGroups": ev.get("tagGroups", []), "items": page,
           "lastVersion": page[-1]["version"] if page else (last_version or "0")}
    if rest > 0:
        out["nextPageURL"] = "%s%s?lastVersion=%s" % (root(), path, out["lastVersion"])
        out["remainingPages"] = -(-rest // UPDATES_PAGE)
    return out


def participation_record(event_id, p):
    defaults = S["events"][event_id]["details"].get("socialDefaults", {})
    return {"eventID": event_id, "isApproved": p.get("isApproved", False),
            "directoryOption": p.get("directoryOption", defaults.get("directoryOption", False)),
            "messagingOption": p.get("messagingOption", defaults.get("messagingOption", False)),
            "showEmail": p.get("showEmail", defaults.get("showEmail", False)),
            "updatedOn": p.get("updatedOn", now_iso()), "version": p.get("version", "1")}


def participation(u, event_id):
    return u["participation"].get(event_id) or participation_record(event_id, {"version": None})


def full_event(h, ev, path):
    user = h.user(False)
    check_access(ev, user)
    upd = updates(ev, h.q("lastVersion"), path + "/updates")
    details = dict(ev["details"], id=ev["id"], lastVersion=upd["lastVersion"])
    if user is not None:
        details["selectedByUser"] = ev["id"] in user["selectedEvents"]
    out = {"details": details, "menu": ev.get("menu", []), "dashboard": ev.get("dashboard", {"modules": []}),
           "listDefinitions": ev.get("listDefinitions", []), "announcements": ev.get("announcements", []),
           "updates": upd, "isPreview": bool(ev["details"].get("isPreview"))}
    if ev["details"].get("eventCode"):
        out["eventCode"] = ev["details"]["eventCode"]
    if user is not None:
        out["socialParticipation"] = participation(user, ev["id"])
        out["userRoles"] = user["roles"].get(ev["id"], [])
    return 200, out


def get_event(h, b, event_id):
    return full_event(h, event_by_id(event_id), "events/%s" % event_id)


def get_event_by_code(h, b, code):
    return full_event(h, event_by_code(code), "events/code/%s" % code)


def get_updates(h, b, event_id):
    ev = event_by_id(event_id)
    check_access(ev, h.user(False))
    return 200, updates(ev, h.q("lastVersion"), "events/%s/updates" % event_id)


def get_updates_by_code(h, b, code):
    return 200, updates(event_by_code(code), h.q("lastVersion"), "events/code/%s/updates" % code)


def get_event_announcements(h, b, event_id):
    return 200, {"announcements": event_by_id(event_id).get("announcements", [])}


def get_beacon_message(h, b, event_id):
    ev = event_by_id(event_id)
    beacon = next((x for x in ev["details"].get("beacons", []) if x["uniqueIdent"].lower() == h.q("uuid", "").lower()
                   and str(x["majorIdent"]) == h.q("major") and str(x["minorIdent"]) == h.q("minor")), None)
    message = beacon and next((m for m in ev.get("beaconMessages", []) if m["beaconID"] == beacon["id"]), None)
    if not message:
        raise Fail(404)
    return 200, {"id": message["id"], "eventID": ev["id"], "title": message["title"], "content": message["content"]}


def get_participation(h, b, event_id):
    return 200, participation(h.user(), int(event_id))


def put_participation(h, b, event_id):
    u, event_id = h.user(), int(event_id)
    old = u["participation"].get(event_id, {})
    u["participation"][event_id] = participation_record(event_id, dict(
        old, directoryOption=b.get("directoryOption"), messagingOption=b.get("messagingOption"),
        showEmail=b.get("showEmail"), updatedOn=now_iso(), version=str(int(old.get("version") or 0) + 1)))
    return 200, u["participation"][event_id]


def get_directory(h, b, event_id):
    ev = event_by_id(event_id)
    entries = []
    for u in S["users"].values():
        p = u["participation"].get(ev["id"])
        if p and p["isApproved"] and p["directoryOption"]:
            entries.append({
                "id": u["id"], "userID": u["id"], "eventID": ev["id"], "type": "Profile",
                "emailAddress": u["emailAddress"] if p["showEmail"] else None, "hideEmail": not p["showEmail"],
                "givenName": u["givenName"], "familyName": u["familyName"], "title": u["title"],
                "organization": u["organization"], "websiteURL": u["websiteURL"], "phoneNumber": u["phoneNumber"],
                "bio": u["bio"], "pictureURL": u["pictureURL"], "messagingOption": p["messagingOption"],
                "updatedOn": p["updatedOn"],
                "social": [{"source": i["auth"], "name": i["name"], "value": i["externalName"], "key": i["externalKey"],
                            "provider": i["provider"], "url": i["profileURL"]} for i in u["identities"].values()]})
    return 200, {"eventID": ev["id"], "custom1Label": ev["details"].get("directoryCustom1Label"),
                 "custom2Label": ev["details"].get("directoryCustom2Label"), "entries": entries}


# ---------------------------------------------------------------- agenda

def agenda(u, event_id):
    return S["agenda"].setdefault((u["id"], int(event_id)), {"selections": {}, "appointments": {}})


def store_selection(u, s):
    a = agenda(u, s["eventID"])
    old = a["selections"].get(s["agendaItemID"])
    if old and s.get("updatedOn") and old["updatedOn"] > s["updatedOn"]:
        return old  # the server's copy is newer
    a["selections"][s["agendaItemID"]] = {
        "agendaItemID": s["agendaItemID"], "eventID": s["eventID"], "interestLevel": s.get("interestLevel", 0),
        "updatedOn": s.get("updatedOn") or now_iso(), "version": str(int((old or {}).get("version") or 0) + 1)}
    return a["selections"][s["agendaItemID"]]


def store_appointment(u, ap):
    a = agenda(u, ap["eventID"])
    old = a["appointments"].get(ap["clientIdentifier"])
    if old and ap.get("updatedOn") and old["updatedOn"] > ap["updatedOn"]:
        return old
    new = {k: ap.get(k) for k in ("clientIdentifier", "eventID", "name", "aboutContent", "location", "startTime",
                                  "endTime", "isActive")}
    if old is None:
        S["appointmentSeq"] += 1
    new.update(appointmentID=old["appointmentID"] if old else S["appointmentSeq"], updatedOn=ap.get("updatedOn") or now_iso(), isReadOnly=False,
               version=str(int((old or {}).get("version") or 0) + 1))
    a["appointments"][ap["clientIdentifier"]] = new
    return new


def reconcile(h, b, event_id):
    u = h.user()
    for s in b.get("selections", []):
        store_selection(u, s)
    for ap in b.get("appointments", []):
        store_appointment(u, ap)
    a = agenda(u, event_id)
    return 200, {"agenda": {"selections": list(a["selections"].values()),
                            "appointments": list(a["appointments"].values())}, "errors": {}}


def put_agenda_item(h, b):
    return 200, store_selection(h.user(), b)


def put_appointment(h, b):
    return 200, store_appointment(h.user(), b)


def delete_appointment(h, b, client_id):
    # A deleted appointment stays on the agenda as inactive, so a reconcile hands the deletion on.
    u = h.user()
    for (uid, _), a in S["agenda"].items():
        ap = a["appointments"].get(client_id) if uid == u["id"] else None
        if ap:
            ap.update(isActive=False, updatedOn=now_iso(), version=str(int(ap["version"]) + 1))
            return 204, None
    raise Fail(404, {"errors": {"clientIdentifier": ["No such appointment."]}})


# ---------------------------------------------------------------- timeline

def event_item(event_id, item_id):
    item = next((i for i in S["events"][event_id]["items"] if i["id"] == item_id), None)
    if item is None:
        return None
    name = item.get("name") or name_of({"givenName": item.get("firstName"), "familyName": item.get("lastName")})
    return {"id": item_id, "name": name, "type": item["itemType"]}


def store_post(poster, event_id, content, photo, item_id, posted_on=None, post_id=None):
    posted_on = posted_on or now_iso()
    post = {"id": post_id or str(uuid.uuid4()), "eventID": event_id, "posterID": poster, "content": content,
            "photoURL": photo, "eventItem": event_item(event_id, item_id) if item_id else None,
            "timestamp": ms(posted_on), "postedOn": posted_on, "latestContentOn": posted_on, "isRemoved": False,
            "likers": set()}
    S["posts"][post["id"]] = post
    return post


def store_comment(poster, post_id, content, posted_on=None, comment_id=None):
    posted_on = posted_on or now_iso()
    comment = {"id": comment_id or str(uuid.uuid4()), "postID": post_id, "posterID": poster, "content": content,
               "postedOn": posted_on, "isRemoved": False}
    S["comments"][comment["id"]] = comment
    S["posts"][post_id]["latestContentOn"] = posted_on
    return comment


def poster(uid, event_id):
    u = S["users"][uid]
    p = u["participation"].get(event_id, {})
    return {"userID": uid, "eventID": event_id, "givenName": u["givenName"], "familyName": u["familyName"],
            "title": u["title"], "organization": u["organization"], "pictureURL": u["pictureURL"],
            "messagingOption": p.get("messagingOption", False)}


def post_json(post, user):
    comments = [c for c in S["comments"].values() if c["postID"] == post["id"]]
    out = {k: v for k, v in post.items() if k != "likers"}
    out.update(comments=comments, commentsCount=len(comments), likerIDs=sorted(post["likers"]),
               likesCount=len(post["likers"]), likedByUser=user is not None and user["id"] in post["likers"])
    return out


def get_timeline(h, b, event_id):
    ev, user = event_by_id(event_id), h.user(False)
    item, cursor, older = h.q("eventItemID"), h.q("cursor"), h.q("olderThanCursor") == "true"
    item = None if item == "0" else item  # the app asks for item 0 when it pages the whole event's timeline
    posts = sorted((p for p in S["posts"].values() if p["eventID"] == ev["id"] and
                    (not item or (p["eventItem"] and str(p["eventItem"]["id"]) == item))),
                   key=lambda p: p["timestamp"], reverse=True)
    if cursor:
        posts = [p for p in posts if (p["timestamp"] < int(cursor) if older else p["timestamp"] > int(cursor))]
    page = posts[:TIMELINE_PAGE]
    meta = {"eventID": ev["id"], "pageSize": TIMELINE_PAGE}
    if not older:
        meta["cursor"] = page[0]["timestamp"] if page else int(cursor or 0) or None
    if len(posts) > len(page) and cursor and not older:
        meta["discontinuity"] = page[-1]["timestamp"]  # newer posts than one page: older ones are a gap
    elif len(posts) > len(page):
        meta["nextPageURL"] = "%sevents/%s/timeline?%scursor=%d&olderThanCursor=true" % (
            root(), ev["id"], "eventItemID=%s&" % item if item else "", page[-1]["timestamp"])
    ids = {p["posterID"] for p in page} | {c["posterID"] for c in S["comments"].values()
                                            if c["postID"] in {p["id"] for p in page}}
    return 200, {"metadata": meta, "posts": [post_json(p, user) for p in page],
                 "posters": [poster(uid, ev["id"]) for uid in sorted(ids)],
                 "removedPostIDs": [p["id"] for p in S["posts"].values() if p["eventID"] == ev["id"] and p["isRemoved"]]}


def create_post(h, b, event_id):
    u, ev = h.user(), event_by_id(event_id)
    return 201, post_json(store_post(u["id"], ev["id"], b.get("content"), b.get("photoURL"), b.get("eventItemID")), u)


def a_post(post_id):
    post = S["posts"].get(post_id)
    if post is None:
        raise Fail(404)
    return post


def create_comment(h, b, post_id):
    u, post = h.user(), a_post(post_id)
    comment = store_comment(u["id"], post["id"], b.get("content"), comment_id=b.get("id"))
    return 201, dict(comment, poster=poster(u["id"], post["eventID"]))


def like_post(h, b, post_id):
    a_post(post_id)["likers"].add(h.user()["id"])
    return 204, None


def unlike_post(h, b, post_id):
    a_post(post_id)["likers"].discard(h.user()["id"])
    return 204, None


def report_post(h, b, post_id):
    S["reports"].append({"postID": a_post(post_id)["id"], "by": h.user()["id"], "reason": b.get("reason")})
    return 204, None


def report_comment(h, b, comment_id):
    if comment_id not in S["comments"]:
        raise Fail(404)
    S["reports"].append({"commentID": comment_id, "by": h.user()["id"], "reason": b.get("reason")})
    return 204, None


def item_stats(h, b, item_id):
    item_id, user = int(item_id), h.user(False)
    likers = [uid for uid, items in S["itemLikes"].items() if item_id in items]
    posts = [p for p in S["posts"].values() if p["eventItem"] and p["eventItem"]["id"] == item_id and not p["isRemoved"]]
    return 200, {"eventItemID": item_id, "posts": len(posts), "likes": len(likers),
                 "likedByUser": user is not None and user["id"] in likers}


def like_item(h, b, item_id):
    S["itemLikes"].setdefault(h.user()["id"], set()).add(int(item_id))
    return 204, None


def unlike_item(h, b, item_id):
    S["itemLikes"].setdefault(h.user()["id"], set()).discard(int(item_id))
    return 204, None


# ---------------------------------------------------------------- messages and contacts

def store_message(sender, to, org_id, event_id, content, sent_on=None, message_id=None):
    # A new message is stamped after every stored one, so "since" markers never skip it.
    stamp = ms(sent_on) if sent_on else max([ms()] + [m["timestamp"] + 1 for m in S["messages"]])
    message = {"id": message_id or str(uuid.uuid4()), "from": sender, "to": to, "organizationID": org_id,
               "eventID": event_id, "content": content, "sentOn": sent_on or now_iso(), "timestamp": stamp}
    S["messages"].append(message)
    return message


def message_json(m, uid):
    return {"id": m["id"], "otherPartyID": m["to"] if m["from"] == uid else m["from"], "isOutgoing": m["from"] == uid,
            "organizationID": m["organizationID"], "eventID": m["eventID"], "content": m["content"],
            "sentOn": m["sentOn"], "timestamp": m["timestamp"]}


def contact(uid, org_id, me):
    u = S["users"][uid]
    latest = [m["sentOn"] for m in S["messages"] if {m["from"], m["to"]} == {uid, me["id"]} and m["organizationID"] == org_id]
    return {"organizationID": org_id, "userID": uid, "givenName": u["givenName"], "familyName": u["familyName"],
            "title": u["title"], "organization": u["organization"], "pictureURL": u["pictureURL"],
            "messagingOption": True, "isFavorite": me["favorites"].get(u["emailAddress"], {}).get("isActive", False),
            "latestMessageDate": max(latest) if latest else None}


def get_messages(h, b):
    u = h.user()
    org, ev, other, since, older = (h.q(k) for k in ("organizationID", "eventID", "otherPartyID", "since", "olderThan"))
    mine = [m for m in S["messages"] if u["id"] in (m["from"], m["to"])
            and (not ev or str(m["eventID"]) == ev)
            and (not org or (str(m["organizationID"]) == org and (ev or m["eventID"] is None)))
            and (not other or other in (m["from"], m["to"]))
            and (not since or m["timestamp"] > int(since)) and (not older or m["timestamp"] < int(older))]
    threads = {}
    for m in sorted(mine, key=lambda m: m["timestamp"]):
        j = message_json(m, u["id"])
        threads.setdefault((m["organizationID"], m["eventID"], j["otherPartyID"]), []).append(j)
    conversations = []
    for (org_id, event_id, other_id), messages in threads.items():
        o = S["users"][other_id]
        p = o["participation"].get(event_id, {}) if event_id else {}
        c = {"eventID": event_id, "organizationID": org_id, "otherPartyID": other_id,
             "otherParty": {"userID": other_id, "givenName": o["givenName"], "familyName": o["familyName"],
                            "title": o["title"], "organization": o["organization"], "pictureURL": o["pictureURL"],
                            "messagingOption": p.get("messagingOption", True) if event_id else True},
             "messages": messages[-MESSAGES_PAGE:]}
        if len(messages) > MESSAGES_PAGE:
            c["nextPageURL"] = "%smessages?%sotherPartyID=%s&olderThan=%d" % (
                root(), "eventID=%s&" % event_id if event_id else "organizationID=%s&" % org_id, other_id,
                c["messages"][0]["timestamp"])
        conversations.append(c)
    through = max([m["timestamp"] for m in mine] + [int(since or 0)])
    return 200, {"currentThrough": through, "conversations": conversations}


def send_message(h, b):
    u = h.user()
    if b.get("toUserID") not in S["users"]:
        raise Fail(404)
    # In an event, only attendees who take messages there get them.
    if b.get("eventID") and not S["users"][b["toUserID"]]["participation"].get(int(b["eventID"]), {}).get("messagingOption"):
        raise Fail(400, {"message": "The recipient does not accept messages."})
    m = store_message(u["id"], b["toUserID"], b.get("organizationID"), b.get("eventID"), b.get("content"),
                      message_id=b.get("id"))
    return 201, message_json(m, u["id"])


def known_contacts(h, b, org_id):
    u, org_id = h.user(), int(org_id)
    ids = {m["to"] if m["from"] == u["id"] else m["from"] for m in S["messages"]
           if u["id"] in (m["from"], m["to"]) and m["organizationID"] == org_id}
    return 200, {"contacts": [contact(uid, org_id, u) for uid in sorted(ids)]}


def search_users(h, b, org_id):
    u, org_id, term = h.user(), int(org_id), h.q("search", "").lower()
    found = [o for o in S["users"].values() if o is not u and o["selectedOrgs"].get(org_id, {}).get("isActive")
             and term in " ".join(str(o[k] or "") for k in ("givenName", "familyName", "organization", "emailAddress")).lower()]
    return 200, {"contacts": [contact(o["id"], org_id, u) for o in found]}


def solid_png(width, height, rgb=(0x42, 0x6A, 0x8C)):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress((b"\0" + bytes(rgb) * width) * height)) + chunk(b"IEND", b""))


def get_ad(h, b):
    ev, org, area, size = (h.q(k) for k in ("eventID", "organizationID", "area", "size"))
    for ad in S["ads"]:
        if ((ev and str(ad.get("eventID")) == ev) or (org and str(ad.get("organizationID")) == org)) \
                and ad["size"] == size and ad.get("area") in (None, area):
            return 200, ad
    raise Fail(404)


# ---------------------------------------------------------------- HigherLogic (Hub Cloud) API, under /hl/

def hl_contact_json(c):
    return {k: v for k, v in c.items() if k not in ("iamKey", "userName", "password")}


def hl_login(h, b):
    iam_key = h.headers.get("HLIAMKey")
    c = next((c for c in S["hlContacts"].values() if c["iamKey"] == iam_key and c["userName"] == h.q("username")
              and c["password"] == h.q("password")), None)
    if c is None:
        raise Fail(401, {"Message": "The user name or password is incorrect."})
    token = uuid.uuid4().hex
    S["hlTokens"][token] = c["ContactKey"]
    return 200, {"Token": token}


def hl_member(h):
    key = S["hlTokens"].get(h.headers.get("HLAuthToken"))
    if key is None or S["hlContacts"][key]["iamKey"] != h.headers.get("HLIAMKey"):
        raise Fail(401)
    return S["hlContacts"][key]


def hl_who_am_i(h, b):
    return 200, hl_contact_json(hl_member(h))


def hl_get_contact(h, b):
    me, c = hl_member(h), S["hlContacts"].get(h.q("contactKey"))
    if c is None or c["iamKey"] != me["iamKey"]:
        raise Fail(404)
    return 200, hl_contact_json(c)


# ---------------------------------------------------------------- Facebook's Graph API, under /graph/

def fb_me(h, b):
    user = next((u for u in S["facebookUsers"] if u["accessToken"] == h.q("access_token")), None)
    if user is None:
        raise Fail(400, {"error": {"message": "Invalid OAuth access token.", "type": "OAuthException", "code": 190}})
    return 200, {f: user[f] for f in h.q("fields", "id,name").split(",") if f in user}


# ---------------------------------------------------------------- a tweet service, under /twitter/

def tweets_page(h, match):
    since = int(h.q("since_id") or 0)
    return 200, sorted((t for t in S["tweets"] if t["id"] > since and match(t)), key=lambda t: t["createdAt"], reverse=True)


def tw_user_timeline(h, b):
    name = h.q("screen_name", "").lower()
    return tweets_page(h, lambda t: t["screenName"].lower() == name and not (t["isReply"] and h.q("exclude_replies") == "true")
                       and not (t["isRetweet"] and h.q("include_rts") == "false"))


def tw_search(h, b):
    query = h.q("q", "").lower()
    return tweets_page(h, lambda t: query in t["text"].lower())


def reset(h, b):
    load()
    return 204, None


def change_item(h, b):
    items = event_by_id(b.pop("eventID"))["items"]
    item = next((i for i in items if i["id"] == b["id"]), None)
    if item is None:
        raise Fail(404)
    item.update(b, version=str(max(int(i["version"]) for i in items) + 1))
    return 204, None


def fail(h, b):
    S["failing"][b["path"]] = (int(b["status"]), b.get("body"))
    return 204, None


def get_reports(h, b):
    return 200, S["reports"]


ROUTES = [(m, re.compile("^/" + p + "$"), f) for m, p, f in [
    ("POST", "accounts", create_account),
    ("POST", "accounts/login", login),
    ("POST", "accounts/token/refresh", refresh_token),
    ("DELETE", "accounts/token", logout),
    ("POST", "accounts/password-reset", reset_password),
    ("PUT", "accounts/me/password", change_password),
    ("GET", "accounts/me", get_profile),
    ("PUT", "accounts/me", update_profile),
    ("POST", "accounts/me/emails", add_email),
    ("DELETE", "accounts/me/emails/([^/]+)", delete_email),
    ("PUT", "accounts/me/selected-organizations", put_selected_orgs),
    ("POST", "accounts/me/selections", put_selections),
    ("PUT", "accounts/me/favorite-people", put_favorites),
    ("GET", "accounts/me/muted-users", get_muted),
    ("PUT", "accounts/me/muted-users", put_muted),
    ("POST", "accounts/me/external-identities", put_identity),
    ("DELETE", "accounts/me/external-identities/([^/]+)", delete_identity),
    ("GET", "external-identity-providers", get_providers),
    ("GET", "external-identity-providers/([^/]+)/([^/]+)", get_provider_details),
    ("GET", "organizations", get_orgs),
    ("GET", "organizations/(\\d+)", get_org),
    ("GET", "organizations/(\\d+)/announcements", get_org_announcements),
    ("GET", "organizations/(\\d+)/contacts", known_contacts),
    ("GET", "organizations/(\\d+)/users", search_users),
    ("GET", "previews/organizations/([^/]+)", preview_org),
    ("GET", "previews/events/([^/]+)", preview_event),
    ("GET", "events/(\\d+)", get_event),
    ("GET", "events/code/([^/]+)", get_event_by_code),
    ("GET", "events/(\\d+)/updates", get_updates),
    ("GET", "events/code/([^/]+)/updates", get_updates_by_code),
    ("GET", "events/(\\d+)/announcements", get_event_announcements),
    ("GET", "events/(\\d+)/beacon-message", get_beacon_message),
    ("GET", "events/(\\d+)/social-participation", get_participation),
    ("PUT", "events/(\\d+)/social-participation", put_participation),
    ("GET", "events/(\\d+)/directory", get_directory),
    ("GET", "events/(\\d+)/timeline", get_timeline),
    ("POST", "events/(\\d+)/timeline", create_post),
    ("POST", "events/(\\d+)/agenda/reconcile", reconcile),
    ("GET", "events/(\\d+)/external-login", external_login),
    ("PUT", "agenda/items", put_agenda_item),
    ("PUT", "agenda/appointments", put_appointment),
    ("DELETE", "agenda/appointments/([^/]+)", delete_appointment),
    ("POST", "timeline/posts/([^/]+)/comments", create_comment),
    ("PUT", "timeline/posts/([^/]+)/like", like_post),
    ("DELETE", "timeline/posts/([^/]+)/like", unlike_post),
    ("POST", "timeline/posts/([^/]+)/reports", report_post),
    ("POST", "timeline/comments/([^/]+)/reports", report_comment),
    ("GET", "event-items/(\\d+)/social-stats", item_stats),
    ("PUT", "event-items/(\\d+)/like", like_item),
    ("DELETE", "event-items/(\\d+)/like", unlike_item),
    ("GET", "messages", get_messages),
    ("POST", "messages", send_message),
    ("GET", "ads", get_ad),
    ("GET", "hl/Authentication/GetLogin", hl_login),
    ("GET", "hl/Contacts/GetWhoAmI", hl_who_am_i),
    ("GET", "hl/Contacts/GetContact", hl_get_contact),
    ("GET", "graph/(?:v[\\d.]+/)?me", fb_me),
    ("GET", "twitter/statuses/user_timeline.json", tw_user_timeline),
    ("GET", "twitter/search/tweets.json", tw_search),
    ("POST", "__reset", reset),
    ("POST", "__verify-email", verify_email),
    ("POST", "__change-item", change_item),
    ("POST", "__fail", fail),
    ("GET", "__reports", get_reports),
]]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def q(self, key, default=None):
        return self.query.get(key, [default])[0]

    def user(self, required=True):
        record = S["tokens"].get(self.token)
        if record is None or record["expires"] < time.time():
            if required:
                raise Fail(401)
            return None
        return S["users"][record["user"]]

    def handle_any(self):
        url = urlsplit(self.path)
        self.query = parse_qs(url.query)
        auth = self.headers.get("Authorization", "")
        self.token = auth[7:] if auth.startswith("Bearer ") else None
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        if url.path.startswith("/files/"):
            ad = next((a for a in S["ads"] if urlsplit(a["adURL"]).path == url.path), None)
            return self.reply(200, solid_png(*AD_SHAPES[ad["size"]]) if ad else PNG, "image/png")
        if url.path.startswith("/feeds/") and url.path.endswith(".rss"):
            try:
                return self.reply(200, rss(url.path[len("/feeds/"):-len(".rss")]), "application/rss+xml")
            except Fail as f:
                return self.reply(f.status, None)
        try:
            body = json.loads(raw) if raw else {}
            if url.path[1:] in S["failing"]:
                raise Fail(*S["failing"][url.path[1:]])
            for method, pattern, func in ROUTES:
                m = pattern.match(url.path)
                if m and method == self.command:
                    with LOCK:
                        status, out = func(self, body, *m.groups())
                    break
            else:
                raise Fail(404)
        except Fail as f:
            status, out = f.status, f.body
        except (ValueError, KeyError, TypeError) as e:
            status, out = 400, {"message": "Bad request: %r" % e}
        self.reply(status, None if out is None else json.dumps(out).encode("utf-8"))

    def reply(self, status, data, content_type="application/json"):
        self.send_response(status)
        if status != 204:
            self.send_header("Content-Length", str(len(data or b"")))
        if data:
            self.send_header("Content-Type", content_type)
        self.end_headers()
        if data:
            self.wfile.write(data)

    do_GET = do_POST = do_PUT = do_DELETE = handle_any


def main():
    global ARGS
    p = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    p.add_argument("--port", type=int, default=8917)
    p.add_argument("--data", default=__file__.rsplit("/", 1)[0] + "/data.json")
    ARGS = p.parse_args()
    load()
    server = ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler)
    print("stand-in server on %s" % root(), file=sys.stderr, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
