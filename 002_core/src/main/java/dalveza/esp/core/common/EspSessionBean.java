package dalveza.esp.core.common;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.db.persistor.TransactionIF;
import dalveza.esp.core.identity.IdentityConstants;
import dalveza.esp.core.identity.IdentityServiceConnection;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.core.identity.auth.GSSCredentialsValidator;
import dalveza.esp.core.identity.auth.LDAPBindCredentialsValidator;
import dalveza.esp.core.manager.ChangesManager;
import dalveza.esp.core.servlet.HerrDoktorKollektorData;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.core.util.CriticalOperationSemaphore;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.exception.UnknownEntityException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InvalidCredentialsException;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.security.auth.login.LoginException;

/**
 * The base class for all EJB session beans in esp. Provides some commonly
 * needed functionality.
 * 
 */
@SuppressWarnings("serial")
public class EspSessionBean implements SessionBean {
	protected SessionContext sessionContext;
	private String ejbName = this.getClass().getName();
	private Credentials verifiedCreds;
	private Entity user;
	private IdentityServiceDescription identityService;

	public void ejbCreate() {
	}

	protected void setEjbEnterTime() {
		HerrDoktorKollektorData.setEjbEnterTime();
	}

	protected void setEjbExitTime() {
		HerrDoktorKollektorData.setEjbExitTime();
	}

	public SessionContext getSessionContext() {
		return sessionContext;
	}

	public void setSessionContext(SessionContext ctx) {
		sessionContext = ctx;
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
		user = null;
		identityService = null;
		verifiedCreds = null;
	}

	/**
	 * The abstract class for all facade methods to extend from. This class
	 * houses the common logic such as credential authentication and
	 * transaction handling so subclasses of this class can simply implement
	 * the doTransaction method with the work to be done.
	 * 
	 */
	protected abstract class AbstractFacadeMethod<R> {
		protected Credentials creds;
		private boolean performCredentialsAuthentication = true;
		private boolean registerChanges = true;

		/**
		 * The subclass implements the abstract doTransaction method with the work to
		 * be done. The method should return <code>null</code> if the given operation
		 * doesn't return a value.
		 */
		protected abstract R doTransaction() throws EspException;

		protected AbstractFacadeMethod(Credentials creds) {
			this(creds, true, true);
		}

		protected AbstractFacadeMethod(Credentials creds, boolean authenticateCreds, boolean registerChanges) {
			this.creds = creds;
			this.performCredentialsAuthentication = authenticateCreds;
			this.registerChanges = registerChanges;
		}

		protected void setPerformCredentialsAuthentication(boolean performCredentialsAuthentication) {
			this.performCredentialsAuthentication = performCredentialsAuthentication;
		}

		public final R invoke() throws EspException {
			R ret = null;
			setEjbEnterTime();

			try {
				CriticalOperationSemaphore.getInstance().enter();

				try {
					TransactionIF transaction = PersistorFactory.getPersistor().getTransactionIF();
					transaction.beginTransaction();

					boolean commit = false;

					try {
						if (performCredentialsAuthentication) {
							authenticateCredentials(creds);
						}
						ret = doTransaction();
						if (registerChanges) {
							ChangesManager.getInstance().commit();
						}
						commit = true;
					} finally {
						if (commit) {
							transaction.commitTransaction();
						} else {
							if (registerChanges) {
								ChangesManager.getInstance().rollback();
							}
							transaction.rollbackTransaction();
							getSessionContext().setRollbackOnly();
						}
					}
				} finally {
					CriticalOperationSemaphore.getInstance().leave();
				}
			} finally {
				setEjbExitTime();
			}

			return ret;
		}
	}

	public void authenticateCredentials(Credentials creds) throws InvalidCredentialsException {
		user = null;
		identityService = null;
		verifiedCreds = null;

		String userName = creds.getValueForKey("credentials.esp.user.name");
		if (userName == null || userName.length() == 0) {
			throw new InvalidCredentialsException();
		}

		// Verified copy of the credentials, used to read the identity
		// service descriptions.
		verifiedCreds = new Credentials(creds);
		verifiedCreds.wasVerified(true);

		String passwordIn = creds.getValueForKey("credentials.esp.password");
		if (passwordIn != null && passwordIn.length() == 0) {
			passwordIn = null;
		}

		boolean hasLogin = creds.hasValueForKey("credentials.esp.loginID");
		boolean hasGSSContext = creds.hasValueForKey("credentials.esp.gssapi-context");
		boolean hasDirectoryPassword = creds.hasValueForKey("credentials.esp.directory-password");

		if (passwordIn == null && !hasGSSContext && !hasDirectoryPassword) {
			// LoginID-only credentials must name a current login session of this user.
			if (hasLogin && isLoginOf(creds, userName)) {
				return;
			} else {
				throw new InvalidCredentialsException();
			}
		}

		PersistorIF persistor = PersistorFactory.getPersistor();
		Entity user = getUser(creds, userName, persistor);
		String caseSensitiveUserName = user.getAttributeValueString("esp.user.shortname");

		// Is this a directory user?
		boolean isDirectoryUser = isDirectoryUser(user);

		IdentityServiceDescription idsvc = getIdentityService(persistor);

		// If the directory service requires LDAP bind or Kerberos, the
		// supplied password is ignored for directory users.
		if (isDirectoryUser && idsvc != null
				&& (idsvc.isLDAPBindRequired()
						|| (idsvc.isKerberosEnabled() && idsvc.isKerberosRequired()))) {
			passwordIn = null;
		}

		// If we were passed a password, use traditional ESP authentication
		// based on comparison of the supplied password against the stored
		// password.
		if (passwordIn != null) {
			try {
				String password = persistor.getCommonQueriesIF()
						.getCredentialForIdentity(caseSensitiveUserName, true);
				if (!password.equals(passwordIn)) {
					throw new InvalidCredentialsException();
				}
			} catch (LoginException le) {
				throw new InvalidCredentialsException(le);
			} catch (PersistenceException pe) {
				throw new InvalidCredentialsException(pe);
			}
		} else {
			if (!isDirectoryUser) {
				throw new InvalidCredentialsException("Regular user attempting to use directory-user authentication method.");
			}

			if (idsvc == null) {
				throw new InvalidCredentialsException("This server is not configured for directory user login.");
			}

			// Handle directory user authentication
			if (hasGSSContext && idsvc.isKerberosEnabled()) {
				authenticateGSSAPICredentials(creds, caseSensitiveUserName, user);
			} else if (hasDirectoryPassword) {
				authenticateLDAPBindCredentials(creds, idsvc, user);
			} else {
				throw new InvalidCredentialsException("Directory user did not supply required directory credentials");
			}
		}
	}

	/** Whether the credentials' login ID is a current login session of the user. */
	private boolean isLoginOf(Credentials creds, String userName) throws InvalidCredentialsException {
		try {
			for (LoginSession session : PersistorFactory.getPersistor().getCommonQueriesIF().getLoginSessionsForGuids(
					Collections.singleton(creds.getValueForKey("credentials.esp.loginID")), creds)) {
				if (userName.equalsIgnoreCase(session.getUserShortName())) {
					return true;
				}
			}
			return false;
		} catch (PersistenceException pe) {
			throw new InvalidCredentialsException(pe);
		}
	}

	/**
	 * Retrieves a user Entity by its user name.
	 */
	private Entity getUser(Credentials credentials, String userName,
			PersistorIF persistor) throws InvalidCredentialsException {
		if (user == null) {
			Entity template = new Entity();

			// Retrieve all attributes of the user.
			template.addAttribute(new Attribute("*", ""));

			try {
				// Use case-insensitive login attribute
				Attribute[] caseInsensitiveAttr = { new Attribute("query.option.case-sensitive", "false") };

				user = persistor.getCommonQueriesIF()
						.getUniqueEntityWithUniqueAttribute("esp.user",
								"esp.user.shortname", userName, template,
								caseInsensitiveAttr, credentials);
			} catch (UnknownEntityException ue) {
				// This just indicates that the username could not be found in
				// the database. We will throw an InvalidCredentialsException below.
			} catch (PersistenceException pe) {
				throw new InvalidCredentialsException("Failed to retrieve user from database", pe);
			}

			if (user == null) {
				throw new InvalidCredentialsException("Unknown user " + userName);
			}
		}

		return user;
	}

	private boolean isDirectoryUser(Entity user) {
		String value = user.getAttributeValueString(IdentityConstants.USER_USESSSO_ATTR_DEF);

		return value != null && value.equalsIgnoreCase("true");
	}

	private IdentityServiceDescription getIdentityService(PersistorIF persistor) {
		if (identityService == null) {
			Collection<IdentityServiceDescription> idsvcCollection = null;

			try {
				idsvcCollection = persistor.getCrudIF()
						.readAllIdentityServiceDescriptions(verifiedCreds);
			} catch (PersistenceException pe) {
				CoreServiceLog.debug("Failed to read identity service description", pe);
			}

			if (idsvcCollection == null || idsvcCollection.size() == 0) {
				// No directory service is configured; this is not an error.
			} else {
				Iterator<IdentityServiceDescription> iterator = idsvcCollection
						.iterator();
				identityService = iterator.next();
			}
		}

		return identityService;
	}

	private void authenticateGSSAPICredentials(Credentials credentials,
			String userName, Entity user) throws InvalidCredentialsException {
		if (GSSCredentialsValidator.hasGSSAPIContext(credentials)) {
			GSSCredentialsValidator gss = new GSSCredentialsValidator();

			gss.establishContextAndVerifyUser(credentials, user);
		} else {
			throw new InvalidCredentialsException();
		}
	}

	private void authenticateLDAPBindCredentials(Credentials credentials,
			IdentityServiceDescription idsvc, Entity user) throws InvalidCredentialsException {
		if (LDAPBindCredentialsValidator.hasLdapBindCredential(credentials)) {
			LDAPBindCredentialsValidator ldapbind = new LDAPBindCredentialsValidator();

			IdentityServiceConnection ldapconn = new IdentityServiceConnection(idsvc);
			ldapbind.setConnection(ldapconn);

			ldapbind.validateLdapBind(credentials, user);
		}
	}

	private static String responseTime(long startTime) {
		long length = System.currentTimeMillis() - startTime;
		return " responseTime:" + length + "ms";
	}

	/**
	 * Stub for method that has not been implemented yet.
	 */
	public void stubbedMethod(String methodName) {
		throw new EJBException(methodName + " is stubbed only.");
	}

	/**
	 * Converts the caller principal name, re-encoding its bytes as UTF-8 so
	 * that the characters are represented correctly.
	 */
	public String getFixedPrincipal() throws InvalidCredentialsException {
		String fixedPrincipalName = null;
		Principal principal = sessionContext.getCallerPrincipal();
		String principalName = principal.getName();
		try {
			fixedPrincipalName = new String(principalName.getBytes(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new InvalidCredentialsException("Error converting username to UTF-8: " + e);
		}

		return fixedPrincipalName;
	}
}
