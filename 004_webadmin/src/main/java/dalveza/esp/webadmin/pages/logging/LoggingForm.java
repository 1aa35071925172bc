/*
 * Loads the current logging level, log directory and backup-log count from the server settings
 * into a LogSettingsBean, and binds three form fields to that bean. Submitting the update button
 * sends the bean's three values back through separate admin facade calls, then moves to the server
 * status page. The bean is the only state shared between loading and submitting. If loading fails,
 * the form still renders, with an error message and the bean's default values.
 */
package dalveza.esp.webadmin.pages.logging;

import dalveza.esp.admin.AdminException;
import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.webadmin.EspBasicPage;
import dalveza.esp.webadmin.beans.LogSettingsBean;
import dalveza.esp.webadmin.helpers.LocalizedChoiceRenderer;
import dalveza.esp.webadmin.manager.AdminApiManager;
import dalveza.esp.webadmin.manager.LoginManager;
import dalveza.esp.webadmin.pages.serverstatus.ServerStatusPage;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import wicket.markup.html.basic.Label;
import wicket.markup.html.form.Button;
import wicket.markup.html.form.DropDownChoice;
import wicket.markup.html.form.Form;
import wicket.markup.html.form.RequiredTextField;
import wicket.model.PropertyModel;
import wicket.model.StringResourceModel;

/**
 * Form for viewing and updating log settings
 */
public class LoggingForm extends Form
{

	/**
	 * Choices for the level dropdown, shown in this order; the loaded level is lower-cased so that
	 * it can match one of these entries.
	 */
	@SuppressWarnings("unchecked")
	static List<String> LOGGING_LEVELS = Arrays.asList(new String[]
	{"error", "warn", "info", "debug"});

	/**
	 * Form field componenet for editing the log directory.
	 */
	protected RequiredTextField logDirField;

	/**
	 * Form field componenet for editing the # of logs to keep.
	 */
	protected RequiredTextField maxLogsField;
	
	/**
	 * Form field componenet for editing the logging level.
	 */
	protected DropDownChoice logLevelChoice;
	
	/**
	 * A Bean that holds logging settings.
	 */
	protected LogSettingsBean logSettings = new LogSettingsBean();
	
	/**
	 * Default consturctor.
	 * @param componentName the component name, from wicket
	 */
	@SuppressWarnings("unchecked")
	public LoggingForm(String componentName)
	{
		super(componentName);
		EspAdminFacade adminApi = AdminApiManager.getInstance().getAdminFacade();
		
		try
		{
			Map<String, Object> settings = adminApi.getServerSettings(LoginManager.getInstance().getFacadeParameters());
			// Lower-casing lets the dropdown preselect the matching LOGGING_LEVELS entry whatever
			// case the server setting uses.
			logSettings.logLevel = ((String)settings.get("esp.core.service.logging.level")).toLowerCase();
			logSettings.logDir = (String)settings.get("esp.core.service.logging.location");
			logSettings.maxLogs = (String)settings.get("esp.core.service.logging.maxBackupLogs");
			
		}
		catch(AdminException e)
		{
			// Called before the message is recorded, so it sees the raw exception.
			EspBasicPage.assertNotLogoutException(this, e);
			error(e.getMessage());
			e.printStackTrace();
		}
		
		add(new Label("logLevelLabel", new StringResourceModel("Logging level", this, null)));
		add(new Label("logDirLabel", new StringResourceModel("Logging directory", this, null)));
		add(new Label("maxLogsLabel", new StringResourceModel("Retained server logs", this, null)));
		
		logDirField = new RequiredTextField("logDir", new PropertyModel(logSettings, "logDir"));
		maxLogsField = new RequiredTextField("maxLogs", new PropertyModel(logSettings, "maxLogs"));
		// With an Integer type, Wicket rejects non-numeric input during form validation, so
		// onSubmit is not reached and the parseInt on the bean value below gets a number.
		maxLogsField.setType(Integer.class);
		
		logLevelChoice = new DropDownChoice("logLevel", new PropertyModel(logSettings, "logLevel"), LOGGING_LEVELS, new LocalizedChoiceRenderer(this));
		
		add(logDirField);
		add(maxLogsField);
		add(logLevelChoice);
		
		
		Button addUpdateServerButton = new Button("updateServer", new StringResourceModel("Update server", this, null))
		{
			public final void onSubmit()
			{
				EspAdminFacade adminApi = AdminApiManager.getInstance().getAdminFacade();
				try
				{
					Map m = LoginManager.getInstance().getFacadeParameters();
					// The three settings are written one after another; if a later call throws,
					// the earlier ones are not undone here and the page stays on the form with the
					// error.
					adminApi.setLogDirectory(m, logSettings.logDir);
					adminApi.setLoggingLevel(m,  EspAdminFacade.LoggingLevel.valueOf(logSettings.logLevel));
					adminApi.setMaxBackupLogs(m, Integer.parseInt(logSettings.maxLogs));
					
					setResponsePage(ServerStatusPage.class);
				}
				catch (AdminException e)
				{
					EspBasicPage.assertNotLogoutException(this, e);
					// The outer form reference attaches the message to the form, not to the
					// button.
					LoggingForm.this.error(e.getMessage());
					e.printStackTrace();
				}
			}
		};
		add(addUpdateServerButton);
	}
}
