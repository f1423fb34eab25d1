/*
 * Builds and holds one data-access object per stored entity type for a single greenDAO session
 * over an Android SQLite database. The constructor takes a shared map of template configurations.
 * For each entity it clones the template, gives the clone its own identity scope of the requested
 * kind, builds the matching DAO from that clone, and then registers the DAO under its entity
 * class. That registration lets the generic AbstractDaoSession methods route an entity to its DAO.
 * Config fields and DAO fields stay paired for the life of the session, and clear() empties every
 * cached identity scope at once without touching database rows.
 */
package com.telrerix.eventsential.greendao.dao;

import android.database.sqlite.SQLiteDatabase;

import com.telrerix.eventsential.greendao.Alert;
import com.telrerix.eventsential.greendao.Appointment;
import com.telrerix.eventsential.greendao.Beacon;
import com.telrerix.eventsential.greendao.BeaconMessage;
import com.telrerix.eventsential.greendao.CustomListDefinition;
import com.telrerix.eventsential.greendao.CustomListItem;
import com.telrerix.eventsential.greendao.CustomListItemTag;
import com.telrerix.eventsential.greendao.DashboardItem;
import com.telrerix.eventsential.greendao.DashboardWidgetItem;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.EventItemLike;
import com.telrerix.eventsential.greendao.EventItemType;
import com.telrerix.eventsential.greendao.EventPushPreferences;
import com.telrerix.eventsential.greendao.EventTerminology;
import com.telrerix.eventsential.greendao.Exhibitor;
import com.telrerix.eventsential.greendao.ExhibitorBooth;
import com.telrerix.eventsential.greendao.ExhibitorTag;
import com.telrerix.eventsential.greendao.ExternalIdentityProvider;
import com.telrerix.eventsential.greendao.FavoritePerson;
import com.telrerix.eventsential.greendao.Floorplan;
import com.telrerix.eventsential.greendao.Handout;
import com.telrerix.eventsential.greendao.Information;
import com.telrerix.eventsential.greendao.Message;
import com.telrerix.eventsential.greendao.MutedUser;
import com.telrerix.eventsential.greendao.NavMenuItem;
import com.telrerix.eventsential.greendao.QueuedRequest;
import com.telrerix.eventsential.greendao.SelectedTenant;
import com.telrerix.eventsential.greendao.Session;
import com.telrerix.eventsential.greendao.SessionSpeaker;
import com.telrerix.eventsential.greendao.SessionTag;
import com.telrerix.eventsential.greendao.SocialExternalIdentity;
import com.telrerix.eventsential.greendao.SocialParticipation;
import com.telrerix.eventsential.greendao.SocialProfile;
import com.telrerix.eventsential.greendao.Speaker;
import com.telrerix.eventsential.greendao.SpeakerTag;
import com.telrerix.eventsential.greendao.Tag;
import com.telrerix.eventsential.greendao.TagGroup;
import com.telrerix.eventsential.greendao.Tenant;
import com.telrerix.eventsential.greendao.TenantAlert;
import com.telrerix.eventsential.greendao.TenantNavMenuItem;
import com.telrerix.eventsential.greendao.TenantNavMenuItemGroup;
import com.telrerix.eventsential.greendao.TenantPushPreferences;
import com.telrerix.eventsential.greendao.TenantSocialProfile;
import com.telrerix.eventsential.greendao.TimelineComment;
import com.telrerix.eventsential.greendao.TimelineLike;
import com.telrerix.eventsential.greendao.TimelinePost;
import com.telrerix.eventsential.greendao.TimelineSnapshot;
import com.telrerix.eventsential.greendao.TimelineSnapshotComment;
import com.telrerix.eventsential.greendao.TimelineSnapshotLike;
import com.telrerix.eventsential.greendao.TimelineSnapshotPost;
import com.telrerix.eventsential.greendao.UserExternalIdentity;
import com.telrerix.eventsential.greendao.UserProfile;
import com.telrerix.eventsential.greendao.UserRole;
import com.telrerix.eventsential.greendao.Widget;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Extends AbstractDaoSession, whose registered class-to-DAO map lets session-level insert, update,
 * delete and load calls pick a DAO by the entity's class; this subclass fills that map and also
 * exposes each DAO through a typed getter. Every field is final and set in the constructor, so the
 * set of DAOs cannot change after construction. Adding an entity type means adding a config field,
 * a DAO field, the clone-and-init step, the construction step, a registerDao line, a clear() line
 * and a getter, all kept in the same order.
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the template configurations. Each holds the table metadata its DAO
     * reads and, after initIdentityScope, the identity scope cache. After construction, clear() is
     * the only method here that reads these fields, and it does so to reach those scopes.
     */
    private final DaoConfig tenantDaoConfig;
    private final DaoConfig eventDaoConfig;
    private final DaoConfig sessionDaoConfig;
    private final DaoConfig appointmentDaoConfig;
    private final DaoConfig exhibitorDaoConfig;
    private final DaoConfig speakerDaoConfig;
    private final DaoConfig sessionSpeakerDaoConfig;
    private final DaoConfig alertDaoConfig;
    private final DaoConfig tenantAlertDaoConfig;
    private final DaoConfig beaconDaoConfig;
    private final DaoConfig beaconMessageDaoConfig;
    private final DaoConfig handoutDaoConfig;
    private final DaoConfig floorplanDaoConfig;
    private final DaoConfig informationDaoConfig;
    private final DaoConfig navMenuItemDaoConfig;
    private final DaoConfig exhibitorBoothDaoConfig;
    private final DaoConfig tagGroupDaoConfig;
    private final DaoConfig tagDaoConfig;
    private final DaoConfig sessionTagDaoConfig;
    private final DaoConfig exhibitorTagDaoConfig;
    private final DaoConfig speakerTagDaoConfig;
    private final DaoConfig userProfileDaoConfig;
    private final DaoConfig socialProfileDaoConfig;
    private final DaoConfig tenantSocialProfileDaoConfig;
    private final DaoConfig externalIdentityProviderDaoConfig;
    private final DaoConfig userExternalIdentityDaoConfig;
    private final DaoConfig socialExternalIdentityDaoConfig;
    private final DaoConfig socialParticipationDaoConfig;
    private final DaoConfig mutedUserDaoConfig;
    private final DaoConfig favoritePersonDaoConfig;
    private final DaoConfig selectedTenantDaoConfig;
    private final DaoConfig timelinePostDaoConfig;
    private final DaoConfig timelineCommentDaoConfig;
    private final DaoConfig timelineLikeDaoConfig;
    private final DaoConfig timelineSnapshotDaoConfig;
    private final DaoConfig timelineSnapshotPostDaoConfig;
    private final DaoConfig timelineSnapshotCommentDaoConfig;
    private final DaoConfig timelineSnapshotLikeDaoConfig;
    private final DaoConfig eventItemLikeDaoConfig;
    private final DaoConfig messageDaoConfig;
    private final DaoConfig dashboardItemDaoConfig;
    private final DaoConfig tenantNavMenuItemDaoConfig;
    private final DaoConfig tenantNavMenuItemGroupDaoConfig;
    private final DaoConfig eventPushPreferencesDaoConfig;
    private final DaoConfig tenantPushPreferencesDaoConfig;
    private final DaoConfig queuedRequestDaoConfig;
    private final DaoConfig userRoleDaoConfig;
    private final DaoConfig widgetDaoConfig;
    private final DaoConfig dashboardWidgetItemDaoConfig;
    private final DaoConfig customListDefinitionDaoConfig;
    private final DaoConfig customListItemDaoConfig;
    private final DaoConfig customListItemTagDaoConfig;
    private final DaoConfig eventItemTypeDaoConfig;
    private final DaoConfig eventTerminologyDaoConfig;

    /**
     * One DAO per entity type, each built from the config field of the same name above and bound
     * to this session. The getters return these same instances on every call, so all callers of
     * one session share a DAO and its cache rather than creating their own.
     */
    private final TenantDao tenantDao;
    private final EventDao eventDao;
    private final SessionDao sessionDao;
    private final AppointmentDao appointmentDao;
    private final ExhibitorDao exhibitorDao;
    private final SpeakerDao speakerDao;
    private final SessionSpeakerDao sessionSpeakerDao;
    private final AlertDao alertDao;
    private final TenantAlertDao tenantAlertDao;
    private final BeaconDao beaconDao;
    private final BeaconMessageDao beaconMessageDao;
    private final HandoutDao handoutDao;
    private final FloorplanDao floorplanDao;
    private final InformationDao informationDao;
    private final NavMenuItemDao navMenuItemDao;
    private final ExhibitorBoothDao exhibitorBoothDao;
    private final TagGroupDao tagGroupDao;
    private final TagDao tagDao;
    private final SessionTagDao sessionTagDao;
    private final ExhibitorTagDao exhibitorTagDao;
    private final SpeakerTagDao speakerTagDao;
    private final UserProfileDao userProfileDao;
    private final SocialProfileDao socialProfileDao;
    private final TenantSocialProfileDao tenantSocialProfileDao;
    private final ExternalIdentityProviderDao externalIdentityProviderDao;
    private final UserExternalIdentityDao userExternalIdentityDao;
    private final SocialExternalIdentityDao socialExternalIdentityDao;
    private final SocialParticipationDao socialParticipationDao;
    private final MutedUserDao mutedUserDao;
    private final FavoritePersonDao favoritePersonDao;
    private final SelectedTenantDao selectedTenantDao;
    private final TimelinePostDao timelinePostDao;
    private final TimelineCommentDao timelineCommentDao;
    private final TimelineLikeDao timelineLikeDao;
    private final TimelineSnapshotDao timelineSnapshotDao;
    private final TimelineSnapshotPostDao timelineSnapshotPostDao;
    private final TimelineSnapshotCommentDao timelineSnapshotCommentDao;
    private final TimelineSnapshotLikeDao timelineSnapshotLikeDao;
    private final EventItemLikeDao eventItemLikeDao;
    private final MessageDao messageDao;
    private final DashboardItemDao dashboardItemDao;
    private final TenantNavMenuItemDao tenantNavMenuItemDao;
    private final TenantNavMenuItemGroupDao tenantNavMenuItemGroupDao;
    private final EventPushPreferencesDao eventPushPreferencesDao;
    private final TenantPushPreferencesDao tenantPushPreferencesDao;
    private final QueuedRequestDao queuedRequestDao;
    private final UserRoleDao userRoleDao;
    private final WidgetDao widgetDao;
    private final DashboardWidgetItemDao dashboardWidgetItemDao;
    private final CustomListDefinitionDao customListDefinitionDao;
    private final CustomListItemDao customListItemDao;
    private final CustomListItemTagDao customListItemTagDao;
    private final EventItemTypeDao eventItemTypeDao;
    private final EventTerminologyDao eventTerminologyDao;

    /**
     * Expects daoConfigMap to hold an entry for every DAO class used below. A missing key makes
     * get return null, and the clone() call on it then throws a NullPointerException, aborting
     * construction. The map is only read, never modified, so one map can seed several sessions,
     * each getting independent clones. The type argument decides what kind of identity scope every
     * config receives; all entity types in one session get the same kind.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        // Hands the database to AbstractDaoSession, which the session-level generic operations
        // use. Java requires this superclass call before any other statement in the constructor.
        super(db);

        // Cloning keeps sessions apart. initIdentityScope attaches a cache to the config it is
        // called on, so calling it on the shared template would let every session built from that
        // map share one cache. For example, two DaoSession objects built from one map each clone
        // the Tenant template, so loading Tenant key 1 in both yields two distinct objects, each
        // cached in its own session. Each clone is initialized right after it is made, before any
        // DAO reads it.
        tenantDaoConfig = daoConfigMap.get(TenantDao.class).clone();
        tenantDaoConfig.initIdentityScope(type);

        // The same clone-then-init pair repeats for each remaining entity type. The order among
        // these blocks does not matter, because each block touches only its own config.
        eventDaoConfig = daoConfigMap.get(EventDao.class).clone();
        eventDaoConfig.initIdentityScope(type);

        sessionDaoConfig = daoConfigMap.get(SessionDao.class).clone();
        sessionDaoConfig.initIdentityScope(type);

        appointmentDaoConfig = daoConfigMap.get(AppointmentDao.class).clone();
        appointmentDaoConfig.initIdentityScope(type);

        exhibitorDaoConfig = daoConfigMap.get(ExhibitorDao.class).clone();
        exhibitorDaoConfig.initIdentityScope(type);

        speakerDaoConfig = daoConfigMap.get(SpeakerDao.class).clone();
        speakerDaoConfig.initIdentityScope(type);

        sessionSpeakerDaoConfig = daoConfigMap.get(SessionSpeakerDao.class).clone();
        sessionSpeakerDaoConfig.initIdentityScope(type);

        alertDaoConfig = daoConfigMap.get(AlertDao.class).clone();
        alertDaoConfig.initIdentityScope(type);

        tenantAlertDaoConfig = daoConfigMap.get(TenantAlertDao.class).clone();
        tenantAlertDaoConfig.initIdentityScope(type);

        beaconDaoConfig = daoConfigMap.get(BeaconDao.class).clone();
        beaconDaoConfig.initIdentityScope(type);

        beaconMessageDaoConfig = daoConfigMap.get(BeaconMessageDao.class).clone();
        beaconMessageDaoConfig.initIdentityScope(type);

        handoutDaoConfig = daoConfigMap.get(HandoutDao.class).clone();
        handoutDaoConfig.initIdentityScope(type);

        floorplanDaoConfig = daoConfigMap.get(FloorplanDao.class).clone();
        floorplanDaoConfig.initIdentityScope(type);

        informationDaoConfig = daoConfigMap.get(InformationDao.class).clone();
        informationDaoConfig.initIdentityScope(type);

        navMenuItemDaoConfig = daoConfigMap.get(NavMenuItemDao.class).clone();
        navMenuItemDaoConfig.initIdentityScope(type);

        exhibitorBoothDaoConfig = daoConfigMap.get(ExhibitorBoothDao.class).clone();
        exhibitorBoothDaoConfig.initIdentityScope(type);

        tagGroupDaoConfig = daoConfigMap.get(TagGroupDao.class).clone();
        tagGroupDaoConfig.initIdentityScope(type);

        tagDaoConfig = daoConfigMap.get(TagDao.class).clone();
        tagDaoConfig.initIdentityScope(type);

        sessionTagDaoConfig = daoConfigMap.get(SessionTagDao.class).clone();
        sessionTagDaoConfig.initIdentityScope(type);

        exhibitorTagDaoConfig = daoConfigMap.get(ExhibitorTagDao.class).clone();
        exhibitorTagDaoConfig.initIdentityScope(type);

        speakerTagDaoConfig = daoConfigMap.get(SpeakerTagDao.class).clone();
        speakerTagDaoConfig.initIdentityScope(type);

        userProfileDaoConfig = daoConfigMap.get(UserProfileDao.class).clone();
        userProfileDaoConfig.initIdentityScope(type);

        socialProfileDaoConfig = daoConfigMap.get(SocialProfileDao.class).clone();
        socialProfileDaoConfig.initIdentityScope(type);

        tenantSocialProfileDaoConfig = daoConfigMap.get(TenantSocialProfileDao.class).clone();
        tenantSocialProfileDaoConfig.initIdentityScope(type);

        externalIdentityProviderDaoConfig = daoConfigMap.get(ExternalIdentityProviderDao.class).clone();
        externalIdentityProviderDaoConfig.initIdentityScope(type);

        userExternalIdentityDaoConfig = daoConfigMap.get(UserExternalIdentityDao.class).clone();
        userExternalIdentityDaoConfig.initIdentityScope(type);

        socialExternalIdentityDaoConfig = daoConfigMap.get(SocialExternalIdentityDao.class).clone();
        socialExternalIdentityDaoConfig.initIdentityScope(type);

        socialParticipationDaoConfig = daoConfigMap.get(SocialParticipationDao.class).clone();
        socialParticipationDaoConfig.initIdentityScope(type);

        mutedUserDaoConfig = daoConfigMap.get(MutedUserDao.class).clone();
        mutedUserDaoConfig.initIdentityScope(type);

        favoritePersonDaoConfig = daoConfigMap.get(FavoritePersonDao.class).clone();
        favoritePersonDaoConfig.initIdentityScope(type);

        selectedTenantDaoConfig = daoConfigMap.get(SelectedTenantDao.class).clone();
        selectedTenantDaoConfig.initIdentityScope(type);

        timelinePostDaoConfig = daoConfigMap.get(TimelinePostDao.class).clone();
        timelinePostDaoConfig.initIdentityScope(type);

        timelineCommentDaoConfig = daoConfigMap.get(TimelineCommentDao.class).clone();
        timelineCommentDaoConfig.initIdentityScope(type);

        timelineLikeDaoConfig = daoConfigMap.get(TimelineLikeDao.class).clone();
        timelineLikeDaoConfig.initIdentityScope(type);

        timelineSnapshotDaoConfig = daoConfigMap.get(TimelineSnapshotDao.class).clone();
        timelineSnapshotDaoConfig.initIdentityScope(type);

        timelineSnapshotPostDaoConfig = daoConfigMap.get(TimelineSnapshotPostDao.class).clone();
        timelineSnapshotPostDaoConfig.initIdentityScope(type);

        timelineSnapshotCommentDaoConfig = daoConfigMap.get(TimelineSnapshotCommentDao.class).clone();
        timelineSnapshotCommentDaoConfig.initIdentityScope(type);

        timelineSnapshotLikeDaoConfig = daoConfigMap.get(TimelineSnapshotLikeDao.class).clone();
        timelineSnapshotLikeDaoConfig.initIdentityScope(type);

        eventItemLikeDaoConfig = daoConfigMap.get(EventItemLikeDao.class).clone();
        eventItemLikeDaoConfig.initIdentityScope(type);

        messageDaoConfig = daoConfigMap.get(MessageDao.class).clone();
        messageDaoConfig.initIdentityScope(type);

        dashboardItemDaoConfig = daoConfigMap.get(DashboardItemDao.class).clone();
        dashboardItemDaoConfig.initIdentityScope(type);

        tenantNavMenuItemDaoConfig = daoConfigMap.get(TenantNavMenuItemDao.class).clone();
        tenantNavMenuItemDaoConfig.initIdentityScope(type);

        tenantNavMenuItemGroupDaoConfig = daoConfigMap.get(TenantNavMenuItemGroupDao.class).clone();
        tenantNavMenuItemGroupDaoConfig.initIdentityScope(type);

        eventPushPreferencesDaoConfig = daoConfigMap.get(EventPushPreferencesDao.class).clone();
        eventPushPreferencesDaoConfig.initIdentityScope(type);

        tenantPushPreferencesDaoConfig = daoConfigMap.get(TenantPushPreferencesDao.class).clone();
        tenantPushPreferencesDaoConfig.initIdentityScope(type);

        queuedRequestDaoConfig = daoConfigMap.get(QueuedRequestDao.class).clone();
        queuedRequestDaoConfig.initIdentityScope(type);

        userRoleDaoConfig = daoConfigMap.get(UserRoleDao.class).clone();
        userRoleDaoConfig.initIdentityScope(type);

        widgetDaoConfig = daoConfigMap.get(WidgetDao.class).clone();
        widgetDaoConfig.initIdentityScope(type);

        dashboardWidgetItemDaoConfig = daoConfigMap.get(DashboardWidgetItemDao.class).clone();
        dashboardWidgetItemDaoConfig.initIdentityScope(type);

        customListDefinitionDaoConfig = daoConfigMap.get(CustomListDefinitionDao.class).clone();
        customListDefinitionDaoConfig.initIdentityScope(type);

        customListItemDaoConfig = daoConfigMap.get(CustomListItemDao.class).clone();
        customListItemDaoConfig.initIdentityScope(type);

        customListItemTagDaoConfig = daoConfigMap.get(CustomListItemTagDao.class).clone();
        customListItemTagDaoConfig.initIdentityScope(type);

        eventItemTypeDaoConfig = daoConfigMap.get(EventItemTypeDao.class).clone();
        eventItemTypeDaoConfig.initIdentityScope(type);

        eventTerminologyDaoConfig = daoConfigMap.get(EventTerminologyDao.class).clone();
        eventTerminologyDaoConfig.initIdentityScope(type);

        // DAOs are built only after every config has its scope, because a greenDAO DAO takes its
        // config's identity scope when it is constructed. A DAO built before its config's
        // initIdentityScope call would not get that cache. Each DAO is also handed this session,
        // so it can reach the session in later operations.
        tenantDao = new TenantDao(tenantDaoConfig, this);
        eventDao = new EventDao(eventDaoConfig, this);
        sessionDao = new SessionDao(sessionDaoConfig, this);
        appointmentDao = new AppointmentDao(appointmentDaoConfig, this);
        exhibitorDao = new ExhibitorDao(exhibitorDaoConfig, this);
        speakerDao = new SpeakerDao(speakerDaoConfig, this);
        sessionSpeakerDao = new SessionSpeakerDao(sessionSpeakerDaoConfig, this);
        alertDao = new AlertDao(alertDaoConfig, this);
        tenantAlertDao = new TenantAlertDao(tenantAlertDaoConfig, this);
        beaconDao = new BeaconDao(beaconDaoConfig, this);
        beaconMessageDao = new BeaconMessageDao(beaconMessageDaoConfig, this);
        handoutDao = new HandoutDao(handoutDaoConfig, this);
        floorplanDao = new FloorplanDao(floorplanDaoConfig, this);
        informationDao = new InformationDao(informationDaoConfig, this);
        navMenuItemDao = new NavMenuItemDao(navMenuItemDaoConfig, this);
        exhibitorBoothDao = new ExhibitorBoothDao(exhibitorBoothDaoConfig, this);
        tagGroupDao = new TagGroupDao(tagGroupDaoConfig, this);
        tagDao = new TagDao(tagDaoConfig, this);
        sessionTagDao = new SessionTagDao(sessionTagDaoConfig, this);
        exhibitorTagDao = new ExhibitorTagDao(exhibitorTagDaoConfig, this);
        speakerTagDao = new SpeakerTagDao(speakerTagDaoConfig, this);
        userProfileDao = new UserProfileDao(userProfileDaoConfig, this);
        socialProfileDao = new SocialProfileDao(socialProfileDaoConfig, this);
        tenantSocialProfileDao = new TenantSocialProfileDao(tenantSocialProfileDaoConfig, this);
        externalIdentityProviderDao = new ExternalIdentityProviderDao(externalIdentityProviderDaoConfig, this);
        userExternalIdentityDao = new UserExternalIdentityDao(userExternalIdentityDaoConfig, this);
        socialExternalIdentityDao = new SocialExternalIdentityDao(socialExternalIdentityDaoConfig, this);
        socialParticipationDao = new SocialParticipationDao(socialParticipationDaoConfig, this);
        mutedUserDao = new MutedUserDao(mutedUserDaoConfig, this);
        favoritePersonDao = new FavoritePersonDao(favoritePersonDaoConfig, this);
        selectedTenantDao = new SelectedTenantDao(selectedTenantDaoConfig, this);
        timelinePostDao = new TimelinePostDao(timelinePostDaoConfig, this);
        timelineCommentDao = new TimelineCommentDao(timelineCommentDaoConfig, this);
        timelineLikeDao = new TimelineLikeDao(timelineLikeDaoConfig, this);
        timelineSnapshotDao = new TimelineSnapshotDao(timelineSnapshotDaoConfig, this);
        timelineSnapshotPostDao = new TimelineSnapshotPostDao(timelineSnapshotPostDaoConfig, this);
        timelineSnapshotCommentDao = new TimelineSnapshotCommentDao(timelineSnapshotCommentDaoConfig, this);
        timelineSnapshotLikeDao = new TimelineSnapshotLikeDao(timelineSnapshotLikeDaoConfig, this);
        eventItemLikeDao = new EventItemLikeDao(eventItemLikeDaoConfig, this);
        messageDao = new MessageDao(messageDaoConfig, this);
        dashboardItemDao = new DashboardItemDao(dashboardItemDaoConfig, this);
        tenantNavMenuItemDao = new TenantNavMenuItemDao(tenantNavMenuItemDaoConfig, this);
        tenantNavMenuItemGroupDao = new TenantNavMenuItemGroupDao(tenantNavMenuItemGroupDaoConfig, this);
        eventPushPreferencesDao = new EventPushPreferencesDao(eventPushPreferencesDaoConfig, this);
        tenantPushPreferencesDao = new TenantPushPreferencesDao(tenantPushPreferencesDaoConfig, this);
        queuedRequestDao = new QueuedRequestDao(queuedRequestDaoConfig, this);
        userRoleDao = new UserRoleDao(userRoleDaoConfig, this);
        widgetDao = new WidgetDao(widgetDaoConfig, this);
        dashboardWidgetItemDao = new DashboardWidgetItemDao(dashboardWidgetItemDaoConfig, this);
        customListDefinitionDao = new CustomListDefinitionDao(customListDefinitionDaoConfig, this);
        customListItemDao = new CustomListItemDao(customListItemDaoConfig, this);
        customListItemTagDao = new CustomListItemTagDao(customListItemTagDaoConfig, this);
        eventItemTypeDao = new EventItemTypeDao(eventItemTypeDaoConfig, this);
        eventTerminologyDao = new EventTerminologyDao(eventTerminologyDaoConfig, this);

        // Registration maps each entity class to its DAO in the base class. This is how
        // session-level calls such as insert(entity) or load(Class, key) find the right DAO. An
        // entity type left out here would still work through its getter, but greenDAO's getDao
        // lookup would throw when such an entity is passed to those generic methods. Registration
        // runs last so that every DAO registered is already fully constructed.
        registerDao(Tenant.class, tenantDao);
        registerDao(Event.class, eventDao);
        registerDao(Session.class, sessionDao);
        registerDao(Appointment.class, appointmentDao);
        registerDao(Exhibitor.class, exhibitorDao);
        registerDao(Speaker.class, speakerDao);
        registerDao(SessionSpeaker.class, sessionSpeakerDao);
        registerDao(Alert.class, alertDao);
        registerDao(TenantAlert.class, tenantAlertDao);
        registerDao(Beacon.class, beaconDao);
        registerDao(BeaconMessage.class, beaconMessageDao);
        registerDao(Handout.class, handoutDao);
        registerDao(Floorplan.class, floorplanDao);
        registerDao(Information.class, informationDao);
        registerDao(NavMenuItem.class, navMenuItemDao);
        registerDao(ExhibitorBooth.class, exhibitorBoothDao);
        registerDao(TagGroup.class, tagGroupDao);
        registerDao(Tag.class, tagDao);
        registerDao(SessionTag.class, sessionTagDao);
        registerDao(ExhibitorTag.class, exhibitorTagDao);
        registerDao(SpeakerTag.class, speakerTagDao);
        registerDao(UserProfile.class, userProfileDao);
        registerDao(SocialProfile.class, socialProfileDao);
        registerDao(TenantSocialProfile.class, tenantSocialProfileDao);
        registerDao(ExternalIdentityProvider.class, externalIdentityProviderDao);
        registerDao(UserExternalIdentity.class, userExternalIdentityDao);
        registerDao(SocialExternalIdentity.class, socialExternalIdentityDao);
        registerDao(SocialParticipation.class, socialParticipationDao);
        registerDao(MutedUser.class, mutedUserDao);
        registerDao(FavoritePerson.class, favoritePersonDao);
        registerDao(SelectedTenant.class, selectedTenantDao);
        registerDao(TimelinePost.class, timelinePostDao);
        registerDao(TimelineComment.class, timelineCommentDao);
        registerDao(TimelineLike.class, timelineLikeDao);
        registerDao(TimelineSnapshot.class, timelineSnapshotDao);
        registerDao(TimelineSnapshotPost.class, timelineSnapshotPostDao);
        registerDao(TimelineSnapshotComment.class, timelineSnapshotCommentDao);
        registerDao(TimelineSnapshotLike.class, timelineSnapshotLikeDao);
        registerDao(EventItemLike.class, eventItemLikeDao);
        registerDao(Message.class, messageDao);
        registerDao(DashboardItem.class, dashboardItemDao);
        registerDao(TenantNavMenuItem.class, tenantNavMenuItemDao);
        registerDao(TenantNavMenuItemGroup.class, tenantNavMenuItemGroupDao);
        registerDao(EventPushPreferences.class, eventPushPreferencesDao);
        registerDao(TenantPushPreferences.class, tenantPushPreferencesDao);
        registerDao(QueuedRequest.class, queuedRequestDao);
        registerDao(UserRole.class, userRoleDao);
        registerDao(Widget.class, widgetDao);
        registerDao(DashboardWidgetItem.class, dashboardWidgetItemDao);
        registerDao(CustomListDefinition.class, customListDefinitionDao);
        registerDao(CustomListItem.class, customListItemDao);
        registerDao(CustomListItemTag.class, customListItemTagDao);
        registerDao(EventItemType.class, eventItemTypeDao);
        registerDao(EventTerminology.class, eventTerminologyDao);
    }
    
    /**
     * Empties the identity scope of every config, so the next load of a previously cached key
     * builds a new object from the database row instead of returning the cached one. Objects
     * callers already hold keep their in-memory state but are no longer the instances the cache
     * hands out. No rows are read or written. Only configs listed here are cleared, so each new
     * entity type needs its own line.
     */
    public void clear() {
        // Each call goes through getIdentityScope() at the time clear() runs. The scope emptied is
        // therefore whichever scope the config holds then, the one initialized in the constructor.
        tenantDaoConfig.getIdentityScope().clear();
        eventDaoConfig.getIdentityScope().clear();
        sessionDaoConfig.getIdentityScope().clear();
        appointmentDaoConfig.getIdentityScope().clear();
        exhibitorDaoConfig.getIdentityScope().clear();
        speakerDaoConfig.getIdentityScope().clear();
        sessionSpeakerDaoConfig.getIdentityScope().clear();
        alertDaoConfig.getIdentityScope().clear();
        tenantAlertDaoConfig.getIdentityScope().clear();
        beaconDaoConfig.getIdentityScope().clear();
        beaconMessageDaoConfig.getIdentityScope().clear();
        handoutDaoConfig.getIdentityScope().clear();
        floorplanDaoConfig.getIdentityScope().clear();
        informationDaoConfig.getIdentityScope().clear();
        navMenuItemDaoConfig.getIdentityScope().clear();
        exhibitorBoothDaoConfig.getIdentityScope().clear();
        tagGroupDaoConfig.getIdentityScope().clear();
        tagDaoConfig.getIdentityScope().clear();
        sessionTagDaoConfig.getIdentityScope().clear();
        exhibitorTagDaoConfig.getIdentityScope().clear();
        speakerTagDaoConfig.getIdentityScope().clear();
        userProfileDaoConfig.getIdentityScope().clear();
        socialProfileDaoConfig.getIdentityScope().clear();
        tenantSocialProfileDaoConfig.getIdentityScope().clear();
        externalIdentityProviderDaoConfig.getIdentityScope().clear();
        userExternalIdentityDaoConfig.getIdentityScope().clear();
        socialExternalIdentityDaoConfig.getIdentityScope().clear();
        socialParticipationDaoConfig.getIdentityScope().clear();
        mutedUserDaoConfig.getIdentityScope().clear();
        favoritePersonDaoConfig.getIdentityScope().clear();
        selectedTenantDaoConfig.getIdentityScope().clear();
        timelinePostDaoConfig.getIdentityScope().clear();
        timelineCommentDaoConfig.getIdentityScope().clear();
        timelineLikeDaoConfig.getIdentityScope().clear();
        timelineSnapshotDaoConfig.getIdentityScope().clear();
        timelineSnapshotPostDaoConfig.getIdentityScope().clear();
        timelineSnapshotCommentDaoConfig.getIdentityScope().clear();
        timelineSnapshotLikeDaoConfig.getIdentityScope().clear();
        eventItemLikeDaoConfig.getIdentityScope().clear();
        messageDaoConfig.getIdentityScope().clear();
        dashboardItemDaoConfig.getIdentityScope().clear();
        tenantNavMenuItemDaoConfig.getIdentityScope().clear();
        tenantNavMenuItemGroupDaoConfig.getIdentityScope().clear();
        eventPushPreferencesDaoConfig.getIdentityScope().clear();
        tenantPushPreferencesDaoConfig.getIdentityScope().clear();
        queuedRequestDaoConfig.getIdentityScope().clear();
        userRoleDaoConfig.getIdentityScope().clear();
        widgetDaoConfig.getIdentityScope().clear();
        dashboardWidgetItemDaoConfig.getIdentityScope().clear();
        customListDefinitionDaoConfig.getIdentityScope().clear();
        customListItemDaoConfig.getIdentityScope().clear();
        customListItemTagDaoConfig.getIdentityScope().clear();
        eventItemTypeDaoConfig.getIdentityScope().clear();
        eventTerminologyDaoConfig.getIdentityScope().clear();
    }

    /**
     * Returns the DAO built in the constructor. It is the same object registered for Tenant, so
     * queries through it and session-level calls on Tenant entities share one identity scope.
     */
    public TenantDao getTenantDao() {
        return tenantDao;
    }

    /**
     * Like every getter here, this only reads a final field assigned with new in the constructor.
     * It is cheap to call repeatedly and never returns null once construction has finished.
     */
    public EventDao getEventDao() {
        return eventDao;
    }

    /**
     * This SessionDao is the DAO registered for the Session entity class, which is a different
     * type from this DaoSession class.
     */
    public SessionDao getSessionDao() {
        return sessionDao;
    }

    public AppointmentDao getAppointmentDao() {
        return appointmentDao;
    }

    public ExhibitorDao getExhibitorDao() {
        return exhibitorDao;
    }

    public SpeakerDao getSpeakerDao() {
        return speakerDao;
    }

    public SessionSpeakerDao getSessionSpeakerDao() {
        return sessionSpeakerDao;
    }

    public AlertDao getAlertDao() {
        return alertDao;
    }

    public TenantAlertDao getTenantAlertDao() {
        return tenantAlertDao;
    }

    public BeaconDao getBeaconDao() {
        return beaconDao;
    }

    public BeaconMessageDao getBeaconMessageDao() {
        return beaconMessageDao;
    }

    public HandoutDao getHandoutDao() {
        return handoutDao;
    }

    public FloorplanDao getFloorplanDao() {
        return floorplanDao;
    }

    public InformationDao getInformationDao() {
        return informationDao;
    }

    public NavMenuItemDao getNavMenuItemDao() {
        return navMenuItemDao;
    }

    public ExhibitorBoothDao getExhibitorBoothDao() {
        return exhibitorBoothDao;
    }

    public TagGroupDao getTagGroupDao() {
        return tagGroupDao;
    }

    /**
     * Entities loaded through this DAO are cached by key in tagDaoConfig's scope until clear()
     * runs. Two loads of the same key between clears therefore return the same object.
     */
    public TagDao getTagDao() {
        return tagDao;
    }

    public SessionTagDao getSessionTagDao() {
        return sessionTagDao;
    }

    public ExhibitorTagDao getExhibitorTagDao() {
        return exhibitorTagDao;
    }

    public SpeakerTagDao getSpeakerTagDao() {
        return speakerTagDao;
    }

    public UserProfileDao getUserProfileDao() {
        return userProfileDao;
    }

    public SocialProfileDao getSocialProfileDao() {
        return socialProfileDao;
    }

    public TenantSocialProfileDao getTenantSocialProfileDao() {
        return tenantSocialProfileDao;
    }

    public ExternalIdentityProviderDao getExternalIdentityProviderDao() {
        return externalIdentityProviderDao;
    }

    public UserExternalIdentityDao getUserExternalIdentityDao() {
        return userExternalIdentityDao;
    }

    public SocialExternalIdentityDao getSocialExternalIdentityDao() {
        return socialExternalIdentityDao;
    }

    public SocialParticipationDao getSocialParticipationDao() {
        return socialParticipationDao;
    }

    public MutedUserDao getMutedUserDao() {
        return mutedUserDao;
    }

    public FavoritePersonDao getFavoritePersonDao() {
        return favoritePersonDao;
    }

    public SelectedTenantDao getSelectedTenantDao() {
        return selectedTenantDao;
    }

    public TimelinePostDao getTimelinePostDao() {
        return timelinePostDao;
    }

    public TimelineCommentDao getTimelineCommentDao() {
        return timelineCommentDao;
    }

    public TimelineLikeDao getTimelineLikeDao() {
        return timelineLikeDao;
    }

    public TimelineSnapshotDao getTimelineSnapshotDao() {
        return timelineSnapshotDao;
    }

    public TimelineSnapshotPostDao getTimelineSnapshotPostDao() {
        return timelineSnapshotPostDao;
    }

    public TimelineSnapshotCommentDao getTimelineSnapshotCommentDao() {
        return timelineSnapshotCommentDao;
    }

    public TimelineSnapshotLikeDao getTimelineSnapshotLikeDao() {
        return timelineSnapshotLikeDao;
    }

    public EventItemLikeDao getEventItemLikeDao() {
        return eventItemLikeDao;
    }

    /**
     * The returned DAO is shared by every caller of this session. Anything done to its cache
     * through it, such as detaching an entity, is seen by all other users of the same session.
     */
    public MessageDao getMessageDao() {
        return messageDao;
    }

    public DashboardItemDao getDashboardItemDao() {
        return dashboardItemDao;
    }

    public TenantNavMenuItemDao getTenantNavMenuItemDao() {
        return tenantNavMenuItemDao;
    }

    public TenantNavMenuItemGroupDao getTenantNavMenuItemGroupDao() {
        return tenantNavMenuItemGroupDao;
    }

    public EventPushPreferencesDao getEventPushPreferencesDao() {
        return eventPushPreferencesDao;
    }

    public TenantPushPreferencesDao getTenantPushPreferencesDao() {
        return tenantPushPreferencesDao;
    }

    /**
     * Objects fetched here belong to this session's cache. A second DaoSession built from the same
     * config map has its own QueuedRequestDao with a separate scope, so an object loaded through
     * one session is never the cached instance in the other.
     */
    public QueuedRequestDao getQueuedRequestDao() {
        return queuedRequestDao;
    }

    public UserRoleDao getUserRoleDao() {
        return userRoleDao;
    }

    public WidgetDao getWidgetDao() {
        return widgetDao;
    }

    public DashboardWidgetItemDao getDashboardWidgetItemDao() {
        return dashboardWidgetItemDao;
    }

    public CustomListDefinitionDao getCustomListDefinitionDao() {
        return customListDefinitionDao;
    }

    public CustomListItemDao getCustomListItemDao() {
        return customListItemDao;
    }

    public CustomListItemTagDao getCustomListItemTagDao() {
        return customListItemTagDao;
    }

    public EventItemTypeDao getEventItemTypeDao() {
        return eventItemTypeDao;
    }

    /**
     * Last of the getters. Its config is also the last one cloned, constructed, registered and
     * cleared, matching the field order, which makes it easy to check that a new entity type has
     * been added at every step.
     */
    public EventTerminologyDao getEventTerminologyDao() {
        return eventTerminologyDao;
    }

}
