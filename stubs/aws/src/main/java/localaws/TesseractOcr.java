// Stand-in for Amazon Textract's recognition: hands each document on to Debian's tesseract.
package localaws;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Runs {@code tesseract FILE stdout --psm 6 tsv} on a document (any image tesseract reads,
 * multi-page TIFF included) and groups the words it finds into pages and lines, in pixels.
 */
final class TesseractOcr {

    /** A recognised word, its box in pixels and its confidence from 0 to 100. */
    record Word(String text, int left, int top, int width, int height, float confidence) {
    }

    /** A line of words, in reading order. */
    record Line(List<Word> words) {
        String text() {
            return words.stream().map(Word::text).collect(Collectors.joining(" "));
        }
    }

    /** A page: its size in pixels and its lines. */
    record Page(int width, int height, List<Line> lines) {
    }

    /** Raised when tesseract cannot read the document. */
    static final class UnreadableDocumentException extends Exception {
        UnreadableDocumentException(String message) {
            super(message);
        }
    }

    private TesseractOcr() {
    }

    static List<Page> recognise(byte[] document) throws UnreadableDocumentException {
        Path file = null;
        try {
            file = Files.createTempFile("textract-doc", ".img");
            Files.write(file, document);
            Process p = new ProcessBuilder("tesseract", file.toString(), "stdout", "--psm", "6", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            String tsv = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) {
                throw new UnreadableDocumentException("Request has unsupported document format");
            }
            List<Page> pages = parse(tsv);
            if (pages.isEmpty()) {
                throw new UnreadableDocumentException("Request has unsupported document format");
            }
            return pages;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } finally {
            if (file != null) {
                file.toFile().delete();
            }
        }
    }

    /**
     * Columns: level page_num block_num par_num line_num word_num left top width height conf text.
     * Level 1 rows give the pages; level 5 rows with text give the words, whose block, paragraph
     * and line numbers group them into lines.
     */
    static List<Page> parse(String tsv) {
        List<Page> pages = new ArrayList<>();
        Map<String, List<Word>> lines = new LinkedHashMap<>();
        int[] size = null;
        for (String row : tsv.split("\n")) {
            String[] c = row.split("\t", -1);
            if (c.length < 12 || !c[0].matches("\\d+")) {
                continue;
            }
            int level = Integer.parseInt(c[0]);
            if (level == 1) {
                addPage(pages, size, lines);
                size = new int[]{Integer.parseInt(c[8]), Integer.parseInt(c[9])};
                lines = new LinkedHashMap<>();
            } else if (level == 5 && !c[11].isBlank() && Float.parseFloat(c[10]) >= 0) {
                lines.computeIfAbsent(c[2] + "/" + c[3] + "/" + c[4], k -> new ArrayList<>())
                        .add(new Word(c[11].trim(), Integer.parseInt(c[6]), Integer.parseInt(c[7]),
                                Integer.parseInt(c[8]), Integer.parseInt(c[9]), Float.parseFloat(c[10])));
            }
        }
        addPage(pages, size, lines);
        return pages;
    }

    private static void addPage(List<Page> pages, int[] size, Map<String, List<Word>> lines) {
        if (size != null) {
            pages.add(new Page(size[0], size[1], lines.values().stream().map(Line::new).collect(Collectors.toList())));
        }
    }
}
