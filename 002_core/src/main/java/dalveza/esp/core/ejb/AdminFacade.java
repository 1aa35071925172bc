/*
 * Administrative entry points for the datastore, seat and log reaping, backup settings and
 * conversion of directory-imported users. The datastore operations call SystemManager directly. If
 * the manager throws, they mark the container transaction rollback-only, and they log only after
 * success. Reaping and user conversion instead go through AbstractFacadeMethod.invoke, which
 * handles the transaction, the semaphore and change registration. SystemManager is fetched in
 * setSessionContext, so it is available before any business method runs.
 */
package dalveza.esp.core.ejb;

import dalveza.esp.core.common.EspSessionBean;
import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.identity.IdentityConstants;
import dalveza.esp.core.manager.SystemManager;
import dalveza.esp.core.scheduler.LogReaperJob;
import dalveza.esp.core.util.AdminLog;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.Query;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.EspException;

import java.rmi.RemoteException;

import javax.ejb.SessionContext;

/**
 * This class implements the AdminFacade. It is a facade for the methods
 * associated with system administration functions.
 * 
 */
public class AdminFacade extends EspSessionBean implements AdminFacadeIF {
	private static final long serialVersionUID = 1L;
	/**
	 * Singleton manager, assigned in setSessionContext; every datastore method below relies on it.
	 */
	private SystemManager systemManager;

	static {
		CoreServiceLog.debug("LOADING dalveza.esp.core.ejb.AdminFacade");
	}

	/**
	 * These calls do not go through AbstractFacadeMethod, so they make no credentials check, take
	 * no CriticalOperationSemaphore and do no ChangesManager commit.
	 */
	public void createDatastore(Attribute[] repositorySpec, Attribute[] databaseSpec, Attribute[] options) throws EspException, RemoteException {
		boolean commit = false;
		try {
			systemManager.createDatastore(repositorySpec, databaseSpec, options);
			commit = true;
		} finally {
			// commit stays false only when createDatastore threw, so the container transaction is
			// marked rollback-only while the exception propagates.
			if (!commit) {
				getSessionContext().setRollbackOnly();
			}
		}
		// Reached only on success; a failure skips both log entries.
		CoreServiceLog.info("Create Datastore");
		AdminLog.logDatastoreCreation(null);
	}

	public void backupDatastore(Attribute[] backupSpec, Attribute[] options) throws EspException, RemoteException {
		boolean commit = false;
		try {
			systemManager.backupDatastore(backupSpec, options);
			commit = true;
		} finally {
			if (!commit) {
				getSessionContext().setRollbackOnly();
			}
		}
		CoreServiceLog.info("Backup Datastore.");
	}

	public void restoreDatastore(Attribute[] backupSpec, Attribute[] repositorySpec, Attribute[] databaseSpec, Attribute[] options) throws EspException, RemoteException {
		boolean commit = false;
		try {
			systemManager.restoreDatastore(backupSpec, repositorySpec, databaseSpec, options);
			commit = true;
		} finally {
			if (!commit) {
				getSessionContext().setRollbackOnly();
			}
		}
		CoreServiceLog.info("Restore Datastore.");
	}

	public void moveRepository(Attribute[] repositorySpec, Attribute[] options) throws EspException, RemoteException {
		boolean commit = false;
		try {
			systemManager.moveRepository(repositorySpec, options);
			commit = true;
		} finally {
			if (!commit) {
				getSessionContext().setRollbackOnly();
			}
		}
		CoreServiceLog.info("Move Repository.");
	}

	public Attribute[] checkDatastoreOperationStatus() throws EspException, RemoteException {
		boolean commit = false;
		// Starts as an empty array, but it is returned only after the manager call succeeds, and
		// then it holds the manager's result.
		Attribute[] returnArray = new Attribute[0];
		try {
			returnArray = systemManager.checkDatastoreOperationStatus();
			commit = true;
		} finally {
			if (!commit) {
				getSessionContext().setRollbackOnly();
			}
		}
		return returnArray;
	}

	public void cancelDatastoreOperation() throws EspException, RemoteException {
		boolean commit = false;
		try {
			systemManager.cancelDatastoreOperation();
			commit = true;
		} finally {
			if (!commit) {
				getSessionContext().setRollbackOnly();
			}
		}
		CoreServiceLog.info("Datastore operation cancelled.");
		AdminLog.logDatastoreOperationCancelled(null);
	}

	public void reapSeats() throws EspException, RemoteException {
		// The facade method runs in its own transaction under the semaphore; the ChangesManager
		// still commits because registerChanges keeps its default of true.
		AbstractFacadeMethod method = new ReapSeatsFacadeMethod();
		method.invoke();
	}

	protected class ReapSeatsFacadeMethod extends AbstractFacadeMethod {
		protected ReapSeatsFacadeMethod() {
			// Null credentials are safe here only because authentication is switched off before
			// invoke runs.
			super(null);
			// Disable creds checking in the superclass since this is - in
			// effect - a system method that is called by the container
			setPerformCredentialsAuthentication(false);
		}

		protected final Object doTransaction() throws EspException {
			systemManager.reapSeats();
			return null;
		}
	}

	public void reapLogs() throws EspException, RemoteException {
		AbstractFacadeMethod method = new ReapLogsFacadeMethod();
		method.invoke();
	}

	protected class ReapLogsFacadeMethod extends AbstractFacadeMethod {
		protected ReapLogsFacadeMethod() {
			super(null);
			// Disable creds checking in the superclass since this is - in
			// effect - a system method that is called by the container
			setPerformCredentialsAuthentication(false);
		}

		protected final Object doTransaction() throws EspException {
			// Log reaping goes through a static job method rather than SystemManager, but it
			// shares the same transaction and rollback handling.
			LogReaperJob.reapLogs();
			return null;
		}
	}

	/**
	 * Only logs the new value; nothing is stored here.
	 */
	public void setBackupDirectory(String directory) {
		CoreServiceLog.info("Set backup directory to " + directory);
		AdminLog.logBackupDirectoryChanged(directory);
	}

	public void setBackupSchedule(String schedule) throws RemoteException {
		// An empty schedule is logged as disabled, for example "" becomes "backups disabled".
		if (schedule.equals("")) {
			schedule = "backups disabled";
		}
		CoreServiceLog.info("Set backup schedule to " + schedule);
		AdminLog.logBackupScheduleChanged(schedule);
	}

	public void setMaxBackups(int numberOfBackups) {
		CoreServiceLog.info("Set max backups to " + numberOfBackups);
		AdminLog.logMaxBackupChange(numberOfBackups);
	}

	public void convertLDAPUsers(String passwordHash, Credentials creds) throws RemoteException {
		AbstractFacadeMethod method = new ConvertLDAPUsersFacadeMethod(
				passwordHash, creds);
		method.invoke();
	}

	protected class ConvertLDAPUsersFacadeMethod extends AbstractFacadeMethod {
		private String passwordHash;

		protected ConvertLDAPUsersFacadeMethod(String passwordHash,
				Credentials creds) {
			super(creds);
			this.passwordHash = passwordHash;
		}

		/**
		 * Runs after the supplied credentials pass authenticateCredentials, and the same
		 * credentials are used for the query and for each update.
		 */
		protected final Object doTransaction() throws EspException {
			PersistorIF persistor = PersistorFactory.getPersistor();

			// Find all users imported from LDAP
			Query query = new Query("esp.user").eq(
					IdentityConstants.USER_FROMLDAP_ATTR_DEF, "true");

			Entity[] ldapUsers = persistor.getQueryIF().queryForEntities(
					query.toQueryTerm(), Query.makeReturnTemplate(true, true),
					null, creds);
			// One AuthenticationIdentity is reused for every user: the credential is set once, and
			// the identity is overwritten on each loop pass.
			AuthenticationIdentity ai = new AuthenticationIdentity();
			ai.setCredential(passwordHash);

			for (Entity ldapUser : ldapUsers) {
				// Convert the LDAP user to a local ESP account
				ldapUser.clearAttribute(IdentityConstants.USER_FROMLDAP_ATTR_DEF);
				ldapUser.addAttribute(new Attribute(
						IdentityConstants.USER_FROMLDAP_ATTR_DEF, "false"));
				ldapUser.clearAttribute(IdentityConstants.USER_USESSSO_ATTR_DEF);
				ldapUser.addAttribute(new Attribute(
						IdentityConstants.USER_USESSSO_ATTR_DEF, "false"));
				ldapUser.clearAttribute(IdentityConstants.USER_IDENTSVCUUID_ATTR_DEF);
				ldapUser.clearAttribute(IdentityConstants.USER_LDAPSOURCEDN_ATTR_DEF);
				ldapUser.clearAttribute(IdentityConstants.USER_SSOPRINCIPAL_ATTR_DEF);

				String userShortName = ldapUser.getAttributeValueString("esp.user.shortname");
				ai.setIdentity(userShortName);

				// Updates the stored credential before the entity, keyed by the short name just
				// set on ai; if either update throws, invoke rolls back all converted users
				// together.
				persistor.getCrudIF().updateAuthenticationIdentity(userShortName, ai, creds);
				persistor.getCrudIF().updateEntity(ldapUser, true, creds);

			}

			return null;
		}
	}

	/**
	 * Set the session context of this session bean. Override to do the
	 * initialization.
	 */
	public void setSessionContext(SessionContext sessionContext) {
		super.setSessionContext(sessionContext);
		// Obtained here, not in ejbCreate, so the manager is set as soon as the container supplies
		// the context.
		systemManager = SystemManager.getInstance();
	}
}
