// Stand-in for the host's API: written from the plug-in's calls, not the host's own code.
package com.imagetrust.resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A document or result kept by the host, backed by a file.
 */
public class Resource {
    private final File file;

    public Resource(File file) {
        this.file = file;
    }

    public String getName() {
        return file.getName();
    }

    public File getAsFile() {
        return file;
    }

    public long length() {
        return file.length();
    }

    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    @Override
    public String toString() {
        return file.getPath();
    }
}
