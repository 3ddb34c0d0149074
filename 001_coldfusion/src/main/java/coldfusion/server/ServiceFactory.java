package coldfusion.server;

import coldfusion.runtime.RuntimeServiceImpl;

/** Hands out the server's services. */
public class ServiceFactory {
	private static final RuntimeService runtimeService = new RuntimeServiceImpl();
	private static final MailSpoolService mailSpoolService = new MailSpoolService();

	private ServiceFactory() {
	}

	public static RuntimeService getRuntimeService() {
		return runtimeService;
	}

	public static MailSpoolService getMailSpoolService() {
		return mailSpoolService;
	}
}
