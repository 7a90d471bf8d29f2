package com.oblera.spt.tracking.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.oblera.spt.tracking.sdk.SPTEventTracker;
import com.oblera.spt.tracking.sdk.SptHost;
import com.oblera.spt.tracking.sdk.configuration.CisConfiguration;
import com.oblera.spt.tracking.sdk.rest.ConfigurationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The SDK example, against `bash stubs/server.sh 8089`: `mvn -B test -Dtest=SdkExample`. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        SptHost host = new SptHost(app);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(59.9139);
        here.setLongitude(10.7522);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // The app's part: init, a user, a launch and a view, the config from the local server, dispatch.
        SPTEventTracker.init(app, null, true);
        shadowOf(Looper.getMainLooper()).idle(); // the OS's part: Play services connects
        SPTEventTracker.setUserId(SPTEventTracker.LoginSystem.SPID_NO, "4711");
        SPTEventTracker.logAppLaunch();
        SPTEventTracker.logContentView("article-1001", "sport");
        ConfigurationProvider.downloadConfig(app, "http://localhost:8089/spt/");
        SptHost.await(() -> CisConfiguration.readEnvironmentId(app) != null && host.storedEvents() == 2);
        SPTEventTracker.dispatchEvents();
        // The OS's part: the started services run and send the stored events.
        host.runStartedServices();
        SptHost.await(() -> host.storedEvents() == 0);

        // A notification arrives later: it schedules dispatching, and the alarm sends it.
        SPTEventTracker.logNotificationReceived("breaking-17", "urn:gcm:velrotor");
        SptHost.await(() -> host.storedEvents() == 1);
        host.runStartedServices();
        host.fireAlarm();
        host.runStartedServices();
        SptHost.await(() -> host.storedEvents() == 0);
        System.out.println("environment id " + CisConfiguration.readEnvironmentId(app)
                + ", events left in the table: " + host.storedEvents());
    }
}
