/*
 * Login page made of a locale selector, the login form and a feedback panel, which shows the error
 * messages that LoginForm records when a login attempt fails.
 */
package dalveza.esp.webadmin.pages.login;

import dalveza.esp.webadmin.EspEmptyPage;
import dalveza.esp.webadmin.LocaleSelectPanel;

import wicket.markup.html.basic.Label;
import wicket.markup.html.panel.FeedbackPanel;
import wicket.model.StringResourceModel;

/**
 * Admin GUI Login page.
 */
public class LoginPage extends EspEmptyPage
{
	public LoginPage()
	{
		add(new LocaleSelectPanel("localeSelectPanel"));
		add(new LoginForm("loginForm"));
		add(new FeedbackPanel("feedback"));
		
		add(new Label("title", new StringResourceModel("login", this, null)));
		add(new Label("login.title", new StringResourceModel("ServerAdministration", this, null)));
	}
}
