package dalveza.esp.webadmin.components;

import dalveza.esp.admin.AdminException;
import dalveza.esp.admin.system.SystemConfigurator;
import dalveza.esp.webadmin.EspBasicPage;

import java.io.File;
import java.io.IOException;

import wicket.markup.html.basic.Label;
import wicket.markup.html.panel.Panel;
import wicket.model.StringResourceModel;

public class VaultStatusFeature extends Panel
{
	public VaultStatusFeature( String id )
	{
		super( id );
		
		// This default stays when the configurator fails; it is not made canonical below, which
		// would show the working directory.
		String vaultLocation = "";
		try
		{
			vaultLocation = SystemConfigurator.getRepositoryLocation();
		}
		catch ( AdminException e )
		{
			EspBasicPage.assertNotLogoutException( this, e );
			e.printStackTrace();
		}
		
		try
		{
			// Resolves relative parts to an absolute path; on IOException the configured text is
			// shown unchanged.
			if ( vaultLocation.length() > 0 )
				vaultLocation = new File( vaultLocation ).getCanonicalPath();
		}
		catch ( IOException ioe )
		{
			// keep the location as configured
		}
		
		add( new Label( "vaultLocation", vaultLocation ) );
		add( new Label( "vaultLocationLabel", new StringResourceModel( "Repository location", this, null ) ) );
	}
}
