/*
 * Pairs a display name with a file on disk; both are set at construction and only read afterwards.
 */
package com.evtavia.schedule.android.models;

import java.io.File;

public class NamedFile {

    private String name;
    private File file;

    public NamedFile(String name, File file) {
        this.name = name;
        this.file = file;
    }

    public String getName() {
        return name;
    }

    public File getFile() {
        return file;
    }
}
