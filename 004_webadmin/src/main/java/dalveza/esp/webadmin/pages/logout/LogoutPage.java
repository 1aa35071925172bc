package dalveza.esp.webadmin.pages.logout;

import dalveza.esp.webadmin.AdminSession;
import dalveza.esp.webadmin.EspEmptyPage;
import dalveza.esp.webadmin.pages.login.LoginPage;

import wicket.Session;
import wicket.markup.html.basic.Label;
import wicket.markup.html.link.BookmarkablePageLink;
import wicket.model.StringResourceModel;

/**
 * Basic page to tell the use they have been logged out
 */
public class LogoutPage extends EspEmptyPage
{
	/**
	 * Default constructor.
	 */
	public LogoutPage()
	{
		add( new Label( "loginLabel",
	               new StringResourceModel("You have been logged out.",
	                                   this,
	                                   null)));

		// Display a link to the login page.
		add( new BookmarkablePageLink("loginLink", LoginPage.class)
			.add( new Label( "loginAgainLabel",
					         new StringResourceModel("Log in again",
					                             this,
					                             null))));  
	}


	/**
	 * The session is cleared at render time, after the constructor has built the labels and link.
	 * Those do not depend on session state.
	 */
	@Override
	protected void onBeforeRender()
	{
		// clear the session to get rid of the user.
		((AdminSession)Session.get()).clearSession();
	}
}
