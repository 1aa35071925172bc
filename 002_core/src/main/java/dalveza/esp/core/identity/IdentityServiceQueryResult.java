package dalveza.esp.core.identity;

import dalveza.esp.dto.Entity;

import java.io.Serializable;

/** The directory entries a query of a directory service found. */
public class IdentityServiceQueryResult implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Entity[] entries;

	public IdentityServiceQueryResult(Entity[] entries) {
		this.entries = entries;
	}

	public Entity[] getEntries() {
		return entries;
	}
}
