/*
 * Adds, updates and deletes events in the device calendar through CalendarContract's content
 * provider. Update and delete match events by exact title.
 */
package com.obvovik.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.TimeZone;

/**
 * 设备日历的日程操作
 */
public class CalendarHelper {

    /**
     * 在设备的第一个日历中添加日程；设备没有日历时返回null
     */
    public static Uri addEvent(Context context, String title, String description, long start, long end) {
        // Queries every calendar with no filter or sort order, and uses the first row returned,
        // whichever account it belongs to.
        Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID}, null, null, null);
        // The value stays -1 when the cursor is null or empty, and the check below then returns
        // null.
        long calendarId = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                calendarId = cursor.getLong(0);
            }
            cursor.close();
        }
        if (calendarId < 0) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DESCRIPTION, description);
        // start and end are stored as given; CalendarContract expects milliseconds since the
        // epoch.
        values.put(CalendarContract.Events.DTSTART, start);
        values.put(CalendarContract.Events.DTEND, end);
        // The provider requires an event time zone, and the device default is supplied.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        return context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
    }

    /**
     * 用values更新标题与values中标题相同的日程
     */
    public static int updateEventByTitle(Context context, ContentValues values) {
        // Every event whose title matches is updated, not just one, and the count of changed rows
        // is returned.
        return context.getContentResolver().update(CalendarContract.Events.CONTENT_URI, values,
                CalendarContract.Events.TITLE + "=?", new String[]{values.getAsString(CalendarContract.Events.TITLE)});
    }

    public static int deleteEventsByTitle(Context context, String title) {
        // All events with this exact title are removed, and the count is returned.
        return context.getContentResolver().delete(CalendarContract.Events.CONTENT_URI,
                CalendarContract.Events.TITLE + "=?", new String[]{title});
    }
}
