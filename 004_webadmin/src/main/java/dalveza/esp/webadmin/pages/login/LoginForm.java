/*
 * Login form that binds the user name and password to a LoginBean and checks them through
 * LoginManager on submit. On success it marks the AdminSession as logged in and sends the user to
 * the stored destination page; each failure code shows its own localized error.
 */
package dalveza.esp.webadmin.pages.login;

import dalveza.esp.webadmin.AdminSession;
import dalveza.esp.webadmin.EspForm;
import dalveza.esp.webadmin.beans.LoginBean;
import dalveza.esp.webadmin.manager.LoginManager;

import wicket.Session;
import wicket.markup.html.basic.Label;
import wicket.markup.html.form.Button;
import wicket.markup.html.form.PasswordTextField;
import wicket.markup.html.form.RequiredTextField;
import wicket.model.PropertyModel;
import wicket.model.StringResourceModel;

public class LoginForm extends EspForm
{
	private final LoginBean loginBean = new LoginBean();
	
	public LoginForm(String componentName)
	{
		super(componentName);
		
		add(new RequiredTextField("userName", new PropertyModel(loginBean, "userName")));
		
		// The password is not required, so an empty password still passes form validation and
		// reaches the credential check.
		add(new PasswordTextField("password", new PropertyModel(loginBean, "password"))
			.setRequired(false));
		
		add(new Label("label.username", new StringResourceModel("User name", this, null)));
		
		add(new Label("label.password", new StringResourceModel("Password", this, null)));
		
		Button loginButton = new Button("loginButton", new StringResourceModel("Login", this, null))
		{
			public final void onSubmit()
			{
		    	LoginManager loginManager = LoginManager.getInstance();
		    	AdminSession session = (AdminSession) Session.get();
		    	
		    	// Result codes: 1 succeeds, -2 reports a database error, -1 a login error, 0 an
		    	// authentication error; any other value records no message.
		    	int loginValue = loginManager.isValidCredentials(loginBean.userName, loginBean.password);
		    	
		    	if (loginValue == 1)
		    	{
		    		session.setLoggedIn(true);
		    		session.touch();
		    		setResponsePage(loginManager.getDestinationPage());
		    		// The destination is read before it is cleared; reversing these two steps
		    		// would pass null to setResponsePage.
		    		loginManager.setDestinationPage(null);
		    	}
		    	else if (loginValue == -2)
		    	{
		    		LoginForm.this.error(new StringResourceModel("error.database", this, null).getString());
		    	}
		    	else if (loginValue == -1)
		    	{
		    		LoginForm.this.error(new StringResourceModel("error.login", this, null).getString());
		    	}
		    	else if (loginValue == 0)
		    	{
		    		LoginForm.this.error(new StringResourceModel("error.auth", this, null).getString()); 
		    	}
			}
		};
		add(loginButton);
	}
}
