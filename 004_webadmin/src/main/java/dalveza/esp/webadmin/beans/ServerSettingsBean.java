/*
 * Form model for server settings and state; state reads unknown until it is assigned, and port is
 * numeric.
 */
package dalveza.esp.webadmin.beans;

import java.io.Serializable;

public class ServerSettingsBean implements Serializable
{
    public String autostart;
    
    public String runningState;
    
    public String accessState;

    public String state = "unknown";
    
    public long port;
    
    public String bonjourName;
}
