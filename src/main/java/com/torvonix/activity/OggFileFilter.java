/*
 * Filename filter that accepts names ending in ".ogg". The match is case-sensitive, so "a.OGG" is
 * rejected.
 */
package com.torvonix.activity;

import java.io.File;
import java.io.FilenameFilter;

final class OggFileFilter implements FilenameFilter {

    private final MainActivity mainAct;

    OggFileFilter(MainActivity mainAct) {
        this.mainAct = mainAct;
    }

    public boolean accept(File dir, String name) {
        return name.endsWith(".ogg");
    }
}
