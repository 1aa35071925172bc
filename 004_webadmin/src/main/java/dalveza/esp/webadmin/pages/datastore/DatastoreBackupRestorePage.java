/*
 * Page holding the backup-now and restore forms, plus a label that emits a JavaScript confirmForm
 * function with a localized warning. The constructor creates that label with an empty model, then
 * calls modelChanged so that onModelChanged fills in the script.
 */
package dalveza.esp.webadmin.pages.datastore;

import dalveza.esp.webadmin.EspBasicPage;

import wicket.markup.html.basic.Label;
import wicket.model.Model;
import wicket.model.StringResourceModel;

/**
 * This is the DatastoreBackupRestorePage class.
 *
 * 
 */
public class DatastoreBackupRestorePage extends EspBasicPage
{   
   Label scriptLabel;

   public DatastoreBackupRestorePage()
   {
      // Backup Now Form:
      add(new DatastoreBackupNowForm("datastoreBackupNowForm"));

      // Restore Backup:
      add(new DatastoreRestoreForm("datastoreRestoreForm"));

      add(new Label("pagetitle", new StringResourceModel("Backups/Restore", this, null)));

      add(new Label("backuptitle", new StringResourceModel("Backups", this, null)));
      
      // Confirm Script:
      String script = "";
      scriptLabel = new Label("confirm", new Model(script));
      // Escaping is off so the script text is written into the page as markup rather than shown as
      // text.
      scriptLabel.setEscapeModelStrings(false);
      add(scriptLabel);
      // Must come after scriptLabel is assigned, because onModelChanged writes to it.
      modelChanged();
   }

   @Override
   protected void onModelChanged()
   {
      super.onModelChanged();

      String localizedMessage = new StringResourceModel("This operation will delete the current datastore. Are you sure you want to continue?", this, null).toString();

      String script = 
         "\n" +
         "<!--\n" + 
         "function confirmForm()\n" +
         "{\n" +
         "var retVal;\n" +
         "retVal = confirm(\"" + localizedMessage + "\")\n" +
         "return retVal;\n" +
         "}\n" +
         "-->\n";

      scriptLabel.setModelObject(script);
   }
}
