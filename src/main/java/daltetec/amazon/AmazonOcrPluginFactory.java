/*
 * Plugs Textract into the recognition engine registry and creates engines per profile: a
 * synchronous-only OCR engine, or an intelligent extraction engine wired to shared IO and CPU
 * executors, a retry limit and a response cache. initialize starts the static engine state with a
 * consumer thread count and shutdown tears it down, so the two calls bracket engine creation.
 */
package daltetec.amazon;

import com.google.common.cache.CacheBuilder;
import com.imagetrust.config.ImageTrustConfiguration;
import com.imagetrust.tc.model.object.RecognitionEngine;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledExecutorService;

import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;

import scanclient.model.index.OCRProfile;

import daltetec.extract.ExternalEngine;
import daltetec.extract.ExternalOcrEngine;
import daltetec.extract.IntelligentExtractionEngine;

public class AmazonOcrPluginFactory
		extends Plugin
		implements ExternalEngine.Factory
{
	private static final String PLUGIN_ID = "ocr-amazon";

	public static final String PROP_TEXTRACT_QUEUE_CONSUMER_THREADS = "ocr.textract.queue.consumer.threads";
	public static final String PROP_TEXTRACT_MAX_RETRIES = "ocr.textract.max.retries";

	static {
		// Runs once when the class is loaded, binding the TEXTRACT_AMAZON engine to this plugin
		// id.
		RecognitionEngine.registerPluginFactory(RecognitionEngine.TEXTRACT_AMAZON, PLUGIN_ID);
	}

	public AmazonOcrPluginFactory(PluginWrapper wrapper) {
		super(wrapper);
	}

	@Override
	public void initialize(ImageTrustConfiguration config) {
		// Defaults to 2 consumer threads when the property is absent.
		final int queueConsumerCount =
				config.getInteger(PROP_TEXTRACT_QUEUE_CONSUMER_THREADS)
						.orElse(2);
		AmazonTextractEngine.initializeStatic(queueConsumerCount);
	}

	@Override
	public void shutdown() {
		AmazonTextractEngine.shutdownStatic();
	}

	@Override
	public ExternalOcrEngine createExternalOcrEngine(OCRProfile profile) {
		return new AmazonTextractEngine.Builder(profile)
				.onlySynchronousOCR()
				.build();
	}

	@Override
	public IntelligentExtractionEngine createIntelligentExtractionEngine(OCRProfile profile,
																		 ExternalEngine.Config engineConfig) {
		// Stays null when TextractSQSConsumer.get() succeeds; a map is supplied only on the
		// IllegalStateException path, which is taken when the consumer is not set up.
		ConcurrentMap sharedCache = null;
		try {
			// use the SQSConsumer's cache if it has been initialized
			// if not, then initialize it ourselves
			TextractSQSConsumer.get();
		} catch (IllegalStateException e) {
			// Prefers the caller's shared cache and otherwise builds a Guava cache bounded at 1000
			// entries, exposed as a ConcurrentMap.
			sharedCache = (ConcurrentMap) engineConfig.getSharedCache()
					.orElseGet(() -> CacheBuilder.newBuilder()
							.maximumSize(1000)
							.build()
							.asMap());
		}

		// Both executors are mandatory here, and a missing one fails with NullPointerException
		// before build is reached; the retry count defaults to 10 when its property is absent.
		return new AmazonTextractEngine.Builder(profile)
				.setSqsConsumerSharedCache(sharedCache)
				.setIoExecutor((ScheduledExecutorService) engineConfig.getIOExecutor()
						.orElseThrow(() -> new NullPointerException("required IO executor cannot be null")))
				.setCpuExecutor((ScheduledExecutorService) engineConfig.getCPUExecutor()
						.orElseThrow(() -> new NullPointerException("required CPU executor cannot be null")))
				.setMaxRetryCount(engineConfig.getAppConfig().getInteger(PROP_TEXTRACT_MAX_RETRIES)
						.orElse(10))
				.build();
	}

	@Override
	public void testAuthenticate(OCRProfile profile) throws Exception {
		AmazonTextractEngine.authenticate(profile);
	}

	@Override
	public boolean requiresExecutors(OCRProfile profile) {
		// Only intelligent profiles report needing executors, which matches the extraction path
		// that demands them.
		return profile.isIntelligent();
	}
}
