/*
 * Groups several LoginSession records into one row. The user name, long name and IP address come
 * from the first session added, while the login time is the earliest across all of them. The login
 * time and the binary address are computed on first request and cached. Adding a session clears
 * only the cached login time.
 */
package dalveza.esp.webadmin.beans;

import dalveza.esp.dto.LoginSession;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class CombinedLoginSessionBean implements Serializable
{
    private static final long serialVersionUID = 5480452553445129695L;

    public boolean selected;
    
    public String loginTime;
    
    public byte[] ipAddress;
    
    /**
     * Order matters here: the entry at index 0 supplies the name and address values.
     */
    List<LoginSession> userSessions = new ArrayList<LoginSession>();
    
    public void addLoginSession(LoginSession loginSession)
    {
        // Cleared so that the next getLoginTime call recomputes the earliest time with this
        // session included.
        loginTime = null;
        userSessions.add(loginSession);
    }
    
    public LoginSession[] getLoginSessions()
    {
        return userSessions.toArray(new LoginSession[userSessions.size()]);
    }
    
    public String getUserName()
    {
        String retVal = null;       
        if (userSessions.size()>0) retVal = userSessions.get(0).getUserShortName();
        return retVal;
    }

    public String getUserLongName()
    {
        String retVal = null;       
        if (userSessions.size()>0) retVal = userSessions.get(0).getUserLongName();
        return retVal;
    }
    
    public byte[] getBinaryIpAddress()
    {
        if ( ipAddress==null && userSessions.size()>0 )
        {
            try
            {
                ipAddress = InetAddress.getByName(userSessions.get(0).getMachineIP()).getAddress();
            }
            catch (UnknownHostException e) 
            {
                e.printStackTrace();
                // An unresolvable address is cached as four zero bytes, so the lookup is not
                // retried.
                ipAddress = new byte[]{0,0,0,0};
            }
        }
        
        return ipAddress;
    }
    
    public String getIpAddress()
    {
        String retVal = null;       
        if (userSessions.size()>0) retVal = userSessions.get(0).getMachineIP();
        return retVal;
    }

    public String getLoginTime()
    {
        String retVal = loginTime;
        
        if (retVal==null && userSessions.size()>0)
        {
            retVal = userSessions.get(0).getLoginTime();
            
            for (int i=1; i<userSessions.size(); i++)
            {
                // Times are compared as strings, so the result is the earliest only when the
                // format sorts in time order; a result below 1 also takes ties. Example: 10:05,
                // 09:30, 09:45 gives 09:30.
                if (userSessions.get(i).getLoginTime().compareTo(retVal)<1) retVal = userSessions.get(i).getLoginTime();
            }
            
            loginTime = retVal;
        }
        
        return retVal;
    }
}
