/*
 * Builds a panel listing the server version attributes fetched from the admin facade, keeping only
 * those whose name resolves to a localized label. Known attribute keys are first mapped to English
 * labels, which then serve as resource keys. The surviving attributes are renamed to the localized
 * text and rendered by a list view as name/value rows.
 */
package dalveza.esp.webadmin.components;

import dalveza.esp.admin.AdminException;
import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.dto.Attribute;
import dalveza.esp.webadmin.EspBasicPage;
import dalveza.esp.webadmin.manager.AdminApiManager;
import dalveza.esp.webadmin.manager.LoginManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wicket.markup.html.basic.Label;
import wicket.markup.html.list.ListItem;
import wicket.markup.html.list.ListView;
import wicket.markup.html.panel.Panel;
import wicket.model.StringResourceModel;

public class ServerVersionStatusFeature extends Panel
{
	/**
	 * Maps raw attribute names to the resource keys used for lookup. Names absent here are looked
	 * up as they stand, so they appear only if the resources hold a key equal to the raw name.
	 */
	private static Map<String, String> attrKeysToDisplayLabels = new HashMap<String, String>();
	private static final long serialVersionUID = -5484457024404528823L;
	
	static
	{
		attrKeysToDisplayLabels.put( "esp.core domain version", "Core domain version" );
		attrKeysToDisplayLabels.put( "font.domain.version", "Font domain version" );
		attrKeysToDisplayLabels.put( "version.build", "Build version" );
		attrKeysToDisplayLabels.put( "version.product.esp", "Product version" );
	}
	
	public ServerVersionStatusFeature( String id )
	{
		super( id );
		
		final List<Attribute> serverInfo = new ArrayList<Attribute>();
		// Starts empty so that a failed facade call that is not rethrown leaves the list view with
		// no rows instead of ending construction.
		Attribute[] serverInfoAttrs = new Attribute[0];
		
		EspAdminFacade adminApi = AdminApiManager.getInstance().getAdminFacade();
		
		try
		{
			serverInfoAttrs = adminApi.getServerInfo( LoginManager.getInstance().getFacadeParameters() );
		}
		catch ( AdminException e )
		{
			EspBasicPage.assertNotLogoutException( this, e );
			e.printStackTrace();
		}
		
		for ( Attribute attr : serverInfoAttrs )
		{
			String attrName = attr.getName();
			if ( attrKeysToDisplayLabels.containsKey( attrName ))
				attrName = attrKeysToDisplayLabels.get( attrName );
			
			StringResourceModel stringResourceModel = new StringResourceModel( attrName, this, null );
			@SuppressWarnings( "deprecation" )
			String localizedName = stringResourceModel.getString();
			// Attributes without a localized label are not shown
			if ( localizedName.startsWith( "[" ) )
				continue;
			else
			{
				// Overwrites the name on the fetched attribute itself, so populateItem later shows
				// the localized text rather than the raw key.
				attr.setName( localizedName );
				serverInfo.add( attr );
			}
		}
		
		add( new ListView( "props", serverInfo )
		{
			private static final long serialVersionUID = -3681181466701887074L;
			@Override
			public void populateItem( final ListItem listItem )
			{
				final Attribute attr = (Attribute) listItem.getModelObject();
				listItem.add( new Label("propName", attr.getName()) );
				listItem.add( new Label("propValue", attr.getValue()) );
			}
		} );
	}
}
