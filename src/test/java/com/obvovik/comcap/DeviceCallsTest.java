/*
 * Drives the bridge calls that reach device features through a WebBrowserActivity opened from the
 * login screen's register button. Each test calls the page's bridge object directly with a unique
 * callback id, then waits for the web view's last loaded URL to carry the answer for that id and
 * compares the error and result text. Device values, picked and shot pictures, a local image
 * server and in-memory calendar providers stand in for the phone's own sources, and the tests
 * check what the app wrote there.
 */
package com.obvovik.comcap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.obvovik.util.ImageUtils;
import com.obvovik.util.Md5Utils;
import com.obvovik.util.StoragePaths;
import com.obvovik.zuijsapi.JsBridge;
import com.obvovik.zuijsapi.WebBrowserActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Native graphics makes Bitmap compress and decode work on real pixel data, which png and size
 * depend on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceCallsTest extends AppTestCase {
    /**
     * Makes callback ids unique within a test, so an answer cannot be mistaken for an earlier one.
     */
    private int calls;

    /**
     * The register button is the shown way to reach a WebBrowserActivity with the bridge attached.
     */
    private WebBrowserActivity page() throws Exception {
        loginScreen().findViewById(R.id.register).performClick();
        return next(WebBrowserActivity.class);
    }

    /** Makes the call as the page does; returns the callback id. */
    private String ask(WebBrowserActivity page, String name, String arg) {
        ((JsBridge) webOf(page).getJavascriptInterface("XYJSBridgeANDROID")).callHandler(name, arg, name + ++calls);
        return name + calls;
    }

    /** Waits for the answer to the call and returns its "error,result". */
    private static String answer(WebBrowserActivity page, String id) throws Exception {
        String prefix = "javascript:XYJSBridge.callback(\"" + id + "\",";
        // Only the last loaded URL is checked, so the answer must be awaited before a later script
        // replaces it.
        waitFor("the answer to " + id, () -> String.valueOf(webOf(page).getLastLoadedUrl()).startsWith(prefix));
        String url = webOf(page).getLastLoadedUrl();
        // Strips the prefix and the closing parenthesis, e.g.
        // javascript:XYJSBridge.callback("udid1",null,"x") gives null,"x".
        return url.substring(prefix.length(), url.length() - 1);
    }

    private String call(WebBrowserActivity page, String name, String arg) throws Exception {
        return answer(page, ask(page, name, arg));
    }

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank bitmap of the given size, compressed losslessly so the decoded size matches
        // exactly.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static String size(byte[] image) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    /** The size of the picture a takephoto answer carries. */
    private static String size(String answer) throws Exception {
        // The answer is "error,result"; in brackets it parses as a two-element JSON array whose
        // second item is the Base64 picture.
        return size(Base64.decode(new JSONArray("[" + answer + "]").getString(1), Base64.DEFAULT));
    }

    @Test
    public void deviceCallsAnswerTheDevicesValues() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Sets each source the four calls read: the secure Android id, the line number and an LTE
        // mobile network.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("13800138000");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, true));
        WebBrowserActivity page = page();
        // The expected udid is the name-based UUID of the id's bytes.
        assertEquals("null,\"" + UUID.nameUUIDFromBytes("a1b2c3d4".getBytes()) + "\"", call(page, "udid", ""));
        assertEquals("null,\"13800138000\"", call(page, "mobile", ""));
        // An LTE mobile connection is expected to be reported as WWAN_4G.
        assertEquals("null,\"WWAN_4G\"", call(page, "netstat", ""));
        assertEquals("null,\"TT v1.0.0\"", call(page, "version", ""));
    }

    @Test
    public void takephotoAnswersThePickedOrShotPictureAsBase64() throws Exception {
        WebBrowserActivity page = page();
        ShadowContentResolver resolver = shadowOf(page.getContentResolver());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The picker result points at this URI, so the app reads the 80x60 PNG from the content
        // resolver.
        resolver.registerInputStream(picked, new ByteArrayInputStream(png(80, 60)));
        String id = ask(page, "takephoto", "{\"type\":\"selectphoto\"}");
        Intent request = nextStarted();
        assertEquals(Intent.ACTION_PICK, request.getAction());
        shadowOf(page).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("80x60", size(answer(page, id)));

        id = ask(page, "takephoto", "{\"type\":\"singleshot\"}");
        request = nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
        shadowOf(page).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888)));
        assertEquals("32x24", size(answer(page, id)));

        id = ask(page, "takephoto", "{\"type\":\"photo\"}");
        request = nextStarted();
        // For "photo" the camera writes to the URI the app put in EXTRA_OUTPUT; the test supplies
        // a 1280x960 PNG there, and the answer of 640x480 shows the picture is scaled to half on
        // each side in this case.
        resolver.registerInputStream(request.getParcelableExtra(MediaStore.EXTRA_OUTPUT), new ByteArrayInputStream(png(1280, 960)));
        shadowOf(page).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals("640x480", size(answer(page, id)));
    }

    @Test
    public void savedImagesLandInTheGallery() throws Exception {
        // Port 0 lets the system pick a free port, read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        final byte[] png = png(50, 40);
        final AtomicInteger requests = new AtomicInteger();
        server.createContext("/pic.png", exchange -> {
            // The first answer is not a picture: nothing is saved and nothing is cached.
            byte[] body = requests.incrementAndGet() == 1 ? "busy".getBytes() : png;
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        WebBrowserActivity page = page();
        String url = "http://localhost:" + server.getAddress().getPort() + "/pic.png";
        try {
            // A data URL is decoded and saved without any download.
            assertEquals("null,\"save ok\"", call(page, "saveToPhotoLibrary",
                    "{\"image\":\"data:image/png;base64," + Base64.encodeToString(png(20, 10), Base64.NO_WRAP) + "\"}"));
            ask(page, "saveToPhotoLibrary", "{\"image\":\"" + url + "\"}");
            // The first request gets the non-picture body; the test waits for it and then gives
            // the app time to finish that failed attempt before asking again.
            waitFor("the first download", () -> requests.get() == 1);
            Thread.sleep(500);
            // The second request gets the 50x40 PNG, so this save is expected to succeed.
            assertEquals("null,\"save ok\"", call(page, "saveToPhotoLibrary", "{\"image\":\"" + url + "\"}"));
        } finally {
            server.stop(0);
        }
        // Decoding the cached picture leaves no file open.
        String cached = StoragePaths.getInstance(page).getCacheImagePath(Md5Utils.md5(url));
        // Counts the process's open file descriptors before decoding the cached file twenty times;
        // a slack of ten allows for unrelated descriptors.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            assertEquals(50, ImageUtils.decodeFile(cached).getWidth());
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
        // A sorted set of picture sizes; only the data URL picture and the second download are
        // expected, not the busy answer.
        Set<String> saved = new TreeSet<>();
        for (File file : new File(Environment.getExternalStorageDirectory(), "ttphoto").listFiles()) {
            saved.add(size(Files.readAllBytes(file.toPath())));
        }
        assertEquals("[20x10, 50x40]", saved.toString());
        // Two inserts into the content resolver, one per saved picture; the second is checked to
        // go to the external images collection.
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(page.getContentResolver()).getInsertStatements();
        assertEquals(2, inserts.size());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(1).getUri());
    }

    /**
     * An in-memory calendar provider whose table is the URI's first path segment, e.g. .../events
     * maps to the events table. The only calendar has id 3, so every added event gets calendar_id
     * 3.
     */
    public static class Calendars extends ContentProvider {
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("create table calendars(_id integer primary key)");
            db.execSQL("insert into calendars values(3)");
            db.execSQL("create table events(_id integer primary key, calendar_id, title, description, dtstart, dtend, eventTimezone)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update(uri.getPathSegments().get(0), values, selection, args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete(uri.getPathSegments().get(0), selection, args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        String rows() {
            // Joins the events ordered by _id into "calendar title description start end" rows
            // separated by ";".
            return DatabaseUtils.stringForQuery(db, "select group_concat(r, ';') from (select calendar_id || ' ' || title || ' '"
                    + " || description || ' ' || dtstart || ' ' || dtend r from events order by _id)", null);
        }
    }

    /**
     * Builds the bridge argument {"data":{"type":..,"title":..,"description":..,"time":..}}.
     */
    private static String event(int type, String title, String description, long time) throws Exception {
        return new JSONObject().put("data", new JSONObject().put("type", type).put("title", title)
                .put("description", description).put("time", time)).toString();
    }

    @Test
    public void calendarCallsAddAndUpdateOrDeleteTheEventsWithTheirTitle() throws Exception {
        Calendars calendar = Robolectric.setupContentProvider(Calendars.class, CalendarContract.AUTHORITY);
        WebBrowserActivity page = page();
        assertEquals("null,\"ok\"", call(page, "operateCalendar", event(1, "周会", "三楼", 1700000000000L)));
        call(page, "operateCalendar", event(1, "晨会", "一楼", 1700000600000L));
        // Type 1 adds an event whose start and end are both the given time.
        assertEquals("3 周会 三楼 1700000000000 1700000000000;3 晨会 一楼 1700000600000 1700000600000", calendar.rows());
        // Type 2 changes the event with the same title: 周会 moves to 五楼 and to the new time while
        // 晨会 is left alone.
        call(page, "operateCalendar", event(2, "周会", "五楼", 1700003600000L));
        assertEquals("3 周会 五楼 1700003600000 1700003600000;3 晨会 一楼 1700000600000 1700000600000", calendar.rows());
        // Type 3 deletes by title alone; the empty description and zero time are not used in the
        // match.
        call(page, "operateCalendar", event(3, "周会", "", 0));
        assertEquals("3 晨会 一楼 1700000600000 1700000600000", calendar.rows());

        // Registering another provider under the same authority replaces the first one for the
        // rest of the test.
        Robolectric.setupContentProvider(Refusing.class, CalendarContract.AUTHORITY);
        String refused = call(page, "operateCalendar", event(1, "周会", "三楼", 1700000000000L));
        // A refused query reaches the page as a quoted error beginning with the exception class
        // and a null result.
        assertTrue(refused, refused.startsWith("\"java.lang.SecurityException") && refused.endsWith(",null"));
    }

    /** A calendar that the user has not let the app read. */
    public static class Refusing extends Calendars {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            throw new SecurityException("Permission Denial: requires android.permission.READ_CALENDAR");
        }
    }
}
