/*
 * Holds three shared Logger instances, one each for the server, application and ldap logs.
 */
package coldfusion.log;

/** The server's named log files. */
public class CFLogs {
	public static final Logger SERVER_LOG = new Logger("server");
	public static final Logger APPLICATION_LOG = new Logger("application");
	public static final Logger LDAP_LOG = new Logger("ldap");
}
