/*
 * Form model for a datastore: its path, backup limit and scheduled time as text, plus one Boolean
 * flag per weekday for scheduled backups.
 */
package dalveza.esp.webadmin.beans;

import java.io.Serializable;

public class DatastoreBean implements Serializable
{
    public String path;
    public String maxBackups;
    public String schedBackupTime;
    public Boolean schedBackupMon;
    public Boolean schedBackupTue;
    public Boolean schedBackupWed;
    public Boolean schedBackupThu;
    public Boolean schedBackupFri;
    public Boolean schedBackupSat;
    public Boolean schedBackupSun;
}
