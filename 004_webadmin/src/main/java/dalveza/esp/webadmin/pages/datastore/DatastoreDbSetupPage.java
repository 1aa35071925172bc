/*
 * Builds the database setup page around DatastoreDbSetupForm and a raw label holding a JavaScript
 * confirmForm() function. The script is rebuilt in onModelChanged, so the localized confirmation
 * text is regenerated whenever the page's model is marked as changed.
 */
package dalveza.esp.webadmin.pages.datastore;

import dalveza.esp.webadmin.EspBasicPage;

import wicket.markup.html.basic.Label;
import wicket.model.Model;
import wicket.model.StringResourceModel;

public class DatastoreDbSetupPage extends EspBasicPage
{
    Label scriptLabel;

    public DatastoreDbSetupPage()
    {

        add(new DatastoreDbSetupForm("datastoreDbSetupForm"));
        add(new Label("pagetitle", new StringResourceModel("Database", this, null)));
        add(new Label("backuptitle", new StringResourceModel("Database", this, null)));

        // Holds the unescaped confirmForm() script, filled in by modelChanged() below.
        String script = "";
        scriptLabel = new Label("confirm", new Model(script));
        // Escaping is turned off so the script text is emitted as live markup rather than shown as
        // text.
        scriptLabel.setEscapeModelStrings(false);
        add(scriptLabel);
        modelChanged();
    }

    @Override
    protected void onModelChanged()
    {
        super.onModelChanged();
        String localizedMessage = new StringResourceModel("This operation will delete the current datastore. Are you sure you want to continue?", this, null).toString();

        // The localized message is placed inside a double-quoted JavaScript string, and the
        // function returns the result of the confirm dialog to its caller.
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
