/*
 * Page that combines the vault move form and the new-datastore form and chooses titles by failover
 * role: "Join" and "Join vault" on a backup server, otherwise "Move/New" and "Move vault". Like
 * the database setup page, it holds a raw confirmForm() script whose localized text is rebuilt in
 * onModelChanged.
 */
package dalveza.esp.webadmin.pages.datastore;

import dalveza.esp.system.FailoverUtils;
import dalveza.esp.webadmin.EspBasicPage;

import wicket.markup.html.basic.Label;
import wicket.model.Model;
import wicket.model.StringResourceModel;

public class DatastoreMoveNewPage extends EspBasicPage
{
    Label scriptLabel;

    public DatastoreMoveNewPage()
    {
        String menuTitle =
            FailoverUtils.isConfiguredForBackup() ? "Join" : "Move/New";
        String pageTitle =
            FailoverUtils.isConfiguredForBackup() ? "Join vault" : "Move vault";

        add(new Label("pagetitle", new StringResourceModel(menuTitle, this, null)));
        add(new Label("movetitle", new StringResourceModel(pageTitle, this, null)));

        add(new DatastoreMoveForm("datastoreMoveForm"));
        add(new DatastoreNewForm("datastoreNewForm"));

        // Holds the unescaped confirmForm() script, filled in by modelChanged() below.
        String script = "";
        scriptLabel = new Label("confirm", new Model(script));
        // Escaping is turned off so the script is output as markup the browser runs.
        scriptLabel.setEscapeModelStrings(false);
        add(scriptLabel);
        modelChanged();
    }

    @Override
    protected void onModelChanged()
    {
        super.onModelChanged();
        String localizedMessage = new StringResourceModel("This operation will delete the current datastore. Are you sure you want to continue?", this, null).toString();

        // The localized warning is placed inside a double-quoted JavaScript string; confirmForm
        // returns true only if the user accepts the dialog.
        String script = "\n" +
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
