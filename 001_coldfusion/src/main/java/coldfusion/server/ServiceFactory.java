package coldfusion.server;

import coldfusion.runtime.RuntimeServiceImpl;

/** Hands out the server's services. */
public class ServiceFactory {
	private static final RuntimeService runtimeService = new RuntimeServiceImpl();

	private ServiceFactory() {
	}

	public static RuntimeService getRuntimeService() {
		return runtimeService;
	}
}
