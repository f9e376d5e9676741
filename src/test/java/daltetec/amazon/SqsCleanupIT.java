package daltetec.amazon;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The SQS consumer deletes a finished job's notification from the queue, in its cleanup a minute
 * after the job is marked finished, and keeps polling past a message that is no Textract job's and
 * for an engine made after the last one closed, even one that never ran a task.
 */
class SqsCleanupIT {

    /**
     * Visible plus in-flight messages, from the queue's attributes (ElasticMQ answers unsigned
     * query-protocol requests).
     */
    private static int messagesInQueue(String queueUrl) throws Exception {
        String attributes = new String(new URL(queueUrl + "?Action=GetQueueAttributes&AttributeName.1=All").openStream().readAllBytes(),
                StandardCharsets.UTF_8).replaceAll("\\s+", "");
        int count = 0;
        for (String name : List.of("ApproximateNumberOfMessages", "ApproximateNumberOfMessagesNotVisible")) {
            count += Integer.parseInt(attributes.replaceAll(".*<Name>" + name + "</Name><Value>(\\d+)</Value>.*", "$1"));
        }
        return count;
    }

    @Test
    void aFinishedJobsNotificationIsDeletedFromTheQueue(@TempDir Path dir) throws Exception {
        try (HostHarness host = new HostHarness(new Properties())) {
            String queueUrl = host.profileParameters.get("amazon_sqs_url");
            host.engine(host.profile("TEXT", null, false, true, false))
                    .extractEntitiesForDocument("done-task", HostHarness.files(HostHarness.render(dir, List.of(List.of("India Juliet")))), null, new CompletableFuture<>())
                    .get(3, TimeUnit.MINUTES);
            assertEquals(1, messagesInQueue(queueUrl));

            for (int i = 0; i < 120 && messagesInQueue(queueUrl) > 0; i++) {
                Thread.sleep(1000);
            }
            assertEquals(0, messagesInQueue(queueUrl));
        }
    }

    @Test
    void pollingGoesOnPastAForeignNotificationAndAfterTheLastEngineClosed(@TempDir Path dir) throws Exception {
        try (HostHarness host = new HostHarness(new Properties())) {
            String foreign = "{\"Type\":\"Notification\",\"Message\":\"{}\"}";
            new URL(host.profileParameters.get("amazon_sqs_url") + "?Action=SendMessage&MessageBody="
                    + URLEncoder.encode(foreign, StandardCharsets.UTF_8)).openStream().close();
            host.engine(host.profile("TEXT", null, false, true, false)).close();

            host.engine(host.profile("TEXT", null, false, true, false))
                    .extractEntitiesForDocument("after-close-task", HostHarness.files(HostHarness.render(dir, List.of(List.of("Lima Mike")))), null, new CompletableFuture<>())
                    .get(3, TimeUnit.MINUTES);
        }
    }
}
