// Stand-in for the host's API: written from the plug-in's calls, not the host's own code.
package daltetec.extract;

import com.google.gson.Gson;
import com.imagetrust.resources.DirResource;
import com.imagetrust.resources.Resource;
import com.imagetrust.tc.model.object.RenditionInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;

import scanclient.model.index.OCRProfile;
import scanclient.util.Pair;

import daltetec.async.ICompletableFuture;

/**
 * Extracts OCR pages and entities from a whole document, as a task the host can follow by id.
 */
public interface IntelligentExtractionEngine extends ExternalEngine {

    /**
     * jobIdsRef receives the ids of the service jobs as soon as they exist, for a later
     * reattachToExistingRequest.
     */
    ICompletableFuture<IntelligentExtractionResults> extractEntitiesForDocument(String taskId,
            List<Pair<Resource, List<RenditionInfo>>> filePairs, DirResource resultsDir, CompletableFuture<String> jobIdsRef);

    <R> ICompletableFuture<R> reattachToExistingRequest(String taskId, String jobIds,
            List<Pair<Resource, List<RenditionInfo>>> filePairs, DirResource resultsDir);

    void cancelTask(String taskId);

    /**
     * Writes the text, or the object as JSON, to a new file in the directory named by a new uuid,
     * and returns it with that uuid.
     */
    static Pair<Resource, String> saveDataAsResource(DirResource dir, Object data) throws IOException {
        String uuid = UUID.randomUUID().toString();
        String text = data instanceof String ? (String) data : new Gson().toJson(data);
        File file = new File(dir.getAsFile(), uuid + ".json");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return new Pair<>(new Resource(file), uuid);
    }

    /**
     * Builds an engine for a profile; executors are needed only for extraction.
     */
    abstract class Builder<T> {
        protected final OCRProfile profile;
        protected ScheduledExecutorService ioExecutor;
        protected ScheduledExecutorService cpuExecutor;
        protected int maxRetryCount;
        protected long retryTimeWait;
        protected boolean onlySynchronousOCR;

        protected Builder(OCRProfile profile) {
            this.profile = profile;
        }

        public Builder<T> onlySynchronousOCR() {
            this.onlySynchronousOCR = true;
            return this;
        }

        public Builder<T> setIoExecutor(ScheduledExecutorService ioExecutor) {
            this.ioExecutor = ioExecutor;
            return this;
        }

        public Builder<T> setCpuExecutor(ScheduledExecutorService cpuExecutor) {
            this.cpuExecutor = cpuExecutor;
            return this;
        }

        public Builder<T> setMaxRetryCount(int maxRetryCount) {
            this.maxRetryCount = maxRetryCount;
            return this;
        }

        public abstract T build();
    }
}
