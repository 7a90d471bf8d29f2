/*
 * Robolectric tests drive the app's start and the auto-delete and push-registration code against a
 * local stub server and a seeded catalog database. The helpers share one flow. store writes a
 * catalog row plus its page files, and startServer binds the stub on port 8089. joinStartThreads
 * waits for the background work the app start launches, and logs and registrations read back what
 * the code reported to the log and to the server. Every test first joins the start threads so
 * their writes cannot race the test's own setup.
 */
package com.velrotor.reader;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.velrotor.reader.activityhelper.AutoDelete;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.receivers.CloudMessagingUtilities;
import com.velrotor.reader.receivers.GCMCloudMessaging;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.BindException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the app sets going at start (auto delete, push registration, tracker). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Seeds the catalog database and auto delete before the app's own start runs. */
    public static class SeededApp extends Application {
        /**
         * Runs before the real onCreate so the start-up work sees the preference and four
         * catalogs: one unstarred Full 30 days old, one starred, one Partial, and one only a day
         * old.
         */
        @Override
        public void onCreate() {
            // The server is bound first so the push registration begun by super.onCreate can reach
            // it.
            startServer();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("auto_delete", "7").commit();
            store(this, 1, 30, false, "Full");
            store(this, 2, 30, true, "Full");
            store(this, 3, 30, false, "Partial");
            store(this, 4, 1, false, "Full");
            // Called last, so the seeded state is what the start-up threads act on.
            super.onCreate();
        }
    }

    @After
    public void tearDown() {
        // Stops the server that SeededApp or failedPushCallsKeepTheStoredId started.
        StubServer.stop();
    }

    @Test
    @Config(application = SeededApp.class)
    public void appStartDeletesOldCatalogRegistersPushAndReportsToTracker() throws Exception {
        joinStartThreads();
        Context app = RuntimeEnvironment.getApplication();
        DatabaseHelper db = DatabaseHelper.getDatabaseHelper(app);
        // Catalog 1 is expected to be removed with its folder, since it alone is 30 days old,
        // unstarred and Full; the starred, Partial and recent ones stay.
        assertNull(db.getCatalog("vr", 1));
        assertFalse(new File(app.getFilesDir(), "vr/1").exists());
        for (int kept : new int[]{2, 3, 4}) {
            assertNotNull(db.getCatalog("vr", kept));
            // The page paths show that getFolderForCatalog resolves to vr/<number>/1/ here.
            assertTrue(new File(app.getFilesDir(), "vr/" + kept + "/1/page_1.jpg").exists());
        }
        // One tracker entry, for the single deletion.
        assertEquals(1, logs("AbstractTracker").size());

        String regId = CloudMessagingUtilities.getRegistrationId(app);
        // The start-up registration stores an id beginning with gcm-, and the server list must
        // hold it quoted as a JSON string.
        assertTrue(regId.startsWith("gcm-"));
        assertTrue(registrations().contains("\"" + regId + "\""));

        // setup runs create, start and resume; then pause, stop and start again yield the three
        // lifecycle events in the asserted order.
        ActivityController<BaseActivity> activity = Robolectric.buildActivity(BaseActivity.class).setup();
        activity.pause().stop();
        activity.start();
        assertEquals("[spring.STARTED, spring.BACKGROUND, spring.FOREGROUND]", logs("SpringMobile").toString());
    }

    @Test
    public void daysZeroSetsSuggestionFlagOnlyAboveCountOfFullUnstarred() throws Exception {
        joinStartThreads();
        Context app = RuntimeEnvironment.getApplication();
        for (int i = 1; i <= 10; i++) {
            store(app, i, 30, false, "Full");
        }
        store(app, 11, 30, true, "Full");
        store(app, 12, 30, false, "Partial");
        // No auto_delete value is stored, so nothing is deleted. Ten Full unstarred catalogs leave
        // the suggestion flag unset; the starred and Partial ones do not count.
        new AutoDelete().run();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("auto_delete_suggestion_display_message"));

        // An eleventh Full unstarred catalog sets the flag, so the limit lies between ten and
        // eleven, and all 13 rows remain.
        store(app, 13, 30, false, "Full");
        new AutoDelete().run();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("auto_delete_suggestion_display_message", false));
        assertEquals(13, DatabaseHelper.getDatabaseHelper(app).getCatalogs(null, null, null).size());
    }

    @Test
    public void failedDeleteIsNotTracked() throws Exception {
        joinStartThreads();
        Context app = RuntimeEnvironment.getApplication();
        // Same value as in SeededApp, so catalog 1 at 30 days qualifies for deletion.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("auto_delete", "7").commit();
        store(app, 1, 30, false, "Full");
        Catalog catalog = DatabaseHelper.getDatabaseHelper(app).getCatalog("vr", 1);
        File folder = new File(app.getFilesDir(), catalog.getFolderForCatalog());
        // Replacing the folder with a plain file makes removing it as a directory fail.
        FileUtils.deleteDirectory(folder);
        FileUtils.writeStringToFile(folder, "not a folder", StandardCharsets.UTF_8);

        new AutoDelete().run();

        // The row still goes, but the tracker must log nothing for a deletion that failed.
        assertNull(DatabaseHelper.getDatabaseHelper(app).getCatalog("vr", 1));
        assertTrue(logs("AbstractTracker").isEmpty());
    }

    @Test
    public void failedPushCallsKeepTheStoredId() throws Exception {
        joinStartThreads();
        Context app = RuntimeEnvironment.getApplication();
        // A stored id that the following failures must leave untouched.
        CloudMessagingUtilities.storeRegistrationId(app, "old-id");

        startServer();
        StubServer.stop();                                       // port held and freed: no server
        new GCMCloudMessaging().register(app, "1234567890");   // the notice fails
        assertEquals("old-id", CloudMessagingUtilities.getRegistrationId(app));
        new GCMCloudMessaging().register(app, "");              // the push service refuses
        assertEquals("old-id", CloudMessagingUtilities.getRegistrationId(app));

        startServer();
        new GCMCloudMessaging().unregister(app);                 // server does not know old-id
        assertEquals("old-id", CloudMessagingUtilities.getRegistrationId(app));

        // With the server up, a real registration replaces old-id. Unregistering then clears the
        // stored id to an empty string and empties the server list.
        new GCMCloudMessaging().register(app, "1234567890");
        String regId = CloudMessagingUtilities.getRegistrationId(app);
        assertTrue(registrations().contains("\"" + regId + "\""));
        new GCMCloudMessaging().unregister(app);
        assertEquals("", CloudMessagingUtilities.getRegistrationId(app));
        assertEquals("{\"registrations\":[]}", registrations());
    }

    /**
     * Inserts one vr catalog whose dates lie daysOld days back, then writes two small page files
     * in its folder.
     */
    static void store(Context context, int number, int daysOld, boolean starred, String content) {
        // daysOld * 86400000L multiplies in long. For 30 days it gives 2,592,000,000 ms, beyond
        // int range, so an int product would overflow.
        String published = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(new Date(System.currentTimeMillis() - daysOld * 86400000L));
        Catalog catalog = new Catalog(-1, "vr", published, published, number, 2, 1, 0, 0, 0,
                "Issue " + number, "daily", false, starred, null, content, "Daily");
        DatabaseHelper db = DatabaseHelper.getDatabaseHelper(context);
        long id = db.insertCatalog(catalog);
        // Writes the star flag through the update statement keyed by the id insertCatalog
        // returned.
        db.getWritableDatabase().execSQL(String.format(Catalog.CATALOG_UPDATE_STAR_STATEMENT, starred ? 1 : 0, id));
        try {
            for (int page = 1; page <= 2; page++) {
                FileUtils.writeStringToFile(new File(context.getFilesDir(), catalog.getFolderForCatalog() + "page_" + page + ".jpg"),
                        "jpg", StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            // Wraps the IOException unchecked so seeding inside Application.onCreate needs no
            // throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** Starts the stub server on the port the app's resources name, waiting (up to a minute) while another run holds it. */
    static void startServer() {
        // Attempts 0 to 300 give 301 binds with up to 300 pauses of 200 ms, about 60 s; any other
        // IO failure ends it at once.
        for (int attempt = 0; ; attempt++) {
            try {
                StubServer.start(8089);
                return;
            } catch (BindException e) {
                if (attempt == 300) {
                    throw new IllegalStateException(e);
                }
                sleep(200);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static String registrations() throws java.io.IOException {
        // Queries the stub server for this package's push registrations and returns the body as
        // UTF-8 text, a JSON object such as {"registrations":[]}.
        URL url = new URL("http://localhost:8089/reader/push/registrations?app=" + RuntimeEnvironment.getApplication().getPackageName());
        return new String(org.apache.commons.io.IOUtils.toByteArray(url), StandardCharsets.UTF_8);
    }

    static void joinStartThreads() throws InterruptedException {
        // Threads that have already finished are not listed and are skipped; each running one gets
        // up to 10 s.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("AutoDelete") || thread.getName().equals("PushRegistration")) {
                thread.join(10000);
            }
        }
        // Drains work the threads posted to the main looper, which Robolectric runs only when
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Keeps only the text inside {ac=...}, so "event {ac=spring.STARTED}" becomes
            // "spring.STARTED"; messages without it stay whole.
            messages.add(item.msg.replaceAll(".*\\{ac=(.*)\\}", "$1"));
        }
        return messages;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag rather than throwing, so startServer keeps its retry
            // loop.
            Thread.currentThread().interrupt();
        }
    }
}
