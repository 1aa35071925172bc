/*
 * Page that hosts the logging form and sets both its title and page-title labels from the
 * localized "Logging" resource.
 */
package dalveza.esp.webadmin.pages.logging;

import dalveza.esp.webadmin.EspBasicPage;

import wicket.markup.html.basic.Label;
import wicket.model.StringResourceModel;

/**
 * Page for viewing and editing logging settings.
 * 
 */
public class LoggingPage extends EspBasicPage
{
	/**
	 * Default constructor
	 */
	public LoggingPage()
	{
		add(new LoggingForm("loggingForm"));
		
		add(new Label("title", new StringResourceModel("Logging", this, null)));

		add(new Label("pagetitle", new StringResourceModel("Logging", this, null)));
	}
}
