// Stand-in for the host's API: written from the plug-in's calls, not the host's own code.
package daltetec.async;

import java.util.concurrent.CompletionStage;
import java.util.concurrent.Future;

/**
 * A result the host can wait for, chain on and cancel.
 */
public interface ICompletableFuture<T> extends Future<T>, CompletionStage<T> {
}
