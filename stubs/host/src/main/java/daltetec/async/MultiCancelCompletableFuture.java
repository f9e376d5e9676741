// Stand-in for the host's API: written from the plug-in's calls, not the host's own code.
package daltetec.async;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * Follows a source future. Cancelling it cancels the source too, and a source that ends with a
 * cancellation, however deeply wrapped, leaves it cancelled.
 */
public class MultiCancelCompletableFuture<T> extends CompletableFuture<T> implements ICompletableFuture<T> {
    private final CompletableFuture<T> source;

    private MultiCancelCompletableFuture(CompletableFuture<T> source) {
        this.source = source;
    }

    public static <T> MultiCancelCompletableFuture<T> create(CompletableFuture<T> source) {
        MultiCancelCompletableFuture<T> future = new MultiCancelCompletableFuture<>(source);
        source.whenComplete((result, error) -> {
            Throwable cause = error;
            while (cause instanceof CompletionException && cause.getCause() != null) {
                cause = cause.getCause();
            }
            if (cause instanceof CancellationException) {
                future.cancel(false);
            } else if (cause != null) {
                future.completeExceptionally(cause);
            } else {
                future.complete(result);
            }
        });
        return future;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        source.cancel(mayInterruptIfRunning);
        return super.cancel(mayInterruptIfRunning);
    }
}
