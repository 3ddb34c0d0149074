package coldfusion.centralconfig.client;

import coldfusion.log.CFLogs;

/**
 * Stand-in for the client of the central configuration server, which hands a setting changed on one server on
 * to the others: no such server can be reached here, so an action pushed to it is only recorded in the server log.
 */
public class CentralConfigClientUtil {

	public static void pushActionToCCS(String action, String value) {
		CFLogs.SERVER_LOG.info("central config: " + action + " " + value);
	}
}
