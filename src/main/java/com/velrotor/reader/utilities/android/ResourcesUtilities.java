package com.velrotor.reader.utilities.android;

import android.content.Context;
import android.content.res.TypedArray;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;

import java.util.ArrayList;
import java.util.List;

public class ResourcesUtilities {

    /**
     * @param resId a string with one %s for the publication term, e.g. "The %s could not be found."
     * @return the string with the app's term for a publication filled in
     */
    public static String getStringWithDefaultPublicationTerm(int resId) {
        return Application.getVR().getString(resId, Application.getVR().getString(R.string.default_publication_term));
    }

    /**
     * @return the resource ids held by a typed array resource, in order; 0 for an item that is none
     */
    public static List<Integer> getArrayResourceIDs(Context context, int arrayRes) {
        TypedArray array = context.getResources().obtainTypedArray(arrayRes);
        List<Integer> ids = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            ids.add(array.getResourceId(i, 0));
        }
        array.recycle();
        return ids;
    }
}
