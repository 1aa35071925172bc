package dalveza.esp.core.db.persistor;

import dalveza.esp.dto.Credentials;
import dalveza.esp.exception.EspException;

public interface UtilsIF {
	/** Refuses credentials whose login ID is not a current login session. */
	void verifyCredentialsAndLoginID(Credentials creds) throws EspException;

	/** Removes the attributes whose entity is gone. */
	void removeOrphans() throws EspException;
}
