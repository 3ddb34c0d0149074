package coldfusion.serverless;

/** Serverless deployment checks: the setting "coldfusion.serverless" (false by default) says the server runs in a serverless function. */
public class ServerlessUtil {
	private ServerlessUtil() {
	}

	public static boolean isLambdaEnv() {
		return Boolean.getBoolean("coldfusion.serverless");
	}
}
