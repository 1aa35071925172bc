package dalveza.esp.webadmin.beans;

import java.io.Serializable;

/**
 * Form model for the login form fields.
 */
public class LoginBean implements Serializable
{
    /** The user name. */
    public String userName;
    
    /** The password. */
    public String password;
}
