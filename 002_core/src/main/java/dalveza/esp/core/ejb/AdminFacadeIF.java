/*
 * Declares the administration calls: creating, backing up, restoring and moving a datastore,
 * checking or cancelling a datastore operation, reaping, backup settings and LDAP user conversion.
 * Only convertLDAPUsers takes Credentials.
 */
package dalveza.esp.core.ejb;

import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.exception.EspException;
import java.rmi.RemoteException;

/** The business methods of the AdminFacade session bean. */
public interface AdminFacadeIF {
	void createDatastore(Attribute[] repositorySpec, Attribute[] databaseSpec, Attribute[] options) throws EspException, RemoteException;

	void backupDatastore(Attribute[] backupSpec, Attribute[] options) throws EspException, RemoteException;

	/**
	 * Takes the same repository and database specs as createDatastore, plus the backup spec.
	 */
	void restoreDatastore(Attribute[] backupSpec, Attribute[] repositorySpec, Attribute[] databaseSpec, Attribute[] options) throws EspException, RemoteException;

	void moveRepository(Attribute[] repositorySpec, Attribute[] options) throws EspException, RemoteException;

	Attribute[] checkDatastoreOperationStatus() throws EspException, RemoteException;

	void cancelDatastoreOperation() throws EspException, RemoteException;

	void reapSeats() throws EspException, RemoteException;

	void reapLogs() throws EspException, RemoteException;

	/**
	 * Unlike the other methods, setBackupDirectory and setMaxBackups declare no checked
	 * exceptions, not even RemoteException.
	 */
	void setBackupDirectory(String directory);

	void setBackupSchedule(String schedule) throws RemoteException;

	void setMaxBackups(int numberOfBackups);

	void convertLDAPUsers(String passwordHash, Credentials creds) throws RemoteException;
}
