package dalveza.esp.webadmin.pages.ports;

import dalveza.esp.webadmin.EspBasicPage;

import wicket.markup.html.basic.Label;
import wicket.model.StringResourceModel;

/**
 * Page for viewing and editing server ports in the admin GUI.
 * 
 */
public class PortsPage extends EspBasicPage
{

	/**
	 * A fixed serialVersionUID keeps stored pages of this class readable after the class is
	 * rebuilt.
	 */
	private static final long serialVersionUID = 6795904936812047192L;

	/**
	 * Default constructor
	 */
	public PortsPage()
	{
		add(new PortsForm("portsForm"));

		add(new Label("title", new StringResourceModel("Ports", this, null)));
		add(new Label("pagetitle", new StringResourceModel("Ports", this, null)));
	}
}
