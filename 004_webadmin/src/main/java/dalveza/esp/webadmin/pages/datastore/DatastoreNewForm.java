/*
 * Lets an administrator create a new vault datastore at a chosen directory. The path comes from
 * the session defaults, or from server.home/data/vault when none is remembered. On submit the
 * button sends a repository spec plus an overwrite option to the admin facade's createDatastore,
 * saves the path in the session and opens the server status page. On a backup server the field,
 * button and labels are hidden.
 */
package dalveza.esp.webadmin.pages.datastore;

import dalveza.esp.admin.AdminException;
import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.dto.Attribute;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.system.FailoverUtils;
import dalveza.esp.webadmin.AdminSession;
import dalveza.esp.webadmin.EspBasicPage;
import dalveza.esp.webadmin.EspForm;
import dalveza.esp.webadmin.beans.DatastoreBean;
import dalveza.esp.webadmin.manager.AdminApiManager;
import dalveza.esp.webadmin.manager.LoginManager;
import dalveza.esp.webadmin.pages.serverstatus.ServerStatusPage;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import wicket.Session;
import wicket.markup.html.basic.Label;
import wicket.markup.html.form.Button;
import wicket.markup.html.form.RequiredTextField;
import wicket.model.PropertyModel;
import wicket.model.StringResourceModel;

public class DatastoreNewForm extends EspForm
{
    protected RequiredTextField newPathField;

    /**
     * Bound to the path field; onSubmit reads the submitted directory from here.
     */
    protected DatastoreBean datastoreSettings = new DatastoreBean();


    public DatastoreNewForm(String name)
    {
        super(name);

        AdminSession session = (AdminSession)Session.get();
        PreferencesManager prefs = new PreferencesManager();

        datastoreSettings.path = session.getDatastoreDefaultsBean().getNewDatastorePath();

        // Example: with no remembered path and server.home set to /opt/srv, the field starts as
        // /opt/srv/data/vault, made absolute.
        if (datastoreSettings.path == null) {
            File datastorePath = new File(new File(prefs.getDefaultPreference("server.home"), "data"), "vault");
            datastoreSettings.path = datastorePath.getAbsolutePath();
        }

        newPathField = new RequiredTextField("newPath", new PropertyModel(datastoreSettings, "path"));
        add(newPathField);

        Label newDatastoreLabel = new Label("newtitle", new StringResourceModel("Create new datastore", this, null));
        add(newDatastoreLabel);
        Label newRepositoryLabel = new Label("newlabel", new StringResourceModel("New repository location", this, null));
        add(newRepositoryLabel);

        Button newButton = new Button("newButton", new StringResourceModel("New datastore", this, null))
        {
            public final void onSubmit()
            {
                AdminSession session = (AdminSession) Session.get();
                EspAdminFacade adminApi = AdminApiManager.getInstance().getAdminFacade();

                try
                {
                    // The login parameters are copied into a fresh map so the added specs do not
                    // change the map held by LoginManager.
                    Map<String, Object> parameters = new HashMap<String, Object>(LoginManager.getInstance().getFacadeParameters());
                    parameters.put(EspAdminFacade.SpecType.repository.toString(),
                            Arrays.asList(new Attribute[]{
                                    new Attribute("esp.repository.type", "esp.repository.type.vault"),
                                    new Attribute("esp.repository.directory", datastoreSettings.path)}));
                    // Besides the repository location, an options spec sets
                    // esp.option.backup.overwrite to true for the create call.
                    parameters.put(EspAdminFacade.SpecType.options.toString(),
                            Arrays.asList(new Attribute[]{
                                    new Attribute("esp.option.backup.overwrite", "true")}));

                    // The path is remembered in the session before the create call, so it survives
                    // a failure and is prefilled next time.
                    session.getDatastoreDefaultsBean().setNewDatastorePath(datastoreSettings.path);

                    adminApi.createDatastore(parameters);

                    DatastoreNewForm.this.setResponsePage(ServerStatusPage.class);
                }
                catch (AdminException e)
                {
                    // On failure the exception message is shown on this form and the page stays in
                    // place.
                    EspBasicPage.assertNotLogoutException( this,e );
                    DatastoreNewForm.this.error(e.getMessage());
                    e.printStackTrace();
                }
            }
        };
        add(newButton);

        // A backup server should not create its own datastore, so every new-datastore control is
        // hidden rather than disabled.
        if( FailoverUtils.isConfiguredForBackup() )
        {
            newPathField.setVisible( false );
            newButton.setVisible( false );
            newDatastoreLabel.setVisible( false );
            newRepositoryLabel.setVisible( false );
        }
    }
}
