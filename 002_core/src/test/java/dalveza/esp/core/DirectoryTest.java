/*
 * Tests directory identity services through the system, entity and admin facades, against an
 * in-memory LDAP directory loaded from an LDIF file; one test also signs in through Kerberos
 * against an embedded KDC. Each test starts on an emptied database and a new directory, which
 * tearDown shuts down. The helpers register a service that binds as cn=admin and map people of
 * ou=design and ou=sales to two workgroups. They then synchronize, so the matching directory
 * people become users. A sign-in is tested by making a count query with the credentials; a refusal
 * is expected as InvalidCredentialsException.
 */
package dalveza.esp.core;

import static dalveza.esp.core.CoreTestSupport.admin;
import static dalveza.esp.core.CoreTestSupport.creds;
import static dalveza.esp.core.CoreTestSupport.lookup;

import dalveza.esp.core.db.persistor.SchemaContents;
import dalveza.esp.core.ejb.AdminFacadeIF;
import dalveza.esp.core.ejb.EntityFacadeIF;
import dalveza.esp.core.ejb.SystemFacadeIF;
import dalveza.esp.core.identity.IdentityConstants;
import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.core.identity.IdentityServiceQueryResult;
import dalveza.esp.db.Query;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.exception.InvalidCredentialsException;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import junit.framework.TestCase;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

/** Directory services against an in-memory directory (and a Kerberos KDC), through the beans. */
public class DirectoryTest extends TestCase {
	private static final String BASE = "dc=example,dc=com";
	private static final String ANN = "uid=ann,ou=design," + BASE;

	private InMemoryDirectoryServer directory;
	private SystemFacadeIF system;
	private EntityFacadeIF entities;

	protected void setUp() throws Exception {
		CoreTestSupport.freshDatastore();
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
		// A null schema turns off schema checking, so the LDIF entries are accepted without schema
		// definitions for their attributes.
		config.setSchema(null);
		// This extra bind account is what service() gives the identity service as its bind DN and
		// password.
		config.addAdditionalBindCredentials("cn=admin", "secret");
		directory = new InMemoryDirectoryServer(config);
		// The path is relative to the working directory; true clears existing entries before the
		// import.
		directory.importFromLDIF(true, "../../../stubs/ldap/directory.ldif");
		// The listen port is read back with getListenPort in service() to build the service URL.
		directory.startListening();
		system = lookup("SystemFacade");
		entities = lookup("EntityFacade");
	}

	protected void tearDown() {
		directory.shutDown(true);
	}

	/**
	 * Appends any extra settings, as name/value pairs, after the connection settings. Returns the
	 * stored description, whose guid the mappings refer to.
	 */
	private IdentityServiceDescription service(String... settings) throws Exception {
		IdentityServiceDescription service = new IdentityServiceDescription();
		service.addAttribute(new Attribute(IdentityServiceDescription.URL, "ldap://127.0.0.1:" + directory.getListenPort()));
		service.addAttribute(new Attribute(IdentityServiceDescription.BASE_DN, BASE));
		service.addAttribute(new Attribute(IdentityServiceDescription.BIND_DN, "cn=admin"));
		service.addAttribute(new Attribute(IdentityServiceDescription.BIND_PASSWORD, "secret"));
		for (int i = 0; i < settings.length; i += 2) {
			service.addAttribute(new Attribute(settings[i], settings[i + 1]));
		}
		return system.createIdentityService(admin(), service);
	}

	/** A service with two mappings (design, sales), synchronized. */
	private IdentityServiceDescription imported(String... settings) throws Exception {
		IdentityServiceDescription service = service(settings);
		IdentityMapping[] mappings = system.createIdentityMappings(admin(), new IdentityMapping[] {
				new IdentityMapping(service.getGuid(), "(&(objectClass=inetOrgPerson)(ou=design))", "Designers"),
				new IdentityMapping(service.getGuid(), "(&(objectClass=inetOrgPerson)(ou=sales))", "Sales") });
		// Synchronizing both mappings turns the matching directory people into users.
		system.synchronizeIdentityMappings(admin(), new String[] { mappings[0].getGuid(), mappings[1].getGuid() }, null);
		return service;
	}

	private Entity user(String name) throws Exception {
		// Returns the first user with that short name, or null when there is none.
		Entity[] found = entities.queryForEntities(admin(), new Query("esp.user").eq("esp.user.shortname", name).toQueryTerm(), null, null);
		return found.length == 0 ? null : found[0];
	}

	/**
	 * With a null password no password hash is set, so the directory password is the only secret
	 * in these credentials, sent as given.
	 */
	private static Credentials directoryCreds(String user, String password) {
		Credentials c = creds(user, null);
		c.setValueForKey("credentials.esp.directory-password", password);
		return c;
	}

	private void signIn(Credentials c) throws Exception {
		// A count query on the term "x" serves only to make the facade check the credentials.
		entities.queryForCount(c, new QueryTerm("x"), null);
	}

	private void assertRefused(Credentials c) throws Exception {
		try {
			signIn(c);
			fail("refused");
		} catch (InvalidCredentialsException expected) {
		}
	}

	public void testServicesAndMappings() throws Exception {
		IdentityServiceDescription service = service();
		assertEquals(1, system.getIdentityServiceDescription(admin()).length);
		service.setAttribute(IdentityServiceDescription.LDAP_BIND_REQUIRED, "true");
		system.updateIdentityService(admin(), service);
		assertTrue(system.getIdentityServiceDescription(admin())[0].isLDAPBindRequired());

		IdentityMapping[] mappings = system.createIdentityMappings(admin(), new IdentityMapping[] {
				new IdentityMapping(service.getGuid(), "(uid=ann)", "A"), new IdentityMapping(service.getGuid(), "(uid=bob)", "B") });
		mappings[1].setAttribute(IdentityMapping.WORKGROUP, "C");
		system.updateIdentityMapping(admin(), mappings[1]);
		IdentityMapping[] stored = system.getIdentityMappingsForService(admin(), service.getGuid());
		assertEquals(2, stored.length);
		// The stored mappings come back in no fixed order, so either of them may hold the changed
		// workgroup.
		assertTrue("C".equals(stored[0].getWorkgroup()) || "C".equals(stored[1].getWorkgroup()));
		system.deleteIdentityMappings(admin(), new String[] { mappings[0].getGuid() });
		assertEquals(1, system.getIdentityMappingsForService(admin(), service.getGuid()).length);

		system.deleteIdentityService(admin(), service.getGuid());
		assertEquals(0, system.getIdentityServiceDescription(admin()).length);
		// Deleting the service is expected to remove its remaining mapping as well.
		assertEquals(0, entities.queryForCount(admin(), new QueryTerm(IdentityMapping.DEFNAME), null).longValue());
	}

	public void testQueryIdentityService() throws Exception {
		IdentityServiceQueryResult result = system.queryIdentityService(admin(), service(), new Attribute[] { new Attribute("uid", "ann") },
				new String[] { "cn" });
		assertEquals(1, result.getEntries().length);
		Entity ann = result.getEntries()[0];
		// The entry's guid is its DN, and only the requested cn attribute comes back.
		assertEquals(ANN, ann.getGuid());
		assertEquals(1, ann.getAttributes().length);
		assertEquals("Ann Archer", ann.getAttributeValueString("cn"));
		// A "*" value is expected to find no entry, so query values are not treated as wildcards
		// here.
		assertEquals(0, system.queryIdentityService(admin(), service(), new Attribute[] { new Attribute("uid", "*") }, null).getEntries().length);
	}

	public void testSynchronizeAndChanges() throws Exception {
		IdentityServiceDescription service = imported();
		Entity[] workgroups = system.updateWorkgroupsFromMappings(admin(), service);
		assertEquals(2, workgroups.length);
		Entity ann = user("ann");
		assertEquals("Ann Archer", ann.getAttributeValueString("esp.user.longname"));
		assertEquals("true", ann.getAttributeValueString(IdentityConstants.USER_FROMLDAP_ATTR_DEF));
		assertEquals("true", ann.getAttributeValueString(IdentityConstants.USER_USESSSO_ATTR_DEF));
		assertEquals(service.getGuid(), ann.getAttributeValueString(IdentityConstants.USER_IDENTSVCUUID_ATTR_DEF));
		assertEquals(ANN, ann.getAttributeValueString(IdentityConstants.USER_LDAPSOURCEDN_ATTR_DEF));
		assertEquals("ann@EXAMPLE.COM", ann.getAttributeValueString(IdentityConstants.USER_SSOPRINCIPAL_ATTR_DEF));
		// Workgroups come back in no fixed order, so Designers is picked by its name.
		Entity designers = workgroups[0].getAttributeValueString("esp.workgroup.name").equals("Designers") ? workgroups[0] : workgroups[1];
		assertEquals(designers.getGuid(), ann.getAttributeValueString("esp.user.workgroup"));
		// cat must exist as a user but must not belong to Designers.
		assertFalse(designers.getGuid().equals(user("cat").getAttributeValueString("esp.user.workgroup")));

		// Changes ann's name in the directory only; the second synchronization must carry it into
		// the user's long name.
		directory.modify(ANN, new Modification(ModificationType.REPLACE, "cn", "Ann Newname"));
		String[] all = new String[2];
		IdentityMapping[] mappings = system.getIdentityMappingsForService(admin(), service.getGuid());
		for (int i = 0; i < 2; i++) {
			all[i] = mappings[i].getGuid();
		}
		system.synchronizeIdentityMappings(admin(), all, null);
		assertEquals("Ann Newname", user("ann").getAttributeValueString("esp.user.longname"));
		// Four users are expected after the second run, so synchronizing again updates ann in
		// place and does not add users.
		assertEquals(4, entities.queryForCount(admin(), new QueryTerm("esp.user"), null).longValue());

		// A changed directory entry is pushed as an entity whose guid is the DN and whose
		// attributes are uid and cn. It is applied to ann without a full synchronization.
		Entity changed = new Entity("esp.ldap.entry");
		changed.setGuid(ANN);
		changed.addAttribute(new Attribute("uid", "ann"));
		changed.addAttribute(new Attribute("cn", "Ann Changed"));
		system.handleLDAPObjectChanges(admin(), new Entity[] { changed });
		assertEquals("Ann Changed", user("ann").getAttributeValueString("esp.user.longname"));
	}

	public void testALocalUserOfTheSameNameIsNotImported() throws Exception {
		Entity local = new Entity("esp.user");
		local.addAttribute(new Attribute("esp.user.shortname", "Ann"));
		entities.addEntities(Arrays.asList(local), admin());
		system.addAuthIdentities(admin(), new AuthenticationIdentity[] { new AuthenticationIdentity("Ann", SchemaContents.passwordHash("pw")) });
		imported();
		// Finding no "ann" means the import added no second user beside the local "Ann". The local
		// password still signs in under the name "ann".
		assertNull(user("ann"));
		signIn(creds("ann", "pw"));
	}

	public void testLdapBindSignIn() throws Exception {
		imported(IdentityServiceDescription.LDAP_BIND_REQUIRED, "true");
		signIn(directoryCreds("ann", "annpw"));
		assertRefused(directoryCreds("ann", "wrong"));
		// An empty directory password must be refused too, because an LDAP simple bind with an
		// empty password can succeed as an unauthenticated bind.
		assertRefused(directoryCreds("ann", ""));
		// ann's directory password must not sign in as administrator.
		assertRefused(directoryCreds("administrator", "annpw"));
		Credentials passwordOnly = creds("ann", "annpw");
		// When a bind is required, a local password hash alone is not enough.
		assertRefused(passwordOnly);
	}

	public void testKerberosSignIn() throws Exception {
		File dir = Files.createTempDirectory("esp-kdc").toFile();
		SimpleKdcServer kdc = new SimpleKdcServer();
		kdc.setWorkDir(dir);
		kdc.setKdcHost("localhost");
		kdc.setKdcRealm("EXAMPLE.COM");
		kdc.setAllowUdp(false);
		// Port 0 picks a free port, and the socket is closed so the KDC can bind that port when it
		// starts.
		ServerSocket free = new ServerSocket(0);
		kdc.setKdcTcpPort(free.getLocalPort());
		free.close();
		kdc.init();
		kdc.start();
		try {
			kdc.createPrincipal("ann@EXAMPLE.COM", "annpw");
			kdc.createPrincipal("bob@EXAMPLE.COM", "bobpw");
			File keytab = new File(dir, "esp.keytab");
			// Exports the service principal's key to a keytab; the identity service gets this
			// keytab so it can accept the client tokens.
			kdc.createAndExportPrincipals(keytab, "HTTP/localhost@EXAMPLE.COM");
			imported(IdentityServiceDescription.KERBEROS_ENABLED, "true", IdentityServiceDescription.KERBEROS_REQUIRED, "true",
					IdentityServiceDescription.KERBEROS_PRINCIPAL, "HTTP/localhost@EXAMPLE.COM",
					IdentityServiceDescription.KERBEROS_KEYTAB, keytab.getPath());

			Credentials annToken = creds("ann", null);
			annToken.setValueForKey("credentials.esp.gssapi-context", token("ann@EXAMPLE.COM", "annpw"));
			signIn(annToken);
			// bob's valid token sent under the name ann must be refused.
			Credentials bobToken = creds("ann", null);
			bobToken.setValueForKey("credentials.esp.gssapi-context", token("bob@EXAMPLE.COM", "bobpw"));
			assertRefused(bobToken);
			Credentials garbage = creds("ann", null);
			// A value that the test expects to be refused as a token.
			garbage.setValueForKey("credentials.esp.gssapi-context", "bm63NDCkaZ0fFC1=");
			assertRefused(garbage);
		} finally {
			// Stopped in finally, so a failed assertion does not leave the KDC running.
			kdc.stop();
		}
	}

	/** A client's first GSS-API token for the server's service principal, base64. */
	private static String token(String principal, String password) throws Exception {
		// Logs in as the principal with the password, then within that login's subject asks
		// GSS-API for a context with the service principal and returns the first token, base64
		// encoded.
		final Map<String, String> options = new HashMap<String, String>();
		options.put("principal", principal);
		// Turning off the ticket cache means the ticket comes from this password login, not from a
		// cache on the machine.
		options.put("useTicketCache", "false");
		final char[] secret = password.toCharArray();
		LoginContext login = new LoginContext("client", new Subject(), new CallbackHandler() {
			public void handle(Callback[] callbacks) {
				for (Callback c : callbacks) {
					if (c instanceof PasswordCallback) {
						((PasswordCallback) c).setPassword(secret);
					}
				}
			}
		}, new Configuration() {
			// Ignores the requested name and gives every name the single Kerberos login module
			// entry with these options.
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				return new AppConfigurationEntry[] { new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
						AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
			}
		});
		login.login();
		Subject client = login.getSubject();
		byte[] token = Subject.doAs(client, new PrivilegedExceptionAction<byte[]>() {
			public byte[] run() throws Exception {
				GSSManager manager = GSSManager.getInstance();
				GSSName server = manager.createName("HTTP/localhost@EXAMPLE.COM", GSSName.NT_USER_NAME);
				GSSContext context = manager.createContext(server, new Oid("1.2.840.113554.1.2.2"), null, GSSContext.DEFAULT_LIFETIME);
				// An empty input token produces the client's first token; no server reply is
				// processed afterwards.
				return context.initSecContext(new byte[0], 0, 0);
			}
		});
		return Base64.getEncoder().encodeToString(token);
	}

	public void testConvertLDAPUsers() throws Exception {
		imported();
		AdminFacadeIF adminFacade = lookup("AdminFacade");
		// Converts the imported users to local users with this password hash. Afterwards ann is no
		// longer marked as from LDAP and has no source DN, and both ann and cat sign in with
		// "local".
		adminFacade.convertLDAPUsers(SchemaContents.passwordHash("local"), admin());
		Entity ann = user("ann");
		assertEquals("false", ann.getAttributeValueString(IdentityConstants.USER_FROMLDAP_ATTR_DEF));
		assertNull(ann.getAttributeValueString(IdentityConstants.USER_LDAPSOURCEDN_ATTR_DEF));
		signIn(creds("ann", "local"));
		signIn(creds("cat", "local"));
	}
}
