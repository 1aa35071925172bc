package dalveza.esp.webadmin.pages.datastore;

import dalveza.esp.webadmin.EspBasicPage;

import wicket.markup.html.basic.Label;
import wicket.model.StringResourceModel;

/**
 * Page that shows the details of the Datastore configure backups page. This page details the backup
 * schedule, backup time, backup path, etc...
 * 
 */
public class DatastoreConfigureBackupPage
   extends EspBasicPage
{
   public DatastoreConfigureBackupPage()
   {
      // Set Backup Schedule
      add(new DatastoreConfigureBackupForm("datastoreConfigureBackupForm"));

      add(new Label("title", new StringResourceModel("Schedule Backups", this, null)));
      add(new Label("pagetitle", new StringResourceModel("Schedule Backups", this, null)));
   }
}
