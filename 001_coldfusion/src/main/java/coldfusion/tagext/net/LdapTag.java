/*
 * Implements an LDAP tag: the attribute setters collect settings, and doStartTag builds a JNDI
 * environment from them, opens an LdapContext, runs one of five actions (query, add, modify,
 * modifyDN, delete) and closes the context. The environment carries the server URL with port, read
 * and connect timeouts, binary attributes, referral handling, and either LDAPS or STARTTLS with
 * simple or EXTERNAL authentication. Query results are wrapped in an LdapResultTable and stored in
 * the page context under the name attribute. Keystore settings reach the socket factory through a
 * per-thread holder, which is set before connecting and cleared when the connection closes. Naming
 * and I/O failures are logged to the LDAP log and rethrown as the tag exceptions declared below,
 * and request timeouts are checked between stages.
 */
package coldfusion.tagext.net;

import coldfusion.log.CFLogs;
import coldfusion.monitor.beans.TagAttribute;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.RequestMonitor;
import coldfusion.runtime.RequestTimedOutException;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.InvalidTagAttributeException;

import jakarta.servlet.jsp.JspException;

import java.io.File;
import java.io.FilePermission;
import java.io.IOException;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.PartialResultException;
import javax.naming.ReferralException;
import javax.naming.directory.Attribute;
import javax.naming.directory.AttributeModificationException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributesException;
import javax.naming.directory.InvalidSearchControlsException;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.SortControl;
import javax.naming.ldap.SortKey;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

/**
 * One instance holds the attribute state for one use of the tag; doStartTag does all the work and
 * returns SKIP_BODY, so no body is evaluated.
 */
public class LdapTag extends GenericTag 
{
	private static final long serialVersionUID = 1L;

	/**
	 * Permission object handed out by getPermission for the tag's permission check.
	 */
	private static final GenericTagPermission tp = new GenericTagPermission("cfldap");
	protected static final int DEF_START = 1;
	/**
	 * -1 means no row limit; do_ActionQuery sets a count limit only when maxrows differs from this
	 * value.
	 */
	protected static final int DEF_MAXROWS = -1;
	
    // Time out interval for the jndi
    protected static final int DEF_TIMEOUT = 60000;
    /**
     * Standard LDAP port; doStartTag appends any nonzero port to the server name.
     */
    protected static final int DEF_PORT = 389;
    /**
     * Any value of zero or less makes doStartTag set referrals to "ignore".
     */
    protected static final int DEF_REFERRAL = -1;
    /**
     * getAttrValues treats a separator equal to this default as a plain "," when splitting values.
     */
    protected static final String DEF_SEPARATOR = ", ";
    /**
     * Splits the attributes string into type=value specs in the add and modify actions.
     */
    protected static final String DEF_DELIMITER = ";";
    /**
     * Default search filter: it matches any entry that has an objectclass attribute.
     */
    protected static final String DEF_FILTER = "objectclass=*";

    /**
     * Whitespace-only strings count as non-empty; only null and "" are empty.
     */
    private boolean isEmpty(String s)
    {
        return (s == null ? true : (s.length() == 0));
    }
	
	/**
	 * True only when the first character is a letter and every character is a letter, digit or
	 * underscore. For example, "q1_x" passes but "1q" and "q-1" fail. The argument must be
	 * non-empty, because charAt(0) is read first.
	 */
	private boolean isValidName(String s)
    {
        boolean retValue = true;
        if (!Character.isLetter(s.charAt(0)))
        {
            retValue = false;
        } else
        {
            char chars[] = s.toCharArray();
            for (int i = 0; i < s.length(); i++)
            {
                // The &= keeps the result false once any character fails; the loop still visits
                // every character.
                retValue &= Character.isLetterOrDigit(chars[i]) || chars[i] == '_';
            }

        }
        return retValue;
    }
    
	protected Permission getPermission()
    {
        return tp;
    }
	
	    /**
	     * Ascending flag shared by all sort keys; the sort parsing in do_ActionQuery overwrites it
	     * as each key or control is read.
	     */
	    protected boolean sortOrder = true;
	    /**
	     * Set by doStartTag from the secure attribute; do_ActionQuery also reads it to choose
	     * which exception reports a CommunicationException.
	     */
	    protected boolean clientauth = false;
	    /**
	     * Passed to SortKey as the matching rule id; null selects the server's default ordering
	     * rule.
	     */
	    protected String sortCase = null;
	    /**
	     * Set at the start of doStartTag; getElapsedTime measures from it.
	     */
	    private long startTime = 0;

	    /**
	     * JNDI factory class for LDAP contexts; it is put into every environment doStartTag
	     * builds.
	     */
	    public static String INITCTX = "com.sun.jndi.ldap.LdapCtxFactory";
	    /**
	     * Separates the attribute type from its values in specs such as "cn=a1".
	     */
	    public static String ATTRIBUTE_ASSIGNMENT_OPERATOR = "=";

	    // ////////////////////////////////////////////////////////////////////
	    // Tag attributes

	    private String action;
	    /**
	     * Page-context key for query results; do_ActionQuery checks it with isValidName before
	     * searching.
	     */
	    private String query_name;
	    /**
	     * Read differently per action: a comma list of returned attributes for query ("*" means
	     * all), delimiter-separated type=value specs for add and modify, and the new name for
	     * modifyDN.
	     */
	    private String attributes;
	    private String dn;
	    /**
	     * Base DN that the query action searches from.
	     */
	    private String start;
	    /**
	     * SUBTREE, BASE or ONELEVEL, matched case-insensitively; when empty, the query uses a
	     * subtree search.
	     */
	    private String scope;
	    private int startrow = DEF_START;
	    private int maxrows = DEF_MAXROWS;
	    /**
	     * LDAP filter used by the query action; filter errors are reported against this attribute.
	     */
	    private String filter = DEF_FILTER;
	    /**
	     * Comma list of sort attributes; each may end in ASC or DESC unless sortcontrol is given.
	     */
	    private String sort;
	    private String separator = DEF_SEPARATOR;
	    private String delimiter = DEF_DELIMITER;
	    /**
	     * Comma list of at most two words from ASC, DESC and NOCASE, applied to every sort key.
	     */
	    private String sortcontrol;
	    /**
	     * REPLACE (the default when empty), ADD or DELETE; it decides which modification items
	     * do_ActionModify builds.
	     */
	    private String modifytype;
	    private int referral = DEF_REFERRAL;
	    /**
	     * Matched by case-insensitive prefix against CFSSL_BASIC and CFSSL_CLIENT_AUTH.
	     */
	    private String secure;
	    /**
	     * Host name; doStartTag appends ":port" to it before building the provider URL.
	     */
	    private String server;
	    private int port = DEF_PORT;
	    /**
	     * Milliseconds; used as the JNDI read and connect timeout and as the search time limit.
	     */
	    private int timeout = DEF_TIMEOUT;
	    private String username;
	    private String password;
	    private String rebind;
	    /**
	     * Comma list of attributes that JNDI returns as byte arrays.
	     */
	    private String binaryList;

	    // client cert support
	    private String keystore = null;
	    private String keystorePassword = null;

	    /**
	     * When true, doStartTag upgrades a plain connection with STARTTLS instead of configuring
	     * LDAPS before connecting.
	     */
	    private boolean useTLS = false;

	    /**
	     * SearchControls scope constant worked out by do_ActionQuery from the scope attribute.
	     */
	    private int searchscope;

	    public String getClientCert()
	    {
	        return keystore;
	    }

	    /**
	     * A path that does not exist throws KeyStoreNotFoundException when the attribute is set,
	     * before any connection is attempted, and leaves the stored keystore unchanged.
	     */
	    public void setClientCert(String keystore)
	    {
	        if (!new File(keystore).exists())
	            throw new KeyStoreNotFoundException(keystore);

	        this.keystore = keystore;
	    }

	    public String getClientCertPassword()
	    {
	        return keystorePassword;
	    }

	    public void setClientCertPassword(String keystorePassword)
	    {
	        this.keystorePassword = keystorePassword;
	    }

	    public boolean getUseTLS()
	    {
	        return useTLS;
	    }

	    public void setUseTLS(boolean useTLS)
	    {
	        this.useTLS = useTLS;
	    }

	    // ---------------------------

	    public void setAction(String action)
	    {
	        this.action = action;
	    }

	    public String getAction()
	    {
	        return action;
	    }

	    public void setName(String name)
	    {
	        query_name = name;
	    }

	    public String getName()
	    {
	        return query_name;
	    }

	    public void setReturnAsBinary(String binaryList)
	    {
	        this.binaryList = binaryList;
	    }

	    public String getReturnAsBinary()
	    {
	        return binaryList;
	    }

	    public void setAttributes(String attributes)
	    {
	        this.attributes = attributes;
	    }

	    public String getAttributes()
	    {
	        return attributes;
	    }

	    public void setDn(String dn)
	    {
	        this.dn = dn;
	    }

	    public String getDn()
	    {
	        return dn;
	    }

	    public void setStart(String start)
	    {
	        this.start = start;
	    }

	    public String getStart()
	    {
	        return start;
	    }

	    public void setScope(String scope)
	    {
	        this.scope = scope;
	    }

	    public String getScope()
	    {
	        return scope;
	    }

	    public void setStartrow(int startrow)
	    {
	        this.startrow = startrow;
	    }

	    public int getStartrow()
	    {
	        return startrow;
	    }

	    public void setMaxrows(int maxrows)
	    {
	        this.maxrows = maxrows;
	    }

	    public int getMaxrows()
	    {
	        return maxrows;
	    }

	    public void setFilter(String filter)
	    {
	        this.filter = filter;
	    }

	    public String getFilter()
	    {
	        return filter;
	    }

	    public void setSort(String sort)
	    {
	        this.sort = sort;
	    }

	    public String getSort()
	    {
	        return sort;
	    }

	    public void setSeparator(String separator)
	    {
	        this.separator = separator;
	    }

	    public String getSeparator()
	    {
	        return separator;
	    }

	    public void setSortControl(String sortcontrol)
	    {
	        this.sortcontrol = sortcontrol;
	    }

	    public String getSortControl()
	    {
	        return sortcontrol;
	    }

	    public void setModifytype(String modifytype)
	    {
	        this.modifytype = modifytype;
	    }

	    public String getModifytype()
	    {
	        return modifytype;
	    }

	    /**
	     * The hop limit for following referrals. Zero or less means referrals are ignored.
	     * 
	     * @param referral
	     */
	    public void setReferral(int referral)
	    {
	        this.referral = referral;
	    }

	    public int getReferral()
	    {
	        return referral;
	    }

	    public void setSecure(String secure)
	    {
	        this.secure = secure;
	    }

	    public String getSecure()
	    {
	        return secure;
	    }

	    public void setServer(String server)
	    {
	        this.server = server;
	    }

	    public String getServer()
	    {
	        return server;
	    }

	    public void setPort(int port)
	    {
	        this.port = port;
	    }

	    public int getPort()
	    {
	        return port;
	    }

	    /**
	     * Sets the timeout for JNDI jobs.
	     * @param timeout
	     */
	    public void setTimeout(int timeout)
	    {
	        this.timeout = timeout;
	    }

	    public int getTimeout()
	    {
	        return timeout;
	    }

	    public void setUserName(String username)
	    {
	        this.username = username;
	    }

	    public String getUserName()
	    {
	        return username;
	    }

	    public void setPassword(String password)
	    {
	        this.password = password;
	    }

	    public void setRebind(String rebind)
	    {
	        this.rebind = rebind;
	    }

	    public String getRebind()
	    {
	        return rebind;
	    }

	    public void setDelimiter(String delimiter)
	    {
	        this.delimiter = delimiter;
	    }

	    public String getDelimiter()
	    {
	        return delimiter;
	    }

	    // //////////////////////////////////////////////////////////////////////
	    // Internal stuff

	    /**
	     * This returns the elapsed time in miliseconds.
	     */
	    public long getElapsedTime()
	    {
	        return System.currentTimeMillis() - startTime;
	    }

	    /**
	     * @return int
	     */
	    public int doStartTag() throws JspException
	    {
	    	// onTagStart runs here and onTagEnd runs at the end of the method, so onTagEnd is
	    	// reached only when no exception leaves the method.
	    	onTagStart();
	        // Set the time in miliseconds
	        startTime = System.currentTimeMillis();

	        // Modify the server attribute to contain port information
	        if (port != 0)
	        {
	            server = server + ":" + port;
	        }

	        // Needed for connection to specific server
	        Hashtable env = new Hashtable(11);
	        env.put(Context.INITIAL_CONTEXT_FACTORY, INITCTX);
	        env.put(Context.PROVIDER_URL, "ldap://" + server);
	        // The same millisecond value serves as both read and connect timeout for the JDK LDAP
	        // provider.
	        env.put("com.sun.jndi.ldap.read.timeout", Integer.toString(timeout));
	        env.put("com.sun.jndi.ldap.connect.timeout", Integer.toString(timeout));

	        String binStr = getReturnAsBinary();
	        if (binStr != null)
	        {
	            // returnAsBinary is a comma separated list
	            String binaryAttrs = binStr.replaceAll(",", " ");
	            // A value made only of commas and blanks leaves nothing to send and is rejected as
	            // an invalid returnAsBinary.
	            if ("".equals(binaryAttrs.trim()))
	            {
	                throw new InvalidTagAttributeException("CFLDAP", "returnAsBinary", binStr);
	            }
	            env.put("java.naming.ldap.attributes.binary", binaryAttrs);
	        }

	        // Example: referral 3 gives "follow" with a hop limit of "3"; 0 or -1 gives "ignore".
	        if (referral <= 0)
	            env.put(Context.REFERRAL, "ignore");
	        else
	        {
	            env.put(Context.REFERRAL, "follow");
	            env.put("java.naming.ldap.referral.limit", Integer.toString(referral));
	        }

	        // Set up authentication parameters

	        boolean isBasic = false;
	        // A secure value matching neither prefix leaves both flags false, so the connection is
	        // plain and uses simple authentication.
	        if (!isEmpty(secure))
	        {
	            if (secure.toUpperCase().startsWith("CFSSL_BASIC".toUpperCase()))
	            {
	                isBasic = true;
	            }
	            else if (secure.toUpperCase().startsWith("CFSSL_CLIENT_AUTH"))
	            {
	                clientauth = true;
	            }
	        }

	        // ctx stays null until a context exists; the finally block closes it only when it is
	        // still non-null.
	        LdapContext ctx = null;
	        StartTlsResponse tls = null;
	        try
	        {
	            if (this.keystore != null)
	            {
	                // The keystore path and password are put in a thread-local before any
	                // connection is made. This lets a socket factory named only by class read them
	                // on this thread. closeConnections, or the finally below, clears them.
	                LdapThreadLocal certs = new LdapThreadLocal();
	                certs.setKeystorePath(keystore);
	                certs.setKeystorePassword(this.keystorePassword);
	                LdapThreadLocal.set(certs);
	            }

	            // STARTTLS connects on the plain URL first and then negotiates TLS. The security
	            // settings are therefore added to the live context through addToEnvironment,
	            // whereas the other branch puts them into env before connecting.
	            if (this.useTLS)
	            {
	                ctx = _getContextObj(env);

	                tls = (StartTlsResponse) ctx.extendedOperation(new StartTlsRequest());

	                SSLSocketFactory factory = null;
	                // With no keystore the factory stays null, and negotiate then uses the default
	                // SSL socket factory.
	                if (this.keystore != null)
	                    factory = LdapCustomSSLFactory.getDefault();

	                tls.negotiate(factory);

	                // For Client Authentication - we do NOT require a user name - so
	                // ignore USer Name and Password
	                if (clientauth)
	                {
	                    // EXTERNAL authentication takes the identity from the client certificate,
	                    // so no user name is set. No factory name is passed because the connection
	                    // is already encrypted.
	                    initializeSSL(ctx, true, null);
	                }
	                else if (isBasic)
	                {
	                    initializeSSL(ctx, false, "javax.net.ssl.SSLSocketFactory");
	                }

	                if (!clientauth)
	                {
	                    // Without a username only the authentication type is set, so the bind
	                    // carries no principal or credentials.
	                    ctx.addToEnvironment(Context.SECURITY_AUTHENTICATION, "simple");

	                    if (username != null)
	                    {
	                        ctx.addToEnvironment(Context.SECURITY_PRINCIPAL, username);
	                        ctx.addToEnvironment(Context.SECURITY_CREDENTIALS, password);
	                    }
	                }

	            }
	            else
	            {

	                if (clientauth)
	                {
	                    // JNDI instantiates the socket factory from this class name; the factory
	                    // has no other route to the keystore than the thread-local set above.
	                    initializeSSL(env, true, "coldfusion.tagext.net.LdapCustomSSLFactory");
	                }
	                else if (isBasic)
	                {
	                    initializeSSL(env, false, "javax.net.ssl.SSLSocketFactory");
	                }

	                if (!clientauth)
	                {
	                    env.put(Context.SECURITY_AUTHENTICATION, "simple"); // simple authentication

	                    if (username != null)
	                    {
	                        env.put(Context.SECURITY_PRINCIPAL, username);
	                        env.put(Context.SECURITY_CREDENTIALS, password);
	                    }
	                }

	                // The context is created only after env is complete; _getContextObj wraps the
	                // creation in a privileged block when a security manager is installed.
	                ctx = _getContextObj(env);
	            }

	            checkTimeout(); // for cftimeout

	            // Action names are compared ignoring case; an action matching none of the five
	            // names connects and closes without doing anything.
	            if (action.equalsIgnoreCase("Query"))
	            {
	                do_ActionQuery(ctx);
	            }
	            else if (action.equalsIgnoreCase("add"))
	            {
	                do_ActionAdd(ctx);
	            }
	            else if (action.equalsIgnoreCase("modify"))
	            {
	                do_ActionModify(ctx);
	            }
	            else if (action.equalsIgnoreCase("modifyDN"))
	            {
	                do_ActionModifyDN(ctx);
	            }
	            else if (action.equalsIgnoreCase("delete"))
	            {
	                do_ActionDelete(ctx);
	            }

	            // closing connections

	            closeConnections(ctx, tls);
	            // Clearing ctx stops the finally block from closing the context a second time.
	            ctx = null;
	        }
	        catch (NamingException e)
	        {
	            // Naming errors that the action methods do not translate themselves arrive here
	            // for every action, all carrying the "query :" prefix.
	            LdapTagException e1 = new LdapTagException("query :" + e.getMessage());
	            logException(e1);
	            throw e1;
	        }
	        catch (IOException e)
	        {
	            LdapTagException e1 = new LdapTagException("query :" + e.getMessage());
	            logException(e1);
	            throw e1;
	        }
	        
	        catch (PrivilegedActionException e)
	        {
	            // doPrivileged wraps the checked exception from context creation; the inner
	            // exception's message is reported when one is present.
	            Exception ex = (e.getException() != null ? e.getException() : e);
	            LdapTagException e1 = new LdapTagException("query :" + ex.getMessage());
	            logException(e1);
	            throw e1;
	        }
	        finally
	        {
	            // An action that throws skips closeConnections above: close the context here.
	            if (ctx != null)
	            {
	                try
	                {
	                    // Close failures are only logged, so they do not replace the exception
	                    // that is already propagating.
	                    closeConnections(ctx, tls);
	                }
	                catch (IOException | NamingException e)
	                {
	                    logException(e);
	                }
	            }
	            // Runs on success as well, so a later use of this thread never sees this request's
	            // keystore path or password.
	            LdapThreadLocal.clear();
	        }
	        
	        // Records the upper-cased action and server for the tag-end event; server already
	        // includes the appended port at this point.
	        List<TagAttribute> tagAttributes = captureAttributes(Arrays.asList("action", "server"), Arrays.asList(convertUpperCase(this.action), convertUpperCase(this.server)));
	        onTagEnd(tagAttributes);
	        return SKIP_BODY;
	    }

	    /**
	     * Initializes SSL handshake properties (SSL related ) for LDAPS to work ( an ldap)
	     * 
	     * @param env
	     * @param isExternal
	     * @param factoryName
	     */
	    @SuppressWarnings("unchecked")
	    private void initializeSSL(Hashtable env, boolean isExternal, String factoryName)
	    {
	        // Sets up LDAPS on the environment before connecting: "ssl" protocol, EXTERNAL
	        // authentication for client certificates, and the socket factory class name.
	        env.put(Context.SECURITY_PROTOCOL, "ssl");
	        if (isExternal)
	            env.put(Context.SECURITY_AUTHENTICATION, "EXTERNAL");
	        env.put("java.naming.ldap.factory.socket", factoryName);

	        // this is important. We just need to create a new SSLContext to ensure that JSSE is loaded.
	        try
	        {
	            // getInstance throws when the SunJSSE provider is absent, which is reported as
	            // SSLProviderNotFoundException. addProvider leaves an already installed provider
	            // in place.
	            SSLContext sslContext = SSLContext.getInstance("TLS", "SunJSSE");
	            Security.addProvider(sslContext.getProvider());
	        }
	        catch (Exception e)
	        {
	            SSLProviderNotFoundException e1 = new SSLProviderNotFoundException();
	            logException(e1);
	            throw e1;
	        }
	    }

	    /**
	     * Initializes SSL handshake properties (SSL related ) for STARTTLS protocol to function.
	     * 
	     * @param ctx
	     * @param isExternal
	     * @param factoryName
	     */
	    @SuppressWarnings("unchecked")
	    private void initializeSSL(LdapContext ctx, boolean isExternal, String factoryName) throws NamingException
	    {
	        // Same settings as the Hashtable version, but applied to a context that is already
	        // connected; a null factoryName leaves the socket factory setting untouched.
	        ctx.addToEnvironment(Context.SECURITY_PROTOCOL, "ssl");
	        if (isExternal)
	            ctx.addToEnvironment(Context.SECURITY_AUTHENTICATION, "EXTERNAL");

	        if (factoryName != null)
	            ctx.addToEnvironment("java.naming.ldap.factory.socket", factoryName);

	        // this is important. We just need to create a new SSLContext to ensure that JSSE is loaded.
	        try
	        {
	            SSLContext sslContext = SSLContext.getInstance("TLS", "SunJSSE");
	            Security.addProvider(sslContext.getProvider());
	        }
	        catch (Exception e)
	        {
	            SSLProviderNotFoundException e1 = new SSLProviderNotFoundException();
	            logException(e1);
	            throw e1;
	        }
	    }

	    /**
	     * Closes the TLS layer before the context, then clears the thread-local keystore settings.
	     */
	    private void closeConnections(LdapContext ctx, StartTlsResponse tls) throws IOException, NamingException {
	    	if (this.useTLS && tls != null)
	            {
	                tls.close();
	            }

	            ctx.close();
	            LdapThreadLocal.clear();
		
	}
	
	    /**
	     * Under a security manager, context creation runs privileged with only file read
	     * permission asserted, so reading files during connection setup does not depend on the
	     * permissions of the calling code.
	     */
	    private LdapContext _getContextObj(final Hashtable env) throws NamingException, PrivilegedActionException
        {
            if(System.getSecurityManager() != null)
            {
                return (LdapContext)AccessController.doPrivileged(new PrivilegedExceptionAction(){

                    public Object run() throws NamingException
                    {
                        return getContextObj(env);
                    }
                },null, new FilePermission("<<ALL FILES>>", "read"));
            }
            else
                return getContextObj(env);
            
        }

	private LdapContext getContextObj(Hashtable env) throws NamingException{
	    LdapContext ctx;
	    try{
	        // Creation is retried once when the host name cannot be resolved, and a second
	        // failure propagates.
	        ctx = new InitialLdapContext(env, null);
	    }catch(CommunicationException e){
	        // Only an unresolvable host, with java.net.UnknownHostException as the root cause,
	        // earns the retry; any other communication failure is rethrown at once.
	        if (!(e.getRootCause() instanceof java.net.UnknownHostException))
	            throw e;
	        // try one more time;
	        ctx = new InitialLdapContext(env, null);        
	    }       
	    return ctx;
	    }
	/**
	 * Runs the search and stores the result table in the page context under the query name, applying a sort
	 * control when a sort attribute is given.
	 */
	public void do_ActionQuery(LdapContext ctx) throws JspException, NamingException
	{

	    // Determine the search scope
	    if (!isEmpty(scope))
	    {
	        // An unrecognized scope leaves searchscope unchanged; on a fresh instance it is 0,
	        // which equals SearchControls.OBJECT_SCOPE.
	        if (scope.equalsIgnoreCase("SUBTREE"))
	            searchscope = SearchControls.SUBTREE_SCOPE;
	        else if (scope.equalsIgnoreCase("BASE"))
	            searchscope = SearchControls.OBJECT_SCOPE;
	        else if (scope.equalsIgnoreCase("ONELEVEL"))
	            searchscope = SearchControls.ONELEVEL_SCOPE;
	    }
	    else
	        searchscope = SearchControls.SUBTREE_SCOPE;

	    // Revalidate the query name attribute now.
	    if (!isValidName(query_name))
	    {
	        throw new InvalidTagAttributeException("CFLDAP", "name", query_name);
	    }
	    try
	    {
	        SearchControls ctls = new SearchControls(); // create SearchControls indtance
	        ctls.setReturningObjFlag(true);
	        ctls.setSearchScope(searchscope); // specify the search scope

	        // if "attributs" specifies all (*) the attributes, then return
	        // all attributes
	        if (!attributes.equals("*"))
	        {
	            // Requested attributes are split on commas and trimmed, so "cn, mail" asks for cn
	            // and mail.
	            ctls.setReturningAttributes(split(attributes, ","));
	        }
	        /*
	         * By default there's no limit on the number of rows returned. We must set countlimit only if we have
	         * maxrows. This is because 0 means no countlimit in context method search().
	         */
	        if (maxrows != -1)
	        {
	            // Example: startrow 1 and maxrows 10 give a count limit of 12 entries.
	            ctls.setCountLimit(startrow + maxrows + 1);
	        }
	        if (timeout != 0)
	        {
	            // The search time limit reuses the JNDI timeout in milliseconds; 0 leaves the
	            // search without a time limit.
	            ctls.setTimeLimit(timeout);
	        }
	        // starts to handle sort in ldap query
	        NamingEnumeration results;

	        if (!isEmpty(sort))
	        {
	            String sortattribs[] = split(sort, ",");

	            SortKey[] sk = new SortKey[sortattribs.length];
	            if (!isEmpty(sortcontrol))
	            {
	                String sortcontrols[] = split(sortcontrol, ",");
	                checkTimeout();
	                int length = sortcontrols.length;

	                // Example: "ASC,NOCASE" is accepted, while "ASC,DESC,NOCASE" is rejected as an
	                // invalid sortcontrol.
	                if (length > 2)
	                {
	                    throw new InvalidTagAttributeException("CFLDAP", "sortcontrol", sortcontrol);
	                }
	                for (int j = 0; j < length; j++)
	                {
	                    // The last ASC or DESC wins and applies to every key; NOCASE sets the
	                    // matching rule to null; any other word throws LdapSortException.
	                    if (sortcontrols[j].equalsIgnoreCase("ASC"))
	                        sortOrder = true;
	                    else if (sortcontrols[j].equalsIgnoreCase("DESC"))
	                        sortOrder = false;
	                    else if (!sortcontrols[j].equalsIgnoreCase("NOCASE"))
	                        throw new LdapSortException(sort);
	                    else
	                        sortCase = null;
	                }

	                for (int m = 0; m < sortattribs.length; m++)
	                {
	                    String sa = sortattribs[m];
	                    // "dn" is sorted under the column name NAME. Text after the first space is
	                    // dropped, so "cn desc" becomes "cn" with its order taken from
	                    // sortcontrol, not from the suffix.
	                    if (sa.equalsIgnoreCase("dn"))
	                        sa = "NAME";

	                    int sp = sa.indexOf(" ");
	                    if (sp > 0)
	                        sa = sa.substring(0, sp);

	                    sk[m] = new SortKey(sa, sortOrder, sortCase);

	                }
	            }
	            else
	            // Default sort order
	            {
	                checkTimeout(); // check timeout for cftimeout attribute
	                
	                for (int i = 0; i < sortattribs.length; i++)
	                {
	                    String sortattr = sortattribs[i];
	                    int slen = sortattr.length();
	                    // Without sortcontrol, each key carries its own order. "sn DESC" becomes
	                    // "sn" descending, "givenname" stays ascending, and "dn desc" becomes
	                    // "NAME" descending. A bare "ASC" is too short to count as a suffix and is
	                    // kept as the name.
	                    if ((slen > 4)
	                            && ((sortattr.substring(sortattr.length() - 4, sortattr.length()))
	                                    .equalsIgnoreCase("DESC")))
	                    {
	                        sortOrder = false;
	                        sortattr = (sortattr.substring(0, sortattr.length() - 4)).trim();
	                    }
	                    else if ((slen > 3)
	                            && ((sortattr.substring(sortattr.length() - 3, sortattr.length()))
	                                    .equalsIgnoreCase("ASC")))
	                    {
	                        sortOrder = true;
	                        sortattr = (sortattr.substring(0, sortattr.length() - 3)).trim();
	                    }
	                    else
	                    {
	                        sortOrder = true;
	                        sortattr = sortattr.trim();
	                    }
	                    if ((sortattr.trim()).equalsIgnoreCase("dn"))
	                        sortattr = "NAME";
	                    sortattribs[i] = sortattr;
	                    sk[i] = new SortKey(sortattr, sortOrder, sortCase);
	                }
	            }

	            boolean moreReferrals = false;

	            try
	            {
	                // The sort control is marked critical, so the server must apply it or fail the
	                // search. It stays among the context's request controls for the search below.
	                Control[] ctxCtls = { new SortControl(sk, Control.CRITICAL) };
	                ctx.setRequestControls(ctxCtls);
	                moreReferrals = true;
	            }
	            catch (IOException e)
	            {
	                LdapSortException e1 = new LdapSortException(sort);
	                logException(e1);
	                throw e1;
	            }

	            while (moreReferrals)
	            {
	                try
	                {
	                    results = ctx.search(start, filter, ctls);
	                    ctls = null;

	                    // With all attributes requested, the table uses NAME and VALUE columns;
	                    // otherwise the requested attribute names become the columns.
	                    String columns[] = { "NAME", "VALUE" };
	                    if (!attributes.equals("*"))
	                    {
	                        columns = split(attributes, ",");
	                    }
	                    checkTimeout(); // check for cftimeout
	                    // take results pojo instance nd set attribute to that
	                    LdapResultTable table = new LdapResultTable();

	                    // populate applies startrow, maxrows and the value separator; the finished
	                    // table replaces any page attribute already stored under query_name.
	                    table.populate(results, columns, maxrows, startrow, start, separator);
	                    pageContext.setAttribute(query_name, table);
	                    moreReferrals = false;

	                }
	                catch (ReferralException e)
	                { // continue by following the referral
	                    logException(e);
	                    if (moreReferrals)
	                    {
	                        // Before the referral context is obtained, the current context's
	                        // credentials are replaced with anonymous ones. The loop then repeats
	                        // the search against the referred context.
	                        ctx.addToEnvironment(Context.SECURITY_PRINCIPAL, "anonymous");
	                        ctx.addToEnvironment(Context.SECURITY_CREDENTIALS, "");
	                        ctx = (LdapContext) e.getReferralContext();
	                    }
	                }
	            }
	        } /* Default no sort attribute. Handle search by using time limit */
	        else
	        {
	            checkTimeout(); // for cftimeout

	            boolean moreReferrals = true;

	            while (moreReferrals)
	            {
	                try
	                {
	                    results = ctx.search(start, filter, ctls);
	                    String columns[] = { "NAME", "VALUE" };
	                    if (!attributes.equals("*"))
	                    {
	                        columns = split(attributes, ",");
	                    }

	                    checkTimeout(); // check for cftimeout
	                    // take results pojo instance and set attribute to that
	                    LdapResultTable table = new LdapResultTable();
	                    table.populate(results, columns, maxrows, startrow, start, separator);
	                    pageContext.setAttribute(query_name, table);
	                    moreReferrals = false;

	                }
	                catch (ReferralException e)
	                { // continue by following the referral
	                    logException(e);
	                    if (moreReferrals)
	                    {
	                        ctx.addToEnvironment(Context.SECURITY_PRINCIPAL, "anonymous");
	                        ctx.addToEnvironment(Context.SECURITY_CREDENTIALS, "");
	                        ctx = (LdapContext) e.getReferralContext();
	                    }
	                }
	            }
	        }
	    }
	    catch (InvalidSearchControlsException e0)
	    {
	        // Invalid search controls are reported against the filter attribute, the same as an
	        // invalid filter.
	        InvalidTagAttributeException e1 = new InvalidTagAttributeException("CFLDAP", "filter", filter);
	        logException(e1);
	        throw e1;
	    }
	    catch (InvalidSearchFilterException e)
	    {
	        InvalidTagAttributeException e1 = new InvalidTagAttributeException("CFLDAP", "filter", filter);
	        logException(e1);
	        throw e1;
	    }
	    catch (OperationNotSupportedException e)
	    {
	        LdapTagException e1 = new LdapTagException("sort :" + e.getMessage());
	        logException(e1);
	        throw e1;
	    }
	    catch (CommunicationException e0)
	    {
	        // A communication failure is reported as a bad client certificate when client
	        // authentication was requested, and otherwise as an unknown host.
	        if (this.clientauth)
	        {
	            InvalidClntCertException e1 = new InvalidClntCertException();
	            logException(e1);
	            throw e1;
	        }
	        UnknownHostException e1 = new UnknownHostException(e0.getMessage());
	        logException(e1);
	        throw e1;
	    }
	    catch (PartialResultException e)
	    {
	    	logException(e);
	        // A partial result is reported as invalid credentials; here the original exception is
	        // logged rather than the translated one.
	        throw new InvalidCredentialsException(e.getMessage());
	       
	    }
	    catch (AuthenticationException e0)
	    {
	        InvalidCredentialsException e1 = new InvalidCredentialsException(e0.getMessage());
	        logException(e1);
	        throw e1;
	    }
	}

	private static void logException(Exception e)
	{
		// Logs the message with the stack trace. The method is static so the static nested
		// verifier can call it too.
		CFLogs.LDAP_LOG.error(e.getMessage(), e);
	}

	/**
	 * This is the implementation of the add operation.
	 */
	public void do_ActionAdd(LdapContext ctx) throws JspException, NamingException
	{
	    try
	    {
	        // Example with the default delimiter and separator: "cn=a1;objectclass=top,person"
	        // yields cn with [a1] and objectclass with [top, person].
	        String[] attrs = split(attributes, delimiter);
	        int attrs_len = attrs.length;

	        Attributes attrib = new BasicAttributes();

	        for (int i = 0; i < attrs_len; i++)
	        {
	            String attr = attrs[i];
	            // get the type of attribute like CN, OU etc
	            String attrtype = getAttrValueType(attr);
	            // get the attribute value(s)
	            String[] attrvals = getAttrValues(attr);

	            Attribute ba = new BasicAttribute(attrtype);
	            for (int j = 0; j < attrvals.length; j++)
	            {
	                checkTimeout();
	                ba.add(attrvals[j]);
	            }
	            // BasicAttributes.put replaces any earlier attribute with the same id, so when a
	            // type appears twice only its last spec is kept.
	            attrib.put(ba);
	        }
	        // Creates the entry at dn with all collected attributes in a single call.
	        ctx.createSubcontext(dn, attrib);
	    }
	    catch (NameAlreadyBoundException e)
	    {
	        LdapDuplicateDNException e1 = new LdapDuplicateDNException(dn);
	        // The original exception is logged, and the tag exception naming the DN is thrown.
	        logException(e);
	        throw e1;
	    }
	    catch (InvalidAttributesException e0)
	    {
	        InvalidTagAttributeException e1 = new InvalidTagAttributeException("CFLDAP", "attributes", attributes);
	        logException(e1);
	        throw e1;
	    }
	}

	/**
	 * This is the implementation of the modify operation. It follows the following syntax.
	 * <code>
	 * attributes="type1=value11,value12,value13;type2=value21;......"
	 * </code> Attributes are separated by the delimiter and the values of an attribute by the separator.
	 */
	public void do_ActionModify(LdapContext ctx) throws JspException, NamingException
	{
	    try
	    {
	        String[] attrs = split(attributes, delimiter);
	        int attrs_len = attrs.length;

	        // One item is needed per value, or one for a spec without a value. Example:
	        // "mail=a,b;title=" needs 3 items.
	        int count = 0;
	        for (int i = 0; i < attrs_len; i++)
	        {
	            if (getAttrValues(attrs[i]) == null)
	            {
	                count++;
	            }
	            else
	            {
	                for (int j = 0; j < getAttrValues(attrs[i]).length; j++)
	                {
	                    count++;
	                }
	            }
	        }

	        // Array of modification Items
	        ModificationItem[] mods = new ModificationItem[count];

	        int k = 0;
	        for (int i = 0; i < attrs_len; i++)
	        {
	            String attr = attrs[i];

	            // REPLACE uses the first value to replace the attribute and adds the remaining
	            // ones, so "mail=a,b" becomes REPLACE mail=a followed by ADD mail=b. A value-less
	            // spec replaces the attribute with no values.
	            if (isEmpty(modifytype) || modifytype.equalsIgnoreCase("REPLACE"))
	            {
	                // get the type of attribute like CN, OU etc
	                String attrtype = getAttrValueType(attr);

	                // get the attribute value(s)
	                String[] attrvals = getAttrValues(attr);

	                // Make a new attribute.
	                checkTimeout();
	                Attribute mod;
	                if (attrvals == null)
	                    mod = new BasicAttribute(attrtype);
	                else
	                    mod = new BasicAttribute(attrtype, attrvals[0]);

	                // Make Modification Item
	                mods[k] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, mod);
	                k++;

	                if (attrvals != null && attrvals.length > 1)
	                    for (int j = 1; j < attrvals.length; j++)
	                    {
	                        checkTimeout();

	                        mod = new BasicAttribute(attrtype, attrvals[j]);

	                        // Make Modification Item
	                        mods[k] = new ModificationItem(DirContext.ADD_ATTRIBUTE, mod);
	                        k++;
	                    }
	            }
	            else if (modifytype.equalsIgnoreCase("ADD"))
	            {
	                // get the type of attribute like CN, OU etc
	                String attrtype = getAttrValueType(attr);

	                // get the attribute value(s)
	                String[] attrvals = getAttrValues(attr);

	                // get the value set for attribute)
	                for (int j = 0; j < attrvals.length; j++)
	                {
	                    checkTimeout();
	                    Attribute mod = new BasicAttribute(attrtype, attrvals[j]);

	                    // Make Modificatione Item
	                    mods[k] = new ModificationItem(DirContext.ADD_ATTRIBUTE, mod);
	                    k++;
	                }
	            }
	            else if (modifytype.equalsIgnoreCase("DELETE"))
	            {
	                // get the type of attribute like CN, OU etc
	                String attrtype = getAttrValueType(attr);
	                // get the attribute value(s)
	                String[] attrvals = getAttrValues(attr);

	                // An item without a value (ex. CN=) removes all values of that attribute
	                if (attrvals == null)
	                {
	                    mods[k] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute(attrtype));
	                    k++;
	                }
	                else
	                // Delete the given values
	                for (int j = 0; j < attrvals.length; j++)
	                {
	                    checkTimeout();
	                    // Make a new attribute. If delete without the value
	                    // then delete all values for that attribute
	                    Attribute mod;
	                    // A spec without "=" has a null type and its whole text as the value. For
	                    // example, "mail" becomes an attribute id "mail" with no values, which
	                    // removes every value of mail.
	                    if (attrtype != null)
	                        mod = new BasicAttribute(attrtype, attrvals[j]);
	                    else
	                        mod = new BasicAttribute(attrvals[j]);

	                    // Make Modification Item
	                    mods[k] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, mod);
	                    k++;
	                }
	            }
	            else
	            {
	                // An unknown modifytype throws while items are still being built, so no
	                // modification reaches the server.
	                throw new InvalidTagAttributeException("CFLDAP", "modifytype", modifytype);
	            }
	        }
	        // Do the operation
	        ctx.modifyAttributes(dn, mods);
	    }
	    catch (AttributeModificationException e)
	    {
	        LdapTagException e1 = new LdapTagException("modify :" + e.getMessage());
	        logException(e1);
	        throw e1;
	    }
	}

	/**
	 * This is the implementation of the modifyDN operation.
	 */
	public void do_ActionModifyDN(LdapContext ctx) throws JspException, NamingException
	{
	    // Rename the entry
	    try
	    {
	        checkTimeout(); // check for cftimeout 
	        // attributes holds the new name here; an entry already at that name is reported as a
	        // duplicate DN.
	        ctx.rename(dn, attributes);
	    }
	    catch (NameAlreadyBoundException e)
	    {
	        LdapDuplicateDNException e1 = new LdapDuplicateDNException(dn);
	        logException(e1);
	        throw e1;
	    }
	}

	public void do_ActionDelete(LdapContext ctx) throws JspException, NamingException
	{
	    // Try deleting the entry named by dn
	    try
	    {
	        checkTimeout(); // check for cftimeout

	        // Removes the entry at dn; a name the server cannot find is reported as an invalid DN.
	        ctx.destroySubcontext(dn);

	    }
	    catch (NameNotFoundException e)
	    {
	        LdapInvalidDNException e1 = new LdapInvalidDNException(dn);
	        logException(e1);
	        throw e1;
	    }
	}

	// //////////////////////////////////////////////////////////////////////
	// Utility methods

	//	 get attribute type from each attribute
	public String getAttrValueType(String attribute)
	{ 
	    // Returns the trimmed text before the first "=", so "cn = a1" gives "cn"; a spec without
	    // "=" gives null.
	    if (attribute.indexOf(ATTRIBUTE_ASSIGNMENT_OPERATOR)!=-1)
	    {
	    String type = attribute.substring(0, attribute
	            .indexOf(ATTRIBUTE_ASSIGNMENT_OPERATOR));
	    return type.trim();
	    }
	    else
	     return null;
	}

	//	get attribute name values from each attribute.
	public String[] getAttrValues(String attribute)
	{
	    // Takes the text after the first "="; without "=", indexOf returns -1, so the whole string
	    // becomes the value.
	    String value = attribute.substring(
	            attribute.indexOf(ATTRIBUTE_ASSIGNMENT_OPERATOR) + 1, attribute
	                    .length());
	    // Attribute has no value (ex. CN=), so return null
	    if (value.length() <= 0)
	    {
	        return null;
	    }
	    // StringTokenizer treats each character of a custom separator as its own delimiter; the
	    // default ", " is narrowed to "," so that values keep their inner spaces.
	    return split(value,(separator.equals(DEF_SEPARATOR))? "," : separator);
	}

	protected String[] split(String line, String sep)
	{
	    if (sep == null)
	        sep = ",";
	    // Empty tokens are dropped and the rest trimmed: "a, b,,c" gives [a, b, c], and an empty
	    // line gives an empty array. A null separator falls back to ",".
	    StringTokenizer st = new StringTokenizer(line, sep, false);
	    int number = st.countTokens();
	    ArrayList list = new ArrayList(number);
	    for (int i = 0; i < number; ++i)
	        list.add(i, st.nextToken().trim());
	    return (String[]) list.toArray(new String[0]);
	}
	
	/**
     *  Throws RequestTimedOutException when the current request has timed out.
     *  It is to be called before any stage where timeout can occur.
     */
    public void checkTimeout() throws RequestTimedOutException { 
        if (RequestMonitor.isRequestTimedOut())
            throw new RequestTimedOutException(tagNameFromClass());
    }

	/**
	 * Most tag exceptions are inner classes needing an enclosing tag instance, so they are created
	 * from instance methods; each stores the value it reports.
	 */
	public class LdapTagAttributeException extends ApplicationException
	{
		private static final long serialVersionUID = 1L;
		private String attr;

	    public LdapTagAttributeException(String attr)
	    {
	        this.attr = attr;
	    }

	    public String getAttr()
	    {
	        return attr;
	    }
	};

	public class LdapSortException extends ApplicationException
	{
		private static final long serialVersionUID = 1L;
		private String sort;

	    public LdapSortException(String sort)
	    {
	        this.sort = sort;
	    }

	    public String getSort()
	    {
	        return sort;
	    }
	};

	public class LdapDuplicateDNException extends ApplicationException
	{
		private static final long serialVersionUID = 1L;
		private String dn;

	    public LdapDuplicateDNException(String dn)
	    {
	        this.dn = dn;
	    }

	    public String getDn()
	    {
	        return dn;
	    }
	};

	public class LdapInvalidDNException extends ApplicationException
	{
		private static final long serialVersionUID = 1L;
		private String dn;

	    public LdapInvalidDNException(String dn)
	    {
	        this.dn = dn;
	    }

	    public String getDn()
	    {
	        return dn;
	    }
	};

	/**
	 * Inside this class, the bare name UnknownHostException means this inner class, which is why
	 * getContextObj spells out java.net.UnknownHostException in full.
	 */
	public class UnknownHostException extends ApplicationException
	{
			
		private static final long serialVersionUID = 1L;
		public String msg;

	    public UnknownHostException()
	    {
	    }

	    public UnknownHostException(String msg)
	    {
	        this.msg = msg;
	    }
	};

	public class InvalidClntCertException extends ApplicationException
	{
		private static final long serialVersionUID = 1L;
	};

	public class InvalidCredentialsException extends ApplicationException
	{
		private static final long serialVersionUID = 1L;
		public String msg;

	    public InvalidCredentialsException()
	    {
	    }

	    public InvalidCredentialsException(String msg)
	    {
	        this.msg = msg;
	    }
	};
	
	public class SSLProviderNotFoundException extends ApplicationException
	{
		
		private static final long serialVersionUID = 1L;
	}
	
	public static class LdapBadCertificateException extends ApplicationException
	{
		
		private static final long serialVersionUID = 1L;
		/**
		 * Empty unless the constructor that takes an exception stores that exception's toString()
		 * here.
		 */
		public String err = "";
		
		public LdapBadCertificateException()
		{}
		
		public LdapBadCertificateException(Exception e) 
		{
			err = e.toString();
		}
	    
	};
	
	/**
	 * Static, so it can be thrown from the setter without reference to another object; it carries
	 * the keystore path that was not found.
	 */
	public static class KeyStoreNotFoundException extends ApplicationException
	{		
		private static final long serialVersionUID = 1L;
		public String filename;
		    
	    public KeyStoreNotFoundException(String filename)
	    {
	    	this.filename = filename;         
	    }
	    
	};

	/**
	 * Holder for the keystore path and password of the current thread. doStartTag sets it before
	 * connecting, and closeConnections and the finally block clear it.
	 */
	public static class LdapThreadLocal
	{
		private static final ThreadLocal<LdapThreadLocal> certThreadLocal = new ThreadLocal<LdapThreadLocal>();
		
		private String keystorePath;
		private String keystorePassword;
		
		public String getKeystorePath() {
			return keystorePath;
		}

		public void setKeystorePath(String keystorePath) {
			this.keystorePath = keystorePath;
		}

		public String getKeystorePassword() {
			return keystorePassword;
		}

		public void setKeystorePassword(String keystorePassword) {
			this.keystorePassword = keystorePassword;
		}
		
		public static void set(LdapThreadLocal certs)
		{
			certThreadLocal.set(certs);
		}
		
		public static void clear()
		{
			// remove() deletes the thread's entry outright, so a later get() on this thread
			// returns null.
			certThreadLocal.remove();
		}
		
		public static LdapThreadLocal get()
		{
			return certThreadLocal.get();
		}
	}
	
	/**
	 * Primitive verifier class 
	 */
	static final class SampleVerifier implements HostnameVerifier
	{
		/**
		 * Accepts only when the peer presented at least one certificate and the default HTTPS
		 * hostname verifier accepts the host name; an unverified peer is logged and rejected.
		 */
		public boolean verify(String hostname, SSLSession session)
		{
			boolean matches = false;
			try 
			{
				Certificate[] cert = session.getPeerCertificates();
				matches = cert.length > 0
						&& HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
			} 
			catch (SSLPeerUnverifiedException e)
			{
				logException(e);
				matches = false;
			}
			return matches;
		}
	}	
}
