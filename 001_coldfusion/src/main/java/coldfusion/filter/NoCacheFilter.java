/*
 * Fusion filter that adds no-cache response headers when the _cf_nocache parameter is "true" in
 * any case, then always calls the next filter.
 */
package coldfusion.filter;

import coldfusion.runtime.FastArray;

import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;

public class NoCacheFilter extends FusionFilter {
	private static final String NO_CACHE_FLAG = "_cf_nocache";
	private static final String TRUE = "true";
	
	public NoCacheFilter(FusionFilter next) {
		super(next);
	}

	@Override
	public void invoke(FusionContext context) throws Throwable {
		Map urlScope = (Map) context.hiddenScope.get("URL");
		Map formScope = (Map) context.hiddenScope.get("FORM");
		
		String noCache = (String) urlScope.get(NO_CACHE_FLAG);
		// The form value is read only when the URL lacks the flag; a repeated form field arrives
		// as a FastArray, and its first element is used.
		if(noCache == null && formScope != null){
			Object nocache_field= formScope.get(NO_CACHE_FLAG);
			if(nocache_field instanceof FastArray){
				noCache = (String) ((FastArray)nocache_field).get(0);
			}else{
				noCache=(String)nocache_field;
			}	
		}
		
		if (noCache != null && noCache.equalsIgnoreCase(TRUE)) {
			HttpServletResponse res = context.getResponse();
			res.setHeader("Expires", "0");
			res.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
			res.setHeader("Pragma", "public");
		}
		
		next.invoke(context);
	}
}
