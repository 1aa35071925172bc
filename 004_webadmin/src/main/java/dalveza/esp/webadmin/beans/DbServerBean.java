/*
 * Form model for a database server connection: type, address, port, database name, credentials and
 * extra parameters, all stored as strings.
 */
package dalveza.esp.webadmin.beans;

import java.io.Serializable;

public class DbServerBean implements Serializable
{
    private static final long serialVersionUID = 7639790425689972244L;

    public String serverType;
    
    public String addr;

    public String port;

    public String dbName;

    public String username;

    public String password;
    
    public String params;
}
