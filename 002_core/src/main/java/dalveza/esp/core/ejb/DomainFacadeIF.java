package dalveza.esp.core.ejb;

import dalveza.esp.dto.Credentials;
import dalveza.esp.exception.EspException;
import java.rmi.RemoteException;
import java.util.Collection;

/** The business methods of the DomainFacade session bean. */
public interface DomainFacadeIF {
	Collection getDomains(String[] names, Credentials creds) throws EspException, RemoteException;
}
