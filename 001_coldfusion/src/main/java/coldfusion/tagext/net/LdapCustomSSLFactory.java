/*
 * Supplies cfldap's socket factory. getDefault reads this thread's LdapTag settings and, when they
 * are present, builds a new TLS context from the keystore on every call. The resulting socket
 * factory is wrapped, and each cipher-suite and socket method passes straight through to it.
 */
package coldfusion.tagext.net;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * The socket factory of cfldap's client-certificate connections: its key manager presents the key in the
 * keystore that LdapTag put in LdapTag.LdapThreadLocal for this thread. JNDI loads it by name and calls
 * getDefault() on the connecting thread. Without a keystore there it is the JVM's default SSL socket factory.
 */
public class LdapCustomSSLFactory extends SSLSocketFactory
{
	private final SSLSocketFactory factory;

	/**
	 * The constructor is private, so instances come only from getDefault, each wrapping a factory
	 * from a freshly initialised context.
	 */
	private LdapCustomSSLFactory(SSLSocketFactory factory)
	{
		this.factory = factory;
	}

	public static SSLSocketFactory getDefault()
	{
		LdapTag.LdapThreadLocal certs = LdapTag.LdapThreadLocal.get();
		// No thread settings means no client certificate, so plain default SSL sockets are used.
		if (certs == null)
			return (SSLSocketFactory) SSLSocketFactory.getDefault();
		// The one password opens both the keystore file and the keys in it.
		char[] password = certs.getKeystorePassword() == null ? null : certs.getKeystorePassword().toCharArray();
		try (InputStream in = new FileInputStream(certs.getKeystorePath()))
		{
			KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
			keystore.load(in, password);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keystore, password);
			SSLContext context = SSLContext.getInstance("TLS");
			// Null trust managers and a null random source make the context use the default trust
			// managers and randomness.
			context.init(kmf.getKeyManagers(), null, null);
			return new LdapCustomSSLFactory(context.getSocketFactory());
		}
		catch (IOException | GeneralSecurityException e)
		{
			// Any failure reading the file, loading the store or building the context surfaces as
			// a bad-certificate error that carries the cause.
			throw new LdapTag.LdapBadCertificateException(e);
		}
	}

	public String[] getDefaultCipherSuites()
	{
		return factory.getDefaultCipherSuites();
	}

	public String[] getSupportedCipherSuites()
	{
		return factory.getSupportedCipherSuites();
	}

	public Socket createSocket() throws IOException
	{
		return factory.createSocket();
	}

	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
	{
		return factory.createSocket(s, host, port, autoClose);
	}

	public Socket createSocket(String host, int port) throws IOException
	{
		return factory.createSocket(host, port);
	}

	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
	{
		return factory.createSocket(host, port, localHost, localPort);
	}

	public Socket createSocket(InetAddress host, int port) throws IOException
	{
		return factory.createSocket(host, port);
	}

	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
	{
		return factory.createSocket(address, port, localAddress, localPort);
	}
}
