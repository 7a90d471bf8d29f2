package com.velrotor.reader.utilities;

import android.content.res.Configuration;
import android.content.res.Resources;

import com.velrotor.reader.model.content.Section;

import java.util.List;

/**
 * Maps pages to spreads. In landscape a section's first and last page stand alone and the pages
 * between are paired, as in the page bar: section 1..6 gives spreads 1, 2+3, 4+5, 6. In portrait
 * every page is its own spread.
 */
public class SpreadHelper {

    private final List<Section> sections;
    private final Resources resources;
    private boolean forceLandscape;

    public SpreadHelper(List<Section> sections, Resources resources) {
        this.sections = sections;
        this.resources = resources;
    }

    public void setForceLandscape(boolean forceLandscape) {
        this.forceLandscape = forceLandscape;
    }

    private boolean isLandscape() {
        return forceLandscape || (resources != null
                && resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * @return the 0-based index of the spread holding the page, 0 for a page no section holds
     */
    public int getSpreadForPage(int page) {
        if (!isLandscape()) {
            return Math.max(page - 1, 0);
        }

        int index = 0;
        for (Section section : sections) {
            for (int i = section.getFirstPage(); i <= section.getLastPage(); i++, index++) {
                boolean single = i == section.getFirstPage() || i == section.getLastPage();
                if (page == i || (!single && page == i + 1)) {
                    return index;
                }
                if (!single) {
                    i++;
                }
            }
        }
        return 0;
    }
}
