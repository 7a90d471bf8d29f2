package com.oblera.spt.tracking.sdk.example;

import android.app.Application;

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

/**
 * The SDK example: an app's use of the tracker against the stub server on localhost:8089
 * (`bash stubs/server.sh 8089`), run with `mvn -B test -Dtest=SdkExample`. SptHost does what the OS would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkExample {

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        SptHost host = new SptHost(app);
        host.setLocation(59.9139, 10.7522);

        // The app's part: init, a user, a launch and a view, the config from the local server.
        SPTEventTracker.init(app, null, true);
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
