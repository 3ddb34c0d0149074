package coldfusion.tagext.net;

import coldfusion.runtime.NeoPageContext;
import coldfusion.sql.QueryTable;
import coldfusion.test.TestServer;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.cert.ManageCertificates;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** cfldap against an in-memory directory on loopback: plain, LDAPS, STARTTLS and client-certificate listeners. */
class LdapTagTest {
	private static final String PEOPLE = "ou=people,dc=example,dc=com";
	private static final String PW = "changeit";
	private static InMemoryDirectoryServer ds;
	private static String keystore;
	private static SSLContext previousDefault;
	/**
	 * A page context built with every constructor argument null lets tags run outside a request.
	 * query() reads its results from here by name.
	 */
	private static final NeoPageContext pc = new NeoPageContext(null, null, null, null);

	@BeforeAll
	static void start() throws Exception {
		// The path is kept in a field because the client-certificate tests hand the same file to
		// the tag.
		keystore = Files.createTempDirectory("ldap").resolve("keys.p12").toString();
		// ManageCertificates runs in-process and must return SUCCESS. The IP subject alternative
		// name lets hostname checks pass when clients connect to 127.0.0.1.
		assertEquals(ResultCode.SUCCESS, ManageCertificates.main((InputStream) null, null, null, "generate-self-signed-certificate",
				"--keystore", keystore, "--keystore-password", PW, "--alias", "ldap", "--subject-dn", "CN=127.0.0.1",
				"--subject-alternative-name-ip-address", "127.0.0.1"));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, PW.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PW.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Trust managers from the same keystore let the listeners trust the self-signed
		// certificate, which the cert listener needs in order to accept that certificate from a
		// client.
		tmf.init(ks);
		SSLUtil ssl = new SSLUtil(kmf.getKeyManagers(), tmf.getTrustManagers());
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		cfg.addAdditionalBindCredentials("cn=admin", "secret");
		// Port 0 gives each listener a free port, which is read back later by listener name with
		// getListenPort. The two trailing true arguments on the cert listener request and require
		// a client certificate.
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("plain", lo, 0, ssl.createSSLSocketFactory()),
				InMemoryListenerConfig.createLDAPSConfig("ldaps", lo, 0, ssl.createSSLServerSocketFactory(), null),
				InMemoryListenerConfig.createLDAPConfig("cert", lo, 0, ssl.createSSLSocketFactory(), true, true));
		ds = new InMemoryDirectoryServer(cfg);
		ds.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		ds.add("dn: " + PEOPLE, "objectClass: organizationalUnit", "ou: people");
		// The entries are inserted out of order (carol, alice, dave, bob), so any ordered result
		// in the tests comes from the sort attribute.
		for (String cn : new String[] { "carol", "alice", "dave", "bob" })
			ds.add("dn: cn=" + cn + "," + PEOPLE, "objectClass: inetOrgPerson", "cn: " + cn, "sn: " + cn.toUpperCase(),
					"mail: " + cn + "@example.com");
		// alice gets a second mail value, which queries show as both values joined by a comma and
		// a space.
		ds.modify("dn: cn=alice," + PEOPLE, "changetype: modify", "add: mail", "mail: al@example.com");
		ds.startListening();
		// The client side trusts the generated certificate: the default context and the client-certificate factory.
		System.setProperty("javax.net.ssl.trustStore", keystore);
		System.setProperty("javax.net.ssl.trustStorePassword", PW);
		// The old default is saved for stop(). The new TLS context is built with null managers, so
		// it takes the default trust managers, which read the trustStore properties set just
		// above.
		previousDefault = SSLContext.getDefault();
		SSLContext trusting = SSLContext.getInstance("TLS");
		trusting.init(null, null, null);
		SSLContext.setDefault(trusting);
	}

	@AfterAll
	static void stop() {
		// shutDown(true) closes the listeners and any open client connections.
		ds.shutDown(true);
		SSLContext.setDefault(previousDefault);
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
	}

	/**
	 * Every tag binds as the admin credentials added in start() and filters on inetOrgPerson. The
	 * listener name chooses the port.
	 */
	private static LdapTag tag(String action, String listener) {
		LdapTag t = new LdapTag();
		t.setFilter("(objectClass=inetOrgPerson)");
		t.setPageContext(pc);
		t.setServer("127.0.0.1");
		t.setPort(ds.getListenPort(listener));
		t.setUserName("cn=admin");
		t.setPassword("secret");
		t.setAction(action);
		return t;
	}

	/**
	 * start defaults to the people unit only when the test has not set one, which lets a test aim
	 * a base search at a single entry.
	 */
	private static QueryTable query(LdapTag t, String attributes) throws Exception {
		t.setName("q");
		if (t.getStart() == null)
			t.setStart(PEOPLE);
		t.setAttributes(attributes);
		t.doStartTag();
		return (QueryTable) pc.getAttribute("q");
	}

	/**
	 * Rows are numbered from 1. The values are joined with a bar, for example
	 * dave|carol|bob|alice.
	 */
	private static String column(QueryTable q, String col) {
		StringBuilder sb = new StringBuilder();
		for (int r = 1; r <= q.getRowCount(); r++)
			sb.append(r > 1 ? "|" : "").append(q.getData(r, q.getColumnIndex(col)));
		return sb.toString();
	}

	/**
	 * For actions other than query, dn names the target entry and attributes is a semicolon list
	 * of name=value pairs. A comma inside a value gives several values.
	 */
	private static void run(LdapTag t, String dn, String attributes) throws Exception {
		t.setDn(dn);
		t.setAttributes(attributes);
		t.doStartTag();
	}

	@Test
	void queryWithFilterSortAndRows() throws Exception {
		LdapTag t = tag("query", "plain");
		t.setSort("cn DESC");
		QueryTable q = query(t, "cn,mail,dn");
		// cn DESC sorts descending, so row 4 is alice. In that row, column 3 is its dn and column
		// 2 holds both mail values.
		assertEquals("dave|carol|bob|alice", column(q, "cn"));
		assertEquals("cn=alice," + PEOPLE, q.getData(4, 3));
		assertEquals("alice@example.com, al@example.com", q.getData(4, 2));

		t = tag("query", "plain");
		// A onelevel search sorted by cn gives alice, bob, carol, dave. startrow 2 with maxrows 2
		// keeps bob and carol.
		t.setScope("onelevel");
		t.setSort("cn");
		t.setStartrow(2);
		t.setMaxrows(2);
		assertEquals("bob|carol", column(query(t, "cn"), "cn"));

		t = tag("query", "plain");
		// Each sn is the uppercased cn, so sn desc alone fixes the order and the cn key never
		// breaks a tie.
		t.setSort("sn desc,cn");
		assertEquals("dave|carol|bob|alice", column(query(t, "cn"), "cn"));
	}

	@Test
	void allAttributesGiveNameValueRows() throws Exception {
		LdapTag t = tag("query", "plain");
		t.setStart("cn=bob," + PEOPLE);
		t.setScope("base");
		// With * and base scope the result has one row per attribute value, in NAME and VALUE
		// columns, starting with dn.
		QueryTable q = query(t, "*");
		assertEquals("NAME,VALUE", String.join(",", q.getColumns()));
		String rows = column(q, "NAME") + " / " + column(q, "VALUE");
		assertTrue(rows.startsWith("dn|") && rows.contains("cn=bob," + PEOPLE + "|") && rows.contains("BOB"), rows);
	}

	@Test
	void addFromAPage() throws Exception {
		TestServer server = TestServer.shared();
		server.page("ldapadd.cfm", "<cfldap action=\"add\" server=\"127.0.0.1\" port=\"" + ds.getListenPort("plain")
				+ "\" username=\"cn=admin\" password=\"secret\" dn=\"cn=erin," + PEOPLE
				+ "\" attributes=\"objectClass=inetOrgPerson;cn=erin;sn=E;mail=e1@x.org,e2@x.org\">added");
		TestServer.Response r = server.get("/ldapadd.cfm");
		assertEquals(200, r.status, r.body);
		// The comma in the mail value yields two values. The entry is deleted afterwards so other
		// tests still see four people.
		assertEquals(2, ds.getEntry("cn=erin," + PEOPLE).getAttributeValues("mail").length);
		run(tag("delete", "plain"), "cn=erin," + PEOPLE, null);
	}

	@Test
	void modifyRenameAndDelete() throws Exception {
		String dn = "cn=fred," + PEOPLE;
		run(tag("add", "plain"), dn, "objectClass=inetOrgPerson;cn=fred;sn=F;mail=f1@x.org");
		// A modify without modifytype replaces values: sn becomes Fox and mail becomes m1 and m2.
		// Then add appends m3 and delete removes m1, which leaves m2, m3.
		run(tag("modify", "plain"), dn, "sn=Fox;mail=m1@x.org,m2@x.org");
		LdapTag t = tag("modify", "plain");
		t.setModifytype("add");
		run(t, dn, "mail=m3@x.org");
		t = tag("modify", "plain");
		t.setModifytype("delete");
		run(t, dn, "mail=m1@x.org");
		t = tag("query", "plain");
		t.setFilter("(cn=fred)");
		QueryTable q = query(t, "sn,mail");
		assertEquals("Fox / m2@x.org, m3@x.org", column(q, "sn") + " / " + column(q, "mail"));
		t = tag("modify", "plain");
		t.setModifytype("delete");
		// A delete with an empty value removes the whole mail attribute.
		run(t, dn, "mail=");
		assertNull(ds.getEntry(dn).getAttribute("mail"));

		// modifyDN takes the new RDN in attributes. The entry keeps its parent and its sn, and the
		// old dn no longer exists.
		run(tag("modifyDN", "plain"), dn, "cn=frank");
		Entry renamed = ds.getEntry("cn=frank," + PEOPLE);
		assertEquals("Fox", renamed.getAttributeValue("sn"));
		assertNull(ds.getEntry(dn));
		run(tag("delete", "plain"), "cn=frank," + PEOPLE, null);
		assertNull(ds.getEntry("cn=frank," + PEOPLE));
	}

	@Test
	void queryOverLdapsStartTlsAndClientCertificate() throws Exception {
		LdapTag t = tag("query", "ldaps");
		// CFSSL_BASIC on the ldaps port uses TLS from the first byte. useTLS on the plain port
		// upgrades the connection with StartTLS.
		t.setSecure("CFSSL_BASIC");
		assertEquals(4, query(t, "cn").getRowCount());
		t = tag("query", "plain");
		t.setUseTLS(true);
		assertEquals(4, query(t, "cn").getRowCount());
		// This listener refuses TLS without a client certificate: the key comes from clientCert.
		t = tag("query", "cert");
		t.setUseTLS(true);
		t.setClientCert(keystore);
		t.setClientCertPassword(PW);
		assertEquals(4, query(t, "cn").getRowCount());
		// The thread-local used for the client certificate is expected to be empty once the tag
		// returns.
		assertNull(LdapTag.LdapThreadLocal.get());
	}

	@Test
	void badCredentialsShowOnTheErrorPage() throws Exception {
		TestServer server = TestServer.shared();
		server.page("ldapbad.cfm", "<cfldap action=\"query\" name=\"q\" server=\"127.0.0.1\" port=\""
				+ ds.getListenPort("plain") + "\" username=\"cn=admin\" password=\"wrong\" start=\"" + PEOPLE
				+ "\" attributes=\"cn\">");
		TestServer.Response r = server.get("/ldapbad.cfm");
		assertEquals(500, r.status);
		// The error text starts with the action name. 49 is the LDAP result code for invalid
		// credentials.
		assertTrue(r.body.contains("query :") && r.body.contains("error code 49"), r.body);
	}

	@Test
	void duplicateBadDnAndUnreachableServer() throws Exception {
		LdapTag dup = tag("add", "plain");
		// The client certificate is set on an add that is meant to fail, so the check below covers
		// clearing the thread-local on the error path.
		dup.setClientCert(keystore);
		dup.setClientCertPassword(PW);
		assertThrows(LdapTag.LdapDuplicateDNException.class, () -> run(dup, "cn=bob," + PEOPLE, "objectClass=inetOrgPerson;cn=bob;sn=B"));
		assertNull(LdapTag.LdapThreadLocal.get());
		assertThrows(LdapTag.LdapInvalidDNException.class,
				() -> run(tag("delete", "plain"), "cn=x,ou=nowhere,dc=example,dc=com", null));
		int closed;
		// Binding and then closing a socket leaves a loopback port with no listener, so the
		// query's connection is refused.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closed = s.getLocalPort();
		}
		LdapTag t = tag("query", "plain");
		t.setPort(closed);
		LdapTagException e = assertThrows(LdapTagException.class, () -> query(t, "cn"));
		assertTrue(e.getMessage().startsWith("query :"), e.getMessage());
	}
}
