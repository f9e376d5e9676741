// Stand-in for the host's API: written from the plug-in's calls, not the host's own code.
package com.imagetrust.resources;

import java.io.File;

/**
 * A directory the host keeps resources in.
 */
public class DirResource extends Resource {
    public DirResource(File dir) {
        super(dir);
    }
}
