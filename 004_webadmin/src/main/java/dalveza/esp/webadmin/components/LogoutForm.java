/*
 * Form holding one image button that sends the browser to the logout page. The button image is a
 * locale-specific resource next to this class, so rebuilding the button in onModelChanged picks up
 * the session's current locale.
 */
package dalveza.esp.webadmin.components;

import dalveza.esp.webadmin.pages.logout.LogoutPage;

import wicket.ResourceReference;
import wicket.Session;
import wicket.markup.html.form.Form;
import wicket.markup.html.form.ImageButton;

/**
 * 
 * This panel displays the Logout button.
 * 
 * 
 */
public class LogoutForm extends Form
{
	private static final long serialVersionUID = -7296800825366177126L;

	ImageButton logoutButton;

	public LogoutForm(String componentName)
	{
		super(componentName);
		addLogoutButton();
	}

	@Override
	protected void onModelChanged()
	{
		super.onModelChanged();
		// The old button is removed first because Wicket rejects adding a second child with the
		// same id.
		remove("logoutButton");
		addLogoutButton();
	}

	private void addLogoutButton()
	{
		Session session = getSession();
		logoutButton = new ImageButton("logoutButton", 
				new ResourceReference(getClass(), "nav_logout.png",
						session.getLocale(),
						null))
		{
			private static final long serialVersionUID = -789243781643432984L;
			@Override
			public final void onSubmit()
			{
				// setRedirect makes the response a client redirect to LogoutPage rather than
				// rendering it within this request.
				getPage().setRedirect(true);
				getPage().setResponsePage(LogoutPage.class);
			}
		};

		add(logoutButton);
	}
}
