package coldfusion.serverless;

/** Serverless deployment checks. This server always runs as a normal server. */
public class ServerlessUtil {
	private ServerlessUtil() {
	}

	public static boolean isLambdaEnv() {
		return false;
	}
}
