/*
 * Display row built from a License: its verbose feature name, its serial number and the date it
 * was added, formatted in the default locale's short date style. It also has a selection flag that
 * starts false.
 */
package dalveza.esp.webadmin.beans;

import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.license.License;

import java.io.Serializable;
import java.text.DateFormat;

public class LicenseBean implements Serializable
{
    private static final long serialVersionUID = 0L;

    public boolean selected = false;

    public String featureName;

    public String dateEntered;

    public String serialNumber;

    public LicenseBean(License license) throws SerialNumberException
    {
        featureName = license.getFeatureVerbose();
        serialNumber = license.getSerialNumber();
        dateEntered = DateFormat.getDateInstance(DateFormat.SHORT).format(license.getDateAdded());
    }
}
