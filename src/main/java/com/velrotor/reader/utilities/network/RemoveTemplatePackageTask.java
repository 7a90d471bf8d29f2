/*
 * Runs the deletion off the main thread as an AsyncTask. doInBackground builds the relative path,
 * gets its File from Storage, deletes the folder and returns whether it is gone.
 */
package com.velrotor.reader.utilities.network;

import android.os.AsyncTask;

import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.File;

/**
 * Deletes the template package of a customer (and folder, when given), stored under
 * "templates/customer/folder" in Storage.
 */
public class RemoveTemplatePackageTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = RemoveTemplatePackageTask.class.getSimpleName();

    private final String customer;
    private final String folder;

    public RemoveTemplatePackageTask(String customer, String folder) {
        this.customer = customer;
        this.folder = folder;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // A null or empty folder stops the path at the customer level. Example: customer "vr" with
        // folder "2" gives "templates/vr/2"; without a folder it is "templates/vr".
        String path = "templates/" + customer + (folder != null && folder.length() > 0 ? "/" + folder : "");
        Storage storage = Storage.getInstance();
        File dir = storage.getFile(path);
        // A missing folder counts as success, since nothing is left to delete.
        if (!dir.exists()) {
            return true;
        }
        boolean deleted = storage.deleteDirectory(dir);
        L.d(TAG, (deleted ? "Deleted template package " : "Could not delete template package ") + path);
        return deleted;
    }
}
