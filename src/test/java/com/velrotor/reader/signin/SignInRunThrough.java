package com.velrotor.reader.signin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velrotor.reader.Application;
import com.velrotor.reader.ArchiveSearchActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.spid.SPiDTermsActivity;
import com.velrotor.reader.ui.LoginBuyActivity;
import com.velrotor.reader.utilities.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.time.Duration;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SignInRunThrough {
    @Test
    public void run() throws Exception {
        for (int attempt = 0; ; attempt++) {
            try { StubServer.start(8089); break; } catch (BindException e) { if (attempt == 100) throw e; Thread.sleep(200); }
        }
        try {
            for (String provider : new String[] {"STANDARD", "SPID"}) {
                PreferenceManager.getDefaultSharedPreferences(Application.getAppContext()).edit().putString("debug_auth_provider", provider).commit();
                User.setCredentials("", "", "", "");
                com.spid.android.sdk.SPiDClient c = com.velrotor.reader.spid.SPiDUtilities.getClient(); c.clearAccessToken();
                ArchiveSearchActivity search = Robolectric.buildActivity(ArchiveSearchActivity.class).setup().get();
                ((EditText) search.findViewById(R.id.archive_search_query)).setText("fire brigade");
                search.findViewById(R.id.archive_search_button).performClick();
                run(3);
                RecyclerView list = search.findViewById(R.id.archive_search_results);
                list.findViewHolderForAdapterPosition(0).itemView.performClick();
                run(3);
                ShadowActivity.IntentForResult forResult = shadowOf(search).getNextStartedActivityForResult();
                System.out.println("RUN " + provider + ": tap started " + forResult.intent.getComponent().getShortClassName());
                LoginBuyActivity login = Robolectric.buildActivity(LoginBuyActivity.class, forResult.intent).setup().get();
                type(login, "anna@example.com", "wrong");
                run(2);
                System.out.println("RUN " + provider + ": wrong -> message '" + ((TextView) login.findViewById(R.id.login_message)).getText() + "' finishing=" + login.isFinishing());
                shot(login, "LoginBuyActivity-" + provider + "-refused");
                type(login, "anna@example.com", "secret1");
                run(2);
                System.out.println("RUN " + provider + ": good -> finishing=" + login.isFinishing() + " result=" + shadowOf(login).getResultCode());
                shadowOf(search).receiveResult(forResult.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
                run(2);
                Intent next = shadowOf(search).getNextStartedActivity();
                System.out.println("RUN " + provider + ": after login search started " + (next == null ? null : next.getComponent().getShortClassName()));
            }
            SPiDTermsActivity terms = Robolectric.buildActivity(SPiDTermsActivity.class).setup().get();
            run(2);
            System.out.println("RUN terms: finishing=" + terms.isFinishing() + " progress=" + terms.findViewById(R.id.dialog_terms_progressbar).getVisibility()
                    + " data=" + shadowOf((android.webkit.WebView) terms.findViewById(R.id.dialog_terms_webview)).getLastLoadDataWithBaseURL().data.length());
            shot(terms, "SPiDTermsActivity");
        } finally {
            StubServer.stop();
        }
    }

    private static void type(Activity a, String email, String password) {
        ((EditText) a.findViewById(R.id.login_email)).setText(email);
        ((EditText) a.findViewById(R.id.login_password)).setText(password);
        a.findViewById(R.id.login_button).performClick();
    }

    private static void shot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("/tmp/signin-screens", name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }

    private static void run(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
