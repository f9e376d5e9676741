// Stand-in for the host's API: written from the plug-in's calls, not the host's own code.
package com.imagetrust.tc.model.object;

/**
 * Size, resolution and hash of one page image of a document.
 */
public class RenditionInfo {
    private final int width;
    private final int height;
    private final double dpiX;
    private final double dpiY;
    private String md5Hash;

    public RenditionInfo(int width, int height, double dpiX, double dpiY) {
        this.width = width;
        this.height = height;
        this.dpiX = dpiX;
        this.dpiY = dpiY;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public double dpiXget() {
        return dpiX;
    }

    public double dpiYget() {
        return dpiY;
    }

    /**
     * Width over height, in pixels.
     */
    public double getAspectRatio() {
        return (double) width / height;
    }

    public String getMd5Hash() {
        return md5Hash;
    }

    public void setMd5Hash(String md5Hash) {
        this.md5Hash = md5Hash;
    }
}
