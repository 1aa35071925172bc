/*
 * Form that shows the configured backup directory and starts an immediate datastore backup. The
 * constructor reads the server settings once through the shared admin facade, using the login
 * parameters kept by LoginManager. The button's submit handler calls the backup with a copy of
 * those parameters, then moves to the server status page or shows the error on this form.
 */
package dalveza.esp.webadmin.pages.datastore;

import dalveza.esp.admin.AdminException;
import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.webadmin.EspBasicPage;
import dalveza.esp.webadmin.EspForm;
import dalveza.esp.webadmin.beans.DatastoreBean;
import dalveza.esp.webadmin.manager.AdminApiManager;
import dalveza.esp.webadmin.manager.LoginManager;
import dalveza.esp.webadmin.pages.serverstatus.ServerStatusPage;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import wicket.markup.html.basic.Label;
import wicket.markup.html.form.Button;
import wicket.model.PropertyModel;
import wicket.model.StringResourceModel;

/**
 * Component implementing the Backup Now area of the DatastoreBackupRestorePage.
 *
 */
public class DatastoreBackupNowForm
   extends EspForm
{
   private static final long serialVersionUID = -4277940317263513855L;
   
   protected DatastoreBean datastoreSettings = new DatastoreBean();

   public DatastoreBackupNowForm(String componentName)
   {
      super(componentName);


      EspAdminFacade adminApi = AdminApiManager.getInstance().getAdminFacade();
      
      // Getting Datastore Settings:
      try
      {
         Map<String, Object> settings = adminApi.getServerSettings(LoginManager.getInstance().getFacadeParameters());
         // A missing setting becomes an empty path, so neither the replace below nor the label
         // ever sees null.
         datastoreSettings.path = (String) settings.get("esp.core.service.backup.directory");
         if (datastoreSettings.path == null)
         {
            datastoreSettings.path = "";
         }
         
         if (File.separatorChar == '\\')
         {
            // On systems that use backslash separators, forward slashes become backslashes; the
            // replacement string needs an escaped backslash, so "C:/backups/esp" becomes
            // "C:\backups\esp".
            datastoreSettings.path = datastoreSettings.path.replaceAll("/", "\\\\");
         }
      }
      catch (AdminException e)
      {
         String msg = null;
         EspBasicPage.assertNotLogoutException(this, e);
         // On failure the form is still built, and the message is reported as info, taken from the
         // cause when one is set.
         if(e.getCause() == null)
         {
            msg = e.getMessage();
         }
         else
         {
            msg = e.getCause().getMessage();
         }
         info(msg);
      }
      

      add(new Label("backuplabel", new StringResourceModel("Note: Backup destination and other settings can be changed in the Schedule Backups page.", this, null)));

      add(new Label("backuplocation", new StringResourceModel("Backup destination", this, null)));
      
      // PropertyModel reads the path field each time the label renders, so later changes to
      // datastoreSettings.path are shown.
      add(new Label("backuppath", new PropertyModel(datastoreSettings, "path")));
      
      // Backup Now Button:
      Button backupNowButton = new Button("backupNowButton", new StringResourceModel("Backup now", this, null))
      {
         public void onSubmit()
         {
            EspAdminFacade adminApi = AdminApiManager.getInstance().getAdminFacade();
            
            try
            {
               // The backup call gets a copy of the shared login parameters, so it cannot change
               // the map that LoginManager keeps.
               Map<String, Object> parameters = new HashMap(LoginManager.getInstance().getFacadeParameters());
               adminApi.backupDatastore(parameters);
               DatastoreBackupNowForm.this.setResponsePage(ServerStatusPage.class);
            }
            catch (AdminException e)
            {
               EspBasicPage.assertNotLogoutException(this, e);
               DatastoreBackupNowForm.this.error(e.getMessage());
               e.printStackTrace();
            }
         }
      };
      add(backupNowButton);
   }
}
