/*
 * Covers the message inbox from end to end. Polling stores new messages and posts one
 * notification, and the top badge counts the unread ones. The category screen summarises each
 * type, opening a category marks its messages read, and tapping a row opens its link in the in-app
 * browser. Lower-level tests feed raw response bodies to MessagePoller's static handler, call
 * MessageDao directly on a table built by hand, and post through NotificationHelper. The data
 * override adds one message to what the backend serves, so most UI tests first wait for the badge
 * to read 5.
 */
package com.obvovik.comcap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovik.comcap.View.MainActivity;
import com.obvovik.comcap.View.MessageActivity;
import com.obvovik.comcap.View.MessageNacActivity;
import com.obvovik.comcap.View.MyWebBrowserActivity;
import com.obvovik.comcap.config.AppConfig;
import com.obvovik.comcap.model.InboxMessage;
import com.obvovik.comcap.model.UserInfo;
import com.obvovik.comcap.net.MessageDao;
import com.obvovik.comcap.net.MessagePoller;
import com.obvovik.util.MessageDbHelper;
import com.obvovik.util.NotificationHelper;
import com.obvovik.util.StoragePaths;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

public class MessagesTest extends AppTestCase {
    /**
     * The extra message has id 7 and type 3. The %s receives the server URL, and createtime is in
     * epoch seconds.
     */
    private static final String URL_MESSAGE = "{\"id\":7,\"receiveid\":1001,\"createid\":1,\"title\":\"待办：审批合同\","
            + "\"content\":\"请<b>今天</b>审批\",\"msgurl\":\"%scompany?id=7\",\"msgtype\":3,\"msggroup\":0,"
            + "\"createtime\":1765003600,\"msglevel\":0,\"source\":\"系统\"}";

    @Override
    protected void data(JSONObject data) throws Exception {
        // String.format puts AppConfig.serverUrl in front of company?id=7, which the browser test
        // later expects with extra query parameters appended.
        data.getJSONArray("messages").put(new JSONObject(String.format(URL_MESSAGE, AppConfig.serverUrl)));
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * String.valueOf turns a missing extra into the text "null" instead of throwing, so a missing
     * title or text fails the equality check with a readable message.
     */
    private static String text(Notification notification, String key) {
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    /**
     * Polls until the badge is both visible and shows exactly count, so a hidden badge with
     * matching text does not pass.
     */
    private static void waitForBadge(Activity main, final String count) throws Exception {
        final TextView badge = (TextView) main.findViewById(R.id.top_message_badge);
        waitFor("the badge " + count, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return badge.getVisibility() == View.VISIBLE && count.equals(badge.getText().toString());
            }
        });
    }

    /**
     * Asks the adapter for a fresh row with no view to recycle, so a row can be read whether or
     * not the ListView has laid out that position.
     */
    private static View row(Activity activity, int listId, int position) {
        ListView list = (ListView) activity.findViewById(listId);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Returns null for a hidden view, which is why the expected tables below use null for fields a
     * row does not show.
     */
    private static String textOf(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Converts epoch seconds to milliseconds (1765003600 becomes 1765003600000) and formats the
     * result as month/day in the default time zone.
     */
    private static String day(long seconds) {
        return new SimpleDateFormat("MM/dd").format(new Date(seconds * 1000));
    }

    /**
     * Waiting for a badge of 5 ensures all messages are stored before the top message button opens
     * the categories screen.
     */
    private MessageNacActivity openCategories() throws Exception {
        MainActivity main = signIn();
        waitForBadge(main, "5");
        main.findViewById(R.id.btnTopMessage).performClick();
        return next(MessageNacActivity.class);
    }

    @Test
    public void newMessagesAreStoredOnceNotifiedAndCountedOnTheBadge() throws Exception {
        MainActivity main = signIn();
        waitForBadge(main, "5");
        // The poll logged with count=0 comes after the one that stored five messages, so
        // notifications are complete before they are checked.
        waitFor("a poll after the stored messages", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return backend.logged("/message/index ok zhangsan count=0");
            }
        });
        assertTrue(backend.logged("/message/index ok zhangsan count=5"));
        List<Notification> posted = notifications().getAllNotifications();
        // Five new messages yield a single auto-cancelling notification with a fixed title,
        // carrying the extra message's content with its HTML tags left in.
        assertEquals(1, posted.size());
        assertEquals("咖咖执行力", text(posted.get(0), Notification.EXTRA_TITLE));
        assertEquals("请<b>今天</b>审批", text(posted.get(0), Notification.EXTRA_TEXT));
        assertTrue((posted.get(0).flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    @Test
    public void categoriesShowTheirUnreadCountsLatestTitlesAndDates() throws Exception {
        MessageNacActivity categories = openCategories();
        // The columns are title, unread count, latest title and date. Categories without messages
        // show placeholder text with count and date hidden. The counts 3 + 1 + 1 add up to the
        // badge's 5, and the task row's latest title and date come from the extra message.
        String[][] expected = {{"日报", null, "暂无新消息", null}, {"任务", "3", "待办：审批合同", day(1765003600)},
                {"项目", null, "暂无新消息", null}, {"时间服务", "1", "会议通知", day(1765000600)},
                {"咖咖执行力团队", "1", "欢迎使用", day(1765000000)}};
        int[] ids = {R.id.message_nav_title, R.id.message_nav_num, R.id.message_nav_content, R.id.message_nav_date};
        for (int i = 0; i < expected.length; i++) {
            View row = row(categories, R.id.msg_nav_list, i);
            for (int j = 0; j < ids.length; j++) {
                // The failure message names the category and the column index, so a mismatch
                // points to one cell.
                assertEquals(expected[i][0] + " " + j, expected[i][j], textOf(row, ids[j]));
            }
        }
    }

    @Test
    public void aCategoryListsItsMessagesNewestFirstAndOpeningMarksThemRead() throws Exception {
        MessageNacActivity categories = openCategories();
        ListView nav = (ListView) categories.findViewById(R.id.msg_nav_list);
        // Position 1 is the task category, which holds the type-3 messages.
        nav.performItemClick(row(categories, R.id.msg_nav_list, 1), 1, 1);
        MessageActivity tasks = next(MessageActivity.class);
        ListView list = (ListView) tasks.findViewById(R.id.messagelist);
        // Messages are listed newest first, with the extra message on top and its content shown
        // with the HTML tags stripped.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("待办：审批合同", textOf(row(tasks, R.id.messagelist, 0), R.id.message_title));
        assertEquals("请今天审批", textOf(row(tasks, R.id.messagelist, 0), R.id.message_content));
        assertEquals("待办：填写周报", textOf(row(tasks, R.id.messagelist, 1), R.id.message_title));
        assertEquals("待办：审批报销单", textOf(row(tasks, R.id.messagelist, 2), R.id.message_title));
        // Opening the category marks its three messages read, so the badge drops from 5 to 2 and
        // the store reports no unread type-3 messages.
        waitForBadge(AppConfig.mainActivity, "2");
        assertEquals(0, MessageDao.getInstance(app()).getUnreadCountByType(3));

        list.performItemClick(row(tasks, R.id.messagelist, 0), 0, 0);
        // Tapping a message starts the in-app browser with the message URL plus isapp=true and the
        // account as query parameters.
        Intent page = nextStarted();
        assertEquals(MyWebBrowserActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(AppConfig.serverUrl + "company?id=7&isapp=true&accountno=zhangsan", page.getStringExtra("url"));
    }

    @Test
    public void pollerBroadcastsParsedListsAndSkipsBadEntries() throws Exception {
        // The poller is constructed before its static handler is used. The bodies are then handed
        // straight to that handler as message objects with what set to 0.
        new MessagePoller(app());
        // Three cases: a 401 error, a single object as ResponseData, and an array with a bare
        // number between two objects.
        String[] bodies = {"{\"Status\":401,\"Message\":\"unauthorized\"}",
                "{\"Status\":200,\"ResponseData\":{\"id\":8,\"title\":null,\"msgtype\":3,\"createtime\":1765000000}}",
                "{\"Status\":200,\"ResponseData\":[{\"id\":1,\"content\":\"a\"},5,{\"id\":2,\"msgurl\":\"u\"}]}"};
        for (String body : bodies) {
            MessagePoller.handler.handleMessage(Message.obtain(null, 0, body));
        }
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // Every body produces a broadcast, and the error one carries an empty list. The single
        // object is wrapped in a one-element list, its null title stays null, and a createtime of
        // 1765000000 seconds becomes 1765000000000 ms.
        assertEquals(3, sent.size());
        assertEquals(0, ((Object[]) sent.get(0).getSerializableExtra("list")).length);
        Object[] single = (Object[]) sent.get(1).getSerializableExtra("list");
        assertEquals(1, single.length);
        InboxMessage wrapped = (InboxMessage) single[0];
        assertEquals(8, wrapped.messageId);
        assertNull(wrapped.title);
        assertEquals(1765000000000L, wrapped.createTime.getTime());
        // The number 5 in the array is skipped, leaving the two objects, and the second keeps id 2
        // and url "u".
        Object[] list = (Object[]) sent.get(2).getSerializableExtra("list");
        assertEquals(2, list.length);
        assertEquals(2, ((InboxMessage) list[1]).messageId);
        assertEquals("u", ((InboxMessage) list[1]).url);
    }

    /**
     * Builds a message with a null title and a fixed time, so the store tests vary only id and
     * type.
     */
    private static InboxMessage message(int id, int type) {
        InboxMessage message = new InboxMessage();
        message.messageId = id;
        message.msgType = type;
        message.title = null;
        message.createTime = new Date(1765000000000L);
        return message;
    }

    @Test
    public void storeKeepsEachMessageOnceAndMarksReadUpToAnIdWithinItsType() throws Exception {
        // The store is prepared by hand for account zhangsan (user info, directories and message
        // table), so no sign-in or poll touches it.
        AppConfig.userInfo = new UserInfo();
        AppConfig.userInfo.account = "zhangsan";
        StoragePaths.getInstance(app()).createUserDirectories("zhangsan");
        MessageDbHelper.createMessageTable(app(), "zhangsan");
        MessageDao store = MessageDao.getInstance(app());
        // An empty table reports 0 as the highest id.
        assertEquals(0, store.getMaxMsgId());
        assertTrue(store.insertIfAbsent(message(2, 3)));
        // Inserting id 2 a second time returns false and adds nothing.
        assertFalse(store.insertIfAbsent(message(2, 3)));
        for (int[] m : new int[][]{{9, 1}, {5, 3}, {7, 3}}) {
            assertTrue(store.insertIfAbsent(message(m[0], m[1])));
        }
        // The highest id is taken across all types: id 9 of type 1 beats id 7 of type 3.
        assertEquals(9, store.getMaxMsgId());
        // A null title comes back from the store as an empty string. Here get(0) is id 7, the
        // newest of type 3.
        assertEquals("", store.queryByType(3).get(0).title);
        // markRead(5, 3) marks the type-3 messages with id up to 5 as read, which are ids 2 and 5,
        // leaving 7 unread. Type 1's id 9 is untouched, so the counts are 1, 1 and 2 in total.
        store.markRead(5, 3);
        assertEquals(1, store.getUnreadCountByType(3));
        assertEquals(1, store.getUnreadCountByType(1));
        assertEquals(2, store.getUnreadCount());
        assertEquals(7, store.queryByType(3).get(0).messageId);
        assertFalse(store.queryByType(3).get(0).read);
        assertTrue(store.queryByType(3).get(1).read);
    }

    @Test
    public void notificationsShareAnIdPerTitleBeforeTheColonAndCountRepeats() throws Exception {
        // The id depends only on the part of the title before the first colon. So "任务" and
        // "任务:1:2" share an id and "日报:1" gets another.
        assertEquals(NotificationHelper.getNotificationId("任务"), NotificationHelper.getNotificationId("任务:1:2"));
        assertTrue(NotificationHelper.getNotificationId("任务") != NotificationHelper.getNotificationId("日报:1"));
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (String[] n : new String[][]{{"任务:1", "first"}, {"日报", "other"}, {"任务:2", "second"}}) {
            NotificationHelper.showNotification(app(), manager, n[0], n[1], R.mipmap.logo_48x48, R.mipmap.logo_120x120,
                    MainActivity.class.getName());
        }
        // Three posts under two ids leave two notifications. The second task post replaces the
        // first and gets the repeat count [2] as a prefix, while the single daily-report post has
        // none.
        assertEquals(2, notifications().getAllNotifications().size());
        assertEquals("[2]second", text(notifications().getNotification(NotificationHelper.getNotificationId("任务")), Notification.EXTRA_TEXT));
        assertEquals("other", text(notifications().getNotification(NotificationHelper.getNotificationId("日报")), Notification.EXTRA_TEXT));
    }
}
