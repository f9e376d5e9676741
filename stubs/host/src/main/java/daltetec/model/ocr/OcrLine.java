// Stand-in for the host's API: written from the plug-in's calls, not the host's own code.
package daltetec.model.ocr;

import java.util.List;
import java.util.stream.Collectors;

public class OcrLine extends OcrUnit {
    public List<OcrWord> getWords() {
        return collect(OcrWord.class);
    }

    public List<OcrChar> getChars() {
        return collect(OcrChar.class);
    }

    public String getText() {
        return getWords().stream().map(OcrWord::getText).collect(Collectors.joining(" "));
    }
}
