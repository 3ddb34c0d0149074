/*
 * Caches resolved component proxies per path in a single shared instance. Each entry is an info
 * map holding the proxy under "proxy" and its store time under "CreationTime". The backing store
 * is chosen once from the IProxyCacheType system property. On lookup, a trusted-cache server uses
 * a hit as is. Otherwise a hit is used only if the template file was not modified after the stored
 * time. A miss or stale hit resolves the proxy again through the proxy factories and stores it
 * with the current time through setTemplateProxy.
 */
package coldfusion.runtime;

import coldfusion.cfc.ComponentProxyFactory;
import coldfusion.filter.FusionContext;
import coldfusion.server.ServiceFactory;
import coldfusion.util.Utils;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

public class ComponentTemplateProxyCache
{
	private ComponentTemplateProxyCacheType proxyCache;

	/**
	 * Created eagerly when the class loads, so the system property is read once and later changes
	 * to it have no effect.
	 */
	private static ComponentTemplateProxyCache theInstance = new ComponentTemplateProxyCache();

	private ComponentTemplateProxyCache() {
		String proxyType = System.getProperty("IProxyCacheType");
		// Only the exact value "2" selects the hash-map store. Anything else, including an unset
		// property, selects the soft-cache store.
		if (proxyType != null && proxyType.equals("2")) {
			proxyCache = new HashMapBasedComponentProxyCache();
		} else {
			proxyCache = new SoftCacheBasedComponentProxyCache();
		}
	}

	public static ComponentTemplateProxyCache getInstance()
	{
		return theInstance;
	}

	/**
	 * Return site name prefixed unique key for given path.
	 *
	 * @param path Path whose site prefixed name is required
	 * @return String Site Prefixed key for given path.
	 */
	private String getSiteNamePrefixedKey(String path)
	{
		// The trimmed site name is prepended with no separator, so the same path gets a distinct
		// key per site. For example, site " a " and path "/x.cfc" give "a/x.cfc". With no site
		// name, the path itself is the key.
		String prefixedPath = path;
		FusionContext.getCurrent();
		String siteName = FusionContext.getSiteName();
		if (siteName != null)
		{
			siteName = siteName.trim();
			prefixedPath = siteName + path;
		}
		return prefixedPath;
	}

	/**
	 * Resolves the parent component named in a child component, relative to the child's own
	 * template file, and caches the result under the site-prefixed parent name.
	 */
	public TemplateProxy getTemplateProxyFromChildPath(TemplateProxy childProxy, String parent, String childFullName, NeoPageContext pageContext, HashSet parentClasses) throws Throwable
	{
		TemplateProxy proxy = null;
		String parentKey = getSiteNamePrefixedKey(parent);

		if (parentClasses == null)
			parentClasses = new HashSet();

		Object cachedInfo = proxyCache.get(parentKey);
		if(cachedInfo != null)
 		{
			//This is for trusted cache case in server
			HashMap info = (HashMap) cachedInfo;
			if (ServiceFactory.getRuntimeService().isTrustedCache())
			{
				proxy = proxyCache.getProxyFromInfoMap(info);
			}
			else
			{
				long creationTime = 0;
				//Even though ConcurrentHashMap is thread safe but still HashMap is not. (Just to be clear)
				synchronized(info)
				{
					// The info map is a plain HashMap, so the read is synchronized on the map
					// itself.
					creationTime = ((Long) info.get("CreationTime")).longValue();
				}

				long fileLastModified = TemplateClassLoader.getLastModifiedTime(proxyCache.getProxyFromInfoMap(info).page.getPagePath());
				// Freshness rule. With a stored time of 1000 ms, a file modified at 900 is reused
				// and one modified at 1100 is re-resolved. The stale entry is then replaced under
				// the same key.
				if (fileLastModified <= creationTime )
				{
					proxy = proxyCache.getProxyFromInfoMap(info);
				}
			}

 		}

 		if (proxy == null)
 		{
			File resolvedChildFile = new File(childProxy.page.getPagePath());
			Object superInfo[] = null;
			try
			{
				// Returns the parent's file and resolved name. If the name is null, the parent
				// string as written is used instead.
				superInfo = TemplateProxyFactory.resolveSuperPath(resolvedChildFile, parent, childFullName, pageContext);
			}
			catch(TemplateProxyFactory.InvalidComponentNameException e)
			{
				//Get ColdFusion Exception with details
				InterfaceRuntimeExceptions.throwInvalidSuperNameException(parent, childFullName);
			}
			File superFile = (File) superInfo[0];
			String superName = (superInfo[1] == null) ? parent : (String)superInfo[1];

			// The parent file's canonical path is passed in, so different spellings of one file
			// resolve to the same template.
			proxy = TemplateProxyFactory.resolveName(proxy, FusionContext.getCurrent().pageContext, Utils.getCanonicalFile(superFile.getPath()) , superName, true, null, null, false); // End result is a TemplateProxy.
			// Stored in milliseconds, the unit the freshness check compares against the file's
			// modification time.
			long creationTime = Calendar.getInstance().getTime().getTime();
			setTemplateProxy(parentKey, proxy, creationTime);
 		}
		return proxy;
	}

	public TemplateProxy getTemplateProxyFromPath(String componentPath, NeoPageContext pageContext, HashSet parentClasses) throws Throwable
	{
		TemplateProxy proxy = null;
		String compKey = getSiteNamePrefixedKey(componentPath);

		if (parentClasses == null)
			parentClasses = new HashSet();

		Object cachedInfo = proxyCache.get(compKey);
		if(cachedInfo != null)
 		{
			//This is for trusted cache case in server
			HashMap info = (HashMap) cachedInfo;
			if (ServiceFactory.getRuntimeService().isTrustedCache())
			{
				proxy = proxyCache.getProxyFromInfoMap(info);
			}
			else
			{
				long creationTime = 0;
				//Even though ConcurrentHashMap is thread safe but still HashMap is not. (Just to be clear)
				synchronized(info)
				{
					creationTime = ((Long) info.get("CreationTime")).longValue();
				}

				long fileLastModified = TemplateClassLoader.getLastModifiedTime(proxyCache.getProxyFromInfoMap(info).page.getPagePath());
				if (fileLastModified <= creationTime )
				{
					proxy = proxyCache.getProxyFromInfoMap(info);
				}
			}

 		}

 		if (proxy == null)
 		{
 			String importList = null;
 			FusionContext context=FusionContext.getCurrent();
 			// Get the latest Parent
 			if(context.parent!=null)
 				importList = context.parent.importList;

	    	// Returns the component file first and its full dotted name second.
	    	Object[] objects = TemplateProxyFactory.getTemplateFileHelper(componentPath, pageContext , importList);

			File cfcFile = (File) objects[0];
			String fullName = (String) objects[1];

			proxy = TemplateProxyFactory.resolveName(null, FusionContext.getCurrent().pageContext, cfcFile, fullName, true, null, null, false);

			long creationTime = Calendar.getInstance().getTime().getTime();
			setTemplateProxy(compKey, proxy, creationTime);
 		}
		return proxy;
	}

	/**
	 * Returns true only when no fresh cached proxy existed, and in that case it also loads and
	 * caches a new one. Unlike the other lookups, it keys the cache by the raw path with no site
	 * prefix.
	 */
	public boolean hasComponentChanged(String componentPath, NeoPageContext pageContext, HashSet parentClasses) throws Throwable
	{
		boolean hasChanged = false;
		TemplateProxy proxy = null;
		if (parentClasses == null)
			parentClasses = new HashSet();
		Object cachedInfo = proxyCache.get(componentPath);

		if(cachedInfo != null)
 		{
			//This is for trusted cache case in server
			HashMap info = (HashMap) cachedInfo;
			if (ServiceFactory.getRuntimeService().isTrustedCache())
			{
				hasChanged = false;
				proxy = proxyCache.getProxyFromInfoMap(info);
			}
			else
			{
				long creationTime = 0;
				//Even though ConcurrentHashMap is thread safe but still HashMap is not. (Just to be clear)
				synchronized(info)
				{
					creationTime = ((Long)info.get("CreationTime")).longValue();
				}

				long fileLastModified = TemplateClassLoader.getLastModifiedTime(proxyCache.getProxyFromInfoMap(info).page.getPagePath());
				if (fileLastModified <= creationTime )
				{
					hasChanged = false;
					proxy = proxyCache.getProxyFromInfoMap(info);
				}
			}
 		}

 		if (proxy == null)
 		{
  			proxy = (TemplateProxy) ComponentProxyFactory.getProxy(componentPath, FusionContext.getCurrent().pageContext, null, null, false, false, false);
 			long creationTime = Calendar.getInstance().getTime().getTime();
 			setTemplateProxy(componentPath, proxy, creationTime);
 			hasChanged = true;
 		}
		return hasChanged;

	}

	/**
	 * Replaces any earlier entry for the key with a new info map. It also resets the proxy's own
	 * creation time to 0, and returns the same proxy it was given.
	 */
	public TemplateProxy setTemplateProxy(String filePath, TemplateProxy proxy, long creationTime)
	{
		proxy.setProxyCreationTime(0L);
		HashMap info = new HashMap();
		info.put("proxy", proxy);
		info.put("CreationTime", creationTime);
		proxyCache.put(filePath, info);

		return proxy;
	}
}
