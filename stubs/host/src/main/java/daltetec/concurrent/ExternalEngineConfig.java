// Stand-in for the host's API: written from the plug-in's calls, not the host's own code.
package daltetec.concurrent;

import java.util.concurrent.ScheduledExecutorService;

/**
 * What an engine was built with: the parts of the results it must bring back, its executors and
 * its retry settings.
 */
public class ExternalEngineConfig {
    public final boolean includeEntityData;
    public final boolean includeOCRData;
    public final boolean includeResponse;
    public final ScheduledExecutorService ioBoundExecutor;
    public final ScheduledExecutorService cpuBoundExecutor;
    public final int maxRetryCount;

    public ExternalEngineConfig(boolean includeEntityData, boolean includeOCRData, boolean includeResponse,
                                ScheduledExecutorService ioBoundExecutor, ScheduledExecutorService cpuBoundExecutor,
                                int maxRetryCount, long retryTimeWait) {
        this.includeEntityData = includeEntityData;
        this.includeOCRData = includeOCRData;
        this.includeResponse = includeResponse;
        this.ioBoundExecutor = ioBoundExecutor;
        this.cpuBoundExecutor = cpuBoundExecutor;
        this.maxRetryCount = maxRetryCount;
    }

    /**
     * Extraction runs its steps on both executors.
     */
    public boolean checkEngineSetupForExtraction() {
        return ioBoundExecutor != null && cpuBoundExecutor != null;
    }
}
