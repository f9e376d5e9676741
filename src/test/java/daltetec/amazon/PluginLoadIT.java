/*
 * Checks plug-in loading by counting live threads whose names start with textract-queue-consumer-.
 * There must be two once the harness starts with empty properties and none after shutdown. There
 * must be three after initialize is called with the consumer-thread setting at 3, and none again
 * once the harness closes.
 */
package daltetec.amazon;

import com.imagetrust.tc.model.object.RecognitionEngine;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Loading and starting: the host loads the bundle with pf4j, which registers the engine;
 * initialize starts the request queue's consumers and shutdown stops them.
 */
class PluginLoadIT {

    private static long consumerThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getName().startsWith("textract-queue-consumer-"))
                .count();
    }

    /**
     * Consumer threads start and stop asynchronously, so this polls up to 100 times at 50 ms
     * (about 5 seconds) before asserting, and the failure shows the count actually reached.
     */
    private static void awaitConsumerThreads(long expected) throws InterruptedException {
        for (int i = 0; i < 100 && consumerThreads() != expected; i++) {
            Thread.sleep(50);
        }
        assertEquals(expected, consumerThreads());
    }

    @Test
    void loadsRegistersAndRunsItsQueue() throws Exception {
        try (HostHarness host = new HostHarness(new Properties())) {
            assertEquals("ocr-amazon", RecognitionEngine.TEXTRACT_AMAZON.getPluginId());
            assertEquals("ocr-amazon", host.plugins.whichPlugin(host.factory.getClass()).getPluginId());
            awaitConsumerThreads(2);

            host.factory.shutdown();
            awaitConsumerThreads(0);

            Properties settings = new Properties();
            settings.setProperty(AmazonOcrPluginFactory.PROP_TEXTRACT_QUEUE_CONSUMER_THREADS, "3");
            host.factory.initialize(new com.imagetrust.config.ImageTrustConfiguration(settings));
            awaitConsumerThreads(3);
        }
        awaitConsumerThreads(0);
    }
}
