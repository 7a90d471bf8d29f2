/*
 * The constructor pull-parses the whole stream and collects the items in a list, which
 * getFullRSSItems returns. Inside an item, each child start tag stores its trimmed text under the
 * tag name. At the item's end tag those fields build a FullRSS, with pubDate converted by
 * toPublished. Tags outside an item, such as the channel's own title, are ignored.
 */
package com.velrotor.reader.model.content.parsers;

import android.annotation.SuppressLint;
import android.util.Xml;

import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.utilities.image.Utils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the items of an RSS 2.0 feed. Each item's pubDate (RFC 822) is given on as
 * "yyyy-MM-dd HH:mm" in the device time zone; a date in another form is kept as it is.
 */
public class FullRSSParser {
    private static final String ITEM = "item";

    /**
     * Filled only by the constructor and returned as it is, without a copy.
     */
    private final List<FullRSS> mItems = new ArrayList<>();

    /**
     * Parses and closes the stream. A null stream gives no items.
     */
    public FullRSSParser(InputStream in) throws IOException {
        if (in == null) {
            return;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            // Non-null only between an item's start and end tags; this is what keeps channel-level
            // tags out.
            Map<String, String> fields = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    if (ITEM.equals(parser.getName())) {
                        fields = new HashMap<>();
                    } else if (fields != null) {
                        // nextText reads the element's text and moves to its end tag, and it
                        // throws when the element has child tags. A tag repeated within one item
                        // keeps only its last value.
                        fields.put(parser.getName(), parser.nextText().trim());
                    }
                } else if (event == XmlPullParser.END_TAG && ITEM.equals(parser.getName()) && fields != null) {
                    mItems.add(new FullRSS(fields.get(FullRSS.GUID), fields.get("title"), fields.get(FullRSS.CATEGORY),
                            fields.get(FullRSS.SOURCE), fields.get("link"), toPublished(fields.get("pubDate")),
                            fields.get(FullRSS.DESCRIPTION), fields.get(FullRSS.IMAGE)));
                    fields = null;
                }
            }
        } catch (XmlPullParserException ex) {
            // Parse errors become an IOException, so callers handle a single exception type. The
            // constructor then throws, and the items read so far are not reachable.
            throw new IOException("Invalid RSS feed: " + ex.getMessage(), ex);
        } finally {
            // Closes the stream whether parsing succeeds or fails.
            Utils.closeQuietly(in);
        }
    }

    @SuppressLint("SimpleDateFormat")
    private static String toPublished(String pubDate) {
        if (pubDate == null) {
            return null;
        }
        try {
            // Locale.US lets English day and month names parse whatever the device locale. The
            // output uses the device's default time zone, so a "+0100" time read on a UTC device
            // moves one hour back.
            SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(rfc822.parse(pubDate));
        } catch (ParseException ex) {
            // An unparseable date is passed on unchanged, so callers may see either form.
            return pubDate;
        }
    }

    public List<FullRSS> getFullRSSItems() {
        return mItems;
    }
}
