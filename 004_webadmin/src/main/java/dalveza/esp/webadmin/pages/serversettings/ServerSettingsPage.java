/*
 * Page that holds the server settings form and fills both its browser title and its heading from
 * the localized "System" key.
 */
package dalveza.esp.webadmin.pages.serversettings;

import dalveza.esp.webadmin.EspBasicPage;

import wicket.markup.html.basic.Label;
import wicket.model.StringResourceModel;

public class ServerSettingsPage extends EspBasicPage {
	private static final long serialVersionUID = 6795904936812047192L;

	public ServerSettingsPage(){
		add(new ServerSettingsForm("serverSettingsForm"));
		add(new Label("pagetitle", new StringResourceModel("System", this, null)));
		add(new Label("title", new StringResourceModel("System", this, null)));
	}
}
