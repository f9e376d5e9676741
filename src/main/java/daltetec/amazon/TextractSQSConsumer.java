/*
 * Runs one shared poller that reads job-completion notifications from SQS queues and completes a
 * future for each awaited job. Callers init the counted singleton, register clients with their
 * configs, and call waitForJobResponse. A single scheduler thread receives messages from one
 * client per distinct config and caches each notification's message by job id. It then completes
 * the waiting future with whether the status was SUCCEEDED. After markJobFinished or
 * cancelJobWait, a delayed cleanup deletes the cached messages from their queues. Compound updates
 * across the job maps lock on receivedMessages.
 */
package daltetec.amazon;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import daltetec.util.Errors;

import software.amazon.awssdk.services.sqs.SqsAsyncClient;
import software.amazon.awssdk.services.sqs.model.DeleteMessageRequest;
import software.amazon.awssdk.services.sqs.model.Message;
import software.amazon.awssdk.services.sqs.model.MessageAttributeValue;
import software.amazon.awssdk.services.sqs.model.ReceiveMessageRequest;
import software.amazon.awssdk.services.textract.model.JobStatus;

public class TextractSQSConsumer {
    private static final Logger logger = LogManager.getLogger(TextractSQSConsumer.class);

    private static final String SQS_URL_ATTRIBUTE = "SqsUrl";
    private static final int BASE_POLL_DELAY_SEC = 5;
    private static final int MAX_POLL_DELAY_SEC = 60;

    private final Gson gson = new GsonBuilder().create();
    /**
     * Maps each registered client to its config. Several clients may hold equal settings, and
     * lookups from a config back to a client compare config objects by identity.
     */
    private final Map<SqsAsyncClient, AmazonEngineConfig> sqsClients = Collections.synchronizedMap(new HashMap<>());
    private final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                .setDaemon(true)
                .setNameFormat("textract-sqs-consumer")
                .setUncaughtExceptionHandler(
                        (thread, exc) -> {
                            logger.error("Uncaught exception on thread {}", thread.getName());
                            logger.error(exc);
                        })
                .build());

    /**
     * Counts init calls that have not yet been matched by shutdown.
     */
    private final AtomicInteger consumerUsers = new AtomicInteger(0);
    /**
     * Maps a job id to the JSON of its received SQS message, including the added SqsUrl attribute;
     * a later delivery for the same job overwrites it.
     */
    private final ConcurrentMap<String, String> receivedMessages;
    /**
     * Waiter futures are completed with true for SUCCEEDED and false for any other status.
     */
    private final Map<String, CompletableFuture<Boolean>> jobIdPromises = Collections.synchronizedMap(new HashMap<>());
    /**
     * Jobs whose SQS message should be deleted, each with the config whose client performs the
     * deletion. An entry is removed only after a successful delete.
     */
    private final Map<String, AmazonEngineConfig> jobIdsForDeletion = Collections.synchronizedMap(new HashMap<>());

    /**
     * Holds the latest scheduled cleanup so the next request can cancel it, which restarts the
     * 60-second wait.
     */
    private final AtomicReference<ScheduledFuture> pendingSQSCleanup = new AtomicReference<>();

    private static volatile TextractSQSConsumer instance;

    private TextractSQSConsumer(ConcurrentMap<String, String> receivedMessages) {
        if (receivedMessages == null) {
            logger.trace("Initializing with simple concurrent hash map, no cluster support.");
            receivedMessages = new ConcurrentHashMap<>();
        }
        this.receivedMessages = receivedMessages;
    }

    /**
     * Double-checked locking: only the first call creates the instance and starts polling and
     * cleanup. Every call that returns increments the user count, while a call that throws below
     * leaves the count unchanged.
     */
    public static TextractSQSConsumer init(ConcurrentMap<String, String> receivedMessages) {
        TextractSQSConsumer service = instance;
        if (service == null) {
            synchronized (TextractSQSConsumer.class) {
                service = instance;
                if (service == null) {
                    logger.trace("First initialization");
                    service = instance = new TextractSQSConsumer(receivedMessages);
                    service.startPolling(0);
                    service.scheduleCleanup();
                }
            }
        }

        // A ConcurrentHashMap argument skips the identity check and is ignored when an instance
        // already exists. A map of any other type must be the very object the instance already
        // uses.
        if (receivedMessages != null && !(receivedMessages instanceof ConcurrentHashMap) &&
                service.receivedMessages != receivedMessages) {
            throw new IllegalStateException("Supplied a different message cache from the one already used by the singleton instance");
        }

        int consumerCount = service.consumerUsers.incrementAndGet();
        logger.trace("Consumer count: {}", consumerCount);
        return service;
    }

    /**
     * Unlike init, this call does not count as a user, so it needs no matching shutdown.
     */
    public static TextractSQSConsumer get() {
        if (instance == null) {
            throw new IllegalStateException("Must initialize the singleton first");
        }
        return instance;
    }

    public void registerSQSClient(AmazonEngineConfig config, SqsAsyncClient client) {
        logger.trace("Registering sqs client for engine config {}", config.toString());
        sqsClients.put(client, config);
    }

    public void deregisterSQSClient(SqsAsyncClient client) {
        // The log shows the config that was removed, or null if the client was not registered.
        logger.trace("Removing sqs client for engine config {}", sqsClients.remove(client));
    }

    /**
     * The waiter future is removed without being completed here. The job is then queued for
     * deletion, and the 60-second cleanup timer restarts.
     */
    public void markJobFinished(String jobId, AmazonEngineConfig config) {
        logger.debug("Marking job {} as finished", jobId);
        logger.trace("For engine config {}", config.toString());
        jobIdPromises.remove(jobId);
        jobIdsForDeletion.put(jobId, config);
        scheduleCleanup();
    }

    /**
     * Repeated calls for the same id return the same future. It is completed by
     * notifyOnNewMessages, which runs at the end of each poll round, so an already cached message
     * completes it only after the next round.
     */
    CompletableFuture<Boolean> waitForJobResponse(String jobId) {
        logger.trace("Waiting for job {} to finish", jobId);
        return jobIdPromises.computeIfAbsent(jobId, k -> {
            logger.debug("Waiting for job {} to finish", jobId);
            return new CompletableFuture<>();
        });
    }

    void cancelJobWait(String jobId, AmazonEngineConfig config) {
        logger.debug("Cancelling job {}", jobId);
        logger.trace("For config {}", config.toString());
        // computeIfAbsent makes sure a future exists to cancel even if nobody waited;
        // markJobFinished then removes it from the map.
        jobIdPromises.computeIfAbsent(jobId, k -> new CompletableFuture<>()).cancel(true);
        markJobFinished(jobId, config);
    }

    /**
     * Runs on the scheduler thread after each poll round. Jobs queued for deletion, jobs without a
     * waiter and futures already done are skipped. Otherwise the cached SQS message is parsed,
     * then its SNS body, then the inner job-status JSON.
     */
    private void notifyOnNewMessages() {
        logger.trace("Checking shared cache messages for successful SQS entries");
        synchronized (receivedMessages) {
            receivedMessages.forEach((jobId, message) -> {
                if (jobIdsForDeletion.containsKey(jobId)) {
                    logger.trace("Job id {} is already registered for deletion", jobId);
                    return;
                }
                if (jobIdPromises.containsKey(jobId)) {
                    if (!jobIdPromises.get(jobId).isDone()) {
                        Message msg = gson.fromJson(message, Message.class);
                        TextractResponseMessage notif =
                                gson.fromJson(gson.fromJson(msg.body(),
                                        SNSNotification.class).Message,
                                        TextractResponseMessage.class);
                        boolean success = notif.Status == JobStatus.SUCCEEDED;
                        logger.debug("Job {} was completed {}", jobId, success ? "successfully" : "with error");
                        jobIdPromises.get(jobId).complete(success);
                    }
                } else {
                    logger.trace("Job {} is not being awaited for", jobId);
                }
            });
        }
    }

    /**
     * Each round ends by scheduling the next one on the same thread. Without clients, it retries
     * with a growing delay. With nothing awaited and nothing to delete, it checks again in 10
     * seconds. Otherwise it long-polls each distinct queue.
     */
    private void startPolling(int retry) {
        logger.trace("Starting SQS poll retry: {}", retry);
        List<CompletableFuture<List<Message>>> futures = new ArrayList<>();
        logger.trace("Have pending job promises");
        if (sqsClients.isEmpty()) {
            logger.info("No SQS client have been registered! Cannot poll for finished jobs.");
            // For example, retry 1 gives a delay of 5 + 2 + 0..5, that is 7 to 12 seconds.
            scheduler.schedule(() -> startPolling(retry + 1), exponentialBackoffWait(retry + 1), TimeUnit.SECONDS);
            return;
        }
        if (jobIdPromises.isEmpty() && jobIdsForDeletion.isEmpty()) {
            logger.trace("No pending extraction jobs, no pending deletion jobs");
            // The retry count resets, so polling restarts with a short delay once work appears.
            scheduler.schedule(() -> startPolling(0), 10, TimeUnit.SECONDS);
            return;
        }

        for (Map.Entry<SqsAsyncClient, String> entry: getDistinctClients().entrySet()) {
            String sqsUrl = entry.getValue();
            SqsAsyncClient client = entry.getKey();
            logger.debug("Querying queue {}", sqsUrl);
            logger.trace("For config {}", sqsClients.get(client));
            try {
                // The 15-second long poll returns early once messages arrive. Received messages
                // stay hidden from other receivers for 300 seconds, and one call returns at most
                // 10 messages.
                ReceiveMessageRequest receiveMsgReq =
                        ReceiveMessageRequest.builder()
                                .queueUrl(sqsUrl)
                                .waitTimeSeconds(15)
                                .visibilityTimeout(300)
                                .maxNumberOfMessages(10)
                                .build();
                futures.add(client.
                        receiveMessage(receiveMsgReq)
                        .thenApply(response -> {
                            logger.trace("Got response from queue {}", sqsUrl);
                            List<Message> messages = response.messages().stream().map(message -> {
                                // The attributes are copied into a new map, and the queue URL is
                                // added. This lets cleanup find a config for old messages whose
                                // job was never marked finished.
                                Map<String, MessageAttributeValue> attributes = new HashMap<>(message.messageAttributes());
                                attributes.put(SQS_URL_ATTRIBUTE,
                                        MessageAttributeValue.builder()
                                                .stringValue(sqsUrl)
                                                .build());
                                return message.toBuilder().messageAttributes(attributes).build();
                            }).collect(Collectors.toList());
                            logger.trace("Got back {} messages", messages.size());
                            return messages;
                        }));
            } catch(Exception e) {
                logger.error("Error during receiveMessage attempt for queue {}", sqsUrl);
                // A failure thrown while starting the request becomes a failed future, so the loop
                // below still sees one entry for each queue.
                CompletableFuture<List<Message>> cf = new CompletableFuture<>();
                futures.add(cf);
                cf.completeExceptionally(new ExecutionException(
                        "Exception on receiveMessage request on queue " + sqsUrl, e));
            }
        }
        // Runs once every receive has finished, whether it succeeded or not. Each future is read
        // on its own, so one failed queue does not drop the messages from the others.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).whenComplete((empty, error) -> {
            logger.trace("{} futures for {} sqs clients", futures.size(), sqsClients.size());
            boolean gotNewMessages = false;
            for (CompletableFuture<List<Message>> future : futures) {
                try {
                    List<Message> messages = future.get();
                    synchronized (receivedMessages) {
                        for (Message message : messages) {
                            logger.trace("Checking message {}", message::toString);
                            try {
                                if (messageIsTextractNotification(message.body())) {
                                    logger.trace("Message is notification");
                                    TextractResponseMessage notif =
                                            gson.fromJson(gson.fromJson(message.body(),
                                                    SNSNotification.class).Message,
                                                    TextractResponseMessage.class);
                                    // Other messages sent to the topic carry no job id.
                                    if (notif == null || notif.JobId == null) {
                                        continue;
                                    }
                                    // Only a job id not yet cached counts as new, and one new id
                                    // resets the backoff. A repeated delivery replaces the stored
                                    // message, which keeps its newest receipt handle.
                                    gotNewMessages = gotNewMessages || !receivedMessages.containsKey(notif.JobId);
                                    String serializedMsg = gson.toJson(message);
                                    receivedMessages.put(notif.JobId, serializedMsg);
                                    logger.trace("Message for job {} has been added to the cache", notif.JobId);
                                }
                            } catch (JsonSyntaxException parseError) {
                                logger.error("Exception during deserialization of message {}", message);
                                logger.error("Will not be handling this message and it must be deleted manually from the queue");
                            }
                        }
                    }
                } catch (InterruptedException interruptedError) {
                    logger.error("Request was interrupted externally", interruptedError);
                } catch (ExecutionException executionError) {
                    logger.error(executionError.getMessage(), executionError.getCause());
                }
            }
            // For example, retry 3 with no new ids gives newRetry 4 and a delay of min(5 + 16 +
            // 0..5, 60), that is 21 to 26 seconds.
            int newRetry = gotNewMessages ? 0 : retry + 1;
            long delay = exponentialBackoffWait(newRetry);
            logger.trace("New SQS polling retry {} with delay {} seconds", newRetry, delay);
            // The next round is scheduled before the waiters are notified, so it is queued even if
            // notifying throws.
            scheduler.schedule(() -> startPolling(newRetry), delay, TimeUnit.SECONDS);
            notifyOnNewMessages();
        });
    }

    /**
     * Called once from init and after each finished or cancelled job.
     */
    private void scheduleCleanup() {
        logger.trace("Scheduling queue cleanup");
        // if more than 100, just execute now
        if (jobIdsForDeletion.size() > 100) {
            logger.trace("More than 100 jobs are pending deletion, will execute cleanup immediately");
            // Past 100 pending deletions, one cleanup also runs right away on the scheduler
            // thread, and the delayed one below is still scheduled.
            scheduler.execute(this::sqsCleanup);
        }
        // Cancelling without interrupting means a steady stream of finished jobs keeps postponing
        // the delayed run. It then waits until 60 seconds pass without another call.
        ScheduledFuture future = pendingSQSCleanup.getAndSet(scheduler.schedule(this::sqsCleanup, 60, TimeUnit.SECONDS));
        if (future != null) {
            logger.trace("Previous cleanup was pending and has been cancelled");
            future.cancel(false);
        }
    }

    /**
     * Under the receivedMessages lock, one pass deletes the cached message of each finished job. A
     * second pass deletes every cached notification whose SNS timestamp is over 12 hours old,
     * using the config matched by its SqsUrl attribute. A finished job without a cached message
     * stays queued for a later cleanup. Local entries are cleared only for deletions that
     * succeeded.
     */
    private CompletableFuture<Void> sqsCleanup() {
        logger.trace("Starting sqs cleanup");
        try {
            List<CompletableFuture<Void>> futures = new ArrayList<>();
            Set<String> successfulDelete = Collections.synchronizedSet(new HashSet<>());
            synchronized(receivedMessages) {
                logger.trace("Have {} messages pending deletion", jobIdsForDeletion.size());
                // Iterating over a copy means that other threads changing the map do not disturb
                // the loop.
                for (Map.Entry<String, AmazonEngineConfig> entry: new ArrayList<>(jobIdsForDeletion.entrySet())) {
                    String jobId = entry.getKey();
                    AmazonEngineConfig config = entry.getValue();
                    if (receivedMessages.containsKey(jobId)) {
                        String receiptHandle = gson.fromJson(receivedMessages.get(jobId), Message.class).receiptHandle();
                        logger.debug("Job {} has SQS message that will be deleted", jobId);
                        CompletableFuture<Void> deletionPromise = deleteMessageFromSQS(receiptHandle, config);
                        // Rethrowing in exceptionally makes thenRun skip the failed deletion, so
                        // the job stays in all the maps and is tried again in a later cleanup.
                        futures.add(deletionPromise.
                                exceptionally(
                                        err -> {
                                            throw new CompletionException("Failed to delete SQS message with handle " + receiptHandle, err);
                                        }).
                        thenRun(() -> successfulDelete.add(jobId)));
                    }
                }

                logger.trace("Checking for very old messages");
                for (Map.Entry<String, String> entry: receivedMessages.entrySet()) {
                    Message msg = gson.fromJson(entry.getValue(), Message.class);
                    SNSNotification notif = gson.fromJson(msg.body(), SNSNotification.class);
                    TextractResponseMessage response = gson.fromJson(notif.Message, TextractResponseMessage.class);

                    // For example, a notification stamped 13 hours ago falls before now minus 12
                    // hours. It is deleted even if its job was never marked finished.
                    boolean notifIs12HoursOld = notif.Timestamp.toInstant().isBefore(Instant.now().minus(12, ChronoUnit.HOURS));
                    if (notifIs12HoursOld) {
                        logger.trace("Job {} is old and will be deleted", response.JobId);
                        String sqsUrl = msg.messageAttributes().get(SQS_URL_ATTRIBUTE).stringValue();
                        Optional<AmazonEngineConfig> maybeConfig = findConfigForSQSUrl(sqsUrl);
                        // No registered config has this queue URL, which happens after its client
                        // is deregistered.
                        if (!maybeConfig.isPresent()) {
                            logger.error("No SQS client available for url {}. SQS message with id {} will have to be manually deleted.", sqsUrl, msg.messageId());
                            continue;
                        }

                        String receiptHandle = msg.receiptHandle();
                        logger.debug("Job {} has SQS message that will be deleted", response.JobId);
                        CompletableFuture<Void> deletionPromise = deleteMessageFromSQS(receiptHandle, maybeConfig.get());
                        futures.add(deletionPromise.
                                exceptionally(
                                        err -> {
                                            throw new CompletionException("Failed to delete SQS message with handle " + receiptHandle, err);
                                        }).
                                thenRun(() -> successfulDelete.add(response.JobId)));
                    }
                }
            }
            return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).
                    whenComplete((empty, error) -> {
                // A job deleted by both passes appears only once in the set, so removing it is
                // done once.
                synchronized (receivedMessages) {
                    logger.trace("{} jobs were successfully deleted", successfulDelete.size());
                    for (String completedJobId: successfulDelete) {
                        jobIdPromises.remove(completedJobId);
                        jobIdsForDeletion.remove(completedJobId);
                        receivedMessages.remove(completedJobId);
                    }
                }
                // allOf reports only one error, so every future is read again to log each failure
                // with its cause.
                if (error != null) {
                    logger.trace("Error occurred during deletions", error);
                    for (CompletableFuture<Void> future : futures) {
                        try {
                            future.get();
                        } catch (InterruptedException interruptedError) {
                            logger.error("SQS cleanup request was interrupted externally", interruptedError);
                        } catch (ExecutionException | CompletionException executionError) {
                            logger.error(executionError.getMessage(), executionError.getCause());
                        }
                    }
                }
            });
        } catch (Exception e) {
            logger.error("IMPORTANT: Error during SQS cleanup attempt", e);
            throw e;
        }
    }

    private CompletableFuture<Void> deleteMessageFromSQS(String receiptHandle, AmazonEngineConfig config) {
        CompletableFuture<Void> cf = new CompletableFuture<>();
        logger.trace("Will be deleting SQS message with receipt handle {} from queue {}", receiptHandle, config.getSqsUrl());
        // The client is chosen by config object identity, not by equal settings. The result is
        // completed on the scheduler thread.
        Optional<SqsAsyncClient> maybeClient = new ArrayList<>(sqsClients.entrySet()).stream()
                .filter(entry -> entry.getValue() == config)
                .map(Map.Entry::getKey)
                .findFirst();
        if (maybeClient.isPresent()) {
            maybeClient.get().deleteMessage(DeleteMessageRequest.builder()
                    .queueUrl(config.getSqsUrl())
                    .receiptHandle(receiptHandle)
                    .build()
            ).whenCompleteAsync((response, exc) -> {
                // A null response means the request failed, and exc carries the reason.
                if (response != null) {
                    logger.trace("Receipt handle {} was deleted successfully from Amazon SQS queue with url {}", receiptHandle, config.getSqsUrl());
                    cf.complete(null);
                } else {
                    logger.error("Error during deletion attempt on the Amazon SQS for queue url {} and receipt handle {}", config.getSqsUrl(), receiptHandle);
                    cf.completeExceptionally(exc);
                }
            }, scheduler);
        } else {
            logger.error("Configuration {} doesn't have matching SQS Client", config);
            cf.completeExceptionally(new Exception("Unknown SQS configuration"));
        }
        return cf;
    }

    /**
     * Returns the first config whose queue URL matches; with several matches, the HashMap
     * iteration order decides which one is used.
     */
    private Optional<AmazonEngineConfig> findConfigForSQSUrl(String sqsUrl) {
        for (AmazonEngineConfig config: new ArrayList<>(sqsClients.values())) {
            if (config.getSqsUrl().equals(sqsUrl)) {
                logger.trace("Found config object for sqs url {}", sqsUrl);
                return Optional.of(config);
            }
        }
        logger.trace("No config object found for sqs url {}", sqsUrl);
        return Optional.empty();
    }

    /**
     * Picks one client per distinct config signature, mapped to that config's queue URL, so
     * identical registrations do not poll the same queue twice. When signatures collide, the last
     * config iterated wins. Its client is the first registered entry holding that same object.
     */
    private Map<SqsAsyncClient, String> getDistinctClients() {
        // one copy of the registered clients, taken under the map's lock, serves both steps
        List<Map.Entry<SqsAsyncClient, AmazonEngineConfig>> registered = new ArrayList<>(sqsClients.entrySet());
        Map<String, AmazonEngineConfig> distinctConfigs = new HashMap<>();
        for (Map.Entry<SqsAsyncClient, AmazonEngineConfig> entry : registered) {
            AmazonEngineConfig config = entry.getValue();
            // if it's the same signature, the credentials must be identical and the client is just duplicated
            distinctConfigs.put(sqsClientConfigSignature(config), config);
        }
        Map<SqsAsyncClient, String> clients = new HashMap<>();
        // for each client, choose one distinct URL to poll on
        distinctConfigs.values().forEach(distinctConfig -> registered.stream()
                .filter(entry -> entry.getValue() == distinctConfig)
                .findFirst()
                .ifPresent(entry -> clients.put(entry.getKey(), distinctConfig.getSqsUrl())));
        return clients;
    }

    private static String sqsClientConfigSignature(AmazonEngineConfig config) {
        // The four values are joined with no separator between them.
        return config.getRegion() + config.getAccessKeyId() + config.getSecretKey() + config.getSqsUrl();
    }

    private static boolean messageIsTextractNotification(String msg) {
        // Tests the raw body text for a "Type": "Notification" pair. [\s\S] matches across line
        // breaks, so the pair may appear anywhere in a multi-line body.
        return msg.matches("[\\s\\S]*\"Type\"\\s*:\\s*\"Notification\"[\\s\\S]*");
    }

    /**
     * The delay is 5 + 2^retries + a random whole number from 0 to 5, capped at 60. Retry 0 gives
     * 6 to 11 seconds, and retry 6 already reaches 60.
     */
    private static long exponentialBackoffWait(int retries) {
        double k = BASE_POLL_DELAY_SEC + Math.pow(2, retries) + Math.round(Math.random() * 5);
        k = Math.min(k, MAX_POLL_DELAY_SEC);
        return (long) k;
    }

    /**
     * Gson fills these fields by matching their names to the keys of the SNS envelope, so renaming
     * a field breaks parsing.
     */
    private static class SNSNotification {
        String Message;
        Date Timestamp;
    }

    /**
     * Gson fills this from the inner job-status JSON by field name; only JobId and Status are read
     * here.
     */
    private static class TextractResponseMessage {
        String JobId;
        JobStatus Status;
        String API;
        long Timestamp;
    }

    /**
     * Each init needs a matching shutdown. When the count reaches zero the scheduler stops, and no
     * further polling or cleanup runs on this instance; the next init builds a new one.
     */
    public void shutdown() {
        logger.trace("Decrementing consumer users count");
        if (consumerUsers.decrementAndGet() <= 0) {
            logger.trace("Shutting down consumer");
            synchronized (TextractSQSConsumer.class) {
                // The singleton is cleared only while it is still this object, so an older
                // instance shutting down does not clear a newer one.
                if (instance == this) {
                    instance = null;
                }
            }
            Errors.suppress().wrap(scheduler::shutdown).run();
        }
    }
}
