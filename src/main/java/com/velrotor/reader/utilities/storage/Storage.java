package com.velrotor.reader.utilities.storage;

import com.velrotor.reader.Application;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.image.Utils;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;

/**
 * The app's files, by paths relative to the app's files dir (e.g. "vr/20150301/2/page_1.jpg").
 */
public class Storage {

    private static final String TAG = Storage.class.getSimpleName();

    private static Storage sInstance;

    private final File root;

    private Storage(File root) {
        this.root = root;
    }

    /**
     * The storage of the current app context's files dir.
     */
    public static synchronized Storage getInstance() {
        File root = Application.getAppContext().getFilesDir();
        if (sInstance == null || !sInstance.root.equals(root)) {
            sInstance = new Storage(root);
        }
        return sInstance;
    }

    public File getFile(String path) {
        return new File(root, path);
    }

    public boolean doesFileExists(String path) {
        return getFile(path).exists();
    }

    /**
     * Files are read from disk each time, so forceReload changes nothing here.
     */
    public InputStream loadFile(String path, boolean forceReload) {
        try {
            return new FileInputStream(getFile(path));
        } catch (IOException ex) {
            L.w(TAG, "Cannot load " + path + ": " + ex.getMessage());
            return null;
        }
    }

    /**
     * Writes the stream to the path, creating its folders; a half written file is removed.
     */
    public void writeFile(InputStream in, String path) throws IOException {
        File file = getFile(path);
        try {
            FileUtils.copyInputStreamToFile(in, file);
        } catch (IOException ex) {
            FileUtils.deleteQuietly(file);
            throw ex;
        }
    }

    /**
     * Downloads the URL to the path and loads the stored file.
     */
    public InputStream writeFileAndLoad(String url, String path, boolean forceReload) throws IOException {
        Response response = null;
        try {
            response = URLHelper.getHttpResponse(url);
            writeFile(response.body().byteStream(), path);
        } finally {
            Utils.closeResponse(response);
        }
        return loadFile(path, forceReload);
    }

    /**
     * True when the file is gone afterwards.
     */
    public boolean deleteFile(String path) {
        File file = getFile(path);
        return !file.exists() || file.delete();
    }

    /**
     * Deletes the folder with its content; false when it is not a folder or not all of it went.
     */
    public boolean deleteDirectory(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return false;
        }
        try {
            FileUtils.deleteDirectory(dir);
        } catch (IOException ex) {
            L.w(TAG, "Cannot delete " + dir + ": " + ex.getMessage());
        }
        return !dir.exists();
    }

    /**
     * Entries directly in the folder, 0 when it does not exist.
     */
    public int numberOfFilesInDirectory(String path) {
        String[] names = getFile(path).list();
        return names == null ? 0 : names.length;
    }
}
