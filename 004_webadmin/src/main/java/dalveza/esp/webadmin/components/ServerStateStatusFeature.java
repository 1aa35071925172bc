/*
 * Builds a panel that shows the server's service state, autostart setting and Bonjour name, read
 * once from the admin facade's settings map when the panel is constructed.
 */
package dalveza.esp.webadmin.components;

import dalveza.esp.admin.AdminException;
import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.webadmin.EspBasicPage;
import dalveza.esp.webadmin.manager.AdminApiManager;
import dalveza.esp.webadmin.manager.LoginManager;

import java.util.Map;

import wicket.markup.html.basic.Label;
import wicket.markup.html.panel.Panel;
import wicket.model.StringResourceModel;

public class ServerStateStatusFeature extends Panel
{
	public ServerStateStatusFeature( String id )
	{
		super( id );
		
		// These stay "unknown" only when the settings call throws; a key missing from the returned
		// map yields null instead.
		String state = "unknown";
		String autoStart = "unknown";
		String bonjourName = "unknown";
		
		EspAdminFacade adminApi = AdminApiManager.getInstance().getAdminFacade();
		Map<String, Object> settings;
		
		try
		{
			settings = adminApi.getServerSettings( LoginManager.getInstance().getFacadeParameters() );
			
			state = (String) settings.get( "esp.core.service.state" );
			autoStart = (String) settings.get( "esp.container.autostart" );
			bonjourName = (String) settings.get( "esp.core.bonjour.name" );
		}
		catch ( AdminException e )
		{
			EspBasicPage.assertNotLogoutException( this, e );
			e.printStackTrace();
		}
		
		// State and autostart values are used as resource keys so they appear localized, while the
		// Bonjour name is shown as given.
		add( new Label( "state", new StringResourceModel( state, this, null ) ) );
		add( new Label( "stateLabel", new StringResourceModel( "State", this, null ) ) );
		add( new Label( "autostart", new StringResourceModel( autoStart, this, null ) ) );
		add( new Label( "autostartLabel", new StringResourceModel( "Autostart", this, null ) ) );
		add( new Label( "bonjourName", bonjourName ) );
		add( new Label( "bonjourNameLabel", new StringResourceModel( "Bonjour Name", this, null ) ) );
	}

}
