package dalveza.esp.core.identity;

/** A connection to a directory service. */
public class IdentityServiceConnection {
	private final IdentityServiceDescription service;

	public IdentityServiceConnection(IdentityServiceDescription service) {
		this.service = service;
	}

	public IdentityServiceDescription getService() {
		return service;
	}
}
