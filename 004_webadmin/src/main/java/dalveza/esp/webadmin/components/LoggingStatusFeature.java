/*
 * Panel showing the configured logging directory as a canonical path beside a localized caption.
 * The constructor reads server settings through the admin facade; if that throws an
 * AdminException, the directory label stays empty.
 */
package dalveza.esp.webadmin.components;

import dalveza.esp.admin.AdminException;
import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.webadmin.EspBasicPage;
import dalveza.esp.webadmin.manager.AdminApiManager;
import dalveza.esp.webadmin.manager.LoginManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import wicket.markup.html.basic.Label;
import wicket.markup.html.panel.Panel;
import wicket.model.StringResourceModel;

/**
 * 
 * This panel displays the Datastore service Logging status Feature.
 * 
 */
@SuppressWarnings("serial")
public class LoggingStatusFeature extends Panel
{	
	public LoggingStatusFeature(String id)
	{
		super(id);
		
		String logDirLabel = "";

		// Get logging settings
		EspAdminFacade adminApi = AdminApiManager.getInstance().getAdminFacade();

		try {
			Map<String, Object> settings = adminApi.getServerSettings(LoginManager.getInstance().getFacadeParameters());

			// Log level
			//
			String logLevel = (String)settings.get("esp.core.service.logging.level");
			// The log level is lowercased to form a resource key, so a missing level setting would
			// throw NullPointerException here, before the directory is read, and the
			// AdminException handler does not catch it.
			StringResourceModel sModel = new StringResourceModel(logLevel.toLowerCase(), this, null);
			sModel.toString(); // result not used

			// Log directory
			//
			logDirLabel = (String)settings.get("esp.core.service.logging.location");
			try {
				// If canonicalization fails, the raw configured location is shown instead.
				logDirLabel = new File(logDirLabel).getCanonicalPath();
			} catch (IOException ioe) {}
		} catch (AdminException e) {
			EspBasicPage.assertNotLogoutException(this, e);	
			e.printStackTrace();
		}
		
		// Build the component tree
		//---------------------------------------------------
		
		add(new Label("logDir", logDirLabel));
		add(new Label("loggingDirLabel", new StringResourceModel("Logging directory", this, null)));
	}
}
