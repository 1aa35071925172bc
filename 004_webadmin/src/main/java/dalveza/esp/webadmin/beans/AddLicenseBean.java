/*
 * Serializable form model carrying a single serial number string.
 */
package dalveza.esp.webadmin.beans;

import java.io.Serializable;

public class AddLicenseBean implements Serializable
{
    public String serialNumber;
}
