/*
 * Sets up what the integration tests share: a separate JVM serving S3, SQS and Textract on ports
 * it picks, and the packaged plug-in loaded through pf4j and initialised. It also builds profiles,
 * engines and rendered documents for the tests. The constructor must run in order: read the
 * settings the services print, set the endpoint settings as system properties, then load the
 * plug-in and initialise its factory. Engines share the harness's two thread pools, and close
 * stops everything in reverse order.
 */
package daltetec.amazon;

import com.imagetrust.config.ImageTrustConfiguration;
import com.imagetrust.resources.Resource;
import com.imagetrust.tc.model.object.RecognitionEngine;
import com.imagetrust.tc.model.object.RenditionInfo;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.pf4j.DefaultPluginManager;
import org.pf4j.PluginManager;

import scanclient.host.ExampleHost;
import scanclient.model.index.OCRProfile;
import scanclient.util.Pair;

import daltetec.extract.ExternalEngine;
import daltetec.extract.IntelligentExtractionEngine;

/**
 * The host's part in the integration tests: the service stand-ins started as their own process on
 * free loopback ports (Get* results paged by 10 items), the packaged plug-in loaded from a
 * plug-ins folder with pf4j and initialised, profiles for the stand-ins, and documents rendered
 * here.
 */
final class HostHarness implements AutoCloseable {
    /**
     * The services' JVM; after setup a daemon thread drains its output.
     */
    private final Process services;
    /** The AWS SDK settings (aws.endpointUrl*) and amazon_* profile parameters the services print. */
    final Map<String, String> sdkProperties = new LinkedHashMap<>();
    /**
     * The amazon_* keys the services print; every profile starts from a copy of them.
     */
    final Map<String, String> profileParameters = new LinkedHashMap<>();
    /**
     * A temporary folder holding only the plug-in jar.
     */
    final Path pluginsDir;
    final PluginManager plugins;
    final ExternalEngine.Factory factory;
    final ImageTrustConfiguration appConfig;
    /**
     * Every engine shares these pools, four threads for I/O and two for computation; close shuts
     * them down.
     */
    private final ScheduledExecutorService io = Executors.newScheduledThreadPool(4);
    private final ScheduledExecutorService cpu = Executors.newScheduledThreadPool(2);

    HostHarness(Properties hostSettings) throws Exception {
        // Port 0 lets each service pick a free port; pageSize 10 splits Get* results into pages of
        // ten items.
        services = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dstandins.s3.port=0", "-Dstandins.sqs.port=0", "-Dstandins.textract.port=0", "-Dstandins.textract.pageSize=10",
                "-cp", System.getProperty("standins.classpath"), "localaws.AwsStandIns")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(services.getInputStream()));
        // Reads name=value lines until seven profile parameters are in or the output ends. Lines
        // starting with -D go to sdkProperties without the prefix, the rest to profileParameters,
        // and lines without '=' are skipped. The split limit of 2 keeps any '=' inside a value.
        for (String line; profileParameters.size() < 7 && (line = out.readLine()) != null; ) {
            String[] setting = line.trim().split("=", 2);
            if (setting.length == 2) {
                (setting[0].startsWith("-D") ? sdkProperties : profileParameters).put(setting[0].replaceFirst("^-D", ""), setting[1]);
            }
        }
        // Consumes the rest of the output so the child never blocks on a full pipe; as a daemon it
        // does not keep the test JVM alive.
        Thread drain = new Thread(() -> out.lines().forEach(line -> { }));
        drain.setDaemon(true);
        drain.start();
        // Set before the plug-in is loaded and initialised, so the AWS SDK finds these endpoint
        // settings when clients are built.
        sdkProperties.forEach(System::setProperty);
        pluginsDir = Files.createTempDirectory("plugins");
        // The plugin.jar system property points to the packaged plug-in.
        Files.copy(Paths.get(System.getProperty("plugin.jar")), pluginsDir.resolve("ocr-amazon.jar"));
        plugins = new DefaultPluginManager(pluginsDir);
        plugins.loadPlugins();
        plugins.startPlugins();
        // The plug-in is found by TEXTRACT_AMAZON's plug-in id and cast to the engine factory.
        factory = (ExternalEngine.Factory) plugins.getPlugin(RecognitionEngine.TEXTRACT_AMAZON.getPluginId()).getPlugin();
        appConfig = new ImageTrustConfiguration(hostSettings);
        factory.initialize(appConfig);
    }

    OCRProfile profile(String api, String features, boolean entities, boolean ocr, boolean response) {
        // A copy per profile, so tests never change the shared parameters; a null features value
        // is stored as null.
        Map<String, String> params = new HashMap<>(profileParameters);
        params.put("amazon_textract_api", api);
        params.put("amazon_features", features);
        return new OCRProfile(params, true, entities, ocr, response);
    }

    IntelligentExtractionEngine engine(OCRProfile profile) {
        // Every engine gets the same configuration and pools; the last Config argument is null.
        return factory.createIntelligentExtractionEngine(profile, new ExternalEngine.Config(appConfig, io, cpu, null));
    }

    static List<Pair<Resource, List<RenditionInfo>>> files(File document) throws Exception {
        // One pair: the document and its renditions as ExampleHost.renditions reads them.
        return List.of(new Pair<>(new Resource(document), ExampleHost.renditions(document)));
    }

    /**
     * Renders each page's lines, 90 px apart, in a 40 px serif font; '|' parts are drawn 500 px
     * apart, as table cells. One page is a PNG, several a multi-page TIFF.
     */
    static File render(Path dir, List<List<String>> pages) throws Exception {
        List<BufferedImage> images = new ArrayList<>();
        for (List<String> lines : pages) {
            // A white 1700 x 2200 grey-scale page for each list of lines.
            BufferedImage image = new BufferedImage(1700, 2200, BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.setColor(Color.BLACK);
            g.setFont(new Font(Font.SERIF, Font.PLAIN, 40));
            for (int i = 0; i < lines.size(); i++) {
                String[] cells = lines.get(i).split("\\|");
                for (int c = 0; c < cells.length; c++) {
                    // Cells are trimmed. For example, row 1 "Apple | 1.50" draws "Apple" at (150,
                    // 290) and "1.50" at (650, 290).
                    g.drawString(cells[c].trim(), 150 + 500 * c, 200 + 90 * i);
                }
            }
            images.add(image);
        }
        // The suffix matches the writer chosen below.
        File file = Files.createTempFile(dir, "doc", images.size() == 1 ? ".png" : ".tif").toFile();
        ImageWriter writer = ImageIO.getImageWritersByFormatName(images.size() == 1 ? "png" : "tiff").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            if (images.size() == 1) {
                writer.write(images.get(0));
            } else {
                // A multi-page TIFF needs a write sequence, with each image written as one page.
                writer.prepareWriteSequence(null);
                for (BufferedImage image : images) {
                    writer.writeToSequence(new IIOImage(image, null, null), null);
                }
                writer.endWriteSequence();
            }
        }
        return file;
    }

    @Override
    public void close() throws Exception {
        // The factory shuts down while its plug-in is still started, then the plug-ins stop and
        // the pools end; the services go last, waiting for their exit.
        factory.shutdown();
        plugins.stopPlugins();
        io.shutdownNow();
        cpu.shutdownNow();
        services.destroy();
        services.waitFor();
    }
}
