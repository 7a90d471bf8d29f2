package com.velrotor.reader.model.content;

import android.content.ContentValues;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.image.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.Serializable;
import java.util.regex.Pattern;

import okhttp3.Response;

/**
 * An archived catalog as the server describes it, before it is stored on the device.
 */
public class Provisional extends AbstractCatalogData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A date at the end of a title, e.g. " 2024-03-14" or " 14.03.2024", with the blanks before it.
     */
    public static Pattern sTitleDatePattern = Pattern.compile("\\s*\\d{1,4}[-./]\\d{1,2}[-./]\\d{1,4}\\s*$");

    public Provisional(String customer, String generated, String published, int catalog, int pages, int version, int width,
            int height, int bytes, String folderID, String edition, String title) {
        super(customer, generated, published, catalog, pages, version, width, height, bytes, folderID, true, edition);
        this.title = title;
    }

    /**
     * Asks the server for the catalog's description.
     *
     * @throws IOException when the server cannot be reached, answers an error status (e.g. 404
     *                     for an unknown catalog) or something that is not a catalog
     */
    public static Provisional getProvisional(String customer, int catalog) throws IOException {
        String url = Application.getVR().getString(R.string.url_provisional, android.net.Uri.encode(customer), catalog);
        Response response = null;
        try {
            response = URLHelper.getHttpResponse(url);
            JSONObject json = new JSONObject(response.body().string());
            return new Provisional(json.getString("customer"), json.optString("generated"), json.getString("published"),
                    json.getInt("catalog"), json.getInt("pages"), json.optInt("version", 1), json.optInt("width"),
                    json.optInt("height"), json.optInt("bytes"), json.optString("folderID"), json.optString("edition"),
                    json.optString("title"));
        } catch (JSONException ex) {
            throw new IOException("Invalid provisional for " + customer + "/" + catalog, ex);
        } finally {
            Utils.closeResponse(response);
        }
    }

    /**
     * @return a catalog with this provisional's data, not yet stored
     */
    public Catalog toCatalog() {
        return new Catalog(-1, customer, generated, published, catalog, pages, version, bytes, height, width, title,
                folderID, true, false, "", null, edition);
    }

    @Override
    public ContentValues getInsertValues() {
        return toCatalog().getInsertValues();
    }
}
