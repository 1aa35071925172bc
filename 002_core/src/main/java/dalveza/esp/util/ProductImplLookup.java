/*
 * Hands out one shared license manager, created when the class is initialized. It is reached
 * either by id or through the typed getter, which casts the result.
 */
package dalveza.esp.util;

import dalveza.esp.license.LicenseManager;
import dalveza.esp.license.LicenseManagerIF;

/** Hands out the product's implementation objects. */
public class ProductImplLookup {

	public enum ImplObjectID {
		LICENSE_MANAGER
	}

	private static final LicenseManagerIF LICENSE_MANAGER = new LicenseManager();

	/**
	 * A null id makes the switch throw NullPointerException.
	 */
	public static Object getInstance(ImplObjectID id) {
		switch (id) {
		case LICENSE_MANAGER:
			return LICENSE_MANAGER;
		default:
			throw new IllegalArgumentException(String.valueOf(id));
		}
	}

	public static LicenseManagerIF getLicenseManagerIF() {
		return (LicenseManagerIF) getInstance(ImplObjectID.LICENSE_MANAGER);
	}
}
