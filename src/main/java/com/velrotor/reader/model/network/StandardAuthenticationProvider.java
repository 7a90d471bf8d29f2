/*
 * Implements sign-in against the reader server. authenticate builds the authentication URL from
 * the encoded request fields and reads the JSON answer into an AuthenticateResponse: the message
 * is null when access is granted and a reason otherwise. LoginFragment collects email and
 * password, stores them in User and validates them through ValidateUser with a callback, reporting
 * success to an activity that implements OnLoginListener. BuyFragment only states that buying is
 * not available, and logout clears the stored credentials.
 */
package com.velrotor.reader.model.network;

import android.app.Fragment;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ValidateUser;
import com.velrotor.reader.activityhelper.ValidationResponse;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.image.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Response;

/**
 * Asks the reader server's authentication URL whether the reader may open a catalog; logs in by
 * validating email and password; has nothing to sell.
 */
public class StandardAuthenticationProvider implements AuthenticationProvider {
    private static final String TAG = StandardAuthenticationProvider.class.getSimpleName();

    @Override
    public AuthenticateResponse authenticate(String customer, int catalog, String email, String password, String subscriptionsNumber, String voucher, String alternativeInput, String display) throws IOException {
        Resources resources = Application.getVR();
        // The extra query part is added only for a non-empty alternativeInput; otherwise it is an
        // empty string.
        String extra = TextUtils.isEmpty(alternativeInput) ? "" : String.format(resources.getString(R.string.url_validate_extra), encode(alternativeInput));
        // Every user value passes through encode, so nulls become empty parameters and reserved
        // characters are percent-encoded.
        String url = resources.getString(R.string.url_authenticate, encode(customer), catalog, encode(email), encode(password),
                encode(subscriptionsNumber), encode(voucher), encode(display), extra);

        Response response = null;
        try {
            // Network failures from getHttpResponse are not caught here and reach the caller.
            response = URLHelper.getHttpResponse(url);
            JSONObject result = new JSONObject(StreamHandling.getContent(response.body().byteStream()));
            // getBoolean throws when access_granted is missing or not a boolean, which lands in
            // the JSONException branch.
            if (result.getBoolean("access_granted")) {
                return new AuthenticateResponse(null);
            }
            // A refusal without a message field falls back to the generic login error text.
            return new AuthenticateResponse(result.optString("message", resources.getString(R.string.error_logging_in)));
        } catch (JSONException e) {
            L.e(TAG, e.getMessage(), e);
            return new AuthenticateResponse(resources.getString(R.string.error_parsing_xml_data));
        } finally {
            // Runs on every path, including the JSON error.
            Utils.closeResponse(response);
        }
    }

    private static String encode(String value) {
        return value == null ? "" : Uri.encode(value);
    }

    @Override
    public Fragment getLoginFragment() {
        return new LoginFragment();
    }

    @Override
    public Fragment getBuyFragment() {
        return new BuyFragment();
    }

    @Override
    public boolean logout() {
        // Sets all four fields to empty strings and resets the success flag, so a later login
        // starts unvalidated. Always reports success.
        User.setCredentials("", "", "", "");
        User.setCredentialsBeenUsedWithSuccess(false);
        return true;
    }

    /**
     * Email and password; the login button stores them in User and validates them. A success is
     * reported to the activity, a refusal shows the server's message.
     */
    public static class LoginFragment extends Fragment {

        public interface OnLoginListener {
            void onLoggedIn();
        }

        private EditText mEmail;
        private EditText mPassword;
        private Button mLoginButton;
        private TextView mMessage;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.login_fragment, container, false);
            mEmail = (EditText) view.findViewById(R.id.login_email);
            mPassword = (EditText) view.findViewById(R.id.login_password);
            mMessage = (TextView) view.findViewById(R.id.login_message);
            mLoginButton = (Button) view.findViewById(R.id.login_button);
            mLoginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    login();
                }
            });
            return view;
        }

        /**
         * The email is trimmed, but the password is taken exactly as typed.
         */
        private void login() {
            String email = mEmail.getText().toString().trim();
            String password = mPassword.getText().toString();
            // The button stays disabled until the callback, so repeated taps do not start
            // overlapping validations.
            mLoginButton.setEnabled(false);
            mMessage.setText("");
            // Stored first: validation and SPiD compare against the stored user.
            User.setCredentials(email, password, "", "");
            new ValidateUser(email, password, "", "", new ValidateUser.ValidateUserResponse() {
                @Override
                public void onResponse(ValidationResponse validationResponse) {
                    mLoginButton.setEnabled(true);
                    if (validationResponse.isValidationSucceeded()) {
                        // Only a successful validation marks the stored credentials as used. The
                        // activity is told only if it implements OnLoginListener.
                        User.setCredentialsBeenUsedWithSuccess(true);
                        if (getActivity() instanceof OnLoginListener) {
                            ((OnLoginListener) getActivity()).onLoggedIn();
                        }
                    } else {
                        String message = validationResponse.getMessage();
                        // An empty server message falls back to the generic login error.
                        mMessage.setText(TextUtils.isEmpty(message) ? Application.getVR().getString(R.string.error_logging_in) : message);
                    }
                }
            }).execute();
        }
    }

    /**
     * No purchase can be made here: says so.
     */
    public static class BuyFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView view = new TextView(getActivity());
            view.setText(R.string.buy_not_available);
            // setPadding takes pixels, so the 32 is not scaled to screen density.
            view.setPadding(32, 32, 32, 32);
            return view;
        }
    }
}
