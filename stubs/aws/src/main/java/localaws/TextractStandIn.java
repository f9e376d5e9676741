// Stand-in for Amazon Textract and the SNS topic it notifies: not Amazon's code. It speaks
// Textract's JSON protocol for the calls the plug-in makes; its OCR is tesseract's.
package localaws;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.domain.Blob;

import software.amazon.awssdk.services.sqs.SqsClient;

import static localaws.TextractBlocks.obj;

/**
 * DetectDocumentText and AnalyzeExpense answer at once; the Start* calls read the document from
 * the S3 stand-in and run a job in the background, whose result the Get* calls hand out in pages
 * of {@code pageSize} items. A finished job is published to the SNS topic, which is subscribed to
 * the SQS queue: the queue receives the SNS envelope of Textract's notification.
 */
final class TextractStandIn implements AutoCloseable {
    private static final Pattern ACCESS_KEY = Pattern.compile("Credential=([^/]+)/");

    /** A client error, sent back as Textract's error code and message. */
    private static final class ServiceException extends RuntimeException {
        final String code;

        ServiceException(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A background job; its result is computed once it succeeds. */
    private static final class Job {
        final String api;
        volatile String status = "IN_PROGRESS";
        volatile String statusMessage;
        volatile int pages;
        volatile List<Map<String, Object>> items;

        Job(String api) {
            this.api = api;
        }
    }

    private final Gson gson = new Gson();
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    private final ExecutorService workers = Executors.newFixedThreadPool(2);
    private final HttpServer server;
    private final String accessKeyId;
    private final String topicArn;
    private final String queueUrl;
    private final int pageSize;
    private final BlobStore s3;
    private final SqsClient sqs;

    TextractStandIn(int port, String accessKeyId, String topicArn, String queueUrl, int pageSize, BlobStore s3, SqsClient sqs)
            throws IOException {
        this.accessKeyId = accessKeyId;
        this.topicArn = topicArn;
        this.queueUrl = queueUrl;
        this.pageSize = pageSize;
        this.s3 = s3;
        this.sqs = sqs;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
        server.start();
    }

    int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
        workers.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object response;
        try (InputStream in = exchange.getRequestBody()) {
            String target = String.valueOf(exchange.getRequestHeaders().getFirst("X-Amz-Target"));
            String operation = target.substring(target.indexOf('.') + 1);
            JsonObject request = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            Matcher key = ACCESS_KEY.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            // Only the access key id in the Authorization header is compared; the SigV4 signature
            // is never checked, whereas Textract rejects a request whose signature does not match.
            if (!key.find() || !key.group(1).equals(accessKeyId)) {
                throw new ServiceException("UnrecognizedClientException", "The security token included in the request is invalid.");
            }
            response = call(operation, request);
        } catch (ServiceException e) {
            status = 400;
            exchange.getResponseHeaders().add("x-amzn-ErrorType", e.code);
            response = obj("__type", e.code, "message", e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            response = obj("__type", "InternalServerError", "message", String.valueOf(e));
        }
        byte[] body = gson.toJson(response).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/x-amz-json-1.1");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object call(String operation, JsonObject request) {
        switch (operation) {
            case "DetectDocumentText":
                return analyze(request, pages -> obj("DocumentMetadata", obj("Pages", pages.size()),
                        "Blocks", TextractBlocks.blocks(pages, false, false)));
            case "AnalyzeExpense":
                return analyze(request, pages -> obj("DocumentMetadata", obj("Pages", pages.size()),
                        "ExpenseDocuments", TextractBlocks.expenseDocuments(pages)));
            case "StartDocumentTextDetection":
            case "StartDocumentAnalysis":
            case "StartExpenseAnalysis":
                return start(operation, request);
            case "GetDocumentTextDetection":
                return get("StartDocumentTextDetection", "Blocks", request);
            case "GetDocumentAnalysis":
                return get("StartDocumentAnalysis", "Blocks", request);
            case "GetExpenseAnalysis":
                return get("StartExpenseAnalysis", "ExpenseDocuments", request);
            default:
                throw new ServiceException("UnknownOperationException", "Unknown operation " + operation);
        }
    }

    private Object analyze(JsonObject request, Function<List<TesseractOcr.Page>, Object> result) {
        JsonObject document = request.getAsJsonObject("Document");
        // Only inline Bytes are accepted here; Textract also takes a Document.S3Object, which this
        // stub answers with InvalidParameterException.
        if (document == null || !document.has("Bytes")) {
            throw new ServiceException("InvalidParameterException", "Request has invalid parameters");
        }
        try {
            return result.apply(TesseractOcr.recognise(Base64.getDecoder().decode(document.get("Bytes").getAsString())));
        } catch (TesseractOcr.UnreadableDocumentException e) {
            throw new ServiceException("UnsupportedDocumentException", e.getMessage());
        }
    }

    private byte[] readS3(JsonObject s3Object) {
        String bucket = s3Object.get("Bucket").getAsString();
        String name = s3Object.get("Name").getAsString();
        Blob blob = s3.getBlob(bucket, name);
        if (blob == null) {
            throw new ServiceException("InvalidS3ObjectException", "Unable to get object metadata from S3. Check object key, region and/or access permissions.");
        }
        try (InputStream in = blob.getPayload().openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new ServiceException("InvalidS3ObjectException", e.getMessage());
        }
    }

    private Object start(String operation, JsonObject request) {
        JsonObject location = request.getAsJsonObject("DocumentLocation");
        if (location == null || !location.has("S3Object")) {
            throw new ServiceException("InvalidParameterException", "Request has invalid parameters");
        }
        JsonObject channel = request.getAsJsonObject("NotificationChannel");
        // The channel's RoleArn is ignored; Textract requires it alongside SNSTopicArn.
        if (channel != null && !topicArn.equals(channel.get("SNSTopicArn").getAsString())) {
            throw new ServiceException("InvalidParameterException", "Invalid SNS topic " + channel.get("SNSTopicArn").getAsString());
        }
        byte[] document = readS3(location.getAsJsonObject("S3Object"));
        // A missing FeatureTypes leaves both flags false here and the job still runs, while
        // Textract requires FeatureTypes for StartDocumentAnalysis.
        boolean forms = request.has("FeatureTypes") && request.get("FeatureTypes").toString().contains("FORMS");
        boolean tables = request.has("FeatureTypes") && request.get("FeatureTypes").toString().contains("TABLES");
        String jobId = UUID.randomUUID().toString().replace("-", "");
        Job job = new Job(operation);
        jobs.put(jobId, job);
        workers.execute(() -> {
            try {
                List<TesseractOcr.Page> pages = TesseractOcr.recognise(document);
                job.pages = pages.size();
                job.items = operation.equals("StartExpenseAnalysis") ? TextractBlocks.expenseDocuments(pages)
                        : TextractBlocks.blocks(pages, forms, tables);
                job.status = "SUCCEEDED";
            } catch (TesseractOcr.UnreadableDocumentException e) {
                job.statusMessage = e.getMessage();
                job.status = "FAILED";
            }
            if (channel != null) {
                publish(jobId, job);
            }
        });
        return obj("JobId", jobId);
    }

    private Object get(String api, String itemsName, JsonObject request) {
        String jobId = request.has("JobId") ? request.get("JobId").getAsString() : "";
        Job job = jobs.get(jobId);
        if (job == null || !job.api.equals(api)) {
            throw new ServiceException("InvalidJobIdException", "An invalid job identifier was passed.");
        }
        Map<String, Object> response = obj("JobStatus", job.status);
        if (job.status.equals("FAILED")) {
            response.put("StatusMessage", job.statusMessage);
        } else if (job.status.equals("SUCCEEDED")) {
            // NextToken here is a plain item offset, and the request's MaxResults is ignored in
            // favour of pageSize; Textract's tokens are opaque and MaxResults sets the page
            // length.
            int from = request.has("NextToken") ? Integer.parseInt(request.get("NextToken").getAsString()) : 0;
            int to = Math.min(from + pageSize, job.items.size());
            response.put("DocumentMetadata", obj("Pages", job.pages));
            response.put(itemsName, job.items.subList(from, to));
            if (to < job.items.size()) {
                response.put("NextToken", String.valueOf(to));
            }
        }
        return response;
    }

    /**
     * What SNS delivers to a subscribed queue: its envelope around Textract's notification.
     */
    private void publish(String jobId, Job job) {
        Map<String, Object> notification = obj("JobId", jobId, "Status", job.status, "API", job.api,
                "Timestamp", System.currentTimeMillis());
        // The envelope carries only Type, Message and Timestamp, unlike a real SNS delivery, which
        // also has MessageId, TopicArn and signature fields; it is sent straight to the queue
        // rather than through the topic.
        Map<String, Object> envelope = obj("Type", "Notification", "Message", gson.toJson(notification),
                "Timestamp", Instant.now().truncatedTo(ChronoUnit.MILLIS).toString());
        sqs.sendMessage(b -> b.queueUrl(queueUrl).messageBody(gson.toJson(envelope)));
    }
}
