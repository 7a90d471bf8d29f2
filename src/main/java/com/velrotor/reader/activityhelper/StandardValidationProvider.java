/*
 * Checks a user's credentials against a remote endpoint. It fills the url_validate_user format
 * string with the customer prefix, email, password, subscription number, voucher, the platform
 * string, the stored unique id and an optional extra segment, then fetches the URL. From the JSON
 * body it reads access_granted, reason and message. Unknown-host, IO and JSON failures do not
 * throw: each becomes a ValidationResponse with its own status and a localized message. The HTTP
 * response is closed on every path.
 */
package com.velrotor.reader.activityhelper;

import android.content.res.Resources;
import android.text.TextUtils;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.image.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.MissingFormatArgumentException;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class StandardValidationProvider implements ValidationProvider {
    private final static String TAG = StandardValidationProvider.class.getSimpleName();

    public StandardValidationProvider() {
    }

    @Override
    public ValidationResponse validateUser(String email, String password, String subscriptionNumber, String voucher, String alternativeInput) {
        StringBuilder userMessage = new StringBuilder();
        Resources resources = Application.getVR();

        // These defaults (access denied, no reason, status NONE) are what is returned when an
        // exception is caught before the JSON is read.
        boolean accessGrantedResponse = false;
        Response response = null;
        String reason = null;
        ValidationResponse.ValidationStatus status = ValidationResponse.ValidationStatus.NONE;

        try {
            String customer = StringHelper.getCustomerPrefix();
            String udid = ReaderPreferenceUtilities.getPreferencesString("preference_unique_id");
            String extra = composeExtra(alternativeInput);

            // The argument order must match the placeholders in url_validate_user. Values are
            // inserted as given, so callers must URL-encode them first; ValidateUser does this
            // with Uri.encode.
            String url = resources.getString(R.string.url_validate_user, customer, email, password, subscriptionNumber, voucher, resources.getString(R.string.android), udid, extra);
            L.d(TAG, "Validate user for customer: " + customer);

            response = URLHelper.getHttpResponse(url);

            InputStream is = response.body().byteStream();
            JSONObject result = new JSONObject(StreamHandling.getContent(is));

            // getBoolean throws JSONException when access_granted is missing or not a boolean,
            // which ends in JSON_ERROR; reason and message go through the helper below, so they
            // are optional.
            accessGrantedResponse = result.getBoolean("access_granted");
            reason = getString(result, "reason");

            String message = getString(result, "message");
            if (message != null) {
                userMessage.append(message);
            }
        } catch (UnknownHostException e) {
            // UnknownHostException is a subclass of IOException, so this catch must come before
            // the IOException catch for NETWORK_ERROR to be reported.
            L.e(TAG, e.getMessage(), e);
            userMessage.append(resources.getString(R.string.network_error));
            status = ValidationResponse.ValidationStatus.NETWORK_ERROR;
        } catch (IOException e) {
            L.e(TAG, e.getMessage(), e);
            userMessage.append(resources.getString(R.string.error_logging_in));
            status = ValidationResponse.ValidationStatus.IO_ERROR;
        } catch (JSONException e) {
            L.e(TAG, e.getMessage(), e);
            userMessage.append(resources.getString(R.string.error_parsing_xml_data));
            status = ValidationResponse.ValidationStatus.JSON_ERROR;
        } finally {
            // Runs on failure too, when response may still be null because the request itself
            // threw.
            Utils.closeResponse(response);
        }

        // userMessage holds the server's message, a localized error text, or is empty when the
        // server sent no message.
        return new ValidationResponse(accessGrantedResponse, userMessage.toString(), reason, status);
    }

    /**
     * Returns the string for the given identifier, or null if it is missing.
     */
    private String getString(JSONObject result, String stringIdentifier) {
        String value;

        try {
            value = result.getString(stringIdentifier);
        } catch (JSONException e) {
            // A missing or non-string key is logged at debug level and mapped to null, so callers
            // treat an absent field as "no value" rather than as an error.
            L.d(TAG, Application.getVR().getString(R.string.log_debug_invalid_json_identifier, stringIdentifier));
            value = null;
        }

        return value;
    }

    /**
     * Composes part of the url.
     */
    protected String composeExtra(String alternativeInput) {
        Resources resources = Application.getVR();
        try {
            String alternativeInputParameter = resources.getString(R.string.url_validate_extra);
            // Null input gives "". Non-null input is wrapped by the url_validate_extra template
            // when that resource is non-empty, otherwise it is returned unchanged; an empty string
            // is also wrapped when a template exists.
            if (alternativeInput != null) {
                if (!TextUtils.isEmpty(alternativeInputParameter)) {
                    alternativeInput = String.format(alternativeInputParameter, alternativeInput);
                }
                return alternativeInput;
            }
        } catch (MissingFormatArgumentException e) {
            // A template needing more arguments than the one supplied throws here; the result then
            // falls through to "", so the URL gets no extra segment.
            L.e(TAG, "Missing format exception: " + e.getMessage());
        }

        return "";
    }
}
