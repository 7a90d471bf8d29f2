/*
 * Represents one full-text feed item, and holds the static code that fetches the feed XML, parses
 * it and caches each item's content and image in local storage. getFullRSSItems first tries
 * initDownloadRssFeed, then always parses the local XML through loadFullRSSItems.
 * initDownloadRssFeed downloads only when the feed is enabled, the network is up and the stored
 * download time is older than the configured period. saveRSSItemsToStorage fetches any missing
 * per-item files named after the GUID and checks that each path stays inside its template folder.
 * It then prunes the rss folder using the last item's date. Read state is cached in mRead and
 * persisted through RssStatusHelper.
 */
package com.velrotor.reader.model.content;

import android.annotation.SuppressLint;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.exception.HttpException;
import com.velrotor.reader.exception.InvalidConfigurationException;
import com.velrotor.reader.fragments.helper.RssStatusHelper;
import com.velrotor.reader.model.content.parsers.FullRSSParser;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import okhttp3.Response;

import org.apache.commons.io.FileUtils;

public class FullRSS extends RSSItem {
    private final static String TAG = FullRSS.class.getSimpleName();

    public static final String GUID = "guid";
    public static final String IMAGE = "image";
    public static final String SOURCE = "source";
    public static final String DESCRIPTION = "description";
    public static final String CATEGORY = "category";
    private static final long serialVersionUID = 3828475597435178623L;

    private final String guid;
    private final String category;
    private final String source;

    private String description;
    private String image;

    /**
     * Stays -1 until getImageSize reads real bounds from a downloaded image.
     */
    private int mWidth = -1;
    private int mHeight = -1;

    /**
     * Caches the persisted read flag; once true it is never reset.
     */
    private boolean mRead;

    public FullRSS(String guid, String title, String category, String source, String url, String pubDate, String description, String image){
        super(title, url, pubDate);
        this.guid = guid;
        this.category = category;
        this.source = source;
        this.description = description;
        this.image = image;
    }

    public String getGUID() {
        return guid;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getCategory() {
        return category;
    }

    public String getSource() {
        return source;
    }

    @Override
    public String getPublishedTime() {

        // Returns the published text from the first space onward, with the space included, e.g.
        // "<date> 10:30" gives " 10:30".
        int index = getPublished().indexOf(' ');
        return getPublished().substring(index);
    }

    public String getLocalName() {
        return getLocalName(Application.getVR().getString(R.string.local_url_full_rss_items_content));
    }

    public String getLocalName(String pLocalFile) {
        // The template's format specifier receives the GUID, so each item gets its own file name.
        return String.format(pLocalFile, getGUID());
    }

    public String getLocalImageName(String pImageName) {

        // Fallback extension used when none can be taken from the image name.
        String imageType = "jpg";
        if (null != pImageName &&
                pImageName.length() > 0) {
            int index = pImageName.lastIndexOf(".");
            // A dot counts only after the first character and within the last five characters.
            // "photo.jpeg" has length 10 and its dot at 5, and 5 >= 10 - 5, so "jpeg" is used. In
            // "pic.jpg?w=100" the dot at 3 is too far from the end, so "jpg" is kept.
            if (index > 0 &&
                    index >= (pImageName.length() - 5) &&
                    index < pImageName.length()) {
                imageType = pImageName.substring(index + 1, pImageName.length());
            }
        }

        return String.format(Application.getVR().getString(R.string.local_url_full_rss_items_image), getGUID(), imageType);
    }

    public String getLocalReadName() {
        return getLocalName(Application.getVR().getString(R.string.local_url_full_rss_items_read_status));
    }

    /**
     * Synchronized on the class together with loadFullRSSItems and saveRSSItemsToStorage, so these
     * calls on the cached feed run one at a time.
     */
    public static synchronized FullRSSParser getFullRSSItems(String url) throws IOException {

        if (!DebugPrefsUtil.isRssEnabled()) {
            throw new InvalidConfigurationException("Full RSS is not enabled");
        }

        try {
            // A failed download is only logged, so any previously cached XML is still parsed
            // below.
            initDownloadRssFeed(url);
        }
        catch (IOException ex) {
            L.w(TAG, ex.getMessage(), ex);
        }

        return loadFullRSSItems(url);
    }

	public static FullRSSParser getFullRSSItems() throws IOException {
		String url = Application.getVR().getString(R.string.rss_url);
		return getFullRSSItems(url);
	}

    public static void initDownloadRssFeed(String pRssURL) throws IOException {

        if (DebugPrefsUtil.isRssEnabled() &&
                !"".equals(pRssURL)) {

            String packageName = xmlFileNameSuffix();
            // The key carries the package name, matching the suffix of the cached XML file name.
            long lastDownloaded = ReaderPreferenceUtilities.getPreferencesLong("com.velrotor.reader.full_rss_xml_last_downloaded_key" + packageName);
            int reDownloadPeriod = Application.getVR().getInteger(R.integer.full_rss_xml_re_download_period);
            // Downloads when the stored time lies before now minus the period; the period is
            // compared against millisecond clock values, so it acts as milliseconds.
            if (NetworksUtility.isNetworkAvailable() &&
                    lastDownloaded < (System.currentTimeMillis() - reDownloadPeriod)) {
                downloadRSSFeed(pRssURL);
            }
        }
    }

    private static void downloadRSSFeed(String pRssURL) throws IOException {

        // The feed URL is a format template that is filled with device and user values before the
        // request.
        String urlString = getFullRSSUrl(pRssURL);

        Storage storage = Storage.getInstance();
        String packageName = xmlFileNameSuffix();
        String rssFilePath = Application.getVR().getString(R.string.local_url_full_rss_xml, packageName);

        InputStream inStream = null;
        Response response = null;

        L.d(TAG, "Loading RSS feed from url: " + pRssURL);

        try {

            response = URLHelper.getHttpResponse(urlString);
            inStream = response.body().byteStream();

            // Only delete file if there is inputstream, otherwise old file should be kept
            storage.deleteFile(rssFilePath);

            storage.writeFile(inStream, rssFilePath);
        }
        catch (HttpException ex) {

            // A 404 drops the cached file, so a later load falls back to fetching the URL
            // directly; other HTTP errors propagate and skip the timestamp update.
            if (ex.getCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                storage.deleteFile(rssFilePath);
            }
            else {
                throw ex;
            }
        }
        finally {
            Utils.closeQuietly(inStream);
            Utils.closeResponse(response);
        }

        // Reached after a success or a 404, so a missing feed is not tried again until the period
        // passes.
        ReaderPreferenceUtilities.setPreferenceValue("com.velrotor.reader.full_rss_xml_last_downloaded_key" + packageName, System.currentTimeMillis());
    }

    public static synchronized FullRSSParser loadFullRSSItems(String url) throws IOException {

        String rssFilePath = Application.getVR().getString(R.string.local_url_full_rss_xml, xmlFileNameSuffix());
        Storage storage = Storage.getInstance();
        // When the debug flag is set, storage is asked to force a reload.
        boolean forceReload = Application.getVR().getBoolean(R.bool.debug);
        InputStream inStream = null;

        // The cached file wins; the network is used only when that file is absent and url is
        // non-empty, otherwise the parser receives a null stream.
        if (storage.doesFileExists(rssFilePath)) {
            inStream = storage.loadFile(rssFilePath, forceReload);
        }
        else {
            if (0 < url.length()) {
                String urlString = getFullRSSUrl(url);
                L.d(TAG, "Loading RSS url: " + url);
                inStream = storage.writeFileAndLoad(urlString, rssFilePath, forceReload);
            }
        }


        return new FullRSSParser(inStream);
    }

    private static String getFullRSSUrl(String pUrl) {

        String osUUID = ReaderPreferenceUtilities.getPreferencesString("preference_unique_id");
        Screen.ScreenTypes screenType = Screen.getScreenSize();
        String customer = StringHelper.getCustomerPrefix();

        // Fills the template in order: customer prefix, stored unique id, screen size name, then
        // the URI-encoded user name and password; the template's specifiers must follow this
        // order.
        return String.format(pUrl,
                customer,
                osUUID,
                screenType.getName(),
                Uri.encode(User.getUsername()),
                Uri.encode(User.getPassword()));
    }

    public static synchronized void saveRSSItemsToStorage(FullRSSParser rssReader) throws IOException {

        // Failures are caught per item and per phase, so one bad content or image download does
        // not stop the others.
        List<FullRSS> rssItems = rssReader.getFullRSSItems();

	    for (FullRSS item : rssItems) {
		    if (item != null) {
                try {
                    // First check for new content
                    if (item.getGUID() != null &&
                            item.getGUID().length() > 0 &&
                            item.getSource() != null &&
                            item.getSource().length() > 0) {

                        String localURL = item.getLocalName();
                        // Throws before any download when the GUID would put the file outside the
                        // content folder; the catch below logs it and moves on.
                        ensureWithinTemplateFolder(Application.getVR().getString(R.string.local_url_full_rss_items_content), localURL);
                        if (!Storage.getInstance().doesFileExists(localURL)) {

                            InputStream in = null;
                            Response response = null;
                            try {

                                response = URLHelper.getHttpResponse(item.getSource());
                                in = response.body().byteStream();
                                Storage.getInstance().writeFile(in, localURL);

                            } finally {
                                Utils.closeQuietly(in);
                                Utils.closeResponse(response);
                            }
                        }
                    }
                } catch (IOException ex) {
                    L.e(TAG, "Unable to save RSS item: " + ex.getMessage(), ex);
                }
            }

            // The image phase runs even when the content phase failed or was skipped.
            if (item != null) {

                // Then check for image

                InputStream in = null;
                Response response = null;
                try {
                    if (item.getImage() != null && item.getImage().length() > 0) {

                        // The file name combines the GUID with the extension taken from the image
                        // URL.
                        String localImageURL = item.getLocalImageName(item.getImage());
                        ensureWithinTemplateFolder(Application.getVR().getString(R.string.local_url_full_rss_items_image), localImageURL);
                        if (!Storage.getInstance().doesFileExists(localImageURL)) {

                            response = URLHelper.getHttpResponse(item.getImage());
                            in = response.body().byteStream();
                            Storage.getInstance().writeFile(in, localImageURL);
                        }
                    }
                } catch (IOException ex) {
                    L.e(TAG, "Unable to download image for RSS item: " + ex.getMessage(), ex);
                } finally {
                    Utils.closeQuietly(in);
                    Utils.closeResponse(response);
                }
            }
	    }

	    // Delete everything in storage that is older than the oldest rss item
	    if (rssItems.size() > 0) {

		    // Uses the list's last element as the cutoff, relying on the parser's order to put the
		    // oldest item last.
		    FullRSS oldestRssItem = rssItems.get(rssItems.size()-1);
		    deleteFilesOlderThan(oldestRssItem.getPublished());
	    }
    }

    private static void ensureWithinTemplateFolder(String template, String localName) throws IOException {
        // Keeps the template text before its first format specifier, then cuts it after the last
        // "/"; e.g. a template "rss/%s.html" gives the folder "rss/".
        int placeholder = template.indexOf('%');
        String prefix = placeholder >= 0 ? template.substring(0, placeholder) : template;
        String folder = prefix.substring(0, prefix.lastIndexOf('/') + 1);
        Storage storage = Storage.getInstance();
        File base = storage.getFile(folder);
        File target = storage.getFile(localName);
        if (base == null || target == null) {
            throw new IOException("Storage not available for " + localName);
        }
        // Canonical paths resolve ".." segments and symbolic links, so a name such as "rss/../x"
        // is judged by where it really ends up.
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            // The trailing separator stops a sibling folder such as "rss2" from passing the prefix
            // check against base "rss".
            basePath += File.separator;
        }
        if (!target.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid local path " + localName);
        }
    }

    private static void deleteFilesOlderThan(String date) {
        try {

            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            // The published text must start with the "yyyy-MM-dd HH:mm" pattern; otherwise a
            // ParseException is logged below and nothing is deleted.
            final Date compareDate = df.parse(date);
            Storage storage = Storage.getInstance();
            File rssStorageFile = storage.getFile("rss");

            if (rssStorageFile.exists()) {

                // Only the direct entries of the rss folder are checked, by last-modified time
                // against the parsed date.
                File[] files = rssStorageFile.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {

                        return FileUtils.isFileOlder(pathname, compareDate);
                    }
                });

                for (File file : files) {
                    // forceDelete removes directories together with their contents, as well as
                    // plain files.
                    FileUtils.forceDelete(file);
                }
            }

        } catch (ParseException | IOException ex) {
            L.e(TAG, ex.getMessage(), ex);
        }
    }

    public static String xmlFileNameSuffix() {
        // The package name keys both the cached XML path and its download-time preference.
        return Application.getAppContext().getPackageName();
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        // Two items are equal only when the superclass says so and the GUIDs match; hashCode mixes
        // the same GUID into the superclass hash.
        if (!super.equals(o)) return false;

        FullRSS fullRSS = (FullRSS) o;

        if (!guid.equals(fullRSS.guid)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + guid.hashCode();
        return result;
    }

    /**
     * Get image size.
     * Will only be set if image is already downloaded
     * @return size for image
     */
    public ImageSize getImageSize() {


        String localImageURL = getLocalImageName(getImage());
        ImageSize imageSize;
        if (Storage.getInstance().doesFileExists(localImageURL)) {

            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // Decodes bounds only, so no pixel memory is allocated.
            bmOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(Storage.getInstance().getFile(localImageURL).getAbsolutePath(), bmOptions);

            // A failed or zero-size decode keeps the previously cached size.
            if (bmOptions.outWidth > 0 &&
                    bmOptions.outHeight > 0 ) {
                mWidth = bmOptions.outWidth;
                mHeight = bmOptions.outHeight;
            }

            imageSize = new ImageSize(mWidth, mHeight);
        }
        else {
            // Without a local file the cached values are returned, which are -1 by -1 if no size
            // was ever read.
            imageSize = new ImageSize(mWidth, mHeight);
        }

        return imageSize;
    }

    public static class ImageSize {

        public int width;
        public int height;

        public ImageSize(int pWidth, int pHeight) {
            width = pWidth;
            height = pHeight;
        }
    }

    public void hasBeenRead() {

        // Persists only on the first call, so repeated calls do not write again.
        if (!mRead) {
            RssStatusHelper.setRead(this);
        }

        mRead = true;
    }

    public boolean isRead() {

        if (!mRead) {
            // Queries the stored status only while the cached flag is false; a true answer is kept
            // for later calls.
            mRead = RssStatusHelper.isRead(this);
        }

        return mRead;
    }
}
