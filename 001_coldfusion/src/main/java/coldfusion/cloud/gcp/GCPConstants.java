/*
 * Defines the string keys that name GCP client settings: project id, credential file path, the
 * header, retry and channel providers, clock and type, then the fields inside retry settings and
 * the gRPC transport channel. Their values match the literal keys registered in the consumer maps,
 * such as totalTimeout and keepAliveTime, so renaming a key here means renaming it in those maps
 * as well.
 */
package coldfusion.cloud.gcp;

public class GCPConstants
{
    public static String GCP = "GCP";
    public static final String PROJECT_ID = "projectId";

    public static final String CREDENTIAL_JSON_FILE_PATH = "credentialJSONFilePath";

    public static final String HEADER_PROVIDER = "headerProvider";
    public static final String RETRY_SETTINGS = "retrySettings";
    public static final String TRANSPORT_CHANNEL_PROVIDER = "channelProvider";

    public static final String CLOCK = "clock";

    /**
     * Key under which a provider's type tag is given; the consumers register this key but set the
     * tag themselves.
     */
    public static final String TYPE = "type";

    /**
     * Retry settings constants.
     */
    public static final String TOTAL_TIMEOUT = "totalTimeout";
    public static final String INITIAL_RETRY_DELAY = "initialRetryDelay";
    public static final String RETRY_DELAY_MULTIPLIER = "retryDelayMultiplier";
    public static final String MAX_RETRY_DELAY = "maxRetryDelay";
    public static final String MAX_ATTEMPTS = "maxAttempts";
    public static final String JITTERED = "jittered";
    public static final String INITIAL_RPC_TIMEOUT = "initialRpcTimeout";
    public static final String RPC_TIMEOUT_MULTIPLIER = "rpcTimeoutMultiplier";
    public static final String MAX_RPC_TIMEOUT = "maxRpcTimeout";

    /**
     * Transport channel constants.
     */
    public static final String HEADERS = "headers";
    public static final String MAX_INBOUND_MESSAGE_SIZE = "maxInboundMessageSize";
    public static final String MAX_INBOUND_METADATA_SIZE = "maxInboundMetadataSize";
    public static final String KEEP_ALIVE_WITHOUT_CALLS = "keepAliveWithoutCalls";
    public static final String KEEP_ALIVE_TIMEOUT = "keepAliveTimeout";
    public static final String KEEP_ALIVE_TIME = "keepAliveTime";
}
