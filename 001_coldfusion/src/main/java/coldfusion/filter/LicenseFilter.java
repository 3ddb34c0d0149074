/*
 * Registers the client address with LicenseManager before the rest of the chain runs, and removes
 * it in a finally block so it is released even when later filters throw.
 */
package coldfusion.filter;

import coldfusion.license.LicenseManager;

import jakarta.servlet.http.HttpServletRequest;

public class LicenseFilter extends FusionFilter {
	public LicenseFilter(FusionFilter next) {
		super(next);
	}

	@Override
	public void invoke(FusionContext context) throws Throwable {
		HttpServletRequest req = context.getRequest();
		
		LicenseManager.checkValidIP(req.getRemoteAddr());
		
		try {
			next.invoke(context);
		} finally {
			LicenseManager.removeIP(req.getRemoteAddr());
		}
	}

}
