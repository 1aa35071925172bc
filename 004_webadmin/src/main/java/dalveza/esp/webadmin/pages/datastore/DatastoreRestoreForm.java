/*
 * Builds a Wicket form that takes the path of a backup file and asks the admin facade to restore
 * the datastore from it. The constructor first calls the server through the facade and shows any
 * AdminException message as info feedback. It then binds a required text field to the shared
 * bean's path. On submit, the button splits that path into location and filename attributes, adds
 * an overwrite option and calls restoreDatastore. Only a successful restore moves the user on to
 * the server status page.
 */
package dalveza.esp.webadmin.pages.datastore;

import dalveza.esp.admin.AdminException;
import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.dto.Attribute;
import dalveza.esp.webadmin.EspBasicPage;
import dalveza.esp.webadmin.EspForm;
import dalveza.esp.webadmin.beans.DatastoreBean;
import dalveza.esp.webadmin.manager.AdminApiManager;
import dalveza.esp.webadmin.manager.LoginManager;
import dalveza.esp.webadmin.pages.serverstatus.ServerStatusPage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wicket.markup.html.basic.Label;
import wicket.markup.html.form.Button;
import wicket.markup.html.form.RequiredTextField;
import wicket.model.PropertyModel;
import wicket.model.StringResourceModel;

/**
 * Form for Managing the Datastore Restore for ESP WebAdmin.
 */
public class DatastoreRestoreForm extends EspForm {

    /**
     * Bound to datastoreSettings.path through a PropertyModel, so whatever the user submits lands
     * in the bean that onSubmit reads.
     */
    protected RequiredTextField restorePathField;

    /**
     * Shared by the path field's model and the submit button; the button reads the path only after
     * form processing has written the user's input here.
     */
    protected DatastoreBean datastoreSettings = new DatastoreBean();

    /**
     * Construct.
     *
     * @param componentName
     *         The Wicket component name.
     */
    public DatastoreRestoreForm(final String componentName) {
        super(componentName);

        // Get the admin API  
        EspAdminFacade adminApi = AdminApiManager.getInstance().getAdminFacade();

        // Update the path holding string
        try {
            // The path is reset to an empty string only when this call returns normally; on an
            // AdminException the bean keeps its prior path value.
            adminApi.getServerSettings(LoginManager.getInstance().getFacadeParameters());
            datastoreSettings.path = "";
        } catch (AdminException e) {
            // The exception is passed to EspBasicPage.assertNotLogoutException before any message
            // is built from it.
            EspBasicPage.assertNotLogoutException(this, e);
            String msg = null;

            // The wrapped cause's message is preferred when there is one, so a facade exception
            // wrapping an I/O error shows the I/O error's own text.
            if (e.getCause() == null) {
                msg = e.getMessage();
            } else {
                msg = e.getCause().getMessage();
            }

            // Reported as info rather than error, so the form still renders and can be used.
            info(msg);
        }

        // Create the path field
        restorePathField = new RequiredTextField("restorePath",
                                                 new PropertyModel(this.datastoreSettings, "path"));
        // As a RequiredTextField, empty input fails validation, and the button's onSubmit does not
        // run then.
        this.add(restorePathField);

        // Add the titles and such
        this.add(new Label("restoretitle", new StringResourceModel("Restore", this, null)));
        this.add(new Label("restorelabel",
                           new StringResourceModel("Restore from backup file", this, null)));

        // Create the restore submit button
        Button restoreButton = new Button("restoreButton",
                                            new StringResourceModel("Restore datastore", this, null)) {

            public final void onSubmit() {
                // Access admin API
                EspAdminFacade adminApi = AdminApiManager.getInstance().getAdminFacade();

                try {
                    // Restore the datastore
                    Map<String, Object> parameters = new HashMap<String, Object>(LoginManager.getInstance().getFacadeParameters());
                    // Holds one or two attributes depending on whether the path contains a
                    // directory part.
                    List<Attribute> backupSpec = new ArrayList<Attribute>(2);
                    // Set backup location
                    int seperatorPos = datastoreSettings.path.lastIndexOf(File.separatorChar);
                    // Fall back to a forward slash when the platform separator is not found
                    if (seperatorPos < 0) {
                        seperatorPos = datastoreSettings.path.lastIndexOf('/');
                    }
                    // Traced: "/data/bk/ds.bak" gives location "/data/bk/" (trailing separator
                    // kept) and filename "ds.bak"; "ds.bak" alone has no separator, so only the
                    // filename attribute is sent.
                    if (seperatorPos >= 0) {
                        backupSpec.add(new Attribute("esp.backup.location",
                                                     datastoreSettings.path.substring(0, seperatorPos + 1)));
                        backupSpec.add(new Attribute("esp.backup.filename",
                                                     datastoreSettings.path.substring(seperatorPos + 1)));
                    } else {
                        backupSpec.add(new Attribute("esp.backup.filename",
                                                     datastoreSettings.path));
                    }
                    // The map keys are the SpecType constant names, alongside the copied login
                    // parameters; the copy keeps these puts out of the map LoginManager returned.
                    parameters.put(EspAdminFacade.SpecType.backup.toString(), backupSpec);
                    // Restore is always requested with overwrite set to "true".
                    parameters.put(EspAdminFacade.SpecType.options.toString(),
                                   Arrays.asList(new Attribute("esp.option.backup.overwrite",
                                                               "true")));
                    adminApi.restoreDatastore(parameters);
                    // Reached only if restoreDatastore returned without an AdminException.
                    DatastoreRestoreForm.this.setResponsePage(ServerStatusPage.class);
                } catch (AdminException e) {
                    EspBasicPage.assertNotLogoutException(this, e);
                    // Attached to the enclosing form, not the button, so the message shows in the
                    // form's feedback.
                    DatastoreRestoreForm.this.error(e.getMessage());
                    e.printStackTrace();

                    // The response page stays unchanged so the user can make another attempt.
                }
            }
        };

        // Add the restore submit button to the form
        this.add(restoreButton);
    }
}
