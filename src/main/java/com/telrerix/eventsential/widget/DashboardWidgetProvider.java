/*
 * Builds the RemoteViews for each home screen widget from the local greenDAO store. The Widget
 * record for the widget id names an organization. Three badge counts are worked out: events with
 * unread items, unseen announcements, and conversations with unread messages. Each count is shown
 * only if the organization's nav menu has the matching item, and it takes that item's name as its
 * label. Every clickable area gets a PendingIntent to the launch activity, with its own request
 * code. buildRemoteViews is public and static, so other code can rebuild a widget without going
 * through onUpdate.
 */
package com.telrerix.eventsential.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.telrerix.eventsential.ApplicationManager;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.greendao.Alert;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.Message;
import com.telrerix.eventsential.greendao.Tenant;
import com.telrerix.eventsential.greendao.TenantNavMenuItem;
import com.telrerix.eventsential.greendao.Widget;
import com.telrerix.eventsential.greendao.dao.AlertDao;
import com.telrerix.eventsential.greendao.dao.DaoSession;
import com.telrerix.eventsential.greendao.dao.EventDao;
import com.telrerix.eventsential.greendao.dao.MessageDao;
import com.telrerix.eventsential.greendao.dao.TenantAlertDao;
import com.telrerix.eventsential.greendao.dao.TenantNavMenuItemDao;
import com.telrerix.eventsential.model.Conversation;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Home screen widget with the dashboard of the organization its Widget record names: the
 * organization's name and, under the names of its own menu items, the badge counts the org menu
 * shows for events, announcements and conversations. A tap opens the app at that organization
 * (and menu item).
 */
public class DashboardWidgetProvider extends AppWidgetProvider {

    /**
     * Below this width (dp) the widget shows the counts without their labels.
     */
    private static final int MIN_WIDTH_FOR_LABELS = 180;

    /**
     * The four arrays are parallel: index i gives one menu href, its row, its count view and its
     * label view.
     */
    private static final String[] HREFS = {"screen://events", "screen://announcements", "screen://conversations"};
    private static final int[] ITEM_IDS = {R.id.widgetEvents, R.id.widgetAnnouncements, R.id.widgetConversations};
    private static final int[] COUNT_IDS = {R.id.widgetEventsCount, R.id.widgetAnnouncementsCount, R.id.widgetConversationsCount};
    private static final int[] LABEL_IDS = {R.id.widgetEventsLabel, R.id.widgetAnnouncementsLabel, R.id.widgetConversationsLabel};

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // Each widget's minimum width decides whether labels fit; a missing option reads as 0.
            int minWidth = appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            appWidgetManager.updateAppWidget(appWidgetId, buildRemoteViews(context, minWidth, appWidgetId));
        }
    }

    public static RemoteViews buildRemoteViews(Context context, int minWidth, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_dashboard);
        DaoSession daoSession = ApplicationManager.getInstance().getDaoSession();

        Widget widget = daoSession.getWidgetDao().load((long) appWidgetId);
        Tenant org = widget != null && widget.getTenantId() != null ? daoSession.getTenantDao().load(widget.getTenantId()) : null;
        if (org == null) {
            // Not configured yet, or the organization is gone: the widget just opens the app.
            for (int itemId : ITEM_IDS) views.setViewVisibility(itemId, View.GONE);
            // The title alone is clickable and opens the app with no organization extras.
            views.setOnClickPendingIntent(R.id.widgetTitle, openApp(context, appWidgetId * 4, null, null));
            return views;
        }

        views.setTextViewText(R.id.widgetTitle, org.getName());
        // The title keeps its layout background when the organization has no branding colour.
        if (org.getBrandingColor() != null) views.setInt(R.id.widgetTitle, "setBackgroundColor", org.getBrandingColor());
        views.setOnClickPendingIntent(R.id.widgetTitle, openApp(context, appWidgetId * 4, org.getId(), null));

        long[] counts = {countEventsWithUnread(daoSession, org.getId()), countUnreadAnnouncements(daoSession, org.getId()), countConversationsWithUnread(org.getId())};
        // A width of 0, meaning unknown, shows labels. For example, widths of 250 or 180 show
        // them, and 120 hides them.
        boolean showLabels = minWidth == 0 || minWidth >= MIN_WIDTH_FOR_LABELS;
        for (int i = 0; i < HREFS.length; i++) {
            List<TenantNavMenuItem> menuItems = daoSession.getTenantNavMenuItemDao().queryBuilder()
                    .where(TenantNavMenuItemDao.Properties.TenantId.eq(org.getId()), TenantNavMenuItemDao.Properties.Href.eq(HREFS[i]))
                    .limit(1).list();
            // An item the organization's menu does not have is left out.
            if (menuItems.isEmpty()) {
                views.setViewVisibility(ITEM_IDS[i], View.GONE);
                continue;
            }
            views.setViewVisibility(ITEM_IDS[i], View.VISIBLE);
            // Counts show at most two digits, as in the org menu.
            views.setTextViewText(COUNT_IDS[i], String.valueOf(Math.min(counts[i], 99)));
            views.setTextViewText(LABEL_IDS[i], menuItems.get(0).getName());
            views.setViewVisibility(LABEL_IDS[i], showLabels ? View.VISIBLE : View.GONE);
            // Request codes come in blocks of four per widget. Widget 7 uses 28 for the title and
            // 29, 30 and 31 for its three items, so no two clickable areas share a code.
            views.setOnClickPendingIntent(ITEM_IDS[i], openApp(context, appWidgetId * 4 + i + 1, org.getId(), HREFS[i]));
        }
        return views;
    }

    /**
     * The app's launch intent, which AppLoaderActivity routes to the organization and menu item.
     * Each widget and item needs its own request code, or the pending intents would share extras.
     */
    private static PendingIntent openApp(Context context, int requestCode, Long tenantId, String selectedItemHref) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (tenantId != null) intent.putExtra("TenantID", tenantId);
        if (selectedItemHref != null) intent.putExtra("SelectedItemHref", selectedItemHref);
        // FLAG_UPDATE_CURRENT makes the intent for a request code take this call's extras, so a
        // changed organization or item is picked up.
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static long countUnreadAnnouncements(DaoSession daoSession, Long orgId) {
        return daoSession.getTenantAlertDao().queryBuilder()
                .where(TenantAlertDao.Properties.TenantId.eq(orgId), TenantAlertDao.Properties.IsActive.isNotNull(),
                        TenantAlertDao.Properties.IsActive.eq(true), TenantAlertDao.Properties.Seen.eq(false))
                .count();
    }

    private static long countConversationsWithUnread(Long orgId) {
        long count = 0;
        // A conversation counts once however many messages it has unread. For example,
        // conversations with 3, 0 and 1 unread give 2.
        for (Conversation conversation : ESAccountManager.getInstance().getConversationsForOrg(orgId)) {
            if (conversation.getUnreadMessageCount() > 0) count++;
        }
        return count;
    }

    /**
     * Events of the organization with an unseen announcement or an unread message.
     */
    private static long countEventsWithUnread(DaoSession daoSession, Long orgId) {
        // The organization's event ids, used to restrict the announcement and message queries
        // below.
        Set<Long> eventIds = new HashSet<Long>();
        for (Event event : daoSession.getEventDao().queryBuilder().where(EventDao.Properties.TenantId.eq(orgId)).list())
            eventIds.add(event.getId());

        // A set, so an event counts once even with several unseen announcements and unread
        // messages. For example, one event with 3 unseen announcements and 2 unread messages adds
        // 1.
        Set<Long> eventsWithUnread = new HashSet<Long>();
        for (Alert alert : daoSession.getAlertDao().queryBuilder()
                .where(AlertDao.Properties.EventId.in(eventIds), AlertDao.Properties.IsActive.isNotNull(), AlertDao.Properties.IsActive.eq(true), AlertDao.Properties.Seen.eq(false))
                .list())
            eventsWithUnread.add(alert.getEventId());
        for (Message message : daoSession.getMessageDao().queryBuilder()
                .where(MessageDao.Properties.EventId.in(eventIds), MessageDao.Properties.IsRead.eq(false))
                .list())
            eventsWithUnread.add(message.getEventId());
        return eventsWithUnread.size();
    }
}
