/*
 * Runs whole extractions through the packaged plug-in's engines against a local service process.
 * The document is uploaded to S3, a Textract job or synchronous call runs, and completion is read
 * from SQS. One HostHarness, created before all tests and closed after them, builds engines from
 * profiles. Each test renders its own document, awaits the engine's future and checks entities,
 * OCR pages, saved JSON results and the future the engine completes with job ids. Other tests kill
 * a separate host mid-task and reattach, cancel a task, or make a job or upload fail. They check
 * the uploaded object with raw signed HTTP requests.
 */
package daltetec.amazon;

import com.imagetrust.resources.DirResource;
import com.imagetrust.resources.Resource;
import com.imagetrust.tc.model.object.RenditionInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import scanclient.model.index.OCRProfile;
import scanclient.util.Pair;

import daltetec.async.ICompletableFuture;
import daltetec.extract.ExtractionException;
import daltetec.extract.IntelligentExtractionEngine;
import daltetec.extract.IntelligentExtractionResults;
import daltetec.model.extraction.EntityValue;
import daltetec.model.ocr.OcrLine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Extraction with each Textract API, reattaching, cancelling and a failed job, through the
 * plug-in's factory and engines, against the stand-ins: upload to S3, a Textract job, its
 * notification read from SQS, results read in pages of 10.
 */
class ExtractionIT {
    /**
     * render draws the cells of each row 500 px apart, so these rows read as a table with the
     * columns Item and Price.
     */
    private static final List<String> TABLE = List.of("Item | Price", "Apple | 1.50", "Bread | 3.75");
    /**
     * Shared by every test: one service process and one plug-in load for the whole class.
     */
    private static HostHarness host;

    @BeforeAll
    static void start() throws Exception {
        host = new HostHarness(new Properties());
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    private static <T> T await(Future<T> future) throws Exception {
        // A three-minute ceiling makes a stuck task fail with TimeoutException instead of hanging
        // the build.
        return future.get(3, TimeUnit.MINUTES);
    }

    /**
     * Entity name to the text of its value, or of its values in order.
     */
    private static Map<String, List<String>> entities(IntelligentExtractionResults results) {
        // Reads only the first entity result. A single value is used when present, otherwise all
        // the multi-values in order. Callers compare with Map.equals, so key order does not
        // matter.
        Map<String, List<String>> entities = new LinkedHashMap<>();
        results.getEntityResults().get(0).getExtractionData().getEntities().forEach(e -> entities.put(e.getName(),
                (e.getSingleValue() != null ? Stream.of(e.getSingleValue()) : e.getMultiValues().stream())
                        .map(EntityValue::getText).collect(Collectors.toList())));
        return entities;
    }

    private static String saved(IntelligentExtractionResults.Builder.Part<?> part) throws Exception {
        // Each saved part is a JSON file named after its result UUID.
        assertEquals(part.getResultUuid() + ".json", part.getResource().getName());
        return Files.readString(part.getResource().getAsFile().toPath());
    }

    @Test
    void textOfTwoPagesComesBackPerPageAndSaved(@TempDir Path dir) throws Exception {
        File doc = HostHarness.render(dir, List.of(List.of("Alpha page words", "Charlie more text"), List.of("Bravo second page", "Delta final line")));
        Path results = Files.createDirectory(dir.resolve("results"));
        // The profile asks for no entities, but for OCR and the raw response.
        IntelligentExtractionEngine engine = host.engine(host.profile("TEXT", null, false, true, true));
        CompletableFuture<String> jobIds = new CompletableFuture<>();

        IntelligentExtractionResults r = await(engine.extractEntitiesForDocument("text-task", HostHarness.files(doc), new DirResource(results.toFile()), jobIds));

        // getNow("") returns "" while the future is pending, so this also fails when no ids
        // arrived; a '|' would mean more than one job.
        assertFalse(jobIds.getNow("").isEmpty() || jobIds.getNow("").contains("|"));
        assertTrue(r.getEntityResults().isEmpty());
        String raw = saved(r.getRawResponses().get(0));
        assertTrue(raw.contains("\"jobStatus\":\"SUCCEEDED\"") && raw.contains("Alpha") && raw.contains("Delta"), raw);
        assertEquals(2, r.getOcrResults().size());
        // Page numbers are zero-based, so the second OCR result is page 1.
        assertEquals(1, r.getOcrResults().get(1).getPageNum());
        String first = saved(r.getOcrResults().get(0));
        String second = saved(r.getOcrResults().get(1));
        // Each saved OCR page must hold only its own page's words.
        assertTrue(first.contains("\"text\":\"Charlie\"") && !first.contains("Bravo"), first);
        assertTrue(second.contains("\"text\":\"Delta\"") && !second.contains("Alpha"), second);
    }

    @Test
    void analysisGivesKeyValueAndTableColumnEntities(@TempDir Path dir) throws Exception {
        File doc = HostHarness.render(dir, List.of(Stream.concat(Stream.of("Invoice: 12345"), TABLE.stream()).collect(Collectors.toList())));
        IntelligentExtractionEngine engine = host.engine(host.profile("ANALYSIS", "FORMS,TABLES", true, true, false));

        IntelligentExtractionResults r = await(engine.extractEntitiesForDocument("analysis-task", HostHarness.files(doc), null, new CompletableFuture<>()));

        // The key-value pair gives "Invoice:" with 12345. Each table column becomes an entity
        // named after its header cell, with the cells below as values.
        assertEquals(Map.of("Invoice:", List.of("12345"), "Item", List.of("Apple", "Bread"), "Price", List.of("1.50", "3.75")), entities(r));
        // One key line plus three table rows.
        assertEquals(4, r.getOcrResults().get(0).getOcrPage().getLines().size());
        // The raw response is not requested and the result resource is null, so nothing is saved.
        assertTrue(r.getRawResponses().isEmpty());
    }

    @Test
    void expenseOfOnePageTakesTheSynchronousPath(@TempDir Path dir) throws Exception {
        File doc = HostHarness.render(dir, List.of(Stream.concat(TABLE.stream(), Stream.of("Total: 5.25")).collect(Collectors.toList())));
        IntelligentExtractionEngine engine = host.engine(host.profile("EXPENSE", null, true, true, false));
        CompletableFuture<String> jobIds = new CompletableFuture<>();

        IntelligentExtractionResults r = await(engine.extractEntitiesForDocument("expense-task", HostHarness.files(doc), null, jobIds));

        // A one-page expense document is handled without a job, so the engine never completes
        // jobIds.
        assertFalse(jobIds.isDone());
        assertEquals(Map.of("Total:", List.of("5.25"), "Item", List.of("Apple", "Bread"), "Price", List.of("1.50", "3.75")), entities(r));
        // Index 3 is the line after the three table rows.
        assertEquals("Total: 5.25", r.getOcrResults().get(0).getOcrPage().getLines().get(3).getText());
    }

    @Test
    void expenseOfTwoPagesRunsAnExpenseJobAndATextJob(@TempDir Path dir) throws Exception {
        File doc = HostHarness.render(dir, List.of(TABLE, List.of("Total: 5.25")));
        Path results = Files.createDirectory(dir.resolve("results"));
        IntelligentExtractionEngine engine = host.engine(host.profile("EXPENSE", null, true, true, false));
        CompletableFuture<String> jobIds = new CompletableFuture<>();

        IntelligentExtractionResults r = await(engine.extractEntitiesForDocument("expense-jobs-task", HostHarness.files(doc), new DirResource(results.toFile()), jobIds));

        // The two ids are joined by '|': the expense job and a text job for the OCR.
        assertEquals(2, jobIds.get().split("\\|").length);
        String entities = saved(r.getEntityResults().get(0));
        assertTrue(entities.contains("\"name\":\"Total:\"") && entities.contains("\"text\":\"5.25\"") && entities.contains("\"text\":\"Bread\""), entities);
        assertEquals(2, r.getOcrResults().size());
        // The second page's OCR holds the total's value.
        assertTrue(saved(r.getOcrResults().get(1)).contains("\"text\":\"5.25\""));
    }

    /**
     * Starts an ANALYSIS extraction in an example host process, as the README does, and stops that
     * host as soon as it prints the task id and job ids: a host gone down while its task runs.
     */
    private static String[] extractionOfAStoppedHost(Path dir, File doc) throws Exception {
        // The harness parameters, overridden by ANALYSIS, its features and the host flags, are
        // written as a properties file for the child host.
        Properties profile = new Properties();
        profile.putAll(host.profileParameters);
        profile.putAll(Map.of("amazon_textract_api", "ANALYSIS", "amazon_features", "FORMS,TABLES",
                "intelligent", "true", "includes_entities", "true", "includes_ocr", "true"));
        Path profileFile = dir.resolve("analysis.properties");
        try (Writer out = Files.newBufferedWriter(profileFile)) {
            profile.store(out, null);
        }
        // The child runs on the current Java with the classpath given in host.classpath.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("host.classpath")));
        // The endpoint settings are passed as -D options so the child talks to the same services.
        host.sdkProperties.forEach((name, value) -> command.add("-D" + name + "=" + value));
        command.addAll(List.of("scanclient.host.ExampleHost", host.pluginsDir.toString(), profileFile.toString(), "extract", doc.toString()));
        Process example = new ProcessBuilder(command).redirectErrorStream(true).start();
        Pattern printedIds = Pattern.compile("Task id: (\\S+), job ids: (\\S+)");
        try (BufferedReader out = new BufferedReader(new InputStreamReader(example.getInputStream()))) {
            for (String line; (line = out.readLine()) != null; ) {
                Matcher task = printedIds.matcher(line);
                if (task.matches()) {
                    return new String[] {task.group(1), task.group(2)};
                }
            }
            // The child's output ended without the line.
            throw new AssertionError("The example host printed no job ids");
        } finally {
            // Runs on every exit, so the child is killed right after printing the ids; its task is
            // left unfinished and its upload stays in S3.
            example.destroyForcibly().waitFor();
        }
    }

    /**
     * The job's status, as GetDocumentAnalysis reports it.
     */
    private static String analysisJobStatus(String jobId) throws Exception {
        // A raw GetDocumentAnalysis call to the Textract endpoint from sdkProperties.
        HttpURLConnection c = (HttpURLConnection) new URL(host.sdkProperties.get("aws.endpointUrlTextract")).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("X-Amz-Target", "Textract.GetDocumentAnalysis");
        // The header carries only the access key id in the credential; no signature is computed
        // here.
        c.setRequestProperty("Authorization", "AWS4-HMAC-SHA256 Credential=" + host.profileParameters.get("amazon_access_key_id") + "/");
        c.getOutputStream().write(("{\"JobId\":\"" + jobId + "\"}").getBytes(StandardCharsets.UTF_8));
        Matcher status = Pattern.compile("\"JobStatus\":\"(\\w+)\"").matcher(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // Returns "" when the response holds no JobStatus.
        return status.find() ? status.group(1) : "";
    }

    /**
     * Reattaching under the stopped host's task id gives the document's entities and OCR, and
     * removes the upload that host left behind.
     */
    private static void assertReattachingGivesTheResults(String[] task, File doc) throws Exception {
        // The upload is keyed by the task id and must still exist after the stopped host.
        assertEquals(200, s3ObjectStatus(task[0]));
        IntelligentExtractionEngine restarted = host.engine(host.profile("ANALYSIS", "FORMS,TABLES", true, true, false));

        // A fresh engine reattaches with the old task id, job ids and files, and no result
        // resource.
        IntelligentExtractionResults r = await(restarted.reattachToExistingRequest(task[0], task[1], HostHarness.files(doc), null));

        assertEquals(Map.of("Invoice:", List.of("777"), "Item", List.of("Apple", "Bread"), "Price", List.of("1.50", "3.75")), entities(r));
        // The second OCR page holds the table rows, with their cells joined by a space.
        assertEquals(List.of("Item Price", "Apple 1.50", "Bread 3.75"),
                r.getOcrResults().get(1).getOcrPage().getLines().stream().map(OcrLine::getText).collect(Collectors.toList()));
        assertRemoved(task[0]);
    }

    @Test
    void reattachingToAFinishedJobGivesItsResults(@TempDir Path dir) throws Exception {
        File doc = HostHarness.render(dir, List.of(List.of("Invoice: 777"), TABLE));
        String[] task = extractionOfAStoppedHost(dir, doc);
        // Polls up to 600 times, 100 ms apart, about a minute in all.
        for (int i = 0; i < 600 && !analysisJobStatus(task[1]).equals("SUCCEEDED"); i++) {
            Thread.sleep(100);
        }
        assertEquals("SUCCEEDED", analysisJobStatus(task[1]));

        assertReattachingGivesTheResults(task, doc);
    }

    @Test
    void reattachingWhileTheJobRunsWaitsForItsNotification(@TempDir Path dir) throws Exception {
        // a last page full of text keeps tesseract, and so the job, busy for seconds
        File doc = HostHarness.render(dir, List.of(List.of("Invoice: 777"), TABLE, Collections.nCopies(20, "Filler words on a page full of text")));
        String[] task = extractionOfAStoppedHost(dir, doc);
        // The long third page keeps the job running when the child prints the ids and is killed.
        assertEquals("IN_PROGRESS", analysisJobStatus(task[1]));

        assertReattachingGivesTheResults(task, doc);
    }

    /**
     * HEAD of the uploaded object, signed with S3's version 2 signature.
     */
    private static int s3ObjectStatus(String key) throws Exception {
        // The same UTC date goes into the Date header and into the string to sign; they must
        // match.
        String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
        String resource = "/" + host.profileParameters.get("amazon_s3_bucket") + "/" + key;
        Mac mac = Mac.getInstance("HmacSHA1");
        // HMAC-SHA1 keyed with the secret key, decoded from the Base64 form the profile stores.
        mac.init(new SecretKeySpec(Base64.getDecoder().decode(host.profileParameters.get("amazon_secret_key")), "HmacSHA1"));
        // String to sign: the verb, empty Content-MD5 and Content-Type, the date and the
        // /bucket/key resource.
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(("HEAD\n\n\n" + date + "\n" + resource).getBytes(StandardCharsets.UTF_8)));
        HttpURLConnection c = (HttpURLConnection) new URL(host.sdkProperties.get("aws.endpointUrlS3") + resource).openConnection();
        c.setRequestMethod("HEAD");
        c.setRequestProperty("Date", date);
        c.setRequestProperty("Authorization", "AWS " + host.profileParameters.get("amazon_access_key_id") + ":" + signature);
        // 200 while the object exists, 404 once it is removed.
        return c.getResponseCode();
    }

    private static void assertRemoved(String key) throws Exception {
        // Removal may lag behind the task's end, so this polls up to 100 times, 100 ms apart,
        // about 10 s.
        for (int i = 0; i < 100 && s3ObjectStatus(key) != 404; i++) {
            Thread.sleep(100);
        }
        assertEquals(404, s3ObjectStatus(key));
    }

    @Test
    void cancellingAWaitingTaskEndsItCancelledAndRemovesItsDocument(@TempDir Path dir) throws Exception {
        List<String> page = List.of("Echo one two three", "Foxtrot four five six", "Golf seven eight nine");
        File doc = HostHarness.render(dir, List.of(page, page, page, page));
        IntelligentExtractionEngine engine = host.engine(host.profile("TEXT", null, false, true, false));
        CompletableFuture<String> jobIds = new CompletableFuture<>();
        ICompletableFuture<IntelligentExtractionResults> result = engine.extractEntitiesForDocument("cancel-task", HostHarness.files(doc), null, jobIds);
        // Waiting for the job ids ensures the job has started and the upload exists before the
        // cancel.
        await(jobIds);
        assertEquals(200, s3ObjectStatus("cancel-task"));

        engine.cancelTask("cancel-task");

        // A cancelled task surfaces as CancellationException, not ExecutionException.
        assertThrows(CancellationException.class, () -> await(result));
        assertTrue(result.isCancelled());
        assertRemoved("cancel-task");
    }

    @Test
    void aJobThatFailsGivesAnExtractionException(@TempDir Path dir) throws Exception {
        // Renditions of a real one-page render are paired with a .png file that holds only text,
        // so the job fails.
        List<RenditionInfo> pages = HostHarness.files(HostHarness.render(dir, List.of(List.of("Hotel")))).get(0).getB();
        File unreadable = Files.writeString(dir.resolve("unreadable.png"), "no image here").toFile();
        IntelligentExtractionEngine engine = host.engine(host.profile("TEXT", null, false, true, false));

        ExecutionException e = assertThrows(ExecutionException.class, () -> await(engine.extractEntitiesForDocument("failing-task",
                List.of(new Pair<>(new Resource(unreadable), pages)), null, new CompletableFuture<>())));

        assertInstanceOf(ExtractionException.class, e.getCause());
        // The exception's message carries the job's failure reason.
        assertTrue(e.getCause().getMessage().contains("unsupported document format"), e.getCause().getMessage());
    }

    @Test
    void aTaskWhoseUploadFailsEndsWithNoJobIds(@TempDir Path dir) throws Exception {
        Map<String, String> params = new HashMap<>(host.profileParameters);
        // The bucket does not exist, so the upload fails before any job starts.
        params.putAll(Map.of("amazon_textract_api", "TEXT", "amazon_s3_bucket", "no-such-bucket"));
        // A profile with OCR only: no entities and no raw response.
        IntelligentExtractionEngine engine = host.engine(new OCRProfile(params, true, false, true, false));
        CompletableFuture<String> jobIds = new CompletableFuture<>();

        assertThrows(ExecutionException.class, () -> await(engine.extractEntitiesForDocument("unsent-task",
                HostHarness.files(HostHarness.render(dir, List.of(List.of("Kilo")))), null, jobIds)));

        // The engine completes jobIds with null; if it were left pending, get would throw
        // TimeoutException after 10 s.
        assertNull(jobIds.get(10, TimeUnit.SECONDS));
    }
}
