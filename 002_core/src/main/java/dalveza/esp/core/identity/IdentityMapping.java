package dalveza.esp.core.identity;

import dalveza.esp.dto.Entity;

/** Which directory users of a service become users of which workgroup. */
public class IdentityMapping extends Entity {
	private static final long serialVersionUID = 1L;

	public static final String DEFNAME = "esp.identitymapping";

	public IdentityMapping() {
		super(DEFNAME);
	}
}
