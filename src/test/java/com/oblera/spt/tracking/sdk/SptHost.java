package com.oblera.spt.tracking.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.oblera.spt.tracking.sdk.database.EventDaoImpl;
import com.oblera.spt.tracking.sdk.rest.ConfigurationProvider;
import com.oblera.spt.tracking.sdk.service.EventDispatcherService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Does the OS's part for the SDK under Robolectric: runs started services, fires the alarm, lets the
 * main looper run (Retrofit callbacks land there) while waiting.
 */
public final class SptHost {

    private final Application app;
    private ServiceController<EventDispatcherService> service;
    private int startId;

    public SptHost(Application app) {
        this.app = app;
    }

    /** Delivers every recorded startService intent to one EventDispatcherService, created on first use. */
    public int runStartedServices() {
        int count = 0;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; count++) {
            if (service == null) {
                service = Robolectric.buildService(EventDispatcherService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        return count;
    }

    /** Waits for the dispatcher's alarm and fires it: its PendingIntent starts the service again. */
    public boolean fireAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        if (!await(() -> alarms.peekNextScheduledAlarm() != null)) {
            return false;
        }
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        return true;
    }

    /** The device's last known position. */
    public void setLocation(double latitude, double longitude) {
        android.location.Location location = new android.location.Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(25f);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    public long storedEvents() {
        return new EventDaoImpl(app).eventCount().getValue();
    }

    /** Idles the main looper until the condition holds, at most 10 s. */
    public static boolean await(BooleanSupplier condition) {
        return await(condition, 10000);
    }

    public static boolean await(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /** Forgets the SDK's process-wide state (Robolectric keeps statics from test to test). */
    public static void reset() throws ReflectiveOperationException {
        set(SPTEventTracker.class, "agent", null);
        set(ConfigurationProvider.class, "config", null);
        set(ConfigurationProvider.class, "isConfigBeingDownloaded", false);
        CisUtils.setHasQueuedUpEvents(false);
    }

    private static void set(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
