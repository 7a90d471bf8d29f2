/*
 * Robolectric tests that drive SPTEventTracker against an in-process StubServer. setUp starts the
 * stub on a free port, initialises the tracker, downloads a configuration from the stub and waits
 * for a stored environment id. Each test then logs events, dispatches them, runs the services the
 * tracker started through SptHost, and polls with await on the stored event count, the events the
 * stub received or the CIS preferences. tearDown stops the stub after every test.
 */
package com.oblera.spt.tracking.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.oblera.spt.tracking.sdk.SptHost.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;

import com.google.gson.Gson;
import com.oblera.spt.tracking.sdk.configuration.CisConfiguration;
import com.oblera.spt.tracking.sdk.database.EventDaoImpl;
import com.oblera.spt.tracking.sdk.models.Device;
import com.oblera.spt.tracking.sdk.models.Event;
import com.oblera.spt.tracking.sdk.models.EventType;
import com.oblera.spt.tracking.sdk.models.Location;
import com.oblera.spt.tracking.sdk.models.SPTEvent;
import com.oblera.spt.tracking.sdk.receivers.ConnectivityReceiver;
import com.oblera.spt.tracking.sdk.rest.ConfigurationProvider;
import com.oblera.spt.tracking.sdk.rest.DataCollector;
import com.oblera.spt.tracking.sdk.service.EventDispatcherService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import retrofit.client.UrlConnectionClient;
import stubserver.SptStub;
import stubserver.StubServer;

/** The tracker's jobs and rules against the stub server, in-process. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SptEventTrackerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SptHost host;
    private String stub;

    @Before
    public void setUp() throws Exception {
        host = new SptHost(app);
        int port;
        // Port 0 lets the system pick a free port; the socket is closed again before
        // StubServer.start binds that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        StubServer.start(port);
        stub = "http://localhost:" + port + "/spt/";
        SPTEventTracker.init(app, null, false);
        ConfigurationProvider.downloadConfig(app, stub);
        // Tests start only once the downloaded configuration has produced an environment id, which
        // later assertions compare against.
        assertTrue(await(() -> CisConfiguration.readEnvironmentId(app) != null));
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void dispatchSendsEventsWithTheAssignedEnvironmentAndUserThenClearUser() {
        SPTEventTracker.setUserId(SPTEventTracker.LoginSystem.SPID_NO, "42");
        SPTEventTracker.logAppLaunch();
        SPTEventTracker.logContentView("article-1", "news");
        SPTEventTracker.logNotificationReceived("n-1", "urn:push");
        // Stored events are polled for, not checked at once; all three must be stored before
        // dispatching.
        assertTrue(await(() -> host.storedEvents() == 3));
        SPTEventTracker.dispatchEvents();
        host.runStartedServices();
        // The posting is done by the started services, so the store is empty only after they run.
        assertTrue(await(() -> host.storedEvents() == 0));

        List<String> got = new ArrayList<>();
        for (Map<String, Object> event : SptStub.received()) {
            // Each received event becomes its @type followed by the device's environmentId, so the
            // list checks the order LAUNCH, VIEW, NOTIFICATION and the environment on each event.
            got.add(event.get("@type") + " " + ((Map<?, ?>) event.get("device")).get("environmentId"));
        }
        String env = " urn:oblera.com:environment:" + CisConfiguration.readEnvironmentId(app);
        assertEquals("[LAUNCH" + env + ", VIEW" + env + ", NOTIFICATION" + env + "]", got.toString());
        // The second event, the content view, names the user set above as its actor, a URN built
        // from the login system and the id 42.
        assertEquals("urn:spid.no:user:42", ((Map<?, ?>) SptStub.received().get(1).get("actor")).get("spt:userId"));

        SPTEventTracker.clearUserId(); // the CIS user settings go, the environment stays
        assertNull(CisConfiguration.readJweToken(app));
        assertNull(CisConfiguration.readDoTracking(app));
        // env begins with a space and the URN prefix, so endsWith shows the stored environment id
        // is unchanged.
        assertTrue(env.endsWith(CisConfiguration.readEnvironmentId(app)));
    }

    @Test
    public void doNotTrackClearsTheQueueAndDiscardsNewEventsAllowTrackingSchedules() {
        SPTEventTracker.logContentView("article-1", null);
        assertTrue(await(() -> host.storedEvents() == 1));
        SPTEventTracker.setApplicationTrackingChoice(TrackingChoice.DO_NOT_TRACK);
        host.runStartedServices();
        assertTrue(await(() -> host.storedEvents() == 0));
        SPTEventTracker.logAppLaunch();
        // The two-argument await gives false when the condition never holds within 500 ms, so the
        // launch logged under DO_NOT_TRACK is never stored.
        assertFalse(await(() -> host.storedEvents() > 0, 500));
        assertNull(shadowOf(app).getNextStartedService());

        SPTEventTracker.setApplicationTrackingChoice(TrackingChoice.ALLOW_TRACKING);
        // Allowing tracking again starts the dispatcher service with SCHEDULE_DISPATCHING.
        assertEquals(EventDispatcherService.SCHEDULE_DISPATCHING, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void anEventLoggedBeforePlayServicesConnectsIsStoredWithoutLocation() throws Exception {
        new SPTEventTrackerAgent(app).logEvent(EventType.LAUNCH, null); // the main thread has not run: not connected
        // Polls for up to 5000 ms in 20 ms steps; exactly one stored event shows the launch was
        // saved without a location.
        for (long end = System.currentTimeMillis() + 5000; host.storedEvents() == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertEquals(1, host.storedEvents());
    }

    @Test
    public void withoutAnyConfigTheEventsAreKeptForLater() throws Exception {
        app.getSharedPreferences(CisConfiguration.CIS_PREFERENCE_FILE, 0).edit().remove(CisConfiguration.CONFIG).commit();
        // With the stored config removed, the provider's config field cleared and the network
        // marked down, the tracker has no configuration at all.
        SptHost.set(ConfigurationProvider.class, "config", null);
        CisUtils.setHasNetworkConnection(false);
        SPTEventTracker.logAppLaunch();
        assertTrue(await(() -> host.storedEvents() == 1));
        SPTEventTracker.dispatchEvents();
        host.runStartedServices();
        // The dispatch sets the queued-up flag instead of posting, and the event stays stored.
        assertTrue(await(CisUtils::hasQueuedUpEvents));
        assertEquals(1, host.storedEvents());
    }

    @Test
    public void aSecondDispatchWhilePostsArePendingSendsNothingTwice() throws Exception {
        // The latch holds every post inside the HTTP client, so the second dispatch is issued
        // while the first posts are still pending.
        CountDownLatch held = new CountDownLatch(1);
        DataCollector.setHttpClient(request -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            return new UrlConnectionClient().execute(request);
        });
        // serviceUrl is cleared here and again in finally, as the HTTP client is, so neither
        // carries over into other tests.
        SptHost.set(DataCollector.class, "serviceUrl", null);
        try {
            SPTEventTracker.logAppLaunch();
            SPTEventTracker.logContentView("article-1", null);
            assertTrue(await(() -> host.storedEvents() == 2));
            int identifies = CisUtils.getCallCount();
            SPTEventTracker.dispatchEvents();
            SPTEventTracker.dispatchEvents();
            host.runStartedServices();
            // Two more calls, one for each dispatch, arrive while every post is still held.
            assertTrue(await(() -> CisUtils.getCallCount() == identifies + 2)); // both dispatches handled
            held.countDown();
            assertTrue(await(() -> host.storedEvents() == 0));
            // For a further 500 ms the stub sees only the two logged events, so neither dispatch
            // sent one twice.
            assertFalse(await(() -> SptStub.received().size() > 2, 500));
            assertEquals(2, SptStub.received().size());
        } finally {
            // Releasing the latch in finally means a failed assertion cannot leave a post waiting
            // forever.
            held.countDown();
            DataCollector.setHttpClient(null);
            SptHost.set(DataCollector.class, "serviceUrl", null);
        }
    }

    @Test
    public void trackingChoiceCombinesAppAndCisUnlessToggled() {
        StringBuilder choices = new StringBuilder();
        SPTEventTrackerAgent agent = new SPTEventTrackerAgent(app);
        // FeatureToggles(true) gives an agent that follows the app's choice alone, whatever CIS
        // holds.
        SPTEventTrackerAgent appOnly = new SPTEventTrackerAgent(app, new FeatureToggles(true));
        for (TrackingChoice choice : TrackingChoice.values()) {
            agent.setApplicationTrackingChoice(choice);
            appOnly.setApplicationTrackingChoice(choice);
            for (String cis : new String[]{null, "TRUE", "false"}) {
                CisConfiguration.writeDoTracking(cis, app);
                // Appends one ordinal per cell: with app UNKNOWN, CIS decides (null 0, "TRUE" 2,
                // "false" 1); DO_NOT_TRACK gives 1 always; ALLOW_TRACKING yields only to a CIS
                // "false".
                choices.append(agent.trackingChoice().ordinal());
                assertEquals(choice, appOnly.trackingChoice());
            }
        }
        // UNKNOWN, DO_NOT_TRACK(1), ALLOW_TRACKING(2) by app (rows) and CIS null, true, false (columns)
        assertEquals("021" + "111" + "221", choices.toString());
    }

    @Test
    public void networkBackRefreshesAnOldIdentifyAndDispatchesQueuedEvents() {
        String env = CisConfiguration.readEnvironmentId(app);
        // An identify exactly one refresh interval old no longer counts as identified.
        CisConfiguration.writeLastIdentifyTimestamp(app, System.currentTimeMillis() - ConfigurationProvider.getConfig(app).cisRefreshInterval);
        assertFalse(CisUtils.isIdentified(app, ConfigurationProvider.getConfig(app)));
        ConnectivityReceiver receiver = new ConnectivityReceiver();
        // A disconnect comes first, so the next broadcast is a network coming back.
        receiver.onReceive(app, network(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED));
        assertFalse(CisUtils.hasNetworkConnection());
        CisUtils.setHasQueuedUpEvents(true);
        receiver.onReceive(app, network(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED));

        assertTrue(await(() -> CisUtils.isIdentified(app, ConfigurationProvider.getConfig(app))));
        assertEquals(env, CisConfiguration.readEnvironmentId(app));
        // The reconnect identifies again with the same environment id and starts DISPATCH_EVENTS
        // for the queued events.
        assertEquals(EventDispatcherService.DISPATCH_EVENTS, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void failedPostsCountRetriesAndBadRequestsOrTooManyRetriesDrop() throws Exception {
        EventDaoImpl dao = new EventDaoImpl(app);
        long fresh = dao.save(launch(null)).getValue();
        // The second event starts at retry count 5, so a single failed dispatch drops it while the
        // fresh one only counts a retry.
        dao.updateRetryCount(dao.save(launch(null)).getValue(), 5);
        // useConfig turns the single quotes into double ones. The datacollector URL is the stub
        // base plus a path: "nowhere" yields 404s, "collector" reaches the stub.
        String config = "{'isEnabled':true,'minVersion':16,'cis':'%scis','datacollector':'%s%s','cisRefreshInterval':60000}";
        useConfig(String.format(config, stub, stub, "nowhere"));
        SPTEventTracker.dispatchEvents(); // 404s
        host.runStartedServices();
        assertTrue(await(() -> dao.eventCount().getValue() == 1 && dao.findById(fresh).getValue().getRetryCount() == 1));
        // This event lacks @id and published and is answered with 400. The retried launch gets
        // 202; both leave the store, but only the launch is received.
        dao.save(new Gson().fromJson("{'event':{'type':'VIEW'}}", SPTEvent.class)); // no @id, no published
        useConfig(String.format(config, stub, stub, "collector"));
        SPTEventTracker.dispatchEvents(); // 202 and 400
        host.runStartedServices();
        assertTrue(await(dao::isEmpty));
        assertEquals(1, SptStub.received().size());
    }

    @Test
    public void theOldestEventsAreTruncatedOnlyAboveTheBound() {
        // Opening the store first makes the Event table exist before raw SQL writes to it.
        host.storedEvents(); // creates the table
        SQLiteDatabase db = app.openOrCreateDatabase("TrackingDatabase", 0, null);
        // A recursive CTE inserts 5000 copies of one launch's JSON in a single statement.
        db.execSQL("WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 5000)"
                + " INSERT INTO Event (event) SELECT ? FROM n", new Object[]{new Gson().toJson(launch(null))});
        db.close();
        SPTEventTracker.logAppLaunch();
        // 5000 seeded plus one logged gives 5001, with nothing truncated yet.
        assertTrue(await(() -> host.storedEvents() == 5001));
        SPTEventTracker.logAppLaunch();
        EventDaoImpl dao = new EventDaoImpl(app);
        // The next launch keeps the count at 5001 by dropping the oldest row, id 1, while id 2
        // remains.
        assertTrue(await(() -> host.storedEvents() == 5001 && !dao.findById(1).isSuccess()));
        assertTrue(dao.findById(2).isSuccess());
    }

    @Test
    public void theAppBlockOfTheConfigWinsAndAConfigExpiresAfterADay() throws Exception {
        // The app block of the downloaded config sets both the comment and the refresh interval.
        assertEquals("Velrotor Reader", ConfigurationProvider.getConfig(app).comment);
        assertEquals(86400000, CisConfiguration.readConfig(app).cisRefreshInterval);
        assertFalse(ConfigurationProvider.isConfigNeedsUpdate());
        // A timestamp one millisecond more than a day old makes the config need an update.
        useConfig("{'minVersion':16,'timestamp':" + (System.currentTimeMillis() - 86400001) + "}");
        assertTrue(ConfigurationProvider.isConfigNeedsUpdate());
        useConfig("{}"); // the placeholder, minVersion MAX_VALUE
        assertTrue(ConfigurationProvider.isConfigNeedsUpdate());
    }

    @Test
    public void anEventWithALocationSurvivesTheTableAndAParcel() {
        android.location.Location fix = new android.location.Location("gps");
        fix.setLatitude(59.9);
        SPTEvent event = launch(new Location(fix));
        Parcel parcel = Parcel.obtain();
        event.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from its start.
        parcel.setDataPosition(0);
        String json = event.dataCollectorCompatibleEvent();
        assertTrue(json.contains("\"latitude\":59.9"));
        // The collector JSON must come back unchanged from a parcel round trip and from a Gson
        // round trip, the form the Event table holds.
        assertEquals(json, SPTEvent.CREATOR.createFromParcel(parcel).dataCollectorCompatibleEvent());
        assertEquals(json, new Gson().fromJson(new Gson().toJson(event), SPTEvent.class).dataCollectorCompatibleEvent());
    }

    private void useConfig(String json) throws Exception {
        // Nulling the provider's config field makes getConfig read the config just written.
        SptHost.set(ConfigurationProvider.class, "config", null);
        CisConfiguration.writeConfig(app, new Gson().fromJson(json.replace('\'', '"'),
                com.oblera.spt.tracking.sdk.configuration.Config.class));
        ConfigurationProvider.getConfig(app);
    }

    private SPTEvent launch(Location location) {
        return new SPTEvent(new Event.Builder().eventType(EventType.LAUNCH).device(new Device.Builder().build())
                .application(com.oblera.spt.tracking.sdk.models.Application.currentApplication(app)).build(), location);
    }

    private static Intent network(NetworkInfo.DetailedState detailed, NetworkInfo.State state) {
        // A Wi-Fi NetworkInfo in the given state, put in a CONNECTIVITY_ACTION intent under
        // EXTRA_NETWORK_INFO for ConnectivityReceiver.onReceive.
        NetworkInfo info = ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state);
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
    }
}
