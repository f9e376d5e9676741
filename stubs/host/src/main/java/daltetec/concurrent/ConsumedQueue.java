// Stand-in for the host's API: written from the plug-in's calls, not the host's own code.
package daltetec.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import org.apache.logging.log4j.Logger;

/**
 * A queue whose entries are handed, in order, to the consumer on one of N daemon threads named by
 * the format (e.g. "worker-%d"). A failing entry is logged and the thread goes on.
 */
public class ConsumedQueue<T> {
    private final BlockingQueue<T> queue = new LinkedBlockingQueue<>();
    private final List<Thread> threads = new ArrayList<>();
    private volatile boolean stopped;

    public ConsumedQueue(int consumers, Consumer<T> consumer, String threadNameFormat, Logger logger) {
        for (int i = 0; i < consumers; i++) {
            Thread thread = new Thread(() -> {
                while (!stopped) {
                    T entry;
                    try {
                        entry = queue.take();
                    } catch (InterruptedException e) {
                        return;
                    }
                    try {
                        consumer.accept(entry);
                    } catch (RuntimeException e) {
                        logger.error("Queue entry failed", e);
                    }
                }
            }, String.format(threadNameFormat, i));
            thread.setDaemon(true);
            thread.start();
            threads.add(thread);
        }
    }

    public void enqueue(T entry) {
        queue.add(entry);
    }

    /**
     * Drops the waiting entries and interrupts the consumers.
     */
    public void shutdownNow() {
        stopped = true;
        queue.clear();
        threads.forEach(Thread::interrupt);
    }
}
