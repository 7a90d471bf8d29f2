package com.oblera.spt.tracking.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.oblera.spt.tracking.sdk.configuration.CisConfiguration;
import com.oblera.spt.tracking.sdk.database.EventDaoImpl;
import com.oblera.spt.tracking.sdk.database.EventRow;
import com.oblera.spt.tracking.sdk.models.EventType;
import com.oblera.spt.tracking.sdk.receivers.ConnectivityReceiver;
import com.oblera.spt.tracking.sdk.rest.ConfigurationProvider;
import com.oblera.spt.tracking.sdk.service.EventDispatcherService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.SptStub;
import stubserver.StubServer;

/** The tracker's jobs against the stub server, started in-process. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SptEventTrackerTest {

    private Application app;
    private SptHost host;

    @Before
    public void setUp() throws Exception {
        SptHost.reset();
        app = RuntimeEnvironment.getApplication();
        host = new SptHost(app);
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        StubServer.start(port);
        SPTEventTracker.init(app, null, false);
        ConfigurationProvider.downloadConfig(app, "http://localhost:" + port + "/spt/");
        assertTrue(SptHost.await(() -> CisConfiguration.readEnvironmentId(app) != null));
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void dispatchSendsEventsWithTheAssignedEnvironmentAndEmptiesTheTable() {
        SPTEventTracker.setUserId(SPTEventTracker.LoginSystem.SPID_NO, "42");
        SPTEventTracker.logAppLaunch();
        SPTEventTracker.logContentView("article-1", "news");
        SPTEventTracker.logNotificationReceived("n-1", "urn:push");
        assertTrue(SptHost.await(() -> host.storedEvents() == 3));
        SPTEventTracker.dispatchEvents();
        host.runStartedServices();
        assertTrue(SptHost.await(() -> host.storedEvents() == 0));

        String environment = "urn:oblera.com:environment:" + CisConfiguration.readEnvironmentId(app);
        List<String> types = new ArrayList<>();
        for (Map<String, Object> event : SptStub.received()) {
            types.add((String) event.get("@type"));
            assertEquals(environment, ((Map<?, ?>) event.get("device")).get("environmentId"));
        }
        assertEquals("[LAUNCH, VIEW, NOTIFICATION]", types.toString());
        assertEquals("urn:spid.no:user:42", ((Map<?, ?>) SptStub.received().get(1).get("actor")).get("spt:userId"));
    }

    @Test
    public void doNotTrackClearsTheQueueAndDiscardsNewEvents() {
        SPTEventTracker.logContentView("article-1", null);
        assertTrue(SptHost.await(() -> host.storedEvents() == 1));
        SPTEventTracker.setApplicationTrackingChoice(TrackingChoice.DO_NOT_TRACK);
        host.runStartedServices();
        assertTrue(SptHost.await(() -> host.storedEvents() == 0));
        SPTEventTracker.logAppLaunch();
        assertFalse(SptHost.await(() -> host.storedEvents() > 0, 500));
        assertNull(shadowOf(app).getNextStartedService());

        SPTEventTracker.setApplicationTrackingChoice(TrackingChoice.ALLOW_TRACKING);
        assertEquals(EventDispatcherService.SCHEDULE_DISPATCHING, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void trackingChoiceCombinesAppAndCis() {
        String[] cis = {null, "TRUE", "false"};
        // rows: app UNKNOWN, DO_NOT_TRACK, ALLOW_TRACKING; columns: CIS null, true, false
        String expected = "UNKNOWN ALLOW_TRACKING DO_NOT_TRACK DO_NOT_TRACK DO_NOT_TRACK DO_NOT_TRACK "
                + "ALLOW_TRACKING ALLOW_TRACKING DO_NOT_TRACK ";
        StringBuilder actual = new StringBuilder();
        StringBuilder disregarding = new StringBuilder();
        SPTEventTrackerAgent agent = new SPTEventTrackerAgent(app);
        SPTEventTrackerAgent appOnly = new SPTEventTrackerAgent(app, new FeatureToggles(true));
        for (TrackingChoice choice : TrackingChoice.values()) {
            agent.setApplicationTrackingChoice(choice);
            appOnly.setApplicationTrackingChoice(choice);
            for (String doTracking : cis) {
                CisConfiguration.writeDoTracking(doTracking, app);
                actual.append(agent.trackingChoice()).append(' ');
                assertEquals(choice, appOnly.trackingChoice());
            }
        }
        assertEquals(expected, actual.toString());
    }

    @Test
    public void clearUserIdDropsTheUrnAndTheCisUserSettings() {
        SPTEventTracker.setUserId(SPTEventTracker.LoginSystem.FACEBOOK, "7");
        SPTEventTracker.logEvent(EventType.LAUNCH, "first");
        assertTrue(SptHost.await(() -> host.storedEvents() == 1));
        SPTEventTracker.clearUserId();
        SPTEventTracker.logEvent(EventType.LAUNCH, "second");
        assertTrue(SptHost.await(() -> host.storedEvents() == 2));

        assertNull(CisConfiguration.readJweToken(app));
        assertNull(CisConfiguration.readDoTracking(app));
        assertNotNull(CisConfiguration.readEnvironmentId(app));
        List<String> events = new ArrayList<>();
        for (EventRow row : new EventDaoImpl(app).findAll().getValue()) {
            events.add(row.getSptEvent().dataCollectorCompatibleEvent());
        }
        assertTrue(events.get(0).contains("\"spt:userId\":\"urn:facebook:user:7\""));
        assertFalse(events.get(1).contains("spt:userId"));
    }

    @Test
    public void networkBackIdentifiesAndDispatchesQueuedEvents() {
        ConnectivityReceiver receiver = new ConnectivityReceiver();
        int calls = CisUtils.getCallCount();
        receiver.onReceive(app, network(false));
        assertFalse(CisUtils.hasNetworkConnection());
        CisUtils.setHasQueuedUpEvents(true);
        receiver.onReceive(app, network(true));

        assertTrue(CisUtils.hasNetworkConnection());
        assertEquals(calls + 1, CisUtils.getCallCount());
        assertEquals(EventDispatcherService.DISPATCH_EVENTS, shadowOf(app).getNextStartedService().getAction());
    }

    private static Intent network(boolean connected) {
        NetworkInfo info = connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
    }
}
