package dalveza.esp.admin.system;

import dalveza.esp.admin.AdminException;
import dalveza.esp.admin.EspAdminFacade;

import java.io.IOException;

import javax.resource.NotSupportedException;

/**
 * One implementation per OS, chosen by PlatformOperationsFactory from os.name. Each implementation
 * is a shared instance, so it is reused across calls and callers. Only setAdminServerPort declares
 * NotSupportedException. getAutostart returns a plain string; the Mac implementation gives
 * "enabled" or "disabled".
 */
public interface PlatformOperationsIF {

    /**
     * Starts the server.
     * 
     * @throws IOException Thrown if the start operation failed.
     */
    public void startServer() throws IOException, AdminException;
    
    /**
     * Stops the server.
     * 
     * @throws IOException Thrown if the stop operation failed.
     */
    public void stopServer() throws IOException, AdminException;

    /**
     * Sets the autostart setting.
     * 
     * @param autoStart The autostart value.
     * @throws IOException Thrown if the autostart setting failed.
     */
    public void setAutostart(EspAdminFacade.AutostartValue autoStart) throws IOException;

    /**
     * Returns the autostart setting.
     * @return the autostart setting
     * @throws IOException
     * @throws AdminException
     */
    public String getAutostart() throws IOException, AdminException;
    
    
    /**
     * Starts the admin web application.
     * 
     * @throws IOException Thrown if the start operation failed.
     */
    public void startAdminServer() throws IOException, AdminException;
    
    /**
     * Stops the admin web application.
     * 
     * @throws IOException Thrown if the stop operation failed.
     */
    public void stopAdminServer() throws IOException, AdminException;
    
    /**
     * Sets the admin web application port.
     * 
     * @param portNumber The admin app HTTP port number.
     * @throws IOException Thrown if the port setting failed.
     */
    public void setAdminServerPort(int portNumber) throws IOException, AdminException, NotSupportedException;
    
}
