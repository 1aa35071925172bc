/*
 * Form model for the log level, log directory and maximum log count, stored as strings.
 */
package dalveza.esp.webadmin.beans;

import java.io.Serializable;

public class LogSettingsBean implements Serializable
{
    public String logLevel;
    
    public String logDir;
    
    public String maxLogs;    
}
