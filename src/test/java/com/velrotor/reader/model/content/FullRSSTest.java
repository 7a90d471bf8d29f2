/*
 * Robolectric tests of feed download, storage and read state, run against a stub server on a free
 * port. setUp waits for the app's prefetch thread and clears the rss folder, the stored feed and
 * the download timestamp. It then enables the feed preference and points the rss_url resource at
 * the server. Each test calls FullRSS.getFullRSSItems to fetch or reuse the feed, and
 * saveRSSItemsToStorage to write pages and images. The last-download timestamp in preferences
 * decides whether a call downloads again; the helpers read and set it under the key the code uses,
 * with the same file-name suffix.
 */
package com.velrotor.reader.model.content;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.exception.HttpException;
import com.velrotor.reader.exception.InvalidConfigurationException;
import com.velrotor.reader.model.content.parsers.FullRSSParser;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.storage.Storage;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class FullRSSTest {

    /**
     * Shared storage singleton; tests check files by paths relative to it.
     */
    private Storage storage;
    private String base;
    private String url;

    @Before
    public void setUp() throws Exception {
        // The app's start prefetches the feed in a thread: let it end, then start from nothing.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("RssPrefetch".equals(thread.getName())) {
                thread.join(10000);
            }
        }
        storage = Storage.getInstance();
        storage.deleteDirectory(storage.getFile("rss"));
        storage.deleteFile(feedPath());
        setLastDownloaded(0);
        ReaderPreferenceUtilities.applyPreferenceValue("debug_rss_enabled", true);
        // Binding port 0 and closing the socket yields a port that was free a moment ago, for the
        // stub server.
        try (ServerSocket socket = new ServerSocket(0)) {
            base = "http://localhost:" + socket.getLocalPort();
        }
        StubServer.start(Integer.parseInt(base.substring(base.lastIndexOf(':') + 1)));
        // The feed URL in resources names localhost:8089; rewriting that part sends downloads to
        // this run's server.
        url = Application.getVR().getString(R.string.rss_url).replace("http://localhost:8089", base);
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void feedPagesAndImagesAreStoredAndOlderFilesDeleted() throws Exception {
        File stale = storage.getFile("rss/old.html");
        FileUtils.write(stale, "old", StandardCharsets.UTF_8);
        // A modification time of 0 makes the file older than every item, so saving is expected to
        // delete it.
        assertTrue(stale.setLastModified(0));

        FullRSSParser parser = FullRSS.getFullRSSItems(url);
        FullRSS.saveRSSItemsToStorage(parser);

        List<FullRSS> items = parser.getFullRSSItems();
        assertEquals(4, items.size());
        FullRSS newest = items.get(0);
        assertEquals("rss-1004", newest.getGUID());
        assertEquals("Weather", newest.getCategory());
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The feed gives 06:10 UTC and the item is expected in the JVM's zone, e.g. 07:10 in a
        // UTC+1 zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(utc.parse("2026-12-17 06:10")), newest.getPublished());
        for (FullRSS item : items) {
            String page = FileUtils.readFileToString(storage.getFile(item.getLocalName()), StandardCharsets.UTF_8);
            assertTrue(page.contains(item.getTitle()));
            // Every item's page holds its title, and its image is 320 pixels wide.
            assertEquals(320, item.getImageSize().width);
        }
        assertFalse(stale.exists());
    }

    @Test
    public void downloadsAgainOnlyOncePeriodIsOver() throws Exception {
        FullRSS.getFullRSSItems(url);
        long first = lastDownloaded();
        assertTrue(first > 0);
        // The pause lets a later download stamp a strictly larger time.
        Thread.sleep(5);

        // Still inside the period, the call returns the stored feed and leaves the timestamp
        // unchanged.
        assertEquals(4, FullRSS.getFullRSSItems(url).getFullRSSItems().size());
        assertEquals(first, lastDownloaded());

        // Moving the timestamp back by exactly one period makes the next call download again and
        // stamp a new time.
        setLastDownloaded(first - Application.getVR().getInteger(R.integer.full_rss_xml_re_download_period));
        FullRSS.getFullRSSItems(url);
        assertTrue(lastDownloaded() > first);
    }

    @Test
    public void notFoundDropsStoredFeed() throws Exception {
        FullRSS.getFullRSSItems(url);
        assertTrue(storage.doesFileExists(feedPath()));
        // Zero forces a download, so the request reaches the missing URL.
        setLastDownloaded(0);
        try {
            FullRSS.getFullRSSItems(base + "/rss/gone");
            fail();
        } catch (HttpException ex) {
            assertEquals(404, ex.getCode());
        }
        // A 404 removes the stored feed yet still records the attempt time.
        assertFalse(storage.doesFileExists(feedPath()));
        assertTrue(lastDownloaded() > 0);
    }

    @Test
    public void otherHttpErrorKeepsStoredFeed() throws Exception {
        FullRSS.getFullRSSItems(url);
        setLastDownloaded(0);
        // Without a customer the server answers 400.
        assertEquals(4, FullRSS.getFullRSSItems(base + "/rss/feed?udid=%2$s").getFullRSSItems().size());
        // The 400 leaves the stored feed in use and the timestamp at 0.
        assertEquals(0, lastDownloaded());
    }

    @Test
    public void credentialsInTheFeedUrlStayOutOfTheLog() throws Exception {
        User.setCredentials("anna@example.com", "secret1", "", "");
        FullRSS.getFullRSSItems(url);   // downloads
        storage.deleteFile(feedPath());
        FullRSS.getFullRSSItems(url);   // within the period: loads from the url
        assertTrue(storage.doesFileExists(feedPath()));
        // No log line may carry the password set above, on either path.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("secret1"));
        }
    }

    @Test(expected = InvalidConfigurationException.class)
    public void disabledRssIsRefused() throws Exception {
        // With the preference off, the call throws before any download.
        ReaderPreferenceUtilities.applyPreferenceValue("debug_rss_enabled", false);
        FullRSS.getFullRSSItems(url);
    }

    @Test
    public void namesOutsideTheirFolderAreNotWritten() throws Exception {
        // The item whose guid climbs out with ../ must not be written at the top of storage, while
        // the second item is still saved under rss/.
        FullRSS.saveRSSItemsToStorage(parse(item("../escaped") + item("rss-1001")));
        assertFalse(storage.doesFileExists("escaped.html"));
        assertFalse(storage.doesFileExists("escaped.png"));
        assertTrue(storage.doesFileExists("rss/rss-1001.html"));
        assertTrue(storage.doesFileExists("rss/rss-1001.png"));
    }

    @Test
    public void unparsableDateDeletesNothing() throws Exception {
        File stale = storage.getFile("rss/old.html");
        FileUtils.write(stale, "old", StandardCharsets.UTF_8);
        assertTrue(stale.setLastModified(0));
        // An unparsable pubDate is kept verbatim and gives no cut-off, so the stale file survives.
        FullRSSParser parser = parse("<item><title>t</title><pubDate>someday</pubDate></item>");
        FullRSS.saveRSSItemsToStorage(parser);
        assertEquals("someday", parser.getFullRSSItems().get(0).getPublished());
        assertTrue(stale.exists());
    }

    @Test
    public void readStateIsStoredAndCached() throws Exception {
        FullRSS item = parse(item("rss-1001")).getFullRSSItems().get(0);
        FullRSS sameItem = parse(item("rss-1001")).getFullRSSItems().get(0);
        assertFalse(item.isRead());
        // Marking one instance read makes another instance with the same guid report read, so the
        // state lives outside the object.
        item.hasBeenRead();
        assertTrue(sameItem.isRead());
        storage.deleteFile(item.getLocalReadName());
        // Once read, sameItem keeps its cached answer after the marker file is gone; only a
        // freshly parsed item sees it as unread.
        assertTrue(sameItem.isRead());
        assertFalse(parse(item("rss-1001")).getFullRSSItems().get(0).isRead());
    }

    private String item(String guid) {
        // Every item reuses the rss-1001 page and image on the stub server; only the guid and
        // title vary.
        return "<item><guid>" + guid + "</guid><title>" + guid + "</title><pubDate>Mon, 14 Dec 2026 07:30:00 +0000</pubDate>"
                + "<source>" + base + "/rss/item/rss-1001.html</source><image>" + base + "/rss/image/normal/rss-1001.png</image></item>";
    }

    private static FullRSSParser parse(String items) throws IOException {
        // Wraps the items in a minimal RSS 2.0 channel and parses it from memory, with no network.
        String xml = "<rss version=\"2.0\"><channel><title>c</title>" + items + "</channel></rss>";
        return new FullRSSParser(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static String feedPath() {
        // Stored feed path: the resource pattern filled with FullRSS's suffix.
        return Application.getVR().getString(R.string.local_url_full_rss_xml, FullRSS.xmlFileNameSuffix());
    }

    private static long lastDownloaded() {
        // Reads the download time under the key FullRSS uses, with the same suffix.
        return ReaderPreferenceUtilities.getPreferencesLong("com.velrotor.reader.full_rss_xml_last_downloaded_key" + FullRSS.xmlFileNameSuffix());
    }

    private static void setLastDownloaded(long time) {
        ReaderPreferenceUtilities.setPreferenceValue("com.velrotor.reader.full_rss_xml_last_downloaded_key" + FullRSS.xmlFileNameSuffix(), time);
    }
}
