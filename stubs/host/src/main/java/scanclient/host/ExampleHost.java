// Stand-in for the document-capture host: a short program that does the host's part and no more.
package scanclient.host;

import com.imagetrust.config.ImageTrustConfiguration;
import com.imagetrust.resources.DirResource;
import com.imagetrust.resources.Resource;
import com.imagetrust.tc.model.object.RecognitionEngine;
import com.imagetrust.tc.model.object.RenditionInfo;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.pf4j.DefaultPluginManager;
import org.pf4j.PluginManager;

import scanclient.model.index.OCRProfile;
import scanclient.util.ImageUtils;
import scanclient.util.Pair;

import daltetec.async.ICompletableFuture;
import daltetec.extract.ExternalEngine;
import daltetec.extract.ExternalOcrEngine;
import daltetec.extract.IntelligentExtractionEngine;
import daltetec.extract.IntelligentExtractionResults;
import daltetec.model.extraction.EntityExtractionData;
import daltetec.model.extraction.EntityValue;
import daltetec.model.extraction.ExtractedEntity;
import daltetec.model.ocr.OcrLine;
import daltetec.model.ocr.OcrPage;
import daltetec.model.ocr.OcrPageInfo;
import daltetec.model.ocr.OcrWord;

/**
 * Loads the plug-ins of a folder with pf4j, starts the one registered for Textract, and runs one
 * command with an OCR profile read from a properties file:
 * <pre>
 * ExampleHost PLUGINS_DIR PROFILE auth
 * ExampleHost PLUGINS_DIR PROFILE ocr IMAGE
 * ExampleHost PLUGINS_DIR PROFILE extract DOCUMENT [RESULTS_DIR]
 * ExampleHost PLUGINS_DIR PROFILE reattach TASK_ID JOB_IDS DOCUMENT [RESULTS_DIR]
 * </pre>
 * The host settings (ocr.textract.*) are read from system properties. While an extraction runs, a
 * line "cancel" on standard input cancels it.
 */
public class ExampleHost {
    private static final String[] FLAGS = {"intelligent", "includes_entities", "includes_ocr", "includes_response"};

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: ExampleHost PLUGINS_DIR PROFILE (auth | ocr IMAGE | extract DOCUMENT [RESULTS_DIR]"
                    + " | reattach TASK_ID JOB_IDS DOCUMENT [RESULTS_DIR])");
            System.exit(2);
        }
        PluginManager plugins = new DefaultPluginManager(Paths.get(args[0]));
        plugins.loadPlugins();
        plugins.startPlugins();
        String pluginId = RecognitionEngine.TEXTRACT_AMAZON.getPluginId();
        if (pluginId == null) {
            System.err.println("No plug-in registered for " + RecognitionEngine.TEXTRACT_AMAZON + " in " + args[0]);
            System.exit(1);
        }
        ExternalEngine.Factory factory = (ExternalEngine.Factory) plugins.getPlugin(pluginId).getPlugin();
        ImageTrustConfiguration appConfig = new ImageTrustConfiguration(System.getProperties());
        factory.initialize(appConfig);
        System.out.println("Started plug-in " + pluginId + " for " + RecognitionEngine.TEXTRACT_AMAZON);
        int status = 0;
        try {
            status = run(factory, appConfig, readProfile(new File(args[1])), args);
        } finally {
            factory.shutdown();
            plugins.stopPlugins();
        }
        System.exit(status);
    }

    private static OCRProfile readProfile(File file) throws IOException {
        Properties props = new Properties();
        try (FileReader reader = new FileReader(file)) {
            props.load(reader);
        }
        Map<String, String> parameters = new HashMap<>();
        props.stringPropertyNames().forEach(name -> parameters.put(name, props.getProperty(name).trim()));
        boolean[] flags = new boolean[FLAGS.length];
        for (int i = 0; i < FLAGS.length; i++) {
            flags[i] = Boolean.parseBoolean(parameters.remove(FLAGS[i]));
        }
        return new OCRProfile(parameters, flags[0], flags[1], flags[2], flags[3]);
    }

    private static int run(ExternalEngine.Factory factory, ImageTrustConfiguration appConfig, OCRProfile profile,
                           String[] args) throws Exception {
        String command = args[2];
        if (command.equals("auth")) {
            try {
                factory.testAuthenticate(profile);
                System.out.println("Authentication succeeded");
                return 0;
            } catch (Exception e) {
                System.out.println("Authentication failed: " + e.getMessage());
                return 1;
            }
        } else if (command.equals("ocr") && args.length == 4) {
            try (ExternalOcrEngine engine = factory.createExternalOcrEngine(profile)) {
                File image = new File(args[3]);
                System.out.printf("Engine %s: max file size %d, max pages %d, max dimensions %s%n",
                        engine.getRecognitionEngine(), engine.getMaxFileSize(), engine.getMaxPageCount(), engine.getMaxDimensions());
                if (image.length() > engine.getMaxFileSize()) {
                    System.out.println("Image is larger than the engine takes");
                    return 1;
                }
                OcrPageInfo info = engine.getPage(new Resource(image), renditions(image).get(0).getMd5Hash());
                System.out.printf("Page angle %.2f%n", info.getImageRotation());
                printPage(info.getOcrPage());
                return 0;
            }
        } else if ((command.equals("extract") && args.length >= 4) || (command.equals("reattach") && args.length >= 6)) {
            boolean reattach = command.equals("reattach");
            int documentArg = reattach ? 5 : 3;
            File document = new File(args[documentArg]);
            String dirArg = args.length > documentArg + 1 ? args[documentArg + 1] : null;
            DirResource resultsDir = dirArg == null ? null : new DirResource(new File(dirArg));
            ScheduledExecutorService io = Executors.newScheduledThreadPool(4);
            ScheduledExecutorService cpu = Executors.newScheduledThreadPool(2);
            IntelligentExtractionEngine engine = factory.createIntelligentExtractionEngine(profile,
                    new ExternalEngine.Config(appConfig, io, cpu, null));
            try {
                List<Pair<Resource, List<RenditionInfo>>> files = List.of(new Pair<>(new Resource(document), renditions(document)));
                String taskId = reattach ? args[3] : UUID.randomUUID().toString();
                ICompletableFuture<IntelligentExtractionResults> result;
                if (reattach) {
                    result = engine.reattachToExistingRequest(taskId, args[4], files, resultsDir);
                } else {
                    CompletableFuture<String> jobIds = new CompletableFuture<>();
                    jobIds.thenAccept(ids -> System.out.println("Task id: " + taskId + ", job ids: " + ids));
                    result = engine.extractEntitiesForDocument(taskId, files, resultsDir, jobIds);
                }
                Thread canceller = new Thread(() -> {
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                        for (String line; (line = in.readLine()) != null; ) {
                            if (line.trim().equals("cancel")) {
                                System.out.println("Cancelling task " + taskId);
                                engine.cancelTask(taskId);
                            }
                        }
                    } catch (IOException ignored) {
                        // no more input
                    }
                });
                canceller.setDaemon(true);
                canceller.start();
                try {
                    printResults(result.get());
                    return 0;
                } catch (CancellationException e) {
                    System.out.println("Task cancelled");
                } catch (ExecutionException e) {
                    System.out.println("Extraction failed: " + e.getCause());
                }
                return 1;
            } finally {
                // what the engine handed to the executors, such as deleting the upload, ends before it closes
                cpu.shutdown();
                io.shutdown();
                cpu.awaitTermination(1, TimeUnit.MINUTES);
                io.awaitTermination(1, TimeUnit.MINUTES);
                engine.close();
            }
        }
        System.err.println("Unknown command or missing argument: " + String.join(" ", args));
        return 2;
    }

    /**
     * One rendition per page of the document, each with the MD5 of its pixels.
     */
    public static List<RenditionInfo> renditions(File document) throws IOException {
        List<RenditionInfo> pages = ImageUtils.getPageSizes(document);
        try (ImageInputStream in = ImageIO.createImageInputStream(document)) {
            ImageReader reader = ImageIO.getImageReaders(in).next();
            reader.setInput(in);
            for (int i = 0; i < pages.size(); i++) {
                BufferedImage page = reader.read(i);
                int[] rgb = page.getRGB(0, 0, page.getWidth(), page.getHeight(), null, 0, page.getWidth());
                ByteBuffer bytes = ByteBuffer.allocate(rgb.length * 4);
                bytes.asIntBuffer().put(rgb);
                pages.get(i).setMd5Hash(HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes.array())));
            }
            reader.dispose();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return pages;
    }

    private static void printResults(IntelligentExtractionResults results) {
        results.getRawResponses().forEach(r -> System.out.printf("Raw response saved: %s (uuid %s)%n", r.getResource(), r.getResultUuid()));
        for (IntelligentExtractionResults.Builder.EntityBuilder e : results.getEntityResults()) {
            if (e.getResource() != null) {
                System.out.printf("Entities saved: %s (uuid %s)%n", e.getResource(), e.getResultUuid());
            } else {
                printEntities(e.getExtractionData());
            }
        }
        for (IntelligentExtractionResults.Builder.OCRBuilder o : results.getOcrResults()) {
            if (o.getResource() != null) {
                System.out.printf("OCR of page %d saved: %s (uuid %s)%n", o.getPageNum(), o.getResource(), o.getResultUuid());
            } else {
                System.out.printf("OCR of page %d, rotation %.2f%n", o.getPageNum(), o.getRotation());
                printPage(o.getOcrPage());
            }
        }
    }

    private static void printEntities(EntityExtractionData data) {
        for (ExtractedEntity entity : data.getEntities()) {
            System.out.printf("Entity '%s' (confidence %.2f)%n", entity.getName(), entity.getConfidence());
            if (entity.getSingleValue() != null) {
                printValue(entity.getSingleValue());
            }
            entity.getMultiValues().forEach(ExampleHost::printValue);
        }
    }

    private static void printValue(EntityValue value) {
        if (value == null) {
            System.out.println("    (none)");
        } else {
            System.out.printf("    '%s' (confidence %.2f) at %s%n", value.getText(), value.getConfidence(), box(value.getBlock().getbBox()));
        }
    }

    private static void printPage(OcrPage page) {
        System.out.printf("Page %dx%d at %.0f dpi, %d lines%n", page.getWidth(), page.getHeight(), page.getDpiY(), page.getLines().size());
        for (OcrLine line : page.getLines()) {
            System.out.printf("  %s   at %s (confidence %.2f)%n", line.getText(), box(line.getbBox()), line.getConfidence());
            for (OcrWord word : line.getWords()) {
                System.out.printf("    '%s' at %s (confidence %.2f, %.1f pt)%n", word.getText(), box(word.getbBox()),
                        word.getConfidence(), word.getPointSize());
            }
        }
    }

    private static String box(Rectangle2D box) {
        return box == null ? "-" : String.format("[x %.3f, y %.3f, w %.3f, h %.3f]", box.getX(), box.getY(), box.getWidth(), box.getHeight());
    }
}
