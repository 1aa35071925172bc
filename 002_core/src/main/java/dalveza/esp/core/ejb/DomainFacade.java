/*
 * Exposes domain lookup as a session bean method. Each call wraps the request in a
 * GetDomainsFacadeMethod, so it gets credential authentication, a transaction, the operation
 * semaphore and change registration from AbstractFacadeMethod before DomainManager is queried.
 */
package dalveza.esp.core.ejb;

import dalveza.esp.core.common.EspSessionBean;
import dalveza.esp.core.manager.DomainManager;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.dto.Credentials;
import dalveza.esp.exception.EspException;

import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.SessionContext;

/**
 * This class implements the facade for domain operations.
 * 
 */
public class DomainFacade extends EspSessionBean implements DomainFacadeIF {
	private static final long serialVersionUID = 1L;

	static {
		CoreServiceLog.debug("LOADING dalveza.esp.core.ejb.DomainFacade");
	}

	// Manager instances.
	private DomainManager domainManager;

	public Collection getDomains(String[] names, Credentials creds) throws EspException, RemoteException {
		AbstractFacadeMethod method = new GetDomainsFacadeMethod(names, creds);
		// invoke returns whatever DomainManager.getDomains produced, unchanged apart from the
		// cast.
		return (Collection) method.invoke();
	}

	protected class GetDomainsFacadeMethod extends AbstractFacadeMethod {
		private String[] names;

		protected GetDomainsFacadeMethod(String[] names, Credentials creds) {
			super(creds);
			this.names = names;
		}

		protected final Object doTransaction() throws EspException {
			// Uses the credentials already authenticated by invoke.
			return domainManager.getDomains(names, this.creds);
		}
	}

	/**
	 * Set the session context of this session bean. Override to do the
	 * initialization.
	 */
	public void setSessionContext(SessionContext sessionContext) {
		super.setSessionContext(sessionContext);

		// Each bean instance gets its own DomainManager, unlike AdminFacade's shared
		// SystemManager.
		domainManager = new DomainManager();
	}
}
