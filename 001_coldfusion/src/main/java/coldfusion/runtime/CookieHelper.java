/*
 * Keeps a client scope in browser cookies. Get reads an application-specific data cookie and the
 * shared CFGLOBALS cookie, URL-decodes each, unpacks both into tables, fills in default global
 * values when fewer than five globals are present, merges the globals into the client data and
 * returns a ClientScope. Store packs the client and global variables back into cookies and sets
 * them as page attributes named "COOKIE." plus the cookie name. remove does nothing for this
 * store.
 */
package coldfusion.runtime;

import coldfusion.tagext.net.CookieTag;
import coldfusion.util.URLDecoder;
import coldfusion.util.URLEncoder;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;

final class CookieHelper implements PersistenceHelperInterface
{
	private static String DataCookiePrefix = "CFCLIENT_";
	static String GlobalCookie = "CFGLOBALS";

	@Override
	public ClientScope Get(NeoPageContext pageContext, ClientScopeKey key)
	{
	    HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
		Cookie[] cookies = request.getCookies();

		String cookieName = GetCookieName(key.mApplicationName);

		String clientVarStr = null;
		String globalVarStr = null;

		if(cookies != null)
		{
			for (int i = 0; i < cookies.length; i++)
			{
				Cookie cookie = cookies[i];

				// Names match case-insensitively, and if several cookies match, the last one in
				// the request wins.
				if (cookie.getName().equalsIgnoreCase(cookieName))
				{
	                try {
	                    clientVarStr = URLDecoder.decode(cookie.getValue());

	                } catch (IllegalArgumentException e) {
	                    // A value that is not valid URL encoding is used raw rather than failing
	                    // the request.
	                    clientVarStr = cookie.getValue();
	                }
				}

				if (cookie.getName().equalsIgnoreCase(GlobalCookie))
				{
				    try {
	                    globalVarStr = URLDecoder.decode(cookie.getValue());

	                } catch (IllegalArgumentException e) {
	                    globalVarStr = cookie.getValue();
	                }
				}
			}
		}

		Hashtable clientData = ClientUtil.UnPack(clientVarStr);
		Hashtable clientGlobal = ClientUtil.UnPack(globalVarStr);

		// Fewer than five global entries is treated as a missing or partial global cookie, so all
		// five defaults are written, replacing any partial values.
		if (clientGlobal.size() < 5)
		{
			java.util.Date now = new Date();
			clientGlobal.put("timecreated", now);
			clientGlobal.put("lastvisit", now);
			clientGlobal.put("hitcount", new Integer(1));
			clientGlobal.put("cfid", key.mCFID);
			clientGlobal.put("cftoken", key.mCFToken);
		}

		// On a key clash, the global value overwrites the application's own value.
		clientData.putAll(clientGlobal);

   		ClientScope retval = new ClientScope(pageContext, key, clientData);
		// We consider a scope to be a new client scope if
		// both global and native client vars are missing.
	   	retval.setIsNew(clientVarStr == null && globalVarStr == null);

   		return retval;
	}

	/**
	 * Spaces become underscores and the prefix is added, so "My App" gives "CFCLIENT_My_App".
	 */
	private String GetCookieName(String ApplicationName)
	{
		StringBuilder strbuf = new StringBuilder(ApplicationName);
		final int length = strbuf.length();
		for(int i = 0; i < length; i++)
		{
			if(strbuf.charAt(i) == ' ')
			{
				strbuf.setCharAt(i, '_');
			}
		}
		strbuf.insert(0, DataCookiePrefix);
		return strbuf.toString();
	}

	@Override
	public void remove(LinkedList<ClientScopeKey> clientScopeKey) {

	}

	@Override
	public final void Store(NeoPageContext pageContext, ClientScope clientScope, boolean globalUpdateDisabled)
	{
		Hashtable clientVars = clientScope.getClientVars();
		Hashtable globalVars = clientScope.getGlobalVars();

		String clientStr = ClientUtil.Pack(clientVars);
		String globalStr = ClientUtil.Pack(globalVars);

		ClientScopeKey key = clientScope.getKey();
		String domain = clientScope.getDomainForCookies();

		HttpServletResponse response = (HttpServletResponse) pageContext.getResponse ();

		String path = ((HttpServletRequest)pageContext.getRequest()).getContextPath();
		
		// Ensures a trailing slash: "" becomes "/", "/app" becomes "/app/", and "/" stays as it
		// is.
		if (path.equals("") || !path.endsWith("/")){
			path = path + "/";
		}

		// A data cookie is written only when the scope is dirty, so an unchanged scope leaves the
		// browser's data cookie as it is.
		if(clientScope.isDirty())
		{
		    // The name is upper-cased here, for example "CFCLIENT_MY_APP". Get still finds it
		    // because it compares names case-insensitively.
		    CFCookie ClientDataCookie = new CFCookie(GetCookieName(key.mApplicationName).toUpperCase(), URLEncoder.encode(clientStr));
		    if(domain != null)
		    {
			    ClientDataCookie.setDomain(domain);
		    }
		    ClientDataCookie.setPath(path);			
		    ClientDataCookie.setMaxAge(CookieTag.Max_Cookie_Age);
		    pageContext.setAttribute( "COOKIE."+ClientDataCookie.getName(), ClientDataCookie );
   	    }

        // conditionally store updatedGlobal cookie
        if( !globalUpdateDisabled || clientScope.isDirty() )
        {
	        // Here the domain is passed to the constructor as is, including null, instead of being
	        // set only when present.
	        CFCookie ClientGlobalCookie = new CFCookie(GlobalCookie, URLEncoder.encode(globalStr), domain);
	        ClientGlobalCookie.setPath(path);
	        ClientGlobalCookie.setMaxAge(CookieTag.Max_Cookie_Age);
	        pageContext.setAttribute( "COOKIE."+ClientGlobalCookie.getName(), ClientGlobalCookie );
   	    }
	}
}
