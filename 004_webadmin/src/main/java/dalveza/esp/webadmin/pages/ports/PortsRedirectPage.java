package dalveza.esp.webadmin.pages.ports;

import dalveza.esp.admin.system.PlatformOperationsFactory;
import dalveza.esp.admin.system.PlatformOperationsIF;
import dalveza.esp.webadmin.EspEmptyPage;

import wicket.markup.html.basic.Label;
import wicket.model.Model;
import wicket.model.StringResourceModel;

/**
 * This class implements the 'Redirect' page the user hits when changing the
 * AdminWeb port. AdminWeb will be stopped, and then restarted on the new
 * port. It can take up to 1 minute for the web app to shutdown and restart connections.
 * So we display a message until the thread completes, and then redirect.
 * 
 */
public class PortsRedirectPage extends EspEmptyPage
{
	/**
	 * Default constructor
	 * @param newPort the new admin web app port
	 */
	public PortsRedirectPage(String newPort)
	{
		super();
		StringBuffer portTestScript = new StringBuffer(1000);
		portTestScript.append("<script language=\"JavaScript\">\n");
		// The new port is passed to the page script's setNewPort so the browser can follow the
		// admin web app to it.
		portTestScript.append("    setNewPort("+newPort+");\n");
		portTestScript.append("</script>\n");		
		Label portScript = new Label("portScript",new Model(portTestScript.toString()));
		// Escaping is off so the script tag renders as markup rather than as visible text.
		portScript.setEscapeModelStrings(false);
		add(portScript);
		add(new Label("waitLabel", new StringResourceModel("Redirecting. Please wait, this will take up to one minute...", this, null)));
		
		// run a second thread to do the port assignnment.
		Thread thread = new Thread()
		{
			@Override
			public void run() 
			{
				try
				{
					int newPortValue = Integer.parseInt(newPort);
					// Waits half a second before changing the port, so this response can be sent
					// first.
					this.sleep(500);
					PlatformOperationsIF operations = PlatformOperationsFactory.makeOperations();  
					operations.setAdminServerPort(newPortValue);

				}
				catch (Exception e)
				{
					// A non-numeric port or a failed change is only printed, and the page keeps
					// showing its waiting message.
					e.printStackTrace();
				}
			}
		};
		thread.start();   		
	}
}
