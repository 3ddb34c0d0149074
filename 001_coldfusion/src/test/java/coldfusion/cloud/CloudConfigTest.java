/*
 * Tests that ValidatorFiller fills GCP configuration objects from Structs through each consumer's
 * field map. It also checks that invalid settings raise FieldValidationFailedException with exact
 * messages, and that GCPServiceFactory hands out one cached producer per service. The struct
 * helper builds the settings and retry fills a fresh RetrySettingsBuilder. Expected objects are
 * built with setters and compared with assertEquals.
 */
package coldfusion.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.cloud.gcp.GCPServiceFactory;
import coldfusion.cloud.gcp.config.AbstractGCPServiceConfig;
import coldfusion.cloud.gcp.config.FixedHeaderProvider;
import coldfusion.cloud.gcp.config.GrpcChannelProvider;
import coldfusion.cloud.gcp.config.RetrySettingsBuilder;
import coldfusion.cloud.gcp.consumer.FixedHeaderProviderConsumer;
import coldfusion.cloud.gcp.consumer.GrpcChannelProviderConsumer;
import coldfusion.cloud.gcp.consumer.RetrySettingsBuilderConsumer;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.cloud.validator.CFNonNegativeIntegerValidator;
import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class CloudConfigTest {
	/**
	 * One shared filler serves every test.
	 */
	private static final ValidatorFiller FILLER = ValidatorFiller.INSTANCE;

	/**
	 * An empty concrete subclass, so that AbstractGCPServiceConfig can be instantiated and
	 * compared.
	 */
	static class Config extends AbstractGCPServiceConfig {
	}

	/**
	 * Takes keys and values alternately; an odd argument count throws
	 * ArrayIndexOutOfBoundsException on the last key.
	 */
	private static Struct struct(Object... keysAndValues) {
		Struct s = new Struct();
		for (int i = 0; i < keysAndValues.length; i += 2)
			s.put(keysAndValues[i], keysAndValues[i + 1]);
		return s;
	}

	/**
	 * Each call makes a new builder, so two calls give distinct objects with equal settings.
	 */
	private static RetrySettingsBuilder retry(Struct settings) {
		RetrySettingsBuilder retry = new RetrySettingsBuilder();
		FILLER.fillObject(retry, settings, RetrySettingsBuilderConsumer.INSTANCE.getRetrySettingsMap());
		return retry;
	}

	@Test
	void settingsStructsFillTheConfigObjects() {
		GrpcChannelProvider channel = new GrpcChannelProvider();
		// Only three fields are set on the expected object, so type and the null size leave the
		// defaults. The key KEEPALIVEWITHOUTCALLS matches regardless of case, "yes" becomes true,
		// "pt30s" parses as an ISO-8601 duration of 30 seconds, and 500 is read as milliseconds.
		FILLER.fillObject(channel, struct("type", "HTTP", "maxInboundMessageSize", null, "KEEPALIVEWITHOUTCALLS", "yes",
				"keepAliveTime", "pt30s", "keepAliveTimeout", 500), GrpcChannelProviderConsumer.INSTANCE.getGrpcChannelProviderConsumerMap());
		GrpcChannelProvider expectedChannel = new GrpcChannelProvider();
		expectedChannel.setKeepAliveWithoutCalls(true);
		expectedChannel.setKeepAliveTime(Duration.ofSeconds(30));
		expectedChannel.setKeepAliveTimeout(Duration.ofMillis(500));
		assertEquals(expectedChannel, channel);

		// "60000" as a string is read as milliseconds and gives one minute, " 1.5 " is trimmed,
		// and the null maxRpcTimeout is left unset.
		Struct retrySettings = struct("totalTimeout", "60000", "retryDelayMultiplier", " 1.5 ", "maxAttempts", 5, "maxRpcTimeout", null);
		RetrySettingsBuilder expectedRetry = new RetrySettingsBuilder();
		expectedRetry.setTotalTimeout(Duration.ofMinutes(1));
		expectedRetry.setRetryDelayMultiplier(1.5);
		expectedRetry.setMaxAttempts(5);
		assertEquals(expectedRetry, retry(retrySettings));

		FixedHeaderProvider headers = new FixedHeaderProvider();
		// A NO_HEADER type still lets headers be set, and the header value " on " is stored
		// trimmed as "on".
		FILLER.fillObject(headers, struct("type", "NO_HEADER", "headers", struct("X-Trace", " on ")),
				FixedHeaderProviderConsumer.INSTANCE.getFixedHeaderProviderConsumerMap());
		FixedHeaderProvider expectedHeaders = new FixedHeaderProvider();
		expectedHeaders.setHeaders(Map.of("X-Trace", "on"));
		assertEquals(expectedHeaders, headers);

		// Configs holding equal settings are equal, through AbstractCloudConfig's value equality.
		Config a = new Config(), b = new Config();
		// Two separate builders make the comparison depend on value equality rather than on
		// identity.
		a.setRetrySettings(retry(retrySettings));
		b.setRetrySettings(retry(retrySettings));
		a.setHeaders(Map.of("k", "v"));
		b.setHeaders(Map.of("k", "v"));
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
	}

	@Test
	void badSettingsGiveTheCodesMessages() {
		ConsumerMap<RetrySettingsBuilder> retryMap = RetrySettingsBuilderConsumer.INSTANCE.getRetrySettingsMap();
		// A single unknown key gets the singular message form.
		assertEquals("Unknown Field : jittered", assertThrows(FieldValidationFailedException.class,
				() -> FILLER.fillObject(new RetrySettingsBuilder(), struct("jittered", true), retryMap)).getMessage());
		// Both unknown keys are named in one plural message, and the valid maxAttempts between
		// them does not stop the check.
		assertEquals("Unknown Fields : a, b", assertThrows(FieldValidationFailedException.class,
				() -> FILLER.fillObject(new RetrySettingsBuilder(), struct("a", 1, "maxAttempts", 2, "b", 3), retryMap)).getMessage());

		ConsumerMap<FixedHeaderProvider> headerMap = FixedHeaderProviderConsumer.INSTANCE.getFixedHeaderProviderConsumerMap();
		// When type is FIXED, a missing headers value is refused.
		assertEquals("Field headers is mandatory and must have a non-null value.", assertThrows(FieldValidationFailedException.class,
				() -> FILLER.fillObject(new FixedHeaderProvider(), struct("type", "FIXED"), headerMap)).getMessage());
		// A headers value given as a string instead of a struct fails validation and the message
		// echoes that value.
		assertEquals("Validation failed for key headers which has value passed as x=1", assertThrows(FieldValidationFailedException.class,
				() -> FILLER.fillObject(new FixedHeaderProvider(), struct("headers", "x=1"), headerMap)).getMessage());
		// A blank string is refused with its own message instead of the generic one.
		assertEquals("Validation failed for headers attribute. Empty string is not allowed.", assertThrows(FieldValidationFailedException.class,
				() -> FILLER.fillObject(new FixedHeaderProvider(), struct("headers", " "), headerMap)).getMessage());

		// A size that must not be negative, checked as a consumer map of the code registers it.
		ConsumerMap<GrpcChannelProvider> sizeMap = new ConsumerMap<>();
		// The validator runs before the setter, so "-1" is refused before any conversion.
		sizeMap.put("maxInboundMessageSize", new ConsumerValidator<>((channel, value) ->
				channel.setMaxInboundMessageSize(FieldTypecastUtil.INSTANCE.getIntegerProperty(value)),
				List.of(new CFNonNegativeIntegerValidator("maxInboundMessageSize"))));
		assertEquals("Field maxInboundMessageSize must be a non-negative number, but the value passed is -1.",
				assertThrows(FieldValidationFailedException.class,
						() -> FILLER.fillObject(new GrpcChannelProvider(), struct("maxInboundMessageSize", "-1"), sizeMap)).getMessage());

		// A duration that is neither milliseconds nor ISO-8601 fails as a number conversion.
		assertThrows(Cast.NumberConversionException.class, () -> retry(struct("totalTimeout", "soon")));
	}

	@Test
	void gcpFactoryCachesOneProducerPerService() {
		// A new factory, so its cache starts empty in this test.
		GCPServiceFactory factory = new GCPServiceFactory();
		CloudServiceProducer pubsub = factory.getCloudServiceProducer(CloudServiceName.PUBSUB).get();
		// A second lookup returns the same instance, which shows the producer is cached.
		assertSame(pubsub, factory.getCloudServiceProducer(CloudServiceName.PUBSUB).get());
		// The factory hands back the producer held by the PubSub service that ServiceFactory
		// returns.
		assertSame(ServiceFactory.getPubSubService(false).getPubSubProducer(), pubsub);
		CloudServiceProducer storage = factory.getCloudServiceProducer(CloudServiceName.STORAGE).get();
		assertSame(ServiceFactory.getStorageService(false).getStorageProducer(), storage);
		CloudServiceProducer firestore = factory.getCloudServiceProducer(CloudServiceName.FIRESTORE).get();
		assertSame(ServiceFactory.getFirestoreService(false).getFirestoreProducer(), firestore);
		assertNotSame(pubsub, firestore);
		assertNotSame(storage, firestore);
		// A null service name gives an empty Optional rather than an exception.
		assertTrue(factory.getCloudServiceProducer(null).isEmpty());
	}
}
