package coldfusion.server;

/** Hands out the server's services. */
public class ServiceFactory {
	private ServiceFactory() {
	}
}
