// Stand-in for the host's API: written from the plug-in's calls, not the host's own code.
package daltetec.model.ocr;

import java.awt.geom.Rectangle2D;

public class OcrWord extends OcrUnit {
    private final String text;
    private boolean bold;
    private boolean italic;
    private boolean smallcaps;
    private boolean strikethrough;
    private boolean underline;
    private FontType fontType;
    private int language;

    public OcrWord(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public void setSmallcaps(boolean smallcaps) {
        this.smallcaps = smallcaps;
    }

    public void setStrikethrough(boolean strikethrough) {
        this.strikethrough = strikethrough;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public void setFontType(FontType fontType) {
        this.fontType = fontType;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    @Override
    protected boolean isEmpty() {
        return text == null || text.isEmpty();
    }

    /**
     * One char per letter, sharing the word's box out evenly along its width.
     */
    public void generateChildren() {
        children.clear();
        Rectangle2D box = getbBox();
        for (int i = 0; i < text.length(); i++) {
            OcrChar c = new OcrChar(text.charAt(i));
            if (box != null) {
                double w = box.getWidth() / text.length();
                c.setbBox(new Rectangle2D.Double(box.getX() + i * w, box.getY(), w, box.getHeight()));
            }
            c.setConfidence(getConfidence());
            c.setPointSize(getPointSize());
            add(c);
        }
    }
}
