/*
 * Builds a read-only panel of four value and caption label pairs describing the datastore backup
 * configuration. The constructor fetches server settings once through the admin facade, then turns
 * the backup directory into a canonical path, parses the retained-backup count, and decodes the
 * cron schedule string into a DatastoreBean whose time and weekday flags become labels. Each label
 * value starts as an empty string, which is what shows for any value not reached before an
 * AdminException is caught.
 */
package dalveza.esp.webadmin.components;

import dalveza.esp.admin.AdminException;
import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.webadmin.EspBasicPage;
import dalveza.esp.webadmin.beans.DatastoreBean;
import dalveza.esp.webadmin.manager.AdminApiManager;
import dalveza.esp.webadmin.manager.LoginManager;
import dalveza.esp.webadmin.pages.datastore.DatastoreConfigureBackupForm;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

import wicket.markup.html.basic.Label;
import wicket.markup.html.panel.Panel;
import wicket.model.StringResourceModel;

/**
 * 
 * This panel displays the Datastore service Backup status Feature.
 * 
 * 
 */
public class BackupStatusFeature extends Panel
{
	private static final long serialVersionUID = -5730753557500694143L;

	public BackupStatusFeature(String id)
	{
		super(id);

		String maxBackupsLabel = "";
		String backupTimeLabel = "";
		String backupDaysLabel = "";
		String backupDirLabel = "";

		// Get backup settings
		EspAdminFacade adminApi = AdminApiManager.getInstance().getAdminFacade();

		try {
			Map<String, Object> settings = adminApi.getServerSettings(LoginManager.getInstance().getFacadeParameters());

			// Backup directory
			//
			backupDirLabel = (String)settings.get("esp.core.service.backup.directory");
			// If the canonical path cannot be resolved, the raw configured directory string is
			// kept as the label.
			try {
				backupDirLabel = new File(backupDirLabel).getCanonicalPath();
			} catch (IOException ioe) {}

			// Max backups
			//
			Integer maxBackups;
			try {
				// A missing or non-numeric setting throws NumberFormatException and leaves the
				// count blank rather than failing the panel; for example "7" shows as 7 and
				// "seven" shows as empty.
				maxBackups = new Integer((String)settings.get("esp.core.service.backup.maxBackups"));
				maxBackupsLabel = maxBackups.toString();
			} catch (NumberFormatException e) {
				maxBackupsLabel = "";
			}

			// Schedule
			//
			DatastoreBean datastoreSettings = new DatastoreBean();
			// A schedule that fails to parse leaves the bean's fields as DatastoreBean constructs
			// them, and those are what the time and day labels then show.
			try {
				DatastoreConfigureBackupForm.decodeCronString((String)settings.get("esp.core.service.backup.schedule"), datastoreSettings);
			} catch (ParseException e) {}
			backupTimeLabel = datastoreSettings.schedBackupTime;

			// Days are listed Sunday first, with ", " written only between entries, so Mon and Fri
			// set gives "Mon, Fri" and no day set gives an empty label.
			StringBuffer dowString = new StringBuffer();
			boolean needsDelimiter = false;
			if (datastoreSettings.schedBackupSun) {
				if (needsDelimiter)
					dowString.append(", ");
				dowString.append("Sun");
				needsDelimiter = true; 
			}
			if (datastoreSettings.schedBackupMon) {
				if (needsDelimiter)
					dowString.append(", ");
				dowString.append("Mon");
				needsDelimiter = true; 
			}
			if (datastoreSettings.schedBackupTue) {
				if (needsDelimiter)
					dowString.append(", ");
				dowString.append("Tue");
				needsDelimiter = true; 
			}
			if (datastoreSettings.schedBackupWed) {
				if (needsDelimiter)
					dowString.append(", ");
				dowString.append("Wed");
				needsDelimiter = true; 
			}
			if (datastoreSettings.schedBackupThu) {
				if (needsDelimiter)
					dowString.append(", ");
				dowString.append("Thu");
				needsDelimiter = true; 
			}
			if (datastoreSettings.schedBackupFri) {
				if (needsDelimiter)
					dowString.append(", ");
				dowString.append("Fri");
				needsDelimiter = true; 
			}
			if (datastoreSettings.schedBackupSat) {
				if (needsDelimiter)
					dowString.append(", ");
				dowString.append("Sat");
				needsDelimiter = true; 
			}
			backupDaysLabel = dowString.toString();
		} catch (AdminException e) {
			// A logout exception is left to assertNotLogoutException; any other admin failure is
			// printed and the panel is built from the values set so far.
			EspBasicPage.assertNotLogoutException(this, e);	
			e.printStackTrace();
		}

		// Build the component tree
		//---------------------------------------------------
		
		add(new Label("backupDir", backupDirLabel));
		// Captions resolve their text through StringResourceModel using the English phrase as the
		// resource key, so localized resources can replace it.
		add(new Label("backupDirLabel", new StringResourceModel("Backup directory", this, null)));
		add(new Label("maxBackups", maxBackupsLabel));
		add(new Label("maxBackupsLabel", new StringResourceModel("Retained backups", this, null)));
		add(new Label("backupDays", backupDaysLabel));
		add(new Label("backupDaysLabel", new StringResourceModel("Backup days", this, null)));
		add(new Label("backupTime", backupTimeLabel));
		add(new Label("backupTimeLabel", new StringResourceModel("Backup time", this, null)));

	}
}
