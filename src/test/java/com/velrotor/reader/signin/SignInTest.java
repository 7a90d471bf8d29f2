/*
 * Robolectric tests of user validation, the login screen, and the SPiD sign-in and terms screens,
 * each reaching a stub server started once for the class on a free port. Before every test,
 * reflection swaps the static resources in Application for a Resources subclass whose getString
 * answers from mStrings first. That points the validate, authenticate and SPiD URLs at the port,
 * and lets a test override further strings such as the customer or the validation class. Network
 * work runs off the main thread; waitFor polls a condition while draining the main looper, so
 * results posted back are delivered.
 */
package com.velrotor.reader.signin;

import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.spid.android.sdk.SPiDClient;
import com.sun.net.httpserver.HttpServer;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.AuthenticateFactory;
import com.velrotor.reader.activityhelper.ValidateFactory;
import com.velrotor.reader.activityhelper.ValidateUser;
import com.velrotor.reader.activityhelper.ValidationResponse;
import com.velrotor.reader.activityhelper.ValidationResponse.ValidationStatus;
import com.velrotor.reader.spid.SPiDTermsActivity;
import com.velrotor.reader.spid.SPiDUtilities;
import com.velrotor.reader.spid.SPiDValidate;
import com.velrotor.reader.ui.LoginBuyActivity;
import com.velrotor.reader.utilities.User;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Validation, the login screen, SPiD and its terms, against the stub server on a free port. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Port chosen once in startServer and shared by every test and URL rewrite.
     */
    private static int sPort;
    /**
     * Overrides are looked up at each getString call, so a put takes effect for the next request.
     */
    private final Map<Integer, String> mStrings = new HashMap<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // Binding port 0 and closing the socket yields a free port for the stub server.
        try (ServerSocket socket = new ServerSocket(0)) {
            sPort = socket.getLocalPort();
        }
        StubServer.start(sPort);
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    /** The app's resources, with the server URLs moved to the test's port and any string a test sets. */
    @Before
    public void pointAtServer() throws Exception {
        Resources base = Application.getVR();
        // Each server URL keeps its path; only the host and port change.
        for (int id : new int[] {R.string.url_validate_user, R.string.url_authenticate, R.string.spid_server_url}) {
            mStrings.put(id, base.getString(id).replace("localhost:8089", "localhost:" + sPort));
        }
        // Replaces the static sResources field, so code reading resources through it gets the
        // overriding getString.
        Field field = Application.class.getDeclaredField("sResources");
        field.setAccessible(true);
        field.set(null, new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                // Ids without an override fall back to the real resources.
                return mStrings.containsKey(id) ? mStrings.get(id) : super.getString(id);
            }
        });
        // Clears any SPiD configuration left by an earlier test.
        SPiDClient.getInstance().configure(null);
    }

    @Test
    public void validateUserReadsTheServersAnswer() {
        // A one-element array lets the callback lambda hand its result back.
        ValidationResponse[] answer = new ValidationResponse[1];
        new ValidateUser("anna@example.com", "secret1", "", "", r -> answer[0] = r).execute();
        waitFor(() -> answer[0] != null);
        assertTrue(answer[0].isValidationSucceeded());
        assertEquals("credentials", answer[0].getReason());

        // A wrong password is a refusal with status NONE and the server's own text.
        ValidationResponse refused = validate("anna@example.com", "wrong", "");
        assertFalse(refused.isValidationSucceeded());
        assertEquals(ValidationStatus.NONE, refused.getStatus());
        assertEquals("Wrong password for anna@example.com", refused.getMessage());
    }

    @Test
    public void errorsGiveTheirStatusAndMessage() {
        String url = mStrings.get(R.string.url_validate_user);
        // A .invalid host never resolves, so the request fails before reaching any server.
        mStrings.put(R.string.url_validate_user, "http://no-such-host.invalid/reader/validate");
        assertError(ValidationStatus.NETWORK_ERROR, R.string.network_error);
        mStrings.put(R.string.url_validate_user, "http://localhost:" + sPort + "/spid/api/2/terms?client_id=velrotor-reader");
        assertError(ValidationStatus.JSON_ERROR, R.string.error_parsing_xml_data);   // JSON without access_granted
        mStrings.put(R.string.url_validate_user, url);
        mStrings.put(R.string.customer, "");   // the server answers 400
        assertError(ValidationStatus.IO_ERROR, R.string.error_logging_in);
    }

    @Test
    public void validateClassWinsOverTheProvider() {
        // A class named in validate_class is used ahead of any other provider choice.
        mStrings.put(R.string.validate_class, SPiDValidate.class.getName());
        assertTrue(ValidateFactory.getValidationProvider() instanceof SPiDValidate);
        mStrings.put(R.string.validate_class, "com.velrotor.reader.NoSuchProvider");
        try {
            ValidateFactory.getValidationProvider();
            fail();
        } catch (RuntimeException e) {
            // An unknown class surfaces as a RuntimeException whose message ends with the class
            // name.
            assertTrue(e.getMessage().endsWith("NoSuchProvider"));
        }
    }

    @Test
    public void alternativeInputIdentifiesBySubscription() {
        // Empty email and password, with only the alternative input, still identify the user.
        ValidationResponse response = validate("", "", "100300");
        assertTrue(response.isValidationSucceeded());
        assertEquals("subscription", response.getReason());
        assertEquals("Welcome, bo@example.com", response.getMessage());
    }

    @Test
    public void loginScreenShowsRefusalThenReturnsOk() throws Exception {
        // The page extra given at start must come back in the result intent.
        LoginBuyActivity activity = Robolectric.buildActivity(LoginBuyActivity.class,
                new android.content.Intent().putExtra("com.velrotor.reader.action.PAGE_TO_OPEN_ON_START", 4)).setup().get();
        TextView message = activity.findViewById(R.id.login_message);
        login(activity, "bo@example.com", "wrong");
        waitFor(() -> message.getText().length() > 0);
        assertEquals("Wrong password for bo@example.com", message.getText().toString());
        // A refusal shows the server's message and keeps the screen open.
        assertFalse(activity.isFinishing());

        login(activity, "bo@example.com", "hunter2");
        waitFor(activity::isFinishing);
        // Success finishes with RESULT_OK, stores the username and marks the user as used with
        // success.
        assertEquals(RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(4, shadowOf(activity).getResultIntent().getIntExtra("com.velrotor.reader.action.PAGE_TO_OPEN_ON_START", 0));
        assertEquals("bo@example.com", User.getUsername());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(Application.getAppContext())
                .getBoolean("com.velrotor.reader.user.used_with_success", false));
        // bo's subscription covers catalogs 1-500
        assertNull(AuthenticateFactory.getAuthenticationProvider().authenticate("velrotor", 500, "bo@example.com", "hunter2", "", "", "", "").getError());
        assertEquals("Your subscription does not cover edition 1002.", AuthenticateFactory.getAuthenticationProvider()
                .authenticate("velrotor", 1002, "bo@example.com", "hunter2", "", "", "", "").getError());
    }

    @Test
    public void spidLoginThenReusesAStillValidAuthorization() throws Exception {
        // Chooses the SPiD provider, which also shows the terms link.
        PreferenceManager.getDefaultSharedPreferences(Application.getAppContext()).edit().putString("debug_auth_provider", "SPID").commit();
        LoginBuyActivity activity = Robolectric.buildActivity(LoginBuyActivity.class).setup().get();
        View terms = activity.findViewById(R.id.login_terms);
        assertEquals(View.VISIBLE, terms.getVisibility());
        terms.performClick();
        // Clicking the terms link starts the terms screen.
        assertEquals(SPiDTermsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        login(activity, "bo@example.com", "hunter2");
        waitFor(activity::isFinishing);
        // Login through SPiD leaves the client authorized.
        assertTrue(SPiDUtilities.getClient().isAuthorized());
        // SPiD grants what the standard server would refuse (1002)
        assertNull(AuthenticateFactory.getAuthenticationProvider().authenticate("velrotor", 1002, "", "", "", "", "", "").getError());
        // same user, still authorized: no new login, so the password is not checked
        assertTrue(new SPiDValidate().validateUser("bo%40example.com", "wrong", "", "", "").isValidationSucceeded());
        // another user: the old token is dropped and the login refused
        User.setCredentials("anna@example.com", "wrong", "", "");
        assertFalse(new SPiDValidate().validateUser("anna%40example.com", "wrong", "", "", "").isValidationSucceeded());
        // The refusal also clears the client's authorization.
        assertFalse(SPiDUtilities.getClient().isAuthorized());
    }

    @Test
    public void termsShowTheServersTermsOrCloseWithoutData() throws Exception {
        SPiDTermsActivity activity = Robolectric.buildActivity(SPiDTermsActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.dialog_terms_webview);
        // The terms page is fetched off the main thread, so wait until HTML reaches the WebView.
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h2>Terms of use for SPiD</h2>"));

        // A second server on a free port answers every path with JSON that lacks terms.
        HttpServer noData = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        noData.createContext("/", exchange -> StubServer.send(exchange, 200, "{\"name\":\"SPiD API\"}"));
        noData.start();
        try {
            SPiDClient.getInstance().configure(new SPiDClient.Config("velrotor-reader",
                    "http://localhost:" + noData.getAddress().getPort() + "/spid", Application.getAppContext()));
            SPiDTermsActivity closing = Robolectric.buildActivity(SPiDTermsActivity.class).setup().get();
            // Without terms the screen finishes and shows the network error toast.
            waitFor(closing::isFinishing);
            assertTrue(closing.isFinishing());
            assertEquals(Application.getVR().getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        } finally {
            // Stopped with no delay even if an assertion failed.
            noData.stop(0);
        }
    }

    private static ValidationResponse validate(String email, String password, String alternativeInput) {
        // Email and password are URL-encoded, e.g. @ becomes %40, as the SPiD test writes by hand.
        return ValidateFactory.getValidationProvider().validateUser(Uri.encode(email), Uri.encode(password), "", "", alternativeInput);
    }

    private static void assertError(ValidationStatus status, int message) {
        // The credentials are valid, so the failure comes only from the altered string.
        ValidationResponse response = validate("anna@example.com", "secret1", "");
        assertFalse(response.isValidationSucceeded());
        assertEquals(status, response.getStatus());
        assertEquals(Application.getVR().getString(message), response.getMessage());
    }

    private static void login(LoginBuyActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.login_email)).setText(email);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        // The click starts validation; callers then wait for its result.
        activity.findViewById(R.id.login_button).performClick();
    }

    private static void waitFor(BooleanSupplier condition) {
        // At most 200 rounds of 25 ms, about 5 s. On timeout it returns quietly and the caller's
        // next assertion fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            // Idling runs callbacks posted to the main looper, through which results reach the
            // screen.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
