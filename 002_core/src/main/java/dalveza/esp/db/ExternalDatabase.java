package dalveza.esp.db;

import dalveza.esp.license.LicenseManagerIF;
import dalveza.esp.license.ProductId;
import dalveza.esp.preferences.PreferencesManager;

/**
 * The external database add-on: the datastore on a database server other than the internal one.
 * The admin tool's configureexternaldb sets the preference {@value #PREFERENCE}.
 */
public class ExternalDatabase {
	public static final String PREFERENCE = "db.external";

	public static boolean isConfigured() {
		return "true".equals(new PreferencesManager().getDefaultPreference(PREFERENCE));
	}

	/** True unless an external database is configured and its add-on is not licensed. */
	public static boolean isLicensed(LicenseManagerIF licenseManager) {
		return !isConfigured() || licenseManager.isProductLicensed(ProductId.ExternalDatabase);
	}
}
