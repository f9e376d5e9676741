/*
 * Runs text detection, document analysis and expense analysis on Amazon Textract, serving both as
 * a per-page OCR engine and as an entity extraction engine. A single-page expense document under
 * the size limit goes straight through the synchronous client. Any other document is uploaded to
 * an S3 bucket under its task id, and an asynchronous job is started that notifies an SNS topic;
 * the code then waits for the job through an SQS consumer and fetches the paginated results. Those
 * results are merged and turned into OCR pages, entity data and an optional raw JSON response.
 * Clients are built lazily under a class-wide lock, and queued work runs on a static consumed
 * queue that initializeStatic must create first. Cancellation is tracked by task id and is checked
 * before each stage.
 */
package daltetec.amazon;

import com.google.common.collect.EvictingQueue;
import com.google.common.collect.Queues;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.imagetrust.resources.DirResource;
import com.imagetrust.resources.Resource;
import com.imagetrust.tc.model.object.RecognitionEngine;
import com.imagetrust.tc.model.object.RenditionInfo;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.StringJoiner;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scanclient.model.index.OCRProfile;
import scanclient.util.FileUtils;
import scanclient.util.Holder;
import scanclient.util.ImageUtils;
import scanclient.util.MD5Checksum;
import scanclient.util.Pair;
import scanclient.util.StringUtils;

import daltetec.async.ICompletableFuture;
import daltetec.async.MultiCancelCompletableFuture;
import daltetec.concurrent.ConsumedQueue;
import daltetec.concurrent.ExternalEngineConfig;
import daltetec.extract.AmazonTextractApi;
import daltetec.extract.ExternalOcrEngine;
import daltetec.extract.ExtractionException;
import daltetec.extract.IntelligentExtractionEngine;
import daltetec.extract.IntelligentExtractionResults;
import daltetec.extract.OcrException;
import daltetec.model.extraction.EntityExtractionData;
import daltetec.model.ocr.OcrPageInfo;
import daltetec.util.Errors;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.core.client.config.ClientAsyncConfiguration;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.client.config.SdkAdvancedAsyncClientOption;
import software.amazon.awssdk.core.client.config.SdkClientConfiguration;
import software.amazon.awssdk.core.client.config.SdkClientOption;
import software.amazon.awssdk.core.retry.RetryPolicy;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.sqs.SqsAsyncClient;
import software.amazon.awssdk.services.textract.TextractAsyncClient;
import software.amazon.awssdk.services.textract.TextractClient;
import software.amazon.awssdk.services.textract.model.AnalyzeDocumentResponse;
import software.amazon.awssdk.services.textract.model.AnalyzeExpenseRequest;
import software.amazon.awssdk.services.textract.model.AnalyzeExpenseResponse;
import software.amazon.awssdk.services.textract.model.Block;
import software.amazon.awssdk.services.textract.model.DetectDocumentTextRequest;
import software.amazon.awssdk.services.textract.model.DetectDocumentTextResponse;
import software.amazon.awssdk.services.textract.model.Document;
import software.amazon.awssdk.services.textract.model.DocumentLocation;
import software.amazon.awssdk.services.textract.model.ExpenseDocument;
import software.amazon.awssdk.services.textract.model.GetDocumentAnalysisRequest;
import software.amazon.awssdk.services.textract.model.GetDocumentAnalysisResponse;
import software.amazon.awssdk.services.textract.model.GetDocumentTextDetectionRequest;
import software.amazon.awssdk.services.textract.model.GetDocumentTextDetectionResponse;
import software.amazon.awssdk.services.textract.model.GetExpenseAnalysisRequest;
import software.amazon.awssdk.services.textract.model.GetExpenseAnalysisResponse;
import software.amazon.awssdk.services.textract.model.InvalidParameterException;
import software.amazon.awssdk.services.textract.model.JobStatus;
import software.amazon.awssdk.services.textract.model.NotificationChannel;
import software.amazon.awssdk.services.textract.model.ProvisionedThroughputExceededException;
import software.amazon.awssdk.services.textract.model.S3Object;
import software.amazon.awssdk.services.textract.model.StartDocumentAnalysisRequest;
import software.amazon.awssdk.services.textract.model.StartDocumentAnalysisResponse;
import software.amazon.awssdk.services.textract.model.StartDocumentTextDetectionRequest;
import software.amazon.awssdk.services.textract.model.StartDocumentTextDetectionResponse;
import software.amazon.awssdk.services.textract.model.StartExpenseAnalysisRequest;
import software.amazon.awssdk.services.textract.model.StartExpenseAnalysisResponse;
import software.amazon.awssdk.services.textract.model.TextractException;
import software.amazon.awssdk.services.textract.model.TextractResponse;
import software.amazon.awssdk.services.textract.model.ThrottlingException;
import software.amazon.awssdk.transfer.s3.S3TransferManager;
import software.amazon.awssdk.transfer.s3.model.CompletedFileUpload;
import software.amazon.awssdk.transfer.s3.model.UploadFileRequest;
import software.amazon.awssdk.utils.AttributeMap;

/**
 * Instances come only from Builder, because the constructor is private. Each instance owns its own
 * clients, but every instance shares the static consumed queue.
 */
public class AmazonTextractEngine implements IntelligentExtractionEngine, ExternalOcrEngine {

    private final static Logger logger = LogManager.getLogger(AmazonTextractEngine.class);

    /**
     * Holds the region, credentials, bucket, SNS topic, role, API choice and analysis feature
     * types. It is set once by Builder.build and read by every request builder below.
     */
    private AmazonEngineConfig amazonConfig;
    /**
     * Supplies the include flags for entity, OCR and raw-response output, the IO and CPU
     * executors, and the retry count used both by the SDK clients and by the throttling restarts.
     */
    private ExternalEngineConfig engineConfig;

    /**
     * The field is volatile so that the unlocked first check in initializeAll sees clients
     * published by another thread. It becomes true only after every client is built, and close
     * resets it to false.
     */
    private volatile boolean initialized = false;

    /**
     * Holds only the 100,000 most recent cancelled task ids. Once it is full, the oldest id is
     * evicted and that task is no longer seen as cancelled. Each call takes this queue's lock;
     * cancelTask and waitForSQSMessages hold it across their steps.
     */
    private final Queue<String> cancelledTasks = Queues.synchronizedQueue(EvictingQueue.create(100_000));
    /**
     * Maps a task id to the job ids of its asynchronous jobs. sendDocumentAsync fills it before
     * waiting on SQS, cancelTask reads it to cancel those waits, and the entry is removed when the
     * extraction future settles.
     */
    private final Map<String, String[]> taskJobs = Collections.synchronizedMap(new HashMap<>());

    /**
     * The S3, SQS and async Textract clients are built only in initializeAll. They are null before
     * that and again after close.
     */
    private S3TransferManager xferMgr;
    private S3AsyncClient s3Client;
    private SqsAsyncClient sqsClient;
    /**
     * This client can be built on its own by initializeSync, for plain OCR and authentication,
     * which need none of the other clients.
     */
    private TextractClient textractClientSync;
    private TextractAsyncClient textractClientAsync;
    /**
     * The queue is shared by every engine instance, and each item on it is run directly on one of
     * its consumer threads. It is null until initializeStatic and again after shutdownStatic, so
     * extraction calls made outside that window reach a null queue.
     */
    private static ConsumedQueue<Runnable> consumedQueue;

    /**
     * Builder sets this only for intelligent profiles that are not limited to synchronous OCR.
     * initializeAll registers the SQS client with it, and close shuts it down.
     */
    private TextractSQSConsumer textractSQSConsumer;

    private AmazonTextractEngine() {}

    /**
     * The queue is created only when absent, so a later call with a different consumer count keeps
     * the first queue and its thread count.
     */
    static void initializeStatic(int queueConsumerCount) {
        if (consumedQueue == null) {
            // Consumer threads are named from the pattern with their index. Runnable::run means
            // each queued item executes on the consumer thread that takes it.
            consumedQueue = new ConsumedQueue<>(queueConsumerCount, Runnable::run, "textract-queue-consumer-%d", logger);
        }
    }

    /**
     * Stops the consumers with shutdownNow and clears the field, so a later initializeStatic
     * builds a fresh queue.
     */
    static void shutdownStatic() {
        if (consumedQueue != null) {
            consumedQueue.shutdownNow();
            consumedQueue = null;
        }
    }

    /**
     * Each SDK call is retried up to maxRetryCount times. This configuration is applied to the
     * Textract and SQS clients, but not to the S3 CRT client built in initializeAll.
     */
    private ClientOverrideConfiguration getClientConfig() {
        return ClientOverrideConfiguration.builder()
                .retryPolicy(RetryPolicy.builder().numRetries(engineConfig.maxRetryCount).build())
                .build();
    }

    /**
     * The configured region string is resolved with Region.of.
     */
    private Region getRegion() {
        return Region.of(amazonConfig.getRegion());
    }

    /**
     * Uses static credentials made from the configured access key id and secret key.
     */
    private StaticCredentialsProvider getCredentialsProvider() {
        return StaticCredentialsProvider.create(AwsBasicCredentials.create(amazonConfig.getAccessKeyId(), amazonConfig.getSecretKey()));
    }

    /**
     * Builds only the synchronous Textract client. It is skipped once full initialization has run
     * or the client already exists, and it takes no lock.
     */
    private void initializeSync() {
        if (!initialized && textractClientSync == null) {
            textractClientSync = TextractClient.builder()
                    .region(getRegion())
                    .credentialsProvider(getCredentialsProvider())
                    .overrideConfiguration(getClientConfig())
                    .build();
            logger.trace("Initialized Textract Sync Client");
        }
    }

    /**
     * Uses double-checked initialization: the volatile flag avoids the lock on every later call,
     * and the second check stops a thread that waited on the lock from building the clients twice.
     */
    private void initializeAll() {

        if (!initialized) {
            // The lock is the class object rather than this instance, so initialization of
            // different engine instances is serialized as well.
            synchronized (AmazonTextractEngine.class) {
                if (!initialized) {
                    try {
                        ClientOverrideConfiguration clientConfig = getClientConfig();
                        Region region = getRegion();
                        // Routes completion of SDK futures to the IO executor, so continuations
                        // attached without an explicit executor run there rather than on SDK
                        // threads.
                        ClientAsyncConfiguration asyncConfig = ClientAsyncConfiguration.builder()
                                .advancedOption(SdkAdvancedAsyncClientOption.FUTURE_COMPLETION_EXECUTOR, engineConfig.ioBoundExecutor)
                                .build();
                        StaticCredentialsProvider credsProvider = getCredentialsProvider();
                        // The CRT-based S3 client gets the IO executor for future completion, but
                        // it gets no override configuration, so it does not use the maxRetryCount
                        // policy.
                        this.s3Client = S3AsyncClient.crtBuilder()
                                .futureCompletionExecutor(engineConfig.ioBoundExecutor)
                                .credentialsProvider(credsProvider)
                                .region(region)
                                .build();
                        // The transfer manager uploads through the S3 client built just above and
                        // runs its work on the IO executor.
                        this.xferMgr = S3TransferManager.builder()
                                .s3Client(s3Client)
                                .executor(engineConfig.ioBoundExecutor)
                                .build();
                        logger.trace("Initialized S3 Transfer Manager");
                        this.sqsClient = SqsAsyncClient.builder()
                                .region(region)
                                .credentialsProvider(credsProvider)
                                .asyncConfiguration(asyncConfig)
                                .overrideConfiguration(clientConfig)
                                .build();
                        logger.trace("Initialized SQS Client");
                        // Reuses the synchronous client if initializeSync built one earlier,
                        // instead of replacing it.
                        if (this.textractClientSync == null) {
                            this.textractClientSync = TextractClient.builder()
                                    .region(region)
                                    .credentialsProvider(credsProvider)
                                    .overrideConfiguration(clientConfig)
                                    .build();
                            logger.trace("Initialized Textract Sync Client");
                        }
                        this.textractClientAsync = TextractAsyncClient.builder()
                                .region(region)
                                .credentialsProvider(credsProvider)
                                .asyncConfiguration(asyncConfig)
                                .overrideConfiguration(clientConfig)
                                .build();
                        logger.trace("Initialized Textract Async Client");
                        // Requires the SQS consumer that Builder creates. An engine built for
                        // synchronous OCR only has none, so full initialization cannot complete
                        // for it.
                        this.textractSQSConsumer.registerSQSClient(amazonConfig, sqsClient);
                        // Set last, after every client exists. The volatile write then publishes
                        // all the client fields to threads that pass the unlocked check.
                        this.initialized = true;
                        logger.info("Amazon Textract Engine initialized success");
                    }
                    catch (Exception e) {
                        // Any failure releases the clients built so far and leaves initialized
                        // false, so the next call tries again from the start.
                        logger.error(e);
                        this.close();
                        // Only unchecked exceptions can reach here, so the rethrow needs no throws
                        // clause.
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * Checks credentials and region by building a synchronous-only engine from the profile and
     * sending a text detection request with no document. InvalidParameterException is treated as
     * success. Any other TextractException becomes an OcrException that carries the endpoint, the
     * error code and the message. Other exceptions pass through unchanged.
     */
    public static void authenticate(OCRProfile profile) throws OcrException {
        // This fallback endpoint is built from the profile region; for example, region us-east-1
        // gives textract.us-east-1.amazonaws.com. It is kept if the reflective read below fails.
        String endpoint = "textract." + profile.getParameter("amazon_region") + ".amazonaws.com";
        // The try-with-resources closes the temporary engine and its client on every path.
        try (AmazonTextractEngine engine = new AmazonTextractEngine.Builder(profile)
                .onlySynchronousOCR()
                .build()) {
            engine.initializeSync();

            // Read the resolved endpoint from the client's private configuration for the error message
            try {
                // Reads private SDK fields by reflection. If those fields are renamed, the catch
                // logs a warning and the fallback endpoint stays in use.
                Field field = engine.textractClientSync.getClass().getDeclaredField("clientConfiguration");
                field.setAccessible(true);
                SdkClientConfiguration config = (SdkClientConfiguration) field.get(engine.textractClientSync);
                field = config.getClass().getDeclaredField("attributes");
                field.setAccessible(true);
                AttributeMap attributes = (AttributeMap) field.get(config);
                endpoint = attributes.get(SdkClientOption.ENDPOINT).toString();
            } catch (NoSuchFieldException | IllegalAccessException e) {
                logger.warn("Amazone Textract client field 'endpoint' is no longer present!");
            }

            // The request deliberately carries no document, so any reply or error comes from a
            // minimal call.
            engine.textractClientSync.detectDocumentText(DetectDocumentTextRequest.builder()
                    .build());
        } catch (TextractException e) {
            if (!(e instanceof InvalidParameterException)) {
                throw new OcrException(String.format("Amazon Textract Engine authentication failure\nService Endpoint: %s\nError Code: %s\nError: %s",
                        endpoint, e.awsErrorDetails().errorCode(), e.awsErrorDetails().errorMessage()), e);
            }
        }
    }

    /**
     * Sends one image synchronously and returns the raw response. getPage uses it. Errors are
     * logged and rethrown unchanged, and only unchecked ones can occur here.
     */
    DetectDocumentTextResponse getDocumentTextResponse(ByteBuffer bbImg) throws OcrException {
        logger.debug("Amazon multi-OCR starting");
        try {
            logger.debug(String.format("Amazon multi-OCR Engine doOCR called with region=%s", amazonConfig.getRegion()));
            // Only the synchronous client is needed, so the S3, SQS and async clients are not
            // built on this path.
            initializeSync();
            DetectDocumentTextRequest request = DetectDocumentTextRequest.builder()
                    .document(Document.builder().bytes(SdkBytes.fromByteBuffer(bbImg)).build())
                    .build();
            logger.debug("Sending recognition request to Textract");
            DetectDocumentTextResponse result = textractClientSync.detectDocumentText(request);
            logger.debug("Recognition request successful");
            return result;
        }
        catch (Exception e) {
            String msg = String.format("Amazon Textract multi-OCR error -> %s", e.getMessage());
            logger.error(msg, e);
            throw e;
        }
    }

    /**
     * Starts uploading the resource's file to the configured bucket under the key taskId. The
     * start requests and cleanupS3 later find the object by the same id, so two tasks sharing an
     * id would use one object.
     */
    private CompletableFuture<CompletedFileUpload> uploadResource(String taskId, Resource documentRes) {
        logger.trace("Getting ready to upload document {}", documentRes.getName());

        File docFile = documentRes.getAsFile();
        // Content-MD5 is the Base64 of the file's MD5 digest, which lets S3 reject a body that
        // arrives altered. The content length comes from the resource and is expected to match the
        // file.
        PutObjectRequest putRequest = PutObjectRequest.builder()
                .bucket(amazonConfig.getBucket())
                .contentLength(documentRes.length())
                .key(taskId)
                .contentMD5(Base64.getEncoder().encodeToString(MD5Checksum.createChecksum(docFile)))
                .build();
        // The returned future completes when the whole upload finishes and fails if the upload
        // fails.
        CompletableFuture<CompletedFileUpload> cf = xferMgr.uploadFile(UploadFileRequest.builder()
                        .putObjectRequest(putRequest)
                        .source(docFile)
                        .build())
                .completionFuture();

        logger.trace("Started uploading document {} to bucket {}", documentRes.getName(), amazonConfig.getBucket());
        return cf;
    }

    /**
     * Starts an asynchronous text detection job on the uploaded object. The job is tagged with the
     * task id, and its completion is published to the configured SNS topic using the configured
     * role.
     */
    private CompletableFuture<StartDocumentTextDetectionResponse> startDocumentTextDetection(String taskId, String resourceName) {
        logger.trace("Starting document text detection (taskId={},s3ObjectName={})", taskId, resourceName);

        NotificationChannel channel = NotificationChannel.builder().snsTopicArn(amazonConfig.getSnsTopicArn())
                .roleArn(amazonConfig.getRoleArn())
                .build();
        StartDocumentTextDetectionRequest req = StartDocumentTextDetectionRequest.builder()
                .documentLocation(DocumentLocation.builder()
                        .s3Object(S3Object.builder().bucket(amazonConfig.getBucket()).name(resourceName).build())
                        .build())
                .jobTag("TextDetection-" + taskId)
                .notificationChannel(channel)
                .build();
        return textractClientAsync.startDocumentTextDetection(req);
    }

    /**
     * This works like the text detection start, but it also sends the configured analysis feature
     * types and uses the Analysis- job tag.
     */
    private CompletableFuture<StartDocumentAnalysisResponse> startDocumentAnalysis(String taskId, String resourceName) {
        logger.trace("Starting document analysis (taskId={},s3ObjectName={})", taskId, resourceName);
        NotificationChannel channel = NotificationChannel.builder().snsTopicArn(amazonConfig.getSnsTopicArn())
                .roleArn(amazonConfig.getRoleArn())
                .build();
        StartDocumentAnalysisRequest req = StartDocumentAnalysisRequest.builder()
                .featureTypes(amazonConfig.getFeatures())
                .documentLocation(DocumentLocation.builder()
                        .s3Object(S3Object.builder().bucket(amazonConfig.getBucket()).name(resourceName).build())
                        .build())
                .jobTag("Analysis-" + taskId)
                .notificationChannel(channel)
                .build();
        return textractClientAsync.startDocumentAnalysis(req);
    }

    /**
     * This works like the text detection start, but it sends no feature types and tags the job
     * Expense-.
     */
    private CompletableFuture<StartExpenseAnalysisResponse> startExpenseAnalysis(String taskId, String resourceName) {
        logger.trace("Starting expense analysis (taskId={},s3ObjectName={})", taskId, resourceName);
        NotificationChannel channel = NotificationChannel.builder().snsTopicArn(amazonConfig.getSnsTopicArn())
                .roleArn(amazonConfig.getRoleArn())
                .build();
        StartExpenseAnalysisRequest req = StartExpenseAnalysisRequest.builder()
                .documentLocation(DocumentLocation.builder()
                        .s3Object(S3Object.builder().bucket(amazonConfig.getBucket()).name(resourceName).build())
                        .build())
                .jobTag("Expense-" + taskId)
                .notificationChannel(channel)
                .build();
        return textractClientAsync.startExpenseAnalysis(req);
    }

    /**
     * Starts one job of the given API on the object stored under taskId and completes outCF with
     * the job id. Throttling failures restart the whole attempt after 10 seconds. Any other
     * failure, or a throttling failure once the retries are used up, fails outCF. The cancellation
     * check runs before every attempt; on the first attempt the CancellationException propagates
     * to the caller.
     */
    private void startTextractAsync(String taskId, AmazonTextractApi api, CompletableFuture<String> outCF) {

        // This count is shared by every attempt. With maxRetryCount 3, the job start can be
        // attempted up to four times: the first try plus three delayed restarts.
        Holder<Integer> retries = new Holder<>(engineConfig.maxRetryCount);
        // A lambda cannot refer to itself while it is being defined, so the holder lets a later
        // retry reschedule the same runnable.
        Holder<Runnable> runnableHolder = new Holder<>();

        Runnable endpointHandler = () -> {
            if (cancelledTasks.contains(taskId))
                throw new CancellationException();

            final CompletableFuture<String> inCF;
            if (api == AmazonTextractApi.ANALYSIS)
                inCF = startDocumentAnalysis(taskId, taskId)
                        .thenApplyAsync(StartDocumentAnalysisResponse::jobId);
            else if (api == AmazonTextractApi.TEXT)
                inCF = startDocumentTextDetection(taskId, taskId)
                        .thenApplyAsync(StartDocumentTextDetectionResponse::jobId);
            else if (api == AmazonTextractApi.EXPENSE)
                inCF = startExpenseAnalysis(taskId, taskId)
                        .thenApplyAsync(StartExpenseAnalysisResponse::jobId);
            else {
                // An unsupported API becomes a failed future, so the handler below reports it
                // through outCF just like a service error.
                inCF = new CompletableFuture<>();
                inCF.completeExceptionally(new IllegalArgumentException(String.format("Textract API value %s is unsupported",
                        amazonConfig.getApi().name())));
            }
            // A non-null result is the job id, and it completes outCF directly.
            inCF.whenCompleteAsync((res, err) -> {
                if (res != null) {
                    outCF.complete(res);
                }
                else if (retries.get() > 0) {
                    // Only throttling errors are retried, after a delay. The stage after the
                    // client's call wraps them in a CompletionException.
                    Throwable cause = err instanceof CompletionException ? err.getCause() : err;
                    if (cause instanceof ProvisionedThroughputExceededException || cause instanceof ThrottlingException) {
                        retries.set(retries.get() - 1);
                        // Reruns the whole attempt on the IO executor's scheduler, starting again
                        // with the cancellation check.
                        engineConfig.ioBoundExecutor.schedule(runnableHolder.get(), 10, TimeUnit.SECONDS);
                    }
                    else {
                        outCF.completeExceptionally(err);
                    }
                }
                else {
                    outCF.completeExceptionally(err);
                }
            });
        };

        // The holder must be filled before the first run, so that a retry scheduled from that run
        // can find the runnable.
        runnableHolder.set(endpointHandler);
        endpointHandler.run();
    }

    /**
     * Returns a future that completes once SQS reports every listed job, or empty if the task is
     * already cancelled. Holding the cancelledTasks lock means cancelTask cannot run between the
     * check and the registration of the waits. A cancellation that comes later finds these waits
     * through taskJobs.
     */
    private Optional<CompletableFuture<Void>> waitForSQSMessages(String[] jobIds, String taskId) {
        synchronized (cancelledTasks) {
            if (this.cancelledTasks.contains(taskId))
                return Optional.empty();
            else {
                logger.debug("Task {} await for SQS message for job ids {} ", taskId, Arrays.toString(jobIds));
                // This seed is already complete, so with no ids the result is complete at once.
                CompletableFuture<Void> sqsCF = CompletableFuture.completedFuture(null);
                for (String jobId : jobIds) {
                    // Folds in each job's wait. For ids a and b, the result is wait(b) combined
                    // with (wait(a) combined with seed), so it completes only when both complete
                    // and fails if either fails.
                    sqsCF = textractSQSConsumer.waitForJobResponse(jobId).thenCombine(sqsCF, (success, unused) -> null);
                }
                return Optional.of(sqsCF);
            }
        }
    }

    /**
     * Deletes the object stored under the task id. The returned future is not awaited, so this
     * returns once the delete has been issued, and the catch sees only errors raised while issuing
     * it.
     */
    private void cleanupS3(String objectName) {
        logger.info("Starting cleanup for analysis for task {}", objectName);

        try {
            s3Client.deleteObject(DeleteObjectRequest.builder()
                    .bucket(amazonConfig.getBucket())
                    .key(objectName)
                    .build());
            logger.trace("{} was deleted from bucket {}", objectName, amazonConfig.getBucket());
        } catch (Exception e) {
            logger.error("Failed to cleanup object {} from S3 {} bucket! Must cleanup manually!", objectName, amazonConfig.getBucket());
            logger.error("Cleanup error: ", e);
        }
    }

    /**
     * Dispatches to the paginated result fetcher for the API. Any other value gives a failed
     * future.
     */
    private CompletableFuture<? extends TextractResponse> getAsyncResult(String jobId, AmazonTextractApi api) {
        switch (api) {
            case ANALYSIS:
                return getDocumentAnalysisResult(jobId);
            case TEXT:
                return getDocumentTextDetectionResult(jobId);
            case EXPENSE:
                return getExpenseAnalysisResult(jobId);
            default:
                CompletableFuture<TextractResponse> cf = new CompletableFuture<>();
                cf.completeExceptionally(new IllegalArgumentException(String.format("Unsupported Textract API %s", amazonConfig.getApi().name())));
                return cf;
        }
    }

    /**
     * Fetches the results for one or two job ids. With one id, the configured API's response is
     * paired with null. With two ids, the first is the configured API and the second is always
     * TEXT, matching the order used by combineJobIds in sendDocumentAsync. Any other count gives a
     * failed future.
     */
    private CompletableFuture<Pair<TextractResponse, GetDocumentTextDetectionResponse>> getAsyncResultWithOptionalText(String[] jobIds) {
        final CompletableFuture<Pair<TextractResponse, GetDocumentTextDetectionResponse>> result;
        if (jobIds.length == 1) {
            result = getAsyncResult(jobIds[0], amazonConfig.getApi())
                    .thenApply(response -> new Pair<>(response, null));
        }
        else if (jobIds.length == 2) {
            result = getAsyncResult(jobIds[0], amazonConfig.getApi())
                    .thenCombineAsync(getAsyncResult(jobIds[1], AmazonTextractApi.TEXT), (response, textResponse) -> new Pair<>(response, (GetDocumentTextDetectionResponse) textResponse));
        }
        else {
            result = new CompletableFuture<>();
            // For example, three ids give a failure message reporting jobIds=3.
            result.completeExceptionally(new IllegalStateException(String.format("Only 1 or 2 job ids are supported per document analysis jobIds=%d", jobIds.length)));
        }
        return result;
    }

    /**
     * Collects every result page of a text detection job by following nextToken. Each page's
     * blocks are appended to those gathered so far. All other fields, such as job status and
     * status message, come from the first page. SDK calls are issued from the IO executor and the
     * merging runs on the CPU executor.
     */
    private CompletableFuture<GetDocumentTextDetectionResponse> getDocumentTextDetectionResult(String jobId) {
        logger.trace("Getting ready to retrieve text detection results for job id {}", jobId);
        logger.trace("Fetching results...");

        final CompletableFuture<GetDocumentTextDetectionResponse> cf = new CompletableFuture<>();
        // The holder lets the paginated request call itself for the next page; the raw type is
        // what lets it hold the typed lambda.
        final Holder<BiConsumer> ref = new Holder<>();

        BiConsumer<GetDocumentTextDetectionResponse, String> paginatedRequest = (fullResponse, paginationToken) -> {
            GetDocumentTextDetectionRequest.Builder builder = GetDocumentTextDetectionRequest.builder().jobId(jobId);
            if (!StringUtils.nullOrEmpty(paginationToken)) {
                builder = builder.nextToken(paginationToken);
            }

            textractClientAsync
                    .getDocumentTextDetection(builder.build())
                    .thenAcceptAsync(response -> {
                        try {
                            GetDocumentTextDetectionResponse combinedResponse;
                            // The first call passes null, so the first page is taken as it is.
                            if (fullResponse == null) {
                                combinedResponse = response;
                            } else {
                                List<Block> combinedBlocks = new ArrayList<>();
                                combinedBlocks.addAll(fullResponse.blocks());
                                combinedBlocks.addAll(response.blocks());

                                // Keeps the first page's fields and replaces only the block list.
                                // For example, a first page of 1000 blocks followed by a page of
                                // 300 gives 1300 blocks.
                                combinedResponse = fullResponse.toBuilder()
                                        .blocks(combinedBlocks)
                                        .build();
                            }

                            // A null or empty token marks the last page, and only then does the
                            // caller's future complete.
                            if (StringUtils.nullOrEmpty(response.nextToken()))
                                cf.complete(combinedResponse);
                            else {
                                // The next page is requested from the IO executor, which keeps the
                                // SDK call off the CPU executor that ran this merge.
                                engineConfig.ioBoundExecutor.execute(() -> ref.get().accept(combinedResponse, response.nextToken()));
                            }
                        } catch (Exception e) {
                            logger.error("Exception during Document Text Detection response retrieval", e);
                            cf.completeExceptionally(e);
                        }
                    }, engineConfig.cpuBoundExecutor)
                    .exceptionally(throwable -> {
                        cf.completeExceptionally(throwable);
                        return null;
                    });
        };
        ref.set(paginatedRequest);
        // The first request carries no accumulated response and no token.
        engineConfig.ioBoundExecutor.execute(() -> paginatedRequest.accept(null, null));

        return cf;
    }

    /**
     * Uses the same page-following scheme as the text detection fetch, applied to document
     * analysis jobs and their blocks.
     */
    private CompletableFuture<GetDocumentAnalysisResponse> getDocumentAnalysisResult(String jobId) {
        logger.trace("Getting ready to retrieve analysis results for job id {}", jobId);
        logger.trace("Fetching results...");

        final CompletableFuture<GetDocumentAnalysisResponse> cf = new CompletableFuture<>();
        final Holder<BiConsumer> ref = new Holder<>();

        BiConsumer<GetDocumentAnalysisResponse, String> paginatedRequest = (fullResponse, paginationToken) -> {
            GetDocumentAnalysisRequest.Builder builder = GetDocumentAnalysisRequest.builder().jobId(jobId);
            if (!StringUtils.nullOrEmpty(paginationToken)) {
                builder = builder.nextToken(paginationToken);
            }

            textractClientAsync
                    .getDocumentAnalysis(builder.build())
                    .thenAcceptAsync(response -> {
                        try {
                            GetDocumentAnalysisResponse combinedResponse;
                            if (fullResponse == null) {
                                combinedResponse = response;
                            } else {
                                List<Block> combinedBlocks = new ArrayList<>();
                                combinedBlocks.addAll(fullResponse.blocks());
                                combinedBlocks.addAll(response.blocks());

                                combinedResponse = fullResponse.toBuilder()
                                        .blocks(combinedBlocks)
                                        .build();
                            }

                            if (StringUtils.nullOrEmpty(response.nextToken()))
                                cf.complete(combinedResponse);
                            else {
                                engineConfig.ioBoundExecutor.execute(() -> ref.get().accept(combinedResponse, response.nextToken()));
                            }
                        } catch (Exception e) {
                            logger.error("Exception during Document Analysis response retrieval", e);
                            cf.completeExceptionally(e);
                        }
                    }, engineConfig.cpuBoundExecutor)
                    .exceptionally(throwable -> {
                        cf.completeExceptionally(throwable);
                        return null;
                    });
        };
        ref.set(paginatedRequest);
        engineConfig.ioBoundExecutor.execute(() -> paginatedRequest.accept(null, null));

        return cf;
    }

    /**
     * Uses the same page-following scheme, but it merges the expenseDocuments lists instead of
     * blocks.
     */
    private CompletableFuture<GetExpenseAnalysisResponse> getExpenseAnalysisResult(String jobId) {
        logger.trace("Getting ready to retrieve expense results for job id {}", jobId);
        logger.trace("Fetching results...");

        final CompletableFuture<GetExpenseAnalysisResponse> cf = new CompletableFuture<>();
        final Holder<BiConsumer> ref = new Holder<>();

        BiConsumer<GetExpenseAnalysisResponse, String> paginatedRequest = (fullResponse, paginationToken) -> {
            GetExpenseAnalysisRequest.Builder builder = GetExpenseAnalysisRequest.builder().jobId(jobId);
            if (!StringUtils.nullOrEmpty(paginationToken)) {
                builder = builder.nextToken(paginationToken);
            }

            textractClientAsync
                    .getExpenseAnalysis(builder.build())
                    .thenAcceptAsync(response -> {
                        try {
                            GetExpenseAnalysisResponse combinedResponse;
                            if (fullResponse == null) {
                                combinedResponse = response;
                            } else {
                                List<ExpenseDocument> combinedBlocks = new ArrayList<>();
                                combinedBlocks.addAll(fullResponse.expenseDocuments());
                                combinedBlocks.addAll(response.expenseDocuments());

                                combinedResponse = fullResponse.toBuilder()
                                        .expenseDocuments(combinedBlocks)
                                        .build();
                            }

                            if (StringUtils.nullOrEmpty(response.nextToken()))
                                cf.complete(combinedResponse);
                            else {
                                engineConfig.ioBoundExecutor.execute(() -> ref.get().accept(combinedResponse, response.nextToken()));
                            }
                        } catch (Exception e) {
                            logger.error("Exception during Expense Analysis response retrieval", e);
                            cf.completeExceptionally(e);
                        }
                    }, engineConfig.cpuBoundExecutor)
                    .exceptionally(throwable -> {
                        cf.completeExceptionally(throwable);
                        return null;
                    });
        };
        ref.set(paginatedRequest);
        engineConfig.ioBoundExecutor.execute(() -> paginatedRequest.accept(null, null));

        return cf;
    }

    /**
     * Runs synchronous expense analysis and, when OCR data is requested, synchronous text
     * detection on the same bytes, returning the pair with text left null otherwise. The task is
     * queued, checked for cancellation when it is taken off the queue, and then the blocking calls
     * run on the IO executor, so the consumer thread is freed at once. Any failure completes the
     * future exceptionally.
     */
    CompletableFuture<Pair<AnalyzeExpenseResponse, DetectDocumentTextResponse>> analyzeExpenseSync(String taskId, Resource documentRes) {
        initializeAll();

        logger.debug("Sending document for expense analysis sync");

        CompletableFuture<Pair<AnalyzeExpenseResponse, DetectDocumentTextResponse>> cf = new CompletableFuture<>();

        consumedQueue.enqueue(() -> {

            if (this.cancelledTasks.contains(taskId)) {
                logger.debug("Task {} is cancelled, will not send for analysis", taskId);
                // Cancelling completes the future with a CancellationException, so the stages the
                // caller attached see the cancellation.
                cf.cancel(true);
                return;
            }

            engineConfig.ioBoundExecutor.execute(() -> {
                // The stream is read fully into SdkBytes once. The same Document then serves both
                // requests, and the stream is closed after reading.
                try (InputStream is = documentRes.getInputStream()) {
                    Document document = Document.builder()
                            .bytes(SdkBytes.fromInputStream(is))
                            .build();
                    AnalyzeExpenseRequest request = AnalyzeExpenseRequest.builder()
                            .document(document)
                            .build();
                    AnalyzeExpenseResponse expenseResponse = textractClientSync.analyzeExpense(request);
                    Pair<AnalyzeExpenseResponse,DetectDocumentTextResponse> response = new Pair<>(expenseResponse, null);
                    // The second call sends the whole document again. It happens only when OCR
                    // data is requested.
                    if (this.engineConfig.includeOCRData) {
                        DetectDocumentTextRequest textRequest = DetectDocumentTextRequest.builder()
                                .document(document)
                                .build();
                        DetectDocumentTextResponse textResponse = textractClientSync.detectDocumentText(textRequest);
                        response = new Pair<>(response.getA(), textResponse);
                    }
                    cf.complete(response);
                }
                catch (Exception e) {
                    cf.completeExceptionally(e);
                }
            });
        });

        return cf;
    }

    /**
     * Runs the asynchronous pipeline: take from the queue, check cancellation, upload, check
     * again, start the job or jobs, publish the joined job ids to jobIdsRef, record them in
     * taskJobs, wait for SQS, then fetch and merge the results. The consumer thread blocks from
     * the upload until every job is reported, so the queue's consumer count limits how many
     * documents are in that stretch at once.
     */
    CompletableFuture<Pair<TextractResponse, GetDocumentTextDetectionResponse>> sendDocumentAsync(String taskId, Resource documentRes, CompletableFuture<String> jobIdsRef) {
        initializeAll();

        logger.debug("Sending document for asynchronous analysis");

        CompletableFuture<Pair<TextractResponse, GetDocumentTextDetectionResponse>> cf = new CompletableFuture<>();

        consumedQueue.enqueue(() -> {

            if (this.cancelledTasks.contains(taskId)) {
                logger.debug("Task {} is cancelled, will not send for analysis", taskId);
                cf.cancel(true);
                return;
            }

            try {

                CompletableFuture<Void> innerCF = uploadResource(taskId, documentRes)
                        .thenComposeAsync((unused) -> {

                            // Returning null from the compose function fails the composed stage,
                            // so innerCF.get throws below. cf is already cancelled, so the later
                            // completeExceptionally leaves it cancelled.
                            if (this.cancelledTasks.contains(taskId)) {
                                cf.cancel(true);
                                return null;
                            }

                            CompletableFuture<String> analysisCF = new CompletableFuture<>();
                            startTextractAsync(taskId, amazonConfig.getApi(), analysisCF);
                            // For EXPENSE with OCR data, a second TEXT job runs on the same S3
                            // object. The ids are joined with the expense id first, for example
                            // "e1|t1", which is the order getAsyncResultWithOptionalText expects.
                            if  (amazonConfig.getApi() == AmazonTextractApi.EXPENSE && engineConfig.includeOCRData) {
                                CompletableFuture<String> ocrCF = new CompletableFuture<>();
                                startTextractAsync(taskId, AmazonTextractApi.TEXT, ocrCF);
                                analysisCF = analysisCF.thenCombineAsync(ocrCF, (analysisJobId, ocrJobId) -> combineJobIds(analysisJobId, ocrJobId));
                            }
                            return analysisCF;
                        }, engineConfig.ioBoundExecutor)
                        .thenComposeAsync(jobIdsCombined -> {
                            // The job ids are published as soon as every job has started, so a
                            // caller can keep them and later call reattachToExistingRequest.
                            jobIdsRef.complete(jobIdsCombined);
                            String[] jobIds = splitJobIds(jobIdsCombined);
                            // The task is recorded before the wait is registered, so a cancelTask
                            // that arrives after this point can cancel those waits.
                            taskJobs.put(taskId, jobIds);
                            // When the task is cancelled, no wait is registered. The null return
                            // fails innerCF in the same way as the earlier cancellation check.
                            return waitForSQSMessages(jobIds, taskId).orElseGet(() -> {
                                cf.cancel(true);
                                return null;
                            });
                        });
                // Deletes the uploaded object once innerCF settles, whether it succeeded, failed
                // or was cancelled.
                innerCF.whenCompleteAsync((unusedA, unusedB) -> this.cleanupS3(taskId), engineConfig.ioBoundExecutor);

                try {
                    // Blocks this consumer thread until the upload, the job starts and every SQS
                    // notification are done. Any failure surfaces here as an ExecutionException.
                    innerCF.get();
                    // The result fetch runs asynchronously, so the consumer thread is released
                    // once the jobs are reported.
                    if (!cf.isCancelled())
                        getAsyncResultWithOptionalText(splitJobIds(jobIdsRef.get()))
                                .thenAcceptAsync(cf::complete)
                                .exceptionally(err -> {
                                    cf.completeExceptionally(err);
                                    return null;
                                });
                }
                finally {
                    // This runs on every path out of the try, so each job id is marked finished
                    // with the SQS consumer once cf settles, whatever the outcome. A task that
                    // started no job publishes null.
                    cf.whenCompleteAsync((unused, throwable) -> {
                        // complete does nothing once ids were published. Otherwise it supplies
                        // null, so the get calls below return immediately either way.
                        try {
                            jobIdsRef.complete(null);
                            if (jobIdsRef.get() != null && !jobIdsRef.get().isEmpty())
                                for (String jobId : splitJobIds(jobIdsRef.get()))
                                    this.textractSQSConsumer.markJobFinished(jobId, amazonConfig);
                        }
                        catch (InterruptedException | ExecutionException e1) {
                            logger.error("JobIdsRef.get() exception. This should never happen");
                        }
                    });
                }
            }
            catch (Exception e) {
                // A failure from innerCF.get is unwrapped, so cf fails with the underlying cause
                // rather than the ExecutionException wrapper.
                cf.completeExceptionally(e instanceof ExecutionException ? e.getCause() : e);
            }
        });
        return cf;
    }

    /**
     * This overload passes a fresh jobIdsRef that the caller never sees, so job ids from the
     * asynchronous path are not exposed.
     */
    public ICompletableFuture<IntelligentExtractionResults> extractEntitiesForDocument(String taskId, List<Pair<Resource,List<RenditionInfo>>> filePairs, DirResource resultsDir) {
        return extractEntitiesForDocument(taskId, filePairs, resultsDir, new CompletableFuture<>());
    }

    /**
     * Takes exactly one file with its page renditions; an empty list or several files are
     * rejected. Single-page EXPENSE documents under the size limit use the synchronous API;
     * everything else goes through S3, an asynchronous job and SQS. jobIdsRef receives the
     * '|'-joined job ids only on the asynchronous path, or null there if the task started no job.
     */
    public ICompletableFuture<IntelligentExtractionResults> extractEntitiesForDocument(String taskId, List<Pair<Resource,List<RenditionInfo>>> filePairs, DirResource resultsDir, CompletableFuture<String> jobIdsRef) {
        if (filePairs.isEmpty()) {
            throw new IllegalArgumentException("No files were provided for extraction");
        }
        else if (filePairs.size() > 1) {
            throw new UnsupportedOperationException(String.format("The %s engine does not yet support multiple file extraction", AmazonTextractEngine.class));
        }
        else {
            Resource documentRes = filePairs.get(0).getA();
            List<RenditionInfo> pageRendInfos = filePairs.get(0).getB();
            CompletableFuture<IntelligentExtractionResults> cf = new CompletableFuture<>();
            try {
                // Single-page expense documents below the size limit go through the synchronous API
                if (pageRendInfos.size() == 1 &&
                        amazonConfig.getApi() == AmazonTextractApi.EXPENSE && documentRes.length() < AmazonEngineConfig.MAX_IMAGE_SIZE) {
                    analyzeExpenseSync(taskId, documentRes)
                            .thenAcceptAsync((responsePair) -> {
                                try {
                                    cf.complete(getResponseResults(responsePair, pageRendInfos, resultsDir));
                                }
                                catch (Exception e) {
                                    cf.completeExceptionally(e);
                                }
                            }, engineConfig.cpuBoundExecutor)
                            .exceptionally(err -> {
                                cf.completeExceptionally(err);
                                return null;
                            });
                } else {
                    sendDocumentAsync(taskId, documentRes, jobIdsRef)
                            .thenAcceptAsync((responsePair) -> {
                                try {
                                    cf.complete(getResponseResults(responsePair, pageRendInfos, resultsDir));
                                }
                                catch (Exception e) {
                                    cf.completeExceptionally(e);
                                }
                            }, engineConfig.cpuBoundExecutor)
                            .exceptionally(err -> {
                                cf.completeExceptionally(err);
                                return null;
                            });
                }
                // The taskJobs entry is removed however cf ends, so a finished task leaves nothing
                // behind for cancelTask to find.
                cf.whenComplete((result, err) -> taskJobs.remove(taskId));
            }
            catch (Exception e) {
                // A synchronous failure, for example from initialization or from enqueuing, clears
                // the entry before it propagates.
                taskJobs.remove(taskId);
                throw e;
            }
            return MultiCancelCompletableFuture.create(cf);
        }
    }

    /**
     * Resumes a task whose '|'-joined job ids were saved earlier. It first tries to fetch the
     * results directly. If that fetch fails, or any job is still IN_PROGRESS, it waits for the SQS
     * notifications and fetches again. On completion every job is marked finished with the SQS
     * consumer, and the S3 object under the task id is deleted on each ending path.
     */
    public <R> ICompletableFuture<R> reattachToExistingRequest(String taskId, String jobIds, List<Pair<Resource,List<RenditionInfo>>> filePairs, DirResource resultsDir) {
        if (filePairs.isEmpty()) {
            throw new IllegalArgumentException("No files were provided for extraction");
        }
        else if (filePairs.size() > 1) {
            throw new UnsupportedOperationException(String.format("The %s engine does not yet support multiple file extraction", this.getClass().getName()));
        }
        else {
            List<RenditionInfo> pageRendInfos = filePairs.get(0).getB();
            // Full initialization is needed here because this path uses the async client, S3 and
            // the SQS consumer.
            this.initializeAll();
            logger.debug("Reattaching to existing request for task {}", taskId);

            CompletableFuture<R> cf = new CompletableFuture<>();
            consumedQueue.enqueue(() -> {

                if (this.cancelledTasks.contains(taskId)) {
                    logger.debug("Task {} is cancelled, will not send for analysis", taskId);
                    cf.cancel(true);
                    this.cleanupS3(taskId);
                    return;
                }

                String[] jobIdArr = splitJobIds(jobIds);
                // Registered before any work starts, so the jobs are marked finished with the SQS
                // consumer however cf settles.
                cf.whenCompleteAsync((unused, throwable) -> {
                    for (String jobId : jobIdArr)
                        this.textractSQSConsumer.markJobFinished(jobId, amazonConfig);
                });

                try {
                    try {
                        CompletableFuture<Pair<TextractResponse, GetDocumentTextDetectionResponse>> resultCF = getAsyncResultWithOptionalText(jobIdArr);
                        // Blocks the consumer thread until every result page of every job has been
                        // fetched.
                        Pair<TextractResponse, GetDocumentTextDetectionResponse> result = resultCF.get();
                        // A job that is still running is turned into an exception so that it
                        // follows the same SQS-wait path as a failed fetch. A FAILED job passes
                        // this check and fails later, during conversion.
                        if (new WrappedTextractResponse(result.getA()).jobStatus() == JobStatus.IN_PROGRESS
                                || (result.getB() != null && new WrappedTextractResponse(result.getB()).jobStatus() == JobStatus.IN_PROGRESS))
                            throw new IllegalStateException("Textract jobs are still in progress");
                        // Conversion runs on the CPU executor, and the finally step deletes the S3
                        // object whatever the outcome.
                        engineConfig.cpuBoundExecutor.execute(() -> {
                            try {
                                cf.complete(getResponseResults(result, pageRendInfos, resultsDir));
                            }
                            catch (Exception e) {
                                cf.completeExceptionally(e);
                            }
                            finally {
                                this.cleanupS3(taskId);
                            }
                        });
                    } catch (Exception e) {
                        // Any failure of the first attempt leads here, not only one caused by jobs
                        // that have not finished.
                        logger.info("Attempted to get results from Textract before reattaching but they don't seem to be ready");
                        logger.info("Response error: {}", e.getMessage());
                        logger.info("Will wait for SQS response");

                        Optional<CompletableFuture<Void>> maybe = waitForSQSMessages(jobIdArr, taskId);
                        if (!maybe.isPresent()) {
                            cf.cancel(true);
                            this.cleanupS3(taskId);
                            return;
                        }
                        CompletableFuture<Void> sqsCF = maybe.get();
                        // Deletes the S3 object once the SQS wait settles, whatever its outcome.
                        sqsCF.whenCompleteAsync((unused, throwable) -> {
                            this.cleanupS3(taskId);
                        });

                        // Blocks until every job is reported. A failed wait throws an
                        // ExecutionException, which the outer catch unwraps.
                        sqsCF.get();
                        getAsyncResultWithOptionalText(jobIdArr)
                                .exceptionally(err -> {
                                    cf.completeExceptionally(err);
                                    throw  new CompletionException(err);
                                })
                                .thenAcceptAsync(pair -> {
                                    try {
                                        cf.complete(getResponseResults(pair, pageRendInfos, resultsDir));
                                    }
                                    catch (Exception e2) {
                                        cf.completeExceptionally(e2);
                                    }
                                });
                    }
                }
                catch (Exception e) {
                    // Unwraps the ExecutionException from a blocking get, so cf fails with the
                    // real cause.
                    cf.completeExceptionally(e instanceof ExecutionException ? e.getCause() : e);
                }
            });
            return MultiCancelCompletableFuture.create(cf);
        }
    }

    /**
     * Builds the extraction results from a response pair, where the second element is the separate
     * text response or null. The raw JSON is added only when includeResponse is set and resultsDir
     * is given. Entity data is added when includeEntityData is set and the job succeeded. OCR
     * pages are added when includeOCRData is set or the API is TEXT. Only after all that does a
     * FAILED job cause a throw. A null resultsDir keeps the data in memory; otherwise each item is
     * saved as a resource and referenced by its uuid.
     */
    private <R> R getResponseResults(Pair<? extends TextractResponse, ? extends TextractResponse> responsePair, List<RenditionInfo> pageRendInfos, DirResource resultsDir)
            throws OcrException, ExtractionException {
        IntelligentExtractionResults.Builder b = new IntelligentExtractionResults.Builder();
        // A null resultsDir means the results are kept in memory. It also means no raw response is
        // produced, even when includeResponse is set.
        boolean serializeResults = resultsDir != null;

        try {
            TextractResponse response = responsePair.getA();
            TextractResponse textResponse = responsePair.getB();
            WrappedTextractResponse wrappedResponse = new WrappedTextractResponse(response);
            if (this.engineConfig.includeResponse) {
                if (serializeResults) {
                    // Gson is built with the exclusion strategy so that SDK response classes whose
                    // fields share names with superclass fields can still be serialized.
                    Gson gson = new GsonBuilder()
                            .addSerializationExclusionStrategy(new SuperclassExclusionStrategy())
                            .addDeserializationExclusionStrategy(new SuperclassExclusionStrategy())
                            .create();
                    String json;
                    // With a separate text response, the JSON becomes one object holding the main
                    // response under "entities" and the text response under "text".
                    if (textResponse != null) {
                        Map<String,Object> obj = new HashMap<>();
                        obj.put("entities", response);
                        obj.put("text", textResponse);
                        json = gson.toJson(obj);
                    }
                    else {
                        json = gson.toJson(response);
                    }
                    logger.debug("Including raw response in results");
                    Pair<Resource, String> pair = IntelligentExtractionEngine.saveDataAsResource(resultsDir, json);
                    b.addRawResponse().setResource(pair.getA()).setResultUuid(pair.getB());
                }
            }

            // The hashes are in page order, so index i belongs to rendition i, both for entity
            // data and for each OCR page.
            List<String> imageHashes = pageRendInfos.stream()
                    .map(RenditionInfo::getMd5Hash)
                    .collect(Collectors.toList());

            if (this.engineConfig.includeEntityData) {
                if (wrappedResponse.jobStatus() == JobStatus.SUCCEEDED) {
                    // The converter receives one aspect ratio per rendition, in page order.
                    EntityExtractionData entityData = TextractConverter.extractEntities(response, pageRendInfos.stream().map(RenditionInfo::getAspectRatio).collect(Collectors.toList()));
                    entityData.addPageImageHashes(imageHashes);
                    IntelligentExtractionResults.Builder.EntityBuilder entityBuilder = b.addEntityResult();
                    if (serializeResults) {
                        Pair<Resource, String> resPair = IntelligentExtractionEngine.saveDataAsResource(resultsDir, entityData);
                        entityBuilder.setResource(resPair.getA());
                        entityBuilder.setResultUuid(resPair.getB());
                    }
                    else {
                        entityBuilder.setExtractionData(entityData);
                    }
                }
                else {
                    logger.error("Textract {} request failed with status: {}", amazonConfig.getApi().name(), wrappedResponse.statusMessage());
                }
            }

            // The OCR blocks come from the separate text response when there is one, and otherwise
            // from the main response, which for TEXT and ANALYSIS carries the blocks itself.
            WrappedTextractResponse wrappedTextResponse = textResponse != null ? new WrappedTextractResponse(textResponse) : wrappedResponse;
            if (this.engineConfig.includeOCRData || amazonConfig.getApi() == AmazonTextractApi.TEXT) {
                if (wrappedTextResponse.jobStatus() == JobStatus.SUCCEEDED) {
                    List<Block> blocks = wrappedTextResponse.blocks();

                    for (int i = 0; i < pageRendInfos.size(); ++i) {
                        final int pnum = i + 1;
                        // A block with no page number is counted as page 1. For example, with
                        // three renditions, every page-less block lands in the first page and in
                        // no other.
                        List<Block> pageBlocks = blocks.stream().filter(x -> x.page() == null ? pnum == 1 : x.page() == pnum).collect(Collectors.toList());
                        OcrPageInfo ocrd = Converter.convert(pageBlocks, pageRendInfos.get(i), !serializeResults);
                        ocrd.getOcrPage().setSourceImgHash(imageHashes.get(i));
                        // The page number stored is zero-based while the block filter is
                        // one-based: rendition index 0 takes the blocks of page 1 and is recorded
                        // as page 0.
                        IntelligentExtractionResults.Builder.OCRBuilder ocrBuilder = b.addOCRResult().setPageNum(i).setRotation(ocrd.getImageRotation());
                        if (serializeResults) {
                            Pair<Resource, String> resPair = IntelligentExtractionEngine.saveDataAsResource(resultsDir, ocrd.getOcrPage());
                            ocrBuilder.setResource(resPair.getA());
                            ocrBuilder.setResultUuid(resPair.getB());
                        }
                        else {
                            ocrBuilder.setOcrPage(ocrd.getOcrPage());
                        }
                    }
                } else {
                    logger.error("Textract {} API request failed with status: {}", AmazonTextractApi.TEXT.name(), wrappedTextResponse.statusMessage());
                }
            }

            // The failure checks come after the results are built, so the raw response may already
            // be saved, but the builder is discarded when this throws.
            if (this.engineConfig.includeEntityData) {
                if (wrappedResponse.jobStatus() == JobStatus.FAILED) {
                    throw new ExtractionException(String.format("Textract %s request failed with status: %s", amazonConfig.getApi().name(), wrappedResponse.statusMessage()));
                }
            }

            if ((this.engineConfig.includeOCRData || amazonConfig.getApi() == AmazonTextractApi.TEXT)) {
                if (wrappedTextResponse.jobStatus() == JobStatus.FAILED) {
                    throw new ExtractionException(String.format("Textract %s API request failed with status: %s", AmazonTextractApi.TEXT.name(), wrappedTextResponse.statusMessage()));
                }
            }
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        // The unchecked cast lets callers expecting a different R receive the built results; a
        // mismatch appears only where the caller uses the value.
        return (R) b.build();
    }

    /**
     * Reports that reattachToExistingRequest can resume a task from its saved job ids.
     */
    public boolean supportsReattach() {
        return true;
    }

    /**
     * Marks the task as cancelled and cancels the SQS waits of any jobs it already started. The
     * cancelled set is checked when a task leaves the queue, after the upload, before each job
     * start attempt and before the SQS wait. No stop request goes to the service, so a job that
     * has already started keeps running there.
     */
    public void cancelTask(String taskId) {
        this.initializeAll();
        // Holding the lock that waitForSQSMessages also takes means a task either sees the
        // cancellation before registering its waits or has its registered waits cancelled here.
        synchronized (cancelledTasks) {
            this.cancelledTasks.add(taskId);
            if (this.taskJobs.containsKey(taskId)) {
                for (String jobId : this.taskJobs.get(taskId)) {
                    textractSQSConsumer.cancelJobWait(jobId, amazonConfig);
                }
            }
        }
    }

    /**
     * Used when the caller has no hash, so the page's source image hash is set to null.
     */
    public OcrPageInfo getPage(Resource inImage) throws OcrException {
        return getPage(inImage, null);
    }

    /**
     * Runs synchronous OCR on one image and converts the blocks into a page. The whole image is
     * read into memory, and its size is taken from the resource's file. An IOException becomes an
     * OcrException.
     */
    public OcrPageInfo getPage(Resource inImage, String imageHash) throws OcrException {
        File imgFile = inImage.getAsFile();
        try (InputStream fis = inImage.getInputStream()) {
            ByteBuffer bbImg = ByteBuffer.wrap(FileUtils.readBytes(fis));
            RenditionInfo rendInfo = ImageUtils.getImageSize(imgFile);
            DetectDocumentTextResponse result = getDocumentTextResponse(bbImg);
            OcrPageInfo opi = Converter.convert(result.blocks(), rendInfo, true);
            opi.getOcrPage().setSourceImgHash(imageHash);
            return opi;
        }
        catch (IOException e) {
            throw new OcrException(e);
        }
    }

    public RecognitionEngine getRecognitionEngine() {
        return RecognitionEngine.TEXTRACT_AMAZON;
    }

    /**
     * The largest accepted file is the PDF limit. The image size limit is used only to choose the
     * synchronous expense path.
     */
    public long getMaxFileSize() {
        return AmazonEngineConfig.MAX_PDF_SIZE;
    }

    /**
     * Reports no dimension limits to callers, although getMaxDimensions still returns the
     * configured maximum.
     */
    public boolean hasDimensionLimitations() {
        return false;
    }

    public Dimension getMaxDimensions() {
        return AmazonEngineConfig.MAX_IMAGE_DIM;
    }

    /**
     * A zero size means there is no minimum width or height.
     */
    public Dimension getMinDimensions() {
        return new Dimension(0, 0);
    }

    public boolean hasPixelLimitations() {
        return false;
    }

    /**
     * Long.MAX_VALUE together with hasPixelLimitations returning false reports no pixel-count cap.
     */
    public long getMaxPixelCount() {
        return Long.MAX_VALUE;
    }

    public int getMaxPageCount() {
        return AmazonEngineConfig.MAX_DOCUMENT_PAGE_COUNT;
    }

    /**
     * Closes each client and clears its field. It can run on a partly built engine, because null
     * clients are skipped. Resetting initialized lets a later initializeAll build the clients
     * again.
     */
    public void close() {
        // fn closes a non-null object through Errors.suppress and always returns null, so each
        // assignment below both closes the client and clears the field.
        Function<AutoCloseable,?> fn = obj -> { if (obj != null) Errors.suppress().wrap(obj::close).run(); return null; };
        // The S3 client is closed before the transfer manager that was built on top of it.
        this.s3Client = (S3AsyncClient) fn.apply(this.s3Client);
        this.xferMgr = (S3TransferManager) fn.apply(this.xferMgr);
        if (this.textractSQSConsumer != null) {
            // The SQS client is deregistered and the consumer shut down before the SQS client
            // itself is closed.
            textractSQSConsumer.deregisterSQSClient(sqsClient);
            textractSQSConsumer.shutdown();
        }
        this.sqsClient = (SqsAsyncClient) fn.apply(this.sqsClient);
        this.textractClientSync = (TextractClient) fn.apply(this.textractClientSync);
        this.textractClientAsync = (TextractAsyncClient) fn.apply(this.textractClientAsync);
        this.initialized = false;
        logger.info("Amazon Textract Engine shutdown successfully");
    }

    // Several job ids are kept in one string separated by '|'
    private static String combineJobIds(String... jobIds) {
        StringJoiner joiner = new StringJoiner("|");
        for (String jobId : jobIds)
            joiner.add(jobId);
        return joiner.toString();
    }

    /**
     * The pipe is escaped because split takes a regular expression. "a|b" gives ["a", "b"], and an
     * id without a pipe gives a one-element array.
     */
    private static String[] splitJobIds(String combinedJobIds) {
        return combinedJobIds.split("\\|");
    }

    /**
     * Wraps any of the six synchronous or asynchronous Textract response types. Exactly one field
     * is non-null, so the methods below give the same blocks, job status and status message for
     * each type. Synchronous responses carry no job status, so they count as SUCCEEDED with an
     * empty message.
     */
    private static class WrappedTextractResponse {

        final AnalyzeDocumentResponse analysisResponse;
        final DetectDocumentTextResponse textResponse;
        final AnalyzeExpenseResponse expenseResponse;
        final GetDocumentAnalysisResponse getDocumentAnalysisResponse;
        final GetDocumentTextDetectionResponse getDocumentTextDetectionResponse;
        final GetExpenseAnalysisResponse getExpenseAnalysisResponse;

        /**
         * Any other response subtype is rejected with an IllegalArgumentException.
         */
        WrappedTextractResponse(TextractResponse response) {

            if (response instanceof AnalyzeDocumentResponse) {
                analysisResponse = (AnalyzeDocumentResponse) response;
                textResponse = null;
                expenseResponse = null;
                getDocumentAnalysisResponse = null;
                getDocumentTextDetectionResponse = null;
                getExpenseAnalysisResponse = null;
            } else if (response instanceof DetectDocumentTextResponse) {
                analysisResponse = null;
                textResponse = (DetectDocumentTextResponse) response;
                expenseResponse = null;
                getDocumentAnalysisResponse = null;
                getDocumentTextDetectionResponse = null;
                getExpenseAnalysisResponse = null;
            }
            else if (response instanceof AnalyzeExpenseResponse) {
                analysisResponse = null;
                textResponse = null;
                expenseResponse = (AnalyzeExpenseResponse) response;
                getDocumentAnalysisResponse = null;
                getDocumentTextDetectionResponse = null;
                getExpenseAnalysisResponse = null;
            }
            else if (response instanceof GetDocumentAnalysisResponse) {
                analysisResponse = null;
                textResponse = null;
                expenseResponse = null;
                getDocumentAnalysisResponse = (GetDocumentAnalysisResponse) response;
                getDocumentTextDetectionResponse = null;
                getExpenseAnalysisResponse = null;
            }
            else if (response instanceof GetDocumentTextDetectionResponse) {
                analysisResponse = null;
                textResponse = null;
                expenseResponse = null;
                getDocumentAnalysisResponse = null;
                getDocumentTextDetectionResponse = (GetDocumentTextDetectionResponse) response;
                getExpenseAnalysisResponse = null;
            }
            else if (response instanceof GetExpenseAnalysisResponse) {
                analysisResponse = null;
                textResponse = null;
                expenseResponse = null;
                getDocumentAnalysisResponse = null;
                getDocumentTextDetectionResponse = null;
                getExpenseAnalysisResponse = (GetExpenseAnalysisResponse) response;
            }
            else {
                throw new IllegalArgumentException(String.format("Unknown expense response class %s", response.getClass().getName()));
            }
        }

        /**
         * True only for the Get*-style responses that asynchronous jobs return.
         */
        boolean isAsync() {
            return getDocumentAnalysisResponse != null
                    || getDocumentTextDetectionResponse != null
                    || getExpenseAnalysisResponse != null;
        }

        /**
         * Expense responses carry expense documents rather than blocks, so for them this throws
         * instead of returning a list.
         */
        List<Block> blocks() {
            if (analysisResponse != null) return analysisResponse.blocks();
            else if (textResponse != null) return textResponse.blocks();
            else if (getDocumentAnalysisResponse != null) return getDocumentAnalysisResponse.blocks();
            else if (getDocumentTextDetectionResponse != null) return getDocumentTextDetectionResponse.blocks();
            else
                throw new UnsupportedOperationException(String.format("Response of type %s does not support method 'blocks()'", this.expenseResponse.getClass().getName()));
        }

        /**
         * The fallthrough covers the three synchronous responses, which are treated as succeeded.
         */
        JobStatus jobStatus() {
            if (getDocumentAnalysisResponse != null) return getDocumentAnalysisResponse.jobStatus();
            else if (getDocumentTextDetectionResponse != null)
                return getDocumentTextDetectionResponse.jobStatus();
            else if (getExpenseAnalysisResponse != null) return getExpenseAnalysisResponse.jobStatus();
            else return JobStatus.SUCCEEDED;
        }

        /**
         * Synchronous responses yield an empty message.
         */
        String statusMessage() {
            if (getDocumentAnalysisResponse != null) return getDocumentAnalysisResponse.statusMessage();
            else if (getDocumentTextDetectionResponse != null)
                return getDocumentTextDetectionResponse.statusMessage();
            else if (getExpenseAnalysisResponse != null) return getExpenseAnalysisResponse.statusMessage();
            else return "";
        }
    }

    /**
     * Creates a configured engine from a profile. The base builder supplies the executors, the
     * retry count and the synchronous-only switch.
     */
    public static class Builder extends IntelligentExtractionEngine.Builder<AmazonTextractEngine> {

        /**
         * Each builder starts with a fresh map. setSqsConsumerSharedCache lets several engines
         * pass one shared map to TextractSQSConsumer.init.
         */
        private ConcurrentMap<String,String> sqsConsumerSharedCache = new ConcurrentHashMap<>();

        public Builder(OCRProfile profile) {
            super(profile);
        }

        @Override
        public AmazonTextractEngine build() {
            AmazonTextractEngine engine = new AmazonTextractEngine();

            if (this.profile == null) {
                throw new IllegalStateException("Building the engine requires a non-null profile.");
            }
            else {
                // Reads region, credentials, bucket, topic, role, API and feature types from the
                // profile.
                engine.amazonConfig = AmazonEngineConfig.getConfigFromProfile(this.profile);

                // The include flags come from the profile, and the executors and retry settings
                // come from the builder.
                engine.engineConfig = new ExternalEngineConfig(this.profile.isIncludesEntities(),
                        this.profile.isIncludesOcr(),
                        this.profile.isIncludesResponse(),
                        this.ioExecutor,
                        this.cpuExecutor,
                        this.maxRetryCount,
                        this.retryTimeWait);

                // Only an intelligent profile that is not limited to synchronous OCR gets the
                // executor check and an SQS consumer. Without a consumer, the engine can do
                // synchronous OCR only.
                if (this.profile.isIntelligent() && !this.onlySynchronousOCR) {
                    // Per its message, the check covers a queue consumer count and both the IO and
                    // CPU executors.
                    if (!engine.engineConfig.checkEngineSetupForExtraction())
                        throw new IllegalArgumentException("Engine configuration using bucket must provide a queue consumer count and both IO and CPU bound executors");
                    engine.textractSQSConsumer = TextractSQSConsumer.init(sqsConsumerSharedCache);
                }

                return engine;
            }
        }

        /**
         * Must be called before build, because build passes the current map to the SQS consumer.
         */
        public Builder setSqsConsumerSharedCache(ConcurrentMap<String, String> sqsConsumerSharedCache) {
            this.sqsConsumerSharedCache = sqsConsumerSharedCache;
            return this;
        }
    }

    /**
     * Gson rejects a class that declares a field with the same name as a superclass field. This
     * strategy skips the subclass's own field so the inherited one is kept. For example, if B
     * extends A and both declare x, B.x is skipped and A.x is serialized.
     */
    public static class SuperclassExclusionStrategy implements ExclusionStrategy {

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            // No whole class is excluded; only individual fields are.
            return false;
        }

        @Override
        public boolean shouldSkipField(FieldAttributes fieldAttributes) {
            String fieldName = fieldAttributes.getName();
            Class<?> theClass = fieldAttributes.getDeclaringClass();

            return isFieldInSuperclass(theClass, fieldName);
        }

        /**
         * Walks every ancestor up to Object, so a name clash with any level of the hierarchy
         * counts.
         */
        private boolean isFieldInSuperclass(Class<?> subclass, String fieldName) {
            Class<?> superclass = subclass.getSuperclass();
            Field field;

            while(superclass != null) {
                field = getField(superclass, fieldName);

                if (field != null)
                    return true;

                superclass = superclass.getSuperclass();
            }

            return false;
        }

        /**
         * getDeclaredField sees only fields declared directly on the class, which is why the
         * caller walks the chain. Any exception is taken to mean the field is absent.
         */
        private Field getField(Class<?> theClass, String fieldName) {
            try {
                return theClass.getDeclaredField(fieldName);
            } catch (Exception e) {
                return null;
            }
        }
    }
}
