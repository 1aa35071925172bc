/*
 * Base page for the signed-in admin screens. Its constructor adds the locale selector, the
 * navigation bar and a feedback panel, then checks the session before rendering. A locked session
 * is redirected to the server status page and an idle-expired one to the logout page; otherwise
 * the idle clock is refreshed. assertNotLogoutException lets callers turn login-related admin
 * errors into the same logout redirect. Both the constructor and configureResponse set headers
 * that tell browsers not to cache the page.
 */
package dalveza.esp.webadmin;

import dalveza.esp.admin.AdminException;
import dalveza.esp.webadmin.components.NavBar;
import dalveza.esp.webadmin.pages.logout.LogoutPage;
import dalveza.esp.webadmin.pages.serverstatus.ServerStatusPage;

import wicket.Component;
import wicket.RestartResponseException;
import wicket.Session;
import wicket.markup.html.panel.FeedbackPanel;

public class EspBasicPage extends EspEmptyPage
{
    private static final long serialVersionUID = 2507751357204719819L;

    protected LocaleSelectPanel localeSelectPanel;

    protected NavBar navBar;
    
    /**
     * Searches the message text for two exception class names. On a match it redirects to
     * LogoutPage and throws RestartResponseException, so the caller's code after this call does
     * not run. A null or empty message returns at once.
     */
    public static void assertNotLogoutException(Component component, AdminException exception)
    {
        String exStr = exception.getMessage();
        
        if (exStr==null || exStr.length()==0)
        {
            return;
        }            
        
        boolean isLoginException = exStr.indexOf("InvalidCredentialsException")>=0;
        isLoginException |= exStr.indexOf("InsufficientPrivilegesException")>=0;
        
        if (isLoginException)
        {
            System.err.println("Login related exception ["+exception.getMessage()+"]  Logging out...");
            component.setRedirect(true);
            component.setResponsePage(LogoutPage.class);
            throw new RestartResponseException(LogoutPage.class);
        }
    }

    public EspBasicPage()
    {
        localeSelectPanel = new LocaleSelectPanel("localeSelectPanel");
        add(localeSelectPanel);
        
        navBar = new NavBar("navBar"); 
        
        add(navBar);
        add(new FeedbackPanel("feedback"));

        AdminSession session = (AdminSession)Session.get();

        // While the session is locked the navigation bar is hidden, so the user cannot navigate
        // away from the status page.
        navBar.setVisible(!session.isLocked());

        if (session.isLocked())
        {
            // Touching here keeps the idle clock fresh, so the session is not expired as soon as
            // it is unlocked.
            session.touch();

            // ServerStatusPage itself is allowed to build; redirecting it to itself would rerun
            // this constructor and redirect again.
            if (this instanceof ServerStatusPage) ; // do nothing
            else
            {
                setRedirect(true);
                setResponsePage(ServerStatusPage.class);
                throw new RestartResponseException(ServerStatusPage.class);
            }
        }
        else if (session.isExpired() )
        {
            setRedirect(true);
            setResponsePage(LogoutPage.class);
            throw new RestartResponseException(LogoutPage.class);
        }
        else
        {
            // ServerStatusPage does not refresh the idle clock, so just viewing it does not keep
            // an unlocked session alive.
            if (this instanceof ServerStatusPage) ; // do nothing
            else session.touch();
        }

        getWebRequestCycle().getWebResponse().setHeader( "Cache-Control", "no-store, no-cache, max-age=0, must-revalidate" );
        getWebRequestCycle().getWebResponse().setHeader( "Expires", "0" );
        getWebRequestCycle().getWebResponse().setHeader( "Pragma", "NO-CACHE" );        
    }

    @Override
    protected void configureResponse()
    {
        // The headers are repeated here so they also apply to renders where the constructor does
        // not run.
        getWebRequestCycle().getWebResponse().setHeader( "Cache-Control", "no-store, no-cache, max-age=0, must-revalidate" );
        getWebRequestCycle().getWebResponse().setHeader( "Expires", "0" );
        getWebRequestCycle().getWebResponse().setHeader( "Pragma", "NO-CACHE" );
        
        super.configureResponse();
        // Set after super.configureResponse, so this UTF-8 content type is the one left on the
        // response.
        getResponse().setContentType("text/html; charset=utf-8");
    }
}
