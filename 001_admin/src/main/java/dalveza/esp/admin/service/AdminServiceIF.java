package dalveza.esp.admin.service;

import dalveza.esp.license.License;
import dalveza.esp.exception.EspException;

import java.rmi.RemoteException;

/**
 * Remote admin service. login returns the session ID that every other call takes. All methods
 * declare RemoteException as well as EspException, so callers handle transport failures separately
 * from service errors. deleteSerialNumber expects a serial as returned by listLicenses.
 */
public interface AdminServiceIF
{
    /**
     * Validates the username and password, and if valid, returns
     * the ESP session ID.
     *
     * @param username  The ESP username.
     * @param password  The ESP password.
     * @return The ESP session ID.
     */
    public String login(String username, String password)
        throws RemoteException, EspException;
        
    /**
     * Ends the current session.
     */
    public void logout(String sessionId)
        throws RemoteException, EspException;

    /**
     * Adds a serial number.
     * 
     * @param sessionId current session ID
     * @param serial serial number to add
     * @throws RemoteException
     * @throws EspException
     */
    public License addSerialNumber(String sessionId, String serial) 
    	throws RemoteException, EspException;
    
	/**
	 * Deletes a serial number. 
	 * 
	 * @param sessionId current session ID
	 * @param serial serial number to delete, returned from listLicenses 
	 * @throws RemoteException
	 * @throws EspException
	 */
    public void deleteSerialNumber(String sessionId, String serial) 
    	throws RemoteException, EspException;
    
    /**
     * Lists the licenses.
     * 
     * @param sessionId current session ID
     * @return the licenses
     * @throws RemoteException
     * @throws EspException
     */
    public License[] listLicenses(String sessionId)
        throws RemoteException, EspException;
    
}
