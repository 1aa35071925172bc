/*
 * Configures the Wicket application. Pages derived from EspBasicPage require
 * AdminSession.isLoggedIn to be true; otherwise the authorization strategy sends the user to
 * LoginPage. Every new session is an AdminSession. ServerStatusPage is both the home page and the
 * page shown for expired pages. Missing resources do not throw.
 */
package dalveza.esp.webadmin;

import dalveza.esp.webadmin.pages.login.LoginPage;
import dalveza.esp.webadmin.pages.serverstatus.ServerStatusPage;

import wicket.Session;
import wicket.authorization.strategies.page.SimplePageAuthorizationStrategy;
import wicket.protocol.http.WebApplication;
import wicket.util.time.Duration;

public class WebAdminApplication extends WebApplication
{
    public void init()
    {
        getResourceSettings().setThrowExceptionOnMissingResource(false);
        // Resource files are checked for changes once a second.
        getResourceSettings().setResourcePollFrequency(Duration.ONE_SECOND);
        
        getApplicationSettings().setPageExpiredErrorPage(ServerStatusPage.class);
        
		getDebugSettings().setAjaxDebugModeEnabled(false);
		
		getSecuritySettings().setAuthorizationStrategy(new SimplePageAuthorizationStrategy(EspBasicPage.class,LoginPage.class) {
			protected boolean isAuthorized() {
                AdminSession session = (AdminSession)Session.get(); 
                return session.isLoggedIn();
			}
		});
    }

    public Session newSession() { return new AdminSession(this); }

    public Class getHomePage()
    {
        return ServerStatusPage.class;
    }

    public String getConfigurationType() { return "deployment"; }
}
