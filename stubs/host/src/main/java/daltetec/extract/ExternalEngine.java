// Stand-in for the host's API: written from the plug-in's calls, not the host's own code.
package daltetec.extract;

import com.imagetrust.config.ImageTrustConfiguration;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

import scanclient.model.index.OCRProfile;

/**
 * An engine the host gets from a plug-in. The host closes it when done with it.
 */
public interface ExternalEngine extends AutoCloseable {

    @Override
    void close();

    /**
     * What a plug-in hands the host: engines for OCR profiles.
     */
    interface Factory {
        void initialize(ImageTrustConfiguration config);

        void shutdown();

        ExternalOcrEngine createExternalOcrEngine(OCRProfile profile);

        IntelligentExtractionEngine createIntelligentExtractionEngine(OCRProfile profile, Config engineConfig);

        void testAuthenticate(OCRProfile profile) throws Exception;

        boolean requiresExecutors(OCRProfile profile);
    }

    /**
     * What the host lends an extraction engine: its settings, executors and a cache shared across
     * the host's nodes, each of which it may leave out.
     */
    class Config {
        private final ImageTrustConfiguration appConfig;
        private final ExecutorService ioExecutor;
        private final ExecutorService cpuExecutor;
        private final Map<?, ?> sharedCache;

        public Config(ImageTrustConfiguration appConfig, ExecutorService ioExecutor, ExecutorService cpuExecutor,
                      Map<?, ?> sharedCache) {
            this.appConfig = appConfig;
            this.ioExecutor = ioExecutor;
            this.cpuExecutor = cpuExecutor;
            this.sharedCache = sharedCache;
        }

        public ImageTrustConfiguration getAppConfig() {
            return appConfig;
        }

        public Optional<ExecutorService> getIOExecutor() {
            return Optional.ofNullable(ioExecutor);
        }

        public Optional<ExecutorService> getCPUExecutor() {
            return Optional.ofNullable(cpuExecutor);
        }

        public Optional<Map<?, ?>> getSharedCache() {
            return Optional.ofNullable(sharedCache);
        }
    }
}
