// Stand-in for the host's API: written from the plug-in's calls, not the host's own code.
package scanclient.util;

import com.imagetrust.tc.model.object.RenditionInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

public final class ImageUtils {
    /**
     * Resolution assumed for an image that does not state its own.
     */
    private static final double DEFAULT_DPI = 72;

    private ImageUtils() {
    }

    /**
     * Size and resolution of the image's first page.
     */
    public static RenditionInfo getImageSize(File image) throws IOException {
        return getPageSizes(image).get(0);
    }

    /**
     * Size and resolution of every page of the image, e.g. of each page of a multi-page TIFF.
     */
    public static List<RenditionInfo> getPageSizes(File image) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(image)) {
            Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
            if (readers == null || !readers.hasNext()) {
                throw new IOException("Not a readable image: " + image);
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(in);
                List<RenditionInfo> pages = new ArrayList<>();
                for (int i = 0; i < reader.getNumImages(true); i++) {
                    IIOMetadata meta = reader.getImageMetadata(i);
                    IIOMetadataNode root = meta == null || !meta.isStandardMetadataFormatSupported() ? null
                            : (IIOMetadataNode) meta.getAsTree("javax_imageio_1.0");
                    pages.add(new RenditionInfo(reader.getWidth(i), reader.getHeight(i),
                            dpi(root, "HorizontalPixelSize"), dpi(root, "VerticalPixelSize")));
                }
                return pages;
            } finally {
                reader.dispose();
            }
        }
    }

    /**
     * The standard metadata gives the size of a pixel in millimetres.
     */
    private static double dpi(IIOMetadataNode root, String node) {
        if (root != null && root.getElementsByTagName(node).getLength() > 0) {
            double mm = Double.parseDouble(((IIOMetadataNode) root.getElementsByTagName(node).item(0)).getAttribute("value"));
            if (mm > 0) {
                return Math.round(25.4 / mm);
            }
        }
        return DEFAULT_DPI;
    }
}
