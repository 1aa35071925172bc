/*
 * Holds default paths for creating, moving and restoring a datastore. AdminSession keeps one
 * instance per session, created on first use, so the values carry across pages for the life of
 * that session. Each path starts as null.
 */
package dalveza.esp.webadmin.beans;

import java.io.Serializable;

public class DatastoreDefaultsBean implements Serializable
{
    String newDatastorePath;
    String moveDatastorePath;
    String restoreDatastorePath;
    public String getMoveDatastorePath()
    {
        return moveDatastorePath;
    }
    public void setMoveDatastorePath(String moveDatastorePath)
    {
        this.moveDatastorePath = moveDatastorePath;
    }
    public String getNewDatastorePath()
    {
        return newDatastorePath;
    }
    public void setNewDatastorePath(String newDatastorePath)
    {
        this.newDatastorePath = newDatastorePath;
    }
    public String getRestoreDatastorePath()
    {
        return restoreDatastorePath;
    }
    public void setRestoreDatastorePath(String restoreDatastorePath)
    {
        this.restoreDatastorePath = restoreDatastorePath;
    }
}
