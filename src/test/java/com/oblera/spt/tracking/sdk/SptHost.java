package com.oblera.spt.tracking.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.oblera.spt.tracking.sdk.database.EventDaoImpl;
import com.oblera.spt.tracking.sdk.rest.ConfigurationProvider;
import com.oblera.spt.tracking.sdk.service.EventDispatcherService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Does the OS's part for the SDK under Robolectric: runs started services, fires the alarm, idles the main looper. */
public final class SptHost {

    private final Application app;
    private ServiceController<EventDispatcherService> service;
    private int startId;

    public SptHost(Application app) throws ReflectiveOperationException {
        this.app = app;
        // Robolectric keeps statics from test to test
        set(ConfigurationProvider.class, "config", null);
        set(ConfigurationProvider.class, "isConfigBeingDownloaded", false);
        set(SPTEventTracker.class, "agent", null);
        CisUtils.setHasQueuedUpEvents(false);
    }

    static void set(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Delivers every recorded startService intent to one EventDispatcherService. */
    public void runStartedServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(EventDispatcherService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Waits for the dispatcher's alarm and fires it: its PendingIntent starts the service. */
    public void fireAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        if (await(() -> alarms.peekNextScheduledAlarm() != null)) {
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        }
    }

    public long storedEvents() {
        return new EventDaoImpl(app).eventCount().getValue();
    }

    public static boolean await(BooleanSupplier condition) {
        return await(condition, 10000);
    }

    /** Idles the main looper (Retrofit callbacks land there) until the condition holds. */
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
}
