/*
 * Shows the SPiD terms of use in a WebView. onCreate binds the progress bar and web view, and the
 * OK button closes the screen. onStart requests the terms from the SPiD API using the configured
 * client ID. On success the listener hides the progress bar and renders the terms inside styled
 * HTML. A decoding error or a request error shows a network-error toast and finishes the activity.
 */
package com.velrotor.reader.spid;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.spid.android.sdk.listener.SPiDRequestListener;
import com.spid.android.sdk.logger.SPiDLogger;
import com.spid.android.sdk.request.SPiDApiGetRequest;
import com.spid.android.sdk.request.SPiDRequest;
import com.spid.android.sdk.response.SPiDResponse;
import com.velrotor.reader.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SPiDTermsActivity extends BaseActivity {
    /**
     * Stays visible until a terms response is decoded. It is hidden only on success, because the
     * failure paths close the activity instead.
     */
    private ProgressBar mProgressBar;
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_terms);

        mProgressBar = (ProgressBar)findViewById(R.id.dialog_terms_progressbar);
        mWebView = (WebView)findViewById(R.id.dialog_terms_webview);

        Button okButton = (Button)findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * onStart runs every time the activity becomes visible again, so the terms are requested anew
     * on each return, not only on first creation.
     */
    @Override
    public void onStart() {
        super.onStart();

        getTermsOfUse();
    }

    private void getTermsOfUse() {
        final String termsQuery = "/terms?client_id=" + SPiDUtilities.getClient().getConfig().getClientID();
        SPiDRequest request = new SPiDApiGetRequest(termsQuery, new SPiDRequestListener() {

            @Override
            public void onComplete(SPiDResponse response) {
                // The response is expected to look like {"data":{"terms":...}}. If either key is
                // missing, getJSONObject or getString throws JSONException.
                String terms = null;
                try {
                    JSONObject data = response.getJsonObject().getJSONObject("data");
                    terms = data.getString("terms");
                } catch (JSONException e) {
                    SPiDLogger.log("Error decoding terms of use response from SPiD: " + e.getMessage());
                    Toast.makeText(SPiDTermsActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    // The return stops the success path, so nothing is rendered after the activity
                    // has been asked to finish.
                    finish();
                    return;
                }

                mProgressBar.setVisibility(View.GONE);
                // The terms HTML is inserted as-is into the body, after a style block. That block
                // sets the fonts, and it numbers each h3 with a CSS counter that restarts at every
                // h2, so the first h3 under each h2 shows "1".
                mWebView.loadDataWithBaseURL(
                        null,
                        "<html><head><style>\n" +
                        "body { text-align: left; color: #666; font-family: Helvetica, Arial, sans-serif; font-size: 13px; }\n" +
                        "h2 { counter-reset:section; margin: 20px 0 10px 0; font-size: 14px; }\n" +
                        "h3 { margin: 15px 0; font-size: 13px; }\n" +
                        "h3:before { counter-increment:section; content: counter(section); margin: 0 10px 0 0; }\n" +
                        "h4 { margin: 0; text-decoration: underline; font-weight: normal; font-size: 11px; }\n" +
                        "p { margin: 0; padding: 0 0 10px 0; font-size: 11px; }\n" +
                        "span { font-size: 11px; }\n" +
                        "ul { margin: 0px 0 10px 25px; font-size: 11px; list-style: disc outside none; }\n" +
                        "li { list-style: disc outside none; }\n" +
                        "a:link, a:visited { color: #666; text-decoration: none; }\n" +
                        "a:hover {text-decoration: underline;}\n" +
                        "</style></head><body>\n" + terms + "</body></html>\n",
                        "text/html",
                        "utf-8",
                        null);
            }

            @Override
            public void onError(Exception error) {
                SPiDLogger.log("Error loading dialog_terms of use: " + error.getMessage());
                Toast.makeText(SPiDTermsActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        // The result arrives only through the listener's onComplete or onError, not as a return
        // value.
        request.execute();
    }
}
