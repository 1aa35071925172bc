/*
 * Shows and changes the server's settings through the admin facade. The constructor loads the
 * current settings into a bean and derives the running and access states from them. It then binds
 * three drop-downs and a required text field to the bean's properties, and disables the state
 * choices according to the loaded state. On submit, it sends autostart and the name, re-reads the
 * live state to choose one state change, and then moves to the status page. Load failures are
 * reported on the session; submit failures are reported on the form.
 */
package dalveza.esp.webadmin.pages.serversettings;

import dalveza.esp.admin.AdminException;
import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.state.State;
import dalveza.esp.state.StateManager;
import dalveza.esp.webadmin.EspBasicPage;
import dalveza.esp.webadmin.EspForm;
import dalveza.esp.webadmin.beans.ServerSettingsBean;
import dalveza.esp.webadmin.helpers.LocalizedChoiceRenderer;
import dalveza.esp.webadmin.manager.AdminApiManager;
import dalveza.esp.webadmin.manager.LoginManager;
import dalveza.esp.webadmin.pages.serverstatus.ServerStatusPage;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import wicket.markup.html.basic.Label;
import wicket.markup.html.form.Button;
import wicket.markup.html.form.DropDownChoice;
import wicket.markup.html.form.RequiredTextField;
import wicket.model.PropertyModel;
import wicket.model.StringResourceModel;

public class ServerSettingsForm extends EspForm {
	private static final long serialVersionUID = 8684279112257700076L;

	/**
	 * Each list holds the values its drop-down offers and writes into the bean.
	 */
	static List<String> SERVER_RUNNING_STATES = Arrays.asList("started", "stopped");
	static List<String> SERVER_ACCESS_STATES = Arrays.asList("normal", "standby");
	/**
	 * The chosen autostart value goes to AutostartValue.valueOf on submit, so each entry must
	 * exactly match a constant name of that enum, including case.
	 */
	static List<String> AUTOSTART_STATES = Arrays.asList("enabled", "disabled");

	protected DropDownChoice serverRunningStateChoice;
	protected DropDownChoice serverAccessStateChoice;
	protected DropDownChoice autostartChoice;
	protected RequiredTextField bonjourNameField;
	/**
	 * Shared by every PropertyModel below and by the submit handler. The models reach its fields
	 * by the names given as strings, so renaming a bean field breaks the binding without a compile
	 * error.
	 */
	private final ServerSettingsBean serverSettingsBean = new ServerSettingsBean();

	public ServerSettingsForm(String componentName) {
		super(componentName);

		EspAdminFacade adminApi = AdminApiManager.getInstance().getAdminFacade();
		try {
			Map<String, Object> settings = adminApi.getServerSettings(LoginManager.getInstance()
					.getFacadeParameters());

			serverSettingsBean.state = (String) settings.get("esp.core.service.state");
			serverSettingsBean.autostart = (String) settings.get("esp.container.autostart");
			serverSettingsBean.bonjourName = (String) settings.get("esp.core.bonjour.name");
			
		} catch (IllegalStateException e) {
			getSession().error(e.getMessage());
			e.printStackTrace();

		} catch (NumberFormatException e) {
			getSession().error(e.getMessage());
			e.printStackTrace();
			
		} catch (AdminException e) {
			EspBasicPage.assertNotLogoutException(this, e);
			getSession().error(e.getMessage());
			e.printStackTrace();
		}

		// Must follow the load, because runningState and accessState are both derived from the
		// loaded state.
		updateBeanFromState();

		bonjourNameField = new RequiredTextField("bonjourName", new PropertyModel(serverSettingsBean, "bonjourName"));
		
		autostartChoice = new DropDownChoice("autostart", new PropertyModel(serverSettingsBean, "autostart"), 
				AUTOSTART_STATES,new LocalizedChoiceRenderer(this));

		serverRunningStateChoice = new DropDownChoice("runingState", new PropertyModel(serverSettingsBean,	"runningState"), 
				SERVER_RUNNING_STATES,new LocalizedChoiceRenderer(this));
		serverAccessStateChoice = new DropDownChoice("accessState", new PropertyModel(serverSettingsBean, "accessState"), 
				SERVER_ACCESS_STATES,new LocalizedChoiceRenderer(this));
		//
		// Disable state choices if server state is transitional or unknown
		//
		if (serverSettingsBean.state.endsWith("ing") || serverSettingsBean.state.equals("unknown")) {
			serverRunningStateChoice.setEnabled(false);
			serverAccessStateChoice.setEnabled(false);
		}
		//
		// Disable Access State if server is stopped.
		//
		if (serverSettingsBean.state.equals("stopped")) {
			serverAccessStateChoice.setEnabled(false);
		}

		add(serverRunningStateChoice);
		add(serverAccessStateChoice);
		add(autostartChoice);
		add(bonjourNameField);
		
		// Each StringResourceModel uses its English text as the resource key, so changing the text
		// changes which localized entry is looked up.
		add(new Label("label.runningstate", new StringResourceModel("Running state", this, null)));
		add(new Label("label.accessstate", new StringResourceModel("Access state", this, null)));
		add(new Label("label.autostart", new StringResourceModel("Autostart", this, null)));
		add(new Label("label.bonjourname", new StringResourceModel("Bonjour Name", this, null)));
		add(new Label("bonjournote", new StringResourceModel("Note: Server must be restarted for Bonjour Name to be updated.", this, null)));

		Button addUpdateServerButton = new Button("updateserver", new StringResourceModel("Update server", this, null)) 
		{
			public final void onSubmit() 
			{
				// Runs after Wicket has validated the input and written it into the bean, so
				// bonjourName is non-empty here.
				EspAdminFacade adminApi = AdminApiManager.getInstance().getAdminFacade();
				try 
				{
					Map<String, Object> params = LoginManager.getInstance().getFacadeParameters();
					adminApi.setAutostart(params, EspAdminFacade.AutostartValue.valueOf(serverSettingsBean.autostart));
					adminApi.setServerName(params, serverSettingsBean.bonjourName);

					// The state is read again from the server rather than taken from the bean, so
					// the choice below uses the state at submit time and not the state at page
					// load.
					String oldState = (String) adminApi.getServerSettings(
							LoginManager.getInstance().getFacadeParameters())
							.get("esp.core.service.state");
					String newAccessState = serverSettingsBean.accessState;
					// Standby is applied only to a server that is started (or in standby) right now.
					// Otherwise the running-state choice is applied and the access choice is
					// ignored. For example, stopped plus standby sends the running state.
					if ("standby".equalsIgnoreCase(newAccessState) 
							&& ("started".equalsIgnoreCase(oldState) || "standby".equalsIgnoreCase(oldState))) 
					{
						adminApi.setServerState(params, State
								.getState(newAccessState));
					} else {
						adminApi.setServerState(params, State
								.getState(serverSettingsBean.runningState));
					}

					// Reached only if every facade call succeeded; on an AdminException the form
					// stays on screen with its error.
					setResponsePage(ServerStatusPage.class);

				} catch (AdminException e) {
					EspBasicPage.assertNotLogoutException(this, e);
					// Compares against the facade's message for a bad name, ignoring case.
					if (e.getMessage().equalsIgnoreCase(AdminException.ERR_BONJOUR_NAME)) 
					{
						StringResourceModel locModel = new StringResourceModel(
								"Please enter a valid Bonjour Name.", this, null);
						ServerSettingsForm.this.error(locModel.getString());
					} else {
						ServerSettingsForm.this.error(e.getMessage());
					}
					e.printStackTrace();
				}
			}
		};
		add(addUpdateServerButton);
}

	/**
	 * Maps the server state onto the two choices. For example, "standby" gives runningState
	 * "started", while "stopped" or "started" is copied unchanged. The access state comes
	 * separately from StateManager.
	 */
	private void updateBeanFromState() 
	{
		if ("standby".equalsIgnoreCase(serverSettingsBean.state)) {
			serverSettingsBean.runningState = "started";
		} else {
			serverSettingsBean.runningState = serverSettingsBean.state;
		}

		serverSettingsBean.accessState = getCurrAccessState();
	}

	/**
	 * Both an IOException and a null result fall back to "normal", so the access drop-down always
	 * has a value to preselect.
	 */
	private String getCurrAccessState() {
		String accessState = null;
		try {
			accessState = StateManager.getInstance().getServerAccessState();
		} catch (IOException e) {
		}
		if (accessState == null) {
			accessState = "normal";
		}
		return accessState;
	}

}
