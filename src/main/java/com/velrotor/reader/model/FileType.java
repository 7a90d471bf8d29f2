package com.velrotor.reader.model;

import com.velrotor.reader.R;

/**
 * Files of a catalog folder; the value is the string resource of the name pattern, e.g. "page_%d.jpg".
 */
public enum FileType {
    PAGE(R.string.file_pattern_page),
    THUMB(R.string.file_pattern_thumb);

    private final int value;

    FileType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
