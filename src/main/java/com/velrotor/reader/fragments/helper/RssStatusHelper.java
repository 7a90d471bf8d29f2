/*
 * Marks RSS items as read by writing a small file, under the item's local read name, that holds
 * the current time in milliseconds as text. isRead only checks whether that file exists; the
 * stored time is never read here.
 */
package com.velrotor.reader.fragments.helper;

import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Keeps the read state of RSS items as one small file per item in Storage.
 */
public class RssStatusHelper {
    private static final String TAG = RssStatusHelper.class.getSimpleName();

    public static void setRead(FullRSS item) {
        byte[] readAt = String.valueOf(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8);
        try {
            Storage.getInstance().writeFile(new ByteArrayInputStream(readAt), item.getLocalReadName());
        } catch (IOException ex) {
            // A failed write is only logged. The caller is not told, and the item is not marked
            // read unless a file was left behind.
            L.e(TAG, "Unable to store read state of " + item.getGUID(), ex);
        }
    }

    public static boolean isRead(FullRSS item) {
        return Storage.getInstance().doesFileExists(item.getLocalReadName());
    }
}
