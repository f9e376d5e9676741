// Stand-in for the host's API: written from the plug-in's calls, not the host's own code.
package daltetec.model.ocr;

import java.util.List;

/**
 * The OCR of one page image: zones of lines, or blocks of extracted text.
 */
public class OcrPage extends OcrUnit {
    private int width;
    private int height;
    private double dpiX;
    private double dpiY;
    private int language;
    private char rejectChar;
    private String sourceImgHash;

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setDpiX(double dpiX) {
        this.dpiX = dpiX;
    }

    public void setDpiY(double dpiY) {
        this.dpiY = dpiY;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public void setRejectChar(char rejectChar) {
        this.rejectChar = rejectChar;
    }

    public void setSourceImgHash(String sourceImgHash) {
        this.sourceImgHash = sourceImgHash;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public double getDpiX() {
        return dpiX;
    }

    public double getDpiY() {
        return dpiY;
    }

    public String getSourceImgHash() {
        return sourceImgHash;
    }

    public List<OcrLine> getLines() {
        return collect(OcrLine.class);
    }
}
