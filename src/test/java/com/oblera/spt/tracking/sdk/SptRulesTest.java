package com.oblera.spt.tracking.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;

import com.google.gson.Gson;
import com.oblera.spt.tracking.sdk.configuration.CisConfiguration;
import com.oblera.spt.tracking.sdk.database.EventDaoImpl;
import com.oblera.spt.tracking.sdk.models.Device;
import com.oblera.spt.tracking.sdk.models.Event;
import com.oblera.spt.tracking.sdk.models.EventType;
import com.oblera.spt.tracking.sdk.models.SPTEvent;
import com.oblera.spt.tracking.sdk.rest.ConfigurationProvider;
import com.oblera.spt.tracking.sdk.service.EventDispatcherService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/** Retry and 400 handling, truncation, config parsing and expiry, against a server answering a set reply. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SptRulesTest {

    private Application app;
    private SptHost host;
    private HttpServer server;
    private String base;
    private volatile int status;
    private volatile String reply = "{}";

    @Before
    public void setUp() throws Exception {
        SptHost.reset();
        app = RuntimeEnvironment.getApplication();
        host = new SptHost(app);
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        CisUtils.setHasNetworkConnection(true);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void failedPostsCountRetriesAndBadRequestsOrTooManyRetriesDrop() {
        useConfig("{\"isEnabled\":true,\"minVersion\":16,\"cis\":\"" + base + "\",\"datacollector\":\"" + base + "\",\"cisRefreshInterval\":60000}");
        CisConfiguration.writeEnvironmentId("env-1", app);
        CisConfiguration.writeLastIdentifyTimestamp(app, System.currentTimeMillis());
        EventDaoImpl dao = new EventDaoImpl(app);
        long fresh = dao.save(event()).getValue();
        long tired = dao.save(event()).getValue();
        dao.updateRetryCount(tired, 5);

        status = 503;
        dispatch();
        assertTrue(SptHost.await(() -> dao.eventCount().getValue() == 1
                && dao.findById(fresh).getValue().getRetryCount() == 1));
        status = 400;
        dispatch();
        assertTrue(SptHost.await(() -> dao.isEmpty()));
    }

    @Test
    public void theOldestEventsAreTruncatedOnlyAboveTheBound() {
        EventDaoImpl dao = new EventDaoImpl(app);
        dao.isEmpty();
        SQLiteDatabase db = app.openOrCreateDatabase("TrackingDatabase", 0, null);
        db.beginTransaction();
        ContentValues values = new ContentValues();
        values.put("event", new Gson().toJson(event()));
        for (int i = 0; i < 5000; i++) {
            db.insert("Event", null, values);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

        SPTEventTrackerAgent agent = new SPTEventTrackerAgent(app, new FeatureToggles(true));
        agent.logEvent(EventType.LAUNCH, null);
        assertTrue(SptHost.await(() -> host.storedEvents() == 5001));
        agent.logEvent(EventType.LAUNCH, null);
        assertTrue(SptHost.await(() -> host.storedEvents() == 5001 && dao.findById(1).getValue() == null));
        assertTrue(dao.findById(2).isSuccess());
    }

    @Test
    public void theAppBlockOfTheConfigWinsOverTheDefault() {
        String block = "{\"cis\":\"" + base + "\",\"datacollector\":\"" + base + "\",\"comment\":\"%s\"}";
        status = 200;
        reply = "{\"default\":" + String.format(block, "default") + "}";
        ConfigurationProvider.downloadConfig(app, base);
        assertTrue(SptHost.await(() -> ConfigurationProvider.getConfig(app) != null));
        assertEquals("default", ConfigurationProvider.getConfig(app).comment);

        reply = "{\"default\":" + String.format(block, "default") + ",\"com.velrotor.reader\":" + String.format(block, "app") + "}";
        ConfigurationProvider.downloadConfig(app, base);
        assertTrue(SptHost.await(() -> "app".equals(ConfigurationProvider.getConfig(app).comment)));
        assertTrue(ConfigurationProvider.getConfig(app).isEnabled);
        assertEquals("app", CisConfiguration.readConfig(app).comment);
    }

    @Test
    public void aConfigExpiresAfterADayOrWhenItIsThePlaceholder() {
        long now = System.currentTimeMillis();
        useConfig("{\"minVersion\":16,\"timestamp\":" + (now - TimeUnit.HOURS.toMillis(23)) + "}");
        assertFalse(ConfigurationProvider.isConfigNeedsUpdate());
        useConfig("{\"minVersion\":16,\"timestamp\":" + (now - TimeUnit.HOURS.toMillis(25)) + "}");
        assertTrue(ConfigurationProvider.isConfigNeedsUpdate());
        useConfig("{\"timestamp\":" + now + "}");
        assertTrue(ConfigurationProvider.isConfigNeedsUpdate());
    }

    @Test
    public void anEventWithItsLocationSurvivesTheTableAndAParcel() {
        android.location.Location fix = new android.location.Location("gps");
        fix.setLatitude(59.9);
        fix.setLongitude(10.7);
        SPTEvent event = new SPTEvent(launch(), new com.oblera.spt.tracking.sdk.models.Location(fix));
        Parcel parcel = Parcel.obtain();
        event.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        String json = event.dataCollectorCompatibleEvent();
        assertTrue(json.contains("\"latitude\":59.9"));
        assertEquals(json, SPTEvent.CREATOR.createFromParcel(parcel).dataCollectorCompatibleEvent());
        assertEquals(json, new Gson().fromJson(new Gson().toJson(event), SPTEvent.class).dataCollectorCompatibleEvent());
    }

    private void useConfig(String json) {
        com.oblera.spt.tracking.sdk.configuration.Config config =
                new Gson().fromJson(json, com.oblera.spt.tracking.sdk.configuration.Config.class);
        CisConfiguration.writeConfig(app, config);
        try {
            SptHost.reset();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ConfigurationProvider.getConfig(app);
    }

    private void dispatch() {
        app.startService(new Intent(app, EventDispatcherService.class).setAction(EventDispatcherService.DISPATCH_EVENTS));
        host.runStartedServices();
    }

    private SPTEvent event() {
        return new SPTEvent(launch(), null);
    }

    private Event launch() {
        return new Event.Builder().eventType(EventType.LAUNCH).device(new Device.Builder().build())
                .application(com.oblera.spt.tracking.sdk.models.Application.currentApplication(app)).build();
    }
}
