/*
 * Fetches the server's login sessions through the admin facade, groups them into combined beans
 * per machine, user and client type, and sorts and filters those beans in place for display.
 * getCombinedLoginSessions first sorts the raw sessions so that each group's members sit next to
 * each other. It then walks them once to build beans, skipping the local administrator, and
 * applies the default username sort. sort and cull change a list the caller owns; forceLogout
 * hands session keys straight to the facade. One shared instance is created at class load and
 * keeps no state between calls.
 */
package dalveza.esp.webadmin.helpers;

import dalveza.esp.admin.AdminException;
import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.webadmin.beans.CombinedLoginSessionBean;
import dalveza.esp.webadmin.manager.AdminApiManager;
import dalveza.esp.webadmin.manager.LoginManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * LoginSessionManager is a singleton that implements sorting and
 * grouping machinery for managing the login session information the
 * user can view and manage.
 */
public class LoginSessionManager
{
    // ------------------------------------------------------------------------
    // ---------------------------- Singleton Guy -----------------------------
    // ------------------------------------------------------------------------
    protected static LoginSessionManager instance = new LoginSessionManager();
    public static LoginSessionManager getInstance()
    {
        return instance;
    }
    protected LoginSessionManager()
    {
        // Do nothing
    }

    /**
     * CLIENT_TYPE is the only column cull filters on. Sorting by it reaches the default branch of
     * compareOther, so all beans compare equal and the stable sort leaves their order unchanged.
     */
    public enum SortColumn { USERNAME, USERLONGNAME, IPADDRESS, LOGIN_TIME, CLIENT_TYPE }

    // ------------------------------------------------------------------------
    // ----------------------- Sort and Cull Functions ------------------------
    // ------------------------------------------------------------------------
    
    /**
     * Sort the login info list according to the specified column and
     * order.
     */
    public void sort( List<CombinedLoginSessionBean> list, final SortColumn column, final boolean ascending )
    {
        // Collections.sort is stable, so beans with equal keys keep their current relative order.
        Collections.sort( list, new Comparator<CombinedLoginSessionBean>()
        {
            public int compare( CombinedLoginSessionBean o1, CombinedLoginSessionBean o2 )
            {
                int retVal = 0;
                if ( column == SortColumn.IPADDRESS )
                {
                    retVal = compareIpAdresses( ascending, o1, o2 );
                }
                else
                {
                    retVal = compareOther( column, ascending, o1, o2 );
                }
                return retVal;
            }

            // Compares the chosen column as text, ignoring case. A null value counts as "", so it
            // sorts first in ascending order. LOGIN_TIME is compared as text too.
            private int compareOther( SortColumn column, boolean ascending, CombinedLoginSessionBean o1, CombinedLoginSessionBean o2 )
            {
                int retVal = 0;
                String s1 = null;
                String s2 = null;
                switch( column )
                {
                    case USERNAME:
                        s1 = o1.getUserName();
                        s2 = o2.getUserName();
                        break;
                    case USERLONGNAME:
                        s1 = o1.getUserLongName();
                        s2 = o2.getUserLongName();
                        break;
                    case IPADDRESS:
                        s1 = o1.getIpAddress();
                        s2 = o2.getIpAddress();
                        break;
                    case LOGIN_TIME:
                        s1 = o1.getLoginTime();
                        s2 = o2.getLoginTime();
                        break;
                    default:
                        s1 = "";
                        s2 = "";
                        break;
                }
                if ( s1 == null )
                    s1 = "";
                if ( s2 == null )
                    s2 = "";
                // Descending order swaps the arguments rather than negating the result.
                if ( ascending )
                {
                    retVal = s1.compareToIgnoreCase( s2 );
                }
                else
                {
                    retVal = s2.compareToIgnoreCase( s1 );
                }
                return retVal;
            }

            private int compareIpAdresses( boolean ascending, CombinedLoginSessionBean o1, CombinedLoginSessionBean o2 )
            {
                byte[] b1 = o1.getBinaryIpAddress();
                byte[] b2 = o2.getBinaryIpAddress();
                int retVal;
                if ( ascending )
                    retVal = compareByteArrays( b1, b2 );
                else
                    retVal = compareByteArrays( b2, b1 );
                return retVal;
            }
        } );
    }

    /**
     * Remove the list elements that don't match the specified column and value
     */
    public void cull( List<CombinedLoginSessionBean> list, final SortColumn column, final String value )
    {
        // A bean is removed only when every one of its sessions fails to match, so a bean with at
        // least one matching session stays whole. For a column other than CLIENT_TYPE, every
        // session yields "": a value of "" keeps every bean, and null or any other value removes
        // every bean.
        for ( Iterator<CombinedLoginSessionBean> iter = list.iterator(); iter.hasNext(); )
        {
            CombinedLoginSessionBean cbean = iter.next();
            LoginSession[] lss = cbean.getLoginSessions();
            int numToCull = 0;
            for ( LoginSession ls : lss )
            {
                String s = null;
                switch ( column )
                {
                    case CLIENT_TYPE:
                        s = ls.getClientType();
                        break;
                    default:
                        s = "";
                        // Not supported
                        break;
                }
                // A null value matches only sessions whose client type is null.
                if ( null == value )
                {
                    if ( null != s )
                        numToCull++;
                }
                else if ( !value.equals( s ) )
                {
                    numToCull++;
                }
            }
            // A bean with no sessions also satisfies this equality (0 == 0) and is removed.
            if ( lss.length == numToCull )
            {
                iter.remove();
            }
        }
    }

    // ------------------------------------------------------------------------
    // -------------------- Private Comparison Functions ----------------------
    // ------------------------------------------------------------------------

    /**
     * Compare two byte arrays & return a comparison result that
     * sorts them in numerical order.  Handles "nulls" gracefully.
     */
    private int compareByteArrays( byte[] b1, byte[] b2 )
    {
        // A null array sorts before any non-null one, and two nulls are equal.
        int retVal = 0;
        if ( b1 == null && b2 == null )
            retVal = 0;
        else if ( b1 == null && b2 != null )
            retVal = -1;
        else if ( b1 != null && b2 == null )
            retVal = 1;
        else
        {
            int bpos;
            // The loop stops at the first differing byte, because retVal is then non-zero.
            for ( bpos = 0; retVal == 0 && bpos < b1.length; bpos++ )
            {
                // b1 is longer and matched b2 on all of b2's bytes, so b1 sorts after.
                if ( bpos >= b2.length )
                {
                    // thus b1 > b2. barring 3rd case
                    // b1.length > b2.length
                    retVal = 1;
                }
                else
                {
                    // Masking with 0xff compares the bytes as unsigned. Octet 200 is stored as
                    // -56, but once masked it compares as 200 and sorts after 10.
                    retVal = ( b1[bpos] & 0xff ) - ( b2[bpos] & 0xff );
                }
            }
            // A b1 that is a prefix of a longer b2 (an empty one too) sorts before it.
            if ( retVal == 0 && b1.length < b2.length )
            {
                retVal = -1;
            }
        }
        return retVal;
    }

    // ------------------------------------------------------------------------
    // --------------------- Functions that manage details --------------------
    // ------------------------------------------------------------------------

    /**
     * Organize the login sessions into a series of "combined login sessions",
     * which each represent a certain user logged in on a certain machine
     * with a certain client type.
     */
    public List<CombinedLoginSessionBean> getCombinedLoginSessions()
    {
        // The capacity is only an initial size; the list grows as needed.
        List<CombinedLoginSessionBean> retVal = new ArrayList<CombinedLoginSessionBean>( 89 );
        List<LoginSession> loginSessions = getLoginSessions();
        // Grouping below relies on this sort making sessions of one user on one machine with one
        // client type adjacent.
        sortLoginSessions( loginSessions );
        String lastMachineUUID = null;
        String lastUserName = null;
        String lastClientType = null;
        CombinedLoginSessionBean combinedLoginSessionBean = null;
        for ( LoginSession loginSession : loginSessions )
        {
            // A skipped session leaves the last-seen keys untouched, so it never splits the group
            // around it.
            if ( isLocalAdmin( loginSession ) )
            {
                continue;
            }
            boolean differentClientType = false;
            // A null client type matches only a null previous type. For a group's first session
            // the machine UUID check already forces a new bean, because lastMachineUUID starts as
            // null.
            if ( loginSession.getClientType() == null )
            {
                if ( lastClientType != null )
                    differentClientType = true;
            }
            else
            {
                differentClientType = !loginSession.getClientType().equals( lastClientType );
            }
            
            if ( !loginSession.getMachineUUID().equals( lastMachineUUID )
                 || !loginSession.getUserShortName().equals( lastUserName ) ||
                 // login sessions of one user on one machine are also
                 // grouped by client type
                 differentClientType )
            {
                // When any key changes, the finished bean is stored before a new one begins. The
                // first session creates a bean without storing anything.
                if ( combinedLoginSessionBean != null )
                    retVal.add( combinedLoginSessionBean );
                combinedLoginSessionBean = new CombinedLoginSessionBean();
                lastMachineUUID = loginSession.getMachineUUID();
                lastUserName = loginSession.getUserShortName();
                lastClientType = loginSession.getClientType();
            }
            combinedLoginSessionBean.addLoginSession( loginSession );
        }
        // Stores the last group, which the loop itself never adds. With no sessions, or only local
        // admin ones, the result is empty.
        if ( combinedLoginSessionBean != null )
            retVal.add( combinedLoginSessionBean );

        // Default sort by username
        sort( retVal, SortColumn.USERNAME, true );

        return retVal;
    }

    private boolean isLocalAdmin( LoginSession loginSession )
    {
        // The user name is matched ignoring case, while the IP must equal the loopback text
        // exactly.
        return "administrator".equalsIgnoreCase( loginSession.getUserShortName() ) && "127.0.0.1".equals( loginSession.getMachineIP() );
    }

    /**
     * Force a set of logout keys
     * @param loginSessions
     * @throws AdminException
     */
    public void forceLogout( Set<String> loginSessions ) throws AdminException
    {
        // Unlike getLoginSessions, facade failures propagate to the caller.
        EspAdminFacade adminApi = AdminApiManager.getInstance().getAdminFacade();
        adminApi.forceLogouts( LoginManager.getInstance().getFacadeParameters(), loginSessions);
    }

    /**
     * Private method that sorts login sessions by machine UUID, user short
     * name and client type
     * 
     * @param loginSessions
     */
    private void sortLoginSessions( List<LoginSession> loginSessions )
    {
        // Orders sessions by machine UUID, then user short name, then client type, so each
        // grouping key forms one contiguous run.
        Collections.sort( loginSessions, new Comparator<LoginSession>()
        {
            public int compare( LoginSession o1, LoginSession o2 )
            {
                int retVal = o1.getMachineUUID().compareTo( o2.getMachineUUID() );
                if ( retVal == 0 )
                {
                    retVal = o1.getUserShortName().compareTo( o2.getUserShortName() );
                }
                if ( retVal == 0 )
                {
                    // String.valueOf turns a null client type into "null". Null types therefore
                    // sort among the others as that text, and all of them stay adjacent.
                    retVal = String.valueOf( o1.getClientType() ).compareTo( String.valueOf( o2.getClientType() ) );
                }
                return retVal;
            }
        } );
    }

    /**
     * Simple method that returns all of the login sessions extant
     */
    private List<LoginSession> getLoginSessions()
    {
        // Returns an empty list when the facade throws or returns null, so grouping then yields no
        // beans.
        List<LoginSession> retVal = new ArrayList<LoginSession>( 89 );
        EspAdminFacade adminApi = AdminApiManager.getInstance().getAdminFacade();
        try
        {
            LoginSession[] loginSessions = adminApi.getLogins( LoginManager.getInstance().getFacadeParameters() );
            if ( loginSessions != null )
                Collections.addAll( retVal, loginSessions );
        }
        catch ( AdminException e )
        {
            e.printStackTrace();
        }
        return retVal;
    }
}
