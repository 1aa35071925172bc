/*
 * Per-user Wicket session holding login and lock flags, log-view positions, a page size and an
 * activity timestamp that drives a fifteen-minute idle timeout. The constructor and clearSession
 * both call touch, so the idle clock starts when the session is created and restarts when it is
 * reset. Pages check the timeout through isExpired. The locale, sort, datastore-defaults and
 * navigation objects are created on the first getter call and then kept, unless a setter replaces
 * them.
 */
package dalveza.esp.webadmin;

import dalveza.esp.webadmin.beans.DatastoreDefaultsBean;
import dalveza.esp.webadmin.beans.UserSortBean;
import dalveza.esp.webadmin.helpers.LoginSessionManager;
import dalveza.esp.webadmin.manager.NavigationManager;

import java.util.Calendar;

import wicket.protocol.http.WebApplication;
import wicket.protocol.http.WebSession;

public class AdminSession extends WebSession
{
    private static final long serialVersionUID = 2289594047254527593L;

    private static final int SECOND  = 1000;

    private static final int MINUTE  = 60*SECOND;

    /**
     * Idle limit in milliseconds: 15 * 60 * 1000 = 900000.
     */
    public static final int SESSION_TIMEOUT = 15*MINUTE;

    Calendar calendar;

    boolean loggedIn = false;

    boolean locked = false;

    String logHighWaterMark;

    String logLastViewing;

    /**
     * Time of the last touch, in milliseconds since the epoch; isExpired measures idle time from
     * this value.
     */
    long lastActivityMillis;
    
    int userPageSize;
    
    LocaleBean localeBean;

    UserSortBean userSortBean;
    
    DatastoreDefaultsBean datastoreDefaultsBean;
    
    NavigationManager navigationManager;
    
    public AdminSession(WebApplication webapp)
    {
        super(webapp);
        // Starts the idle clock so that a new session is not already expired on its first page.
        touch();
    }

    public void touch()
    {
        lastActivityMillis = System.currentTimeMillis();
    }

    /**
     * Resets the lock flag, the login flag and the log high-water mark, then restarts the idle
     * clock; logLastViewing, the page size and the cached beans keep their values.
     */
    public void clearSession()
    {
        locked = false;
        loggedIn = false;
        logHighWaterMark = null;
        touch();
    }

    public boolean isLoggedIn()
    {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn)
    {
        this.loggedIn = loggedIn;
    }

    public boolean isLocked()
    {
        return locked;
    }

    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    public String getLogHighWaterMark()
    {
        return logHighWaterMark;
    }

    public void setLogHighWaterMark(String logHighWaterMark)
    {
        this.logHighWaterMark = logHighWaterMark;
    }

    public long getLastActivityMillis()
    {
        return lastActivityMillis;
    }

    public void setLastActivityMillis(long lastActivityMillis)
    {
        this.lastActivityMillis = lastActivityMillis;
    }

    public String getLogLastViewing()
    {
        return logLastViewing;
    }

    public void setLogLastViewing(String logLastViewing)
    {
        this.logLastViewing = logLastViewing;
    }

    public int getUserPageSize()
    {
        return userPageSize;
    }
    
    public void setUserPageSize( int userPageSize )
    {
        this.userPageSize = userPageSize;
    }
    
    public boolean isExpired()
    {
        // The comparison is strict: after exactly 900000 ms idle the session is still active, and
        // after 900001 ms it is expired.
        return (System.currentTimeMillis() - lastActivityMillis) > SESSION_TIMEOUT;
    }

    public LocaleBean getLocaleBean()
    {
        if ( localeBean == null ) localeBean = new LocaleBean();
        return localeBean;
    }
    
    public UserSortBean getUserSortBean()
    {
        // On first use the default sort is by the USERNAME column, with the flag passed as true.
        if ( userSortBean == null ) userSortBean = new UserSortBean(LoginSessionManager.SortColumn.USERNAME,true);
        return userSortBean;
    }
    
    public void setUserSortBean(UserSortBean userSortBean)
    {
        this.userSortBean = userSortBean;
    }

    public DatastoreDefaultsBean getDatastoreDefaultsBean()
    {
        if (datastoreDefaultsBean==null)
        {
            datastoreDefaultsBean = new DatastoreDefaultsBean();
        }
        return datastoreDefaultsBean;
    }
    
    public void setDatastoreDefaultsBean(DatastoreDefaultsBean datastoreDefaultsBean)
    {
        this.datastoreDefaultsBean = datastoreDefaultsBean;
    }
    
    public NavigationManager getNavigationManager() {
        if ( navigationManager == null ) {
            // Built from the session locale as it is at first request; later locale changes reach
            // it only through loadPageMap or setNavigationManager.
            navigationManager = new NavigationManager(getLocale());
        }
        
        return navigationManager;
    }
    
    public void setNavigationManager(NavigationManager nav) {
        navigationManager = nav;
    }

}
