/*
 * Sorts the screen into a size bucket from the app's current configuration. The result is an enum
 * whose getName gives a lowercase text such as "xlarge".
 */
package com.velrotor.reader.utilities;

import android.content.res.Configuration;

import com.velrotor.reader.Application;

public class Screen {

    public enum ScreenTypes {
        UNDEFINED("undefined"), SMALL("small"), NORMAL("normal"), LARGE("large"), XLARGE("xlarge");

        private final String name;

        ScreenTypes(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * The size class of the screen, from the app's current configuration.
     */
    public static ScreenTypes getScreenSize() {
        // The mask keeps only the size bits of screenLayout, since other layout flags share the
        // same int.
        int size = Application.getVR().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (size) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return ScreenTypes.SMALL;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return ScreenTypes.NORMAL;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return ScreenTypes.LARGE;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return ScreenTypes.XLARGE;
            // Any value outside the four known sizes, SCREENLAYOUT_SIZE_UNDEFINED among them, maps
            // to UNDEFINED.
            default:
                return ScreenTypes.UNDEFINED;
        }
    }
}
