/*
 * Remote session-bean facade that turns each system operation into a small command object, an
 * inner subclass of AbstractFacadeMethod, which holds the call's arguments and is run through
 * invoke(). Each command's doTransaction() hands the work to the SystemManager singleton held by
 * this bean, or to ReportManager for reports. Login and logout do more than delegate: they keep a
 * per-machine seat count by looking up existing login sessions before SystemManager changes them.
 * Login then runs the private licence checks, assertLicensed followed by
 * assertLicenseCountNotExceeded, after the seat has been counted, and gives the seat back if a
 * check fails.
 */
package dalveza.esp.core.ejb;

import dalveza.esp.core.common.EspSessionBean;
import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.core.identity.IdentityServiceQueryResult;
import dalveza.esp.core.manager.ReportManager;
import dalveza.esp.core.manager.SystemManager;
import dalveza.esp.core.util.AdminLog;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.ExternalDatabase;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.Change;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Event;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.dto.ReportConfiguration;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InsufficientPrivilegesException;
import dalveza.esp.exception.LicenseCountExceededException;
import dalveza.esp.license.LicenseManager;
import dalveza.esp.license.LicenseManagerIF;
import dalveza.esp.license.LicenseManagerIF.SEAT_TYPE;
import dalveza.esp.util.ProductImplLookup;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.ejb.SessionContext;

public class SystemFacade extends EspSessionBean implements SystemFacadeIF {
	private static final long serialVersionUID = 1L;
	/**
	 * Fetched once per bean instance; the inner command classes are non-static so that each
	 * doTransaction() can reach this shared manager through the enclosing bean.
	 */
	private SystemManager systemManager = SystemManager.getInstance();

	/**
	 * The command built here turns off credentials authentication in its constructor, so server
	 * info is requested without the usual credentials check flag.
	 */
	public Collection getServerInfo(Credentials creds) throws EspException, RemoteException {
		final AbstractFacadeMethod<Collection<Attribute>> method = new GetServerInfoFacadeMethod(creds);
		return method.invoke();
	}

	public void cleanDatabase(Credentials creds) throws EspException, RemoteException {
		final AbstractFacadeMethod method = new CleanDatabaseFacadeMethod(creds);
		method.invoke();
	}

	/**
	 * Always reports the MAIN_PRODUCT seat count; seats of other client types are not reachable
	 * through this call.
	 */
	public Integer seatCount(Credentials creds) throws EspException, RemoteException {
		final AbstractFacadeMethod<Integer> method = new SeatCountFacadeMethod(creds);
		return method.invoke();
	}

	public Change[] getChanges(Attribute[] options, Credentials creds) throws EspException, RemoteException {
		final AbstractFacadeMethod<Change[]> method = new GetChangesFacadeMethod(options, creds);
		return method.invoke();
	}

	public void deleteChanges(Attribute[] options, Credentials creds) throws EspException, RemoteException {
		final AbstractFacadeMethod method = new DeleteChangesFacadeMethod(options, creds);
		method.invoke();
	}

	public String login(Credentials creds, LoginSession clientInfo) throws EspException, RemoteException {
		// Same as the three-argument login with requiresAdmin false, so any valid user may log in.
		return this.login(creds, clientInfo, false);
	}

	public String login(Credentials creds, LoginSession clientInfo, boolean requiresAdmin) throws EspException, RemoteException {
		final AbstractFacadeMethod<String> method = new LoginFacadeMethod(creds, clientInfo, requiresAdmin);
		return method.invoke();
	}

	public void regenerateReport(Credentials creds, String reportName) throws EspException, RemoteException {
		final AbstractFacadeMethod method = new RegenerateReportFacadeMethod(creds, reportName);
		method.invoke();
	}

	/**
	 * Checks run in a fixed order: main product licence, then the external database add-on, then
	 * the seat count. The first failure throws LicenseCountExceededException, so the seat count is
	 * only examined when both licences pass.
	 */
	private void assertLicensed(String clientType) throws EspException {
		LicenseManagerIF licenseManager = ProductImplLookup.getLicenseManagerIF();
		if (!licenseManager.isMainProductLicensed()) {
			throw new LicenseCountExceededException("Main product is not licensed");
		} else if (!ExternalDatabase.isLicensed(licenseManager)) {
			throw new LicenseCountExceededException("External database add-on module is configured but not licensed");
		}
			
		assertLicenseCountNotExceeded(licenseManager, clientType);
	}

	/**
	 * Throws only when seats taken is strictly greater than seats available. Login increments the
	 * count before calling this, so the caller's own seat is already included: with 10 seats
	 * available, a count of 10 passes and a count of 11 throws "10 total seats already taken".
	 */
	private void assertLicenseCountNotExceeded(LicenseManagerIF licenseManager, String clientType) throws EspException {
		// The client type string is mapped to a seat type, so different client types can be
		// counted against separate seat pools.
		final SEAT_TYPE seatType = SystemManager.getSeatTypeFromClientType(clientType);
		final int numSeatsAvail = licenseManager.getNumSeats(seatType);
		int numSeatsTaken = systemManager.getNumberOfCountableSeats(seatType);
			
		if (numSeatsTaken > numSeatsAvail) {
			// MAIN_PRODUCT messages leave out the client type; other seat types name it so the log
			// and exception show which pool is full.
			if (SEAT_TYPE.MAIN_PRODUCT == seatType) {
				throw new LicenseCountExceededException(numSeatsAvail + " total seats already taken");
			} else {
				throw new LicenseCountExceededException(numSeatsAvail + " total " + clientType + " seats already taken");
			}
		} else if (numSeatsTaken < 0) { 
			// If we could not get a valid seat-count, we'll issue an error and proceed
			if (SEAT_TYPE.MAIN_PRODUCT == seatType) {
				CoreServiceLog.warn("Error in seat-count: reported " + numSeatsTaken + " seats taken");
			} else {
				CoreServiceLog.warn("Error in seat-count: reported " + numSeatsTaken + " " + clientType + " seats taken");
			}
			// Clamping to zero only affects the info line below; nothing else reads the value
			// after this point.
			numSeatsTaken = 0;
		}
			
		if (SEAT_TYPE.MAIN_PRODUCT == seatType) {
			CoreServiceLog.info(numSeatsTaken + " seats out of " + numSeatsAvail + " total seats taken.");
		} else {
			CoreServiceLog.info(numSeatsTaken + " seats out of " + numSeatsAvail + " total " + clientType + " seats taken.");
		}
	}	

	public void logout(Credentials creds) throws EspException, RemoteException {
		final AbstractFacadeMethod method = new LogoutFacadeMethod(creds);
		method.invoke();
	}

	/**
	 * Ends the login sessions named by the given UUIDs; the command does no seat bookkeeping of
	 * its own, unlike the normal logout path.
	 */
	public void forceLogouts(Credentials creds, String[] loginUUIDs) throws EspException, RemoteException {
		final AbstractFacadeMethod method = new ForceLogoutsFacadeMethod(creds, loginUUIDs);
		method.invoke();
	}

	public LoginSession[] getLoginSessions(Credentials creds, Attribute[] matchCriteria) throws EspException, RemoteException {
		final AbstractFacadeMethod<LoginSession[]> method = new GetLoginSessionsFacadeMethod(creds, matchCriteria);
		return method.invoke();
	}

	public void addAuthIdentities(Credentials creds, AuthenticationIdentity[] authIdentities) throws RemoteException {
		final AbstractFacadeMethod method = new AddAuthIdentitiesFacadeMethod(creds, authIdentities);
		method.invoke();
	}

	public void updateAuthIdentities(Credentials creds, AuthenticationIdentity[] authIdentities) throws RemoteException {
		final AbstractFacadeMethod method = new UpdateAuthIdentitiesFacadeMethod(creds, authIdentities);
		method.invoke();
	}

	public AuthenticationIdentity[] getAuthIdentities(Credentials creds) throws RemoteException {
		final AbstractFacadeMethod<AuthenticationIdentity[]> method = new GetAuthIdentitiesFacadeMethod(creds);
		return method.invoke();
	}

	public void deleteAuthIdentities(Credentials creds, AuthenticationIdentity[] authIdentities) throws RemoteException {
		final AbstractFacadeMethod method = new DeleteAuthIdentitiesFacadeMethod(creds, authIdentities);
		method.invoke();
	}

	public void changePassword(Credentials creds, String newPassword) throws RemoteException {
		final AbstractFacadeMethod method = new ChangePasswordFacadeMethod(creds, newPassword);
		method.invoke();
	}

	public IdentityMapping[] createIdentityMappings(Credentials creds, IdentityMapping[] mappings) throws EspException, RemoteException {
		final AbstractFacadeMethod<IdentityMapping[]> method = new CreateIdentityMappingsFacadeMethod(creds, mappings);
		return method.invoke();
	}

	/**
	 * Typical command shape: the constructor stores the arguments in fields and doTransaction()
	 * passes them with the credentials to SystemManager, returning its result unchanged.
	 */
	protected class CreateIdentityMappingsFacadeMethod extends AbstractFacadeMethod<IdentityMapping[]> {
		IdentityMapping[] mappings;
		protected CreateIdentityMappingsFacadeMethod(Credentials creds, IdentityMapping[] mappings) { 
			super(creds); 
			this.mappings = mappings; 
		}
		@Override protected final IdentityMapping[] doTransaction() throws EspException {
			return systemManager.createIdentityMappings(creds, mappings);
		}
	}

	public IdentityServiceDescription createIdentityService(Credentials creds, IdentityServiceDescription service) throws EspException, RemoteException {
		final AbstractFacadeMethod<IdentityServiceDescription> method = new CreateIdentityServiceFacadeMethod(creds, service);
		return method.invoke();
	}

	protected class CreateIdentityServiceFacadeMethod extends AbstractFacadeMethod<IdentityServiceDescription> {
		IdentityServiceDescription service;
		protected CreateIdentityServiceFacadeMethod(Credentials creds, IdentityServiceDescription service) { 
			super(creds); 
			this.service = service; 
		}
		@Override protected final IdentityServiceDescription doTransaction() throws EspException {
			return systemManager.createIdentityService(creds, service);
		}
	}

	public void deleteIdentityMappings(Credentials creds, String[] mappingUuids) throws EspException, RemoteException {
		final AbstractFacadeMethod method = new DeleteIdentityMappingsFacadeMethod(creds, mappingUuids);
		method.invoke();
	}

	/**
	 * Commands for void operations use the raw AbstractFacadeMethod type and return null from
	 * doTransaction(), which the public method discards.
	 */
	protected class DeleteIdentityMappingsFacadeMethod extends AbstractFacadeMethod {
		String[] mappingUuids;
		protected DeleteIdentityMappingsFacadeMethod(Credentials creds, String[] mappingUuids) { 
			super(creds); 
			this.mappingUuids = mappingUuids; 
		}
		@Override protected final Object doTransaction() throws EspException {
			systemManager.deleteIdentityMappings(creds, mappingUuids);
			return null;
		}
	}

	public void deleteIdentityService(Credentials creds, String serviceUuid) throws EspException, RemoteException {
		final AbstractFacadeMethod method = new DeleteIdentityServiceFacadeMethod(creds, serviceUuid);
		method.invoke();
	}

	protected class DeleteIdentityServiceFacadeMethod extends AbstractFacadeMethod {
		String serviceUuid;
		protected DeleteIdentityServiceFacadeMethod(Credentials creds, String serviceUuid) { 
			super(creds); 
			this.serviceUuid = serviceUuid; 
		}
		@Override protected final Object doTransaction() throws EspException {
			systemManager.deleteIdentityService(creds, serviceUuid);
			return null;
		}
	}

	public IdentityMapping[] getIdentityMappingsForService(Credentials creds, String serviceUuid) throws EspException, RemoteException {
		final AbstractFacadeMethod<IdentityMapping[]> method = new GetIdentityMappingsForServiceFacadeMethod(creds, serviceUuid);
		return method.invoke();
	}

	protected class GetIdentityMappingsForServiceFacadeMethod extends AbstractFacadeMethod<IdentityMapping[]> {
		String serviceUuid;
		protected GetIdentityMappingsForServiceFacadeMethod(Credentials creds, String serviceUuid) { 
			super(creds); 
			this.serviceUuid = serviceUuid; 
		}
		@Override protected final IdentityMapping[] doTransaction() throws EspException {
			return systemManager.getIdentityMappingsForService(creds, serviceUuid);
		}
	}

	public IdentityServiceDescription[] getIdentityServiceDescription(Credentials creds) throws EspException, RemoteException {
		final AbstractFacadeMethod<IdentityServiceDescription[]> method = new GetIdentityServiceDescriptionFacadeMethod(creds);
		return method.invoke();
	}

	protected class GetIdentityServiceDescriptionFacadeMethod extends AbstractFacadeMethod<IdentityServiceDescription[]> {
		protected GetIdentityServiceDescriptionFacadeMethod(Credentials creds) { 
			super(creds); 
		}
		@Override protected final IdentityServiceDescription[] doTransaction() throws EspException {
			return systemManager.getIdentityServiceDescription(creds);
		}
	}

	public IdentityServiceQueryResult queryIdentityService(Credentials creds, IdentityServiceDescription service, Attribute[] searchCriteria, String[] restrictAttrs) throws EspException, RemoteException {
		final AbstractFacadeMethod<IdentityServiceQueryResult> method = new QueryIdentityServiceFacadeMethod(creds, service, searchCriteria, restrictAttrs);
		return method.invoke();
	}

	protected class QueryIdentityServiceFacadeMethod extends AbstractFacadeMethod<IdentityServiceQueryResult> {
		IdentityServiceDescription service;
		Attribute[] searchCriteria;
		String[] restrictAttrs;
		protected QueryIdentityServiceFacadeMethod(Credentials creds, IdentityServiceDescription service, Attribute[] searchCriteria, String[] restrictAttrs) { 
			super(creds); 
			this.service = service; 
			this.searchCriteria = searchCriteria; 
			this.restrictAttrs = restrictAttrs; 
		}
		@Override protected final IdentityServiceQueryResult doTransaction() throws EspException {
			return systemManager.queryIdentityService(creds, service, searchCriteria, restrictAttrs);
		}
	}

	public void updateIdentityMapping(Credentials creds, IdentityMapping mapping) throws EspException, RemoteException {
		final AbstractFacadeMethod method = new UpdateIdentityMappingFacadeMethod(creds, mapping);
		method.invoke();
	}

	protected class UpdateIdentityMappingFacadeMethod extends AbstractFacadeMethod {
		IdentityMapping mapping;
		protected UpdateIdentityMappingFacadeMethod(Credentials creds, IdentityMapping mapping) { 
			super(creds); 
			this.mapping = mapping; 
		}
		@Override protected final Object doTransaction() throws EspException {
			systemManager.updateIdentityMapping(creds, mapping);
			return null;
		}
	}

	public void updateIdentityService(Credentials creds, IdentityServiceDescription service) throws EspException, RemoteException {
		final AbstractFacadeMethod method = new UpdateIdentityServiceFacadeMethod(creds, service);
		method.invoke();
	}

	/**
	 * Kept for callers of the deprecated event interface; the events and reference time are passed
	 * straight to SystemManager.addEvents.
	 */
	@Deprecated public void addEvents(Credentials creds, Event[] events, Long referenceTime) throws EspException, RemoteException {
		final AbstractFacadeMethod method = new AddEventsFacadeMethod(creds, events, referenceTime);
		method.invoke();
	}

	protected class UpdateIdentityServiceFacadeMethod extends AbstractFacadeMethod {
		IdentityServiceDescription service;
		protected UpdateIdentityServiceFacadeMethod(Credentials creds, IdentityServiceDescription service) { 
			super(creds); 
			this.service = service; 
		}
		@Override protected final Object doTransaction() throws EspException {
			systemManager.updateIdentityService(creds, service);
			return null;
		}
	}

	/**
	 * Deprecated; returns whatever entities SystemManager reports as updated from the service's
	 * mappings.
	 */
	@Deprecated public Entity[] updateWorkgroupsFromMappings(Credentials creds, IdentityServiceDescription service) throws EspException, RemoteException {
		final AbstractFacadeMethod<Entity[]> method = new UpdateWorkgroupsFromMappingsFacadeMethod(creds, service);
		return method.invoke();
	}

	protected class UpdateWorkgroupsFromMappingsFacadeMethod extends AbstractFacadeMethod<Entity[]> {
		IdentityServiceDescription service;
		protected UpdateWorkgroupsFromMappingsFacadeMethod(Credentials creds, IdentityServiceDescription service) { 
			super(creds); 
			this.service = service; 
		}
		@Override protected final Entity[] doTransaction() throws EspException {
			return systemManager.updateWorkgroupsFromMappings(creds, service);
		}
	}

	public String checkUserName(Credentials creds) throws EspException, RemoteException {
		final AbstractFacadeMethod<String> method = new CheckUserNameFacadeMethod(creds);
		return method.invoke();
	}

	protected class CheckUserNameFacadeMethod extends AbstractFacadeMethod<String> {
		protected CheckUserNameFacadeMethod(Credentials creds) {
			// Unlike every other command here, this one uses the three-argument parent constructor
			// with both extra flags false.
			super(creds, false, false);
		}
		@Override protected final String doTransaction() throws EspException {
			// The second argument to checkUserName is passed as null, so the name is checked from
			// the credentials alone.
			return systemManager.checkUserName(creds, null);
		}
	}

	@Override
	public void setSessionContext(SessionContext sessionContext)
	{
		// Only forwards to EspSessionBean; the override adds no behaviour of its own.
		super.setSessionContext(sessionContext);
	}


	protected class GetServerInfoFacadeMethod extends AbstractFacadeMethod<Collection<Attribute>> {
		protected GetServerInfoFacadeMethod(Credentials creds) { 
			super(creds); 
			// Called after super(creds) so it overrides whatever default the parent constructor
			// set for credentials authentication.
			setPerformCredentialsAuthentication(false);
		}
		@Override protected final Collection<Attribute> doTransaction() throws EspException {
			return systemManager.getServerInfo(creds);
		}
	}

	protected class CleanDatabaseFacadeMethod extends AbstractFacadeMethod {
		protected CleanDatabaseFacadeMethod(Credentials creds) { 
			super(creds); 
		}
		@Override protected final Object doTransaction() throws EspException {
			systemManager.cleanDatabase(creds);
			return null;
		}
	}

	protected class SeatCountFacadeMethod extends AbstractFacadeMethod<Integer> {
		protected SeatCountFacadeMethod(Credentials creds) {
			super(creds);
		}

		@Override protected final Integer doTransaction() throws EspException {
			// The credentials are not passed to the count query; they take part only through the
			// command's own invoke() handling.
			return systemManager.getNumberOfCountableSeats(SEAT_TYPE.MAIN_PRODUCT);
		}
	}

	protected class GetChangesFacadeMethod extends AbstractFacadeMethod<Change[]> {
		private Attribute[] options;

		protected GetChangesFacadeMethod(Attribute[] options, Credentials creds) {
			super(creds);
			this.options = options;
		}

		@Override protected final Change[] doTransaction() throws EspException {
			return systemManager.getChanges(options, creds);
		}
	}

	protected class DeleteChangesFacadeMethod extends AbstractFacadeMethod {
		private Attribute[] options;

		protected DeleteChangesFacadeMethod(Attribute[] options, Credentials creds) {
			super(creds);
			this.options = options;
		}
	
		@Override protected final Object doTransaction() throws EspException {
			systemManager.deleteChanges(options, creds);
			return null;
		}
	}

	protected class LoginFacadeMethod extends AbstractFacadeMethod<String> {
		LoginSession clientInfo;
		boolean requiresAdmin;

		protected LoginFacadeMethod(Credentials creds, LoginSession clientInfo, boolean requiresAdmin) { 
			super(creds); 
			this.clientInfo = clientInfo; 
			this.requiresAdmin=requiresAdmin;
		}
		
		@Override protected final String doTransaction() throws EspException {
			// The admin check runs before any session lookup or seat change, so a non-admin caller
			// is rejected without touching the seat count.
			if (requiresAdmin) {
				if (!systemManager.isAdmin(creds))
					throw new InsufficientPrivilegesException("Admin credentials required.");
			}
			String machineID = clientInfo.getMachineUUID();
			// When the client did not send a machine UUID, the machine ID stored in the
			// credentials is used instead for the per-machine lookup.
			if (null == machineID) {
				machineID = creds.getValueForKey("credentials.esp.machineID");
			}
			
			// Looked up before systemManager.login creates the new session, so this set holds only
			// sessions that already existed for this machine and client type.
			Set<LoginSession> machineLogins = systemManager.getPersistor().getCommonQueriesIF().getLoginSessionsForMachine(machineID, clientInfo.getClientType(), creds);					
			
			//if we found a login session for this machine already, then we don't want to increment seats taken
			boolean machineAlreadyCounted = false;
			
			if (null != machineLogins) {
				int nonLocalMachineLoginCount = 0;
				for (LoginSession session : machineLogins) {
					if (!systemManager.isLocalAdmin(session)) {
						++nonLocalMachineLoginCount;
					}
				}

				// Local-admin sessions do not hold seats, so they are skipped when counting.
				// Example: a machine with one local-admin session and one ordinary session gives a
				// count of 1, so it is already counted and no new seat is taken.
				machineAlreadyCounted = (0 < nonLocalMachineLoginCount);
			}
		
			// Login happens before the licence check, so the seat increment and the check below
			// both follow a successful login.
			String result = systemManager.login(creds, clientInfo);
			
			// Local-admin logins skip seat counting, the licence check and the admin log entry
			// entirely.
			if (!systemManager.isLocalAdmin(clientInfo)) {
				//reused authentication identities must not add to the seat count
				if (!machineAlreadyCounted && !clientInfo.isReused()) {
					// A seat is taken only for the first ordinary session on a machine, and never
					// for a reused authentication identity.
					systemManager.incrementSeatsTaken(SystemManager.getSeatTypeFromClientType(clientInfo.getClientType()));
				}
				
				try {
					// Runs after the increment, so the count it compares against available seats
					// already includes this login.
					assertLicensed(clientInfo.getClientType());
				} catch (EspException e) {
					//if the license check failed, roll back our seat increment
					systemManager.decrementSeatsTaken(SystemManager.getSeatTypeFromClientType(clientInfo.getClientType()));
					// The original exception is rethrown after the decrement, so the caller still
					// sees the licence failure.
					throw e;
				}
					
				if (!systemManager.isLocalAdmin(clientInfo)) {
					String ipAddy = clientInfo.getMachineIP();
					// The user name for the admin log comes from the credentials, and the IP
					// address from the client's session info.
					String shortName = creds.getValueForKey("credentials.esp.user.name");
					
					AdminLog.logUserLoggedOn(shortName, ipAddy);
				}
			}
			
			return result;
		}
	}

	protected class LogoutFacadeMethod extends AbstractFacadeMethod {
		protected LogoutFacadeMethod(Credentials creds) { 
			super(creds); 
		}

		@Override protected final Object doTransaction() throws EspException {
			// Decided from the credentials before logout, since the session is removed by
			// systemManager.logout below.
			boolean isLocalAdmin = systemManager.isLocalAdmin(creds);
			boolean lastLogOut = false;
			
			//need to get session info here before manager deletes it
			Set<String> loginIDs = new HashSet<String>();
			// The current login ID is read from the credentials and wrapped in a one-element set
			// because the query takes a set of IDs.
			loginIDs.add(creds.getValueForKey("credentials.esp.loginID"));
			Set<LoginSession> ourLogins = systemManager.getPersistor().getCommonQueriesIF().getLoginSessionsForGuids(loginIDs, creds);
			
			if (null != ourLogins && ourLogins.size() > 0) {
				// Only the first matching session is used; its machine UUID and client type select
				// the machine's other sessions.
				LoginSession ourLogin = ourLogins.iterator().next();
				if (!isLocalAdmin) {
					Set<LoginSession> machineLogins = systemManager.getPersistor().getCommonQueriesIF().getLoginSessionsForMachine(ourLogin.getMachineUUID(), ourLogin.getClientType(), creds);					
					
					int nonLocalMachineSessionCount = 0;
					if (null != machineLogins) {
						for (LoginSession machineLogin : machineLogins) {
							if (!systemManager.isLocalAdmin(machineLogin)) {
								++nonLocalMachineSessionCount;
							}
						}
					}
					
					//the seat is freed only when the last non-local session on this machine logs out
					lastLogOut = (1 == nonLocalMachineSessionCount);
				}
			}

			// The session returned by logout supplies the client type used to choose the seat pool
			// below.
			LoginSession loginSession = systemManager.logout(creds);
			
			if (!isLocalAdmin)
			{
				SEAT_TYPE seatType = SystemManager.getSeatTypeFromClientType(loginSession.getClientType());
				if (lastLogOut) {
					// The decrement happens only for the last ordinary session on the machine,
					// mirroring the increment in login that happens only for the first.
					systemManager.decrementSeatsTaken(seatType);
				}
				
				if (!isLocalAdmin) {
					AdminLog.logUserLoggedOff(creds.getValueForKey("credentials.esp.user.name"));
				}
								
				// The seat summary is logged only at info level; failing to get the licence
				// manager is logged as a warning and does not stop the logout.
				if (CoreServiceLog.isInfoEnabled()) {
					LicenseManager mgr = null;
					try {
						mgr = (LicenseManager) ProductImplLookup.getInstance(ProductImplLookup.ImplObjectID.LICENSE_MANAGER);
					} catch (Exception e) {
						CoreServiceLog.warn("Cannot get LicenseManager for seat logging", e);
					}
					if (mgr != null) {
						// The current persistence session is flushed before counting, so the count
						// read afterwards follows the decrement made above.
						PersistorFactory.getPersistor().getSessionIF().flushCurrentSession();
						int numSeatsAvail = mgr.getNumSeats(seatType);
						int numSeatsTaken = systemManager.getNumberOfCountableSeats(seatType);
						// Uses the same message format as assertLicenseCountNotExceeded, so login
						// and logout log lines can be compared directly.
						if (SEAT_TYPE.MAIN_PRODUCT == seatType) {
							CoreServiceLog.info(numSeatsTaken + " seats out of " + numSeatsAvail + " total seats taken.");
						} else {
							CoreServiceLog.info(numSeatsTaken + " seats out of " + numSeatsAvail + " total " + loginSession.getClientType() + " seats taken.");
						}
					}
				}
			}
			return null;
		}
	}

	protected class ForceLogoutsFacadeMethod extends AbstractFacadeMethod {
		String[] loginUUIDs;

		protected ForceLogoutsFacadeMethod(Credentials creds, String[] loginUUIDs) { 
			super(creds); 
			this.loginUUIDs = loginUUIDs; 
		}
		
		@Override protected final Object doTransaction() throws EspException {
			systemManager.forceLogouts(creds, loginUUIDs);
			return null;
		}
	}

	protected class GetLoginSessionsFacadeMethod extends AbstractFacadeMethod<LoginSession[]> {
		Attribute[] matchCriteria;

		protected GetLoginSessionsFacadeMethod(Credentials creds, Attribute[] matchCriteria) { 
			super(creds); 
			this.matchCriteria = matchCriteria; 
		}
		
		@Override protected final LoginSession[] doTransaction() throws EspException {
			// The match criteria are passed through unchanged; filtering of sessions is left to
			// SystemManager.
			return systemManager.getLoginSessions(creds, matchCriteria);
		}
	}

	protected class AddAuthIdentitiesFacadeMethod extends AbstractFacadeMethod {
		AuthenticationIdentity[] authIdentities;

		protected AddAuthIdentitiesFacadeMethod(Credentials creds, AuthenticationIdentity[] authIdentities) { 
			super(creds); 
			this.authIdentities = authIdentities; 
		}
		
		@Override protected final Object doTransaction() throws EspException {
			systemManager.addAuthIdentities(creds, authIdentities);
			return null;
		}
	}

	protected class UpdateAuthIdentitiesFacadeMethod extends AbstractFacadeMethod {
		AuthenticationIdentity[] authIdentities;

		protected UpdateAuthIdentitiesFacadeMethod(Credentials creds, AuthenticationIdentity[] authIdentities) { 
			super(creds); 
			this.authIdentities = authIdentities; 
		}
		
		@Override protected final Object doTransaction() throws EspException {
			systemManager.updateAuthIdentities(creds, authIdentities);
			return null;
		}
	}

	protected class GetAuthIdentitiesFacadeMethod extends AbstractFacadeMethod<AuthenticationIdentity[]> {
		protected GetAuthIdentitiesFacadeMethod(Credentials creds) { 
			super(creds); 
		}
		
		@Override protected final AuthenticationIdentity[] doTransaction() throws EspException {
			return systemManager.getAuthIdentities(creds);
		}
	}

	protected class DeleteAuthIdentitiesFacadeMethod extends AbstractFacadeMethod {
		private AuthenticationIdentity[] authIdentities;

		protected DeleteAuthIdentitiesFacadeMethod(Credentials creds, AuthenticationIdentity[] authIdentities) { 
			super(creds); 
			this.authIdentities = authIdentities;
		}
		
		@Override protected final Object doTransaction() throws EspException {
			// Removal is handled entirely by SystemManager; this command keeps no record of the
			// deleted identities.
			systemManager.deleteAuthIdentities(creds, authIdentities);
			return null;
		}
	}

	protected class ChangePasswordFacadeMethod extends AbstractFacadeMethod {
		String newPassword;

		protected ChangePasswordFacadeMethod(Credentials creds, String newPassword) { 
			super(creds); 
			this.newPassword = newPassword; 
		}
		
		@Override protected final Object doTransaction() throws EspException {
			// The new password goes only to SystemManager together with the credentials; the
			// command keeps no other copy.
			systemManager.changePassword(creds, newPassword);
			return null;
		}
	}

	protected class AddEventsFacadeMethod extends AbstractFacadeMethod {
		Event[] events;
		Long referenceTime;

		protected AddEventsFacadeMethod(Credentials creds, Event[] events, Long referenceTime) { 
			super(creds); 
			this.events = events; 
			this.referenceTime = referenceTime; 
		}
		
		@Override protected final Object doTransaction() throws EspException {
			systemManager.addEvents(creds, events, referenceTime);
			return null;
		}
	}

	protected class RegenerateReportFacadeMethod extends AbstractFacadeMethod {
		private String reportName;

		protected RegenerateReportFacadeMethod(Credentials creds, String reportName) { 
			super(creds); 
			this.reportName = reportName;
		}
		
		@Override protected final Object doTransaction() throws EspException {
			// Credentials and login ID are verified through the persistor before the static
			// ReportManager call that rebuilds the named report.
			PersistorFactory.getPersistor().getUtilsIF().verifyCredentialsAndLoginID(creds);
			ReportManager.regenerateReport(creds, reportName);
			return null;
		}
	}
	
	public Entity generateReport(Credentials creds, ReportConfiguration config) throws EspException, RemoteException {
		final AbstractFacadeMethod<Entity> impl = new GenerateReportFacadeMethod(creds, config);
		return impl.invoke();
	}

	protected class GenerateReportFacadeMethod extends AbstractFacadeMethod<Entity> {
		private ReportConfiguration config;
		protected GenerateReportFacadeMethod(Credentials creds, ReportConfiguration config) { 
			super(creds);
			this.config = config; 
		}
		@Override protected final Entity doTransaction() throws EspException {
			// Same verification as report regeneration, but generation goes through the
			// ReportManager implementation instance and returns the resulting entity.
			PersistorFactory.getPersistor().getUtilsIF().verifyCredentialsAndLoginID(creds);
			return ReportManager.getImplInstance().generateReport(creds, config);
		}
	}
	
	public void handleLDAPObjectChanges(Credentials credentials, Entity[] objectsChanged) throws RemoteException, EspException {
		// Passes the changed directory entities to SystemManager; no result is returned to the
		// caller.
		final HandleLDAPObjectChangesMethod impl = new HandleLDAPObjectChangesMethod(credentials, objectsChanged);
		impl.invoke();
	}
	
	protected class HandleLDAPObjectChangesMethod extends AbstractFacadeMethod {
		Entity[] objectsChanged;
		
		protected HandleLDAPObjectChangesMethod(Credentials creds, Entity[] objectsChanged) { 
			super(creds); 
			this.objectsChanged = objectsChanged;
		}
		
		@Override protected final Object doTransaction() throws EspException {
			systemManager.handleLDAPObjectChanges(creds, objectsChanged);
			return null;
		}
	}

	public void synchronizeIdentityMappings(Credentials credentials, String[] mappingUuids, Attribute[] options) throws EspException, RemoteException {
		// Only the mappings named by the given UUIDs are synchronized, and the options array is
		// passed through unchanged to SystemManager.
		final SynchronizeIdentityMappingsMethod impl = new SynchronizeIdentityMappingsMethod(credentials, mappingUuids, options);
		impl.invoke();
	}
	
	protected class SynchronizeIdentityMappingsMethod extends AbstractFacadeMethod {
		String[] mappingUuids;
		Attribute[] options;
		
		protected SynchronizeIdentityMappingsMethod(Credentials creds, String[] mappingUuids, Attribute[] options) {
			super(creds);
			this.mappingUuids = mappingUuids;
			this.options = options;
		}
		
		@Override protected final Object doTransaction() throws EspException {
			systemManager.synchronizeIdentityMappings(creds, mappingUuids, options);
			return null;
		}
	}
}
