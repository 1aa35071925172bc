/*
 * Lets an administrator move the vault repository to a new directory or, on a backup server, join
 * an existing one. The path field starts from the value remembered in the session, and the current
 * repository location is shown, adjusted for the platform. On submit the button builds a
 * repository spec, stores the path back in the session and asks the admin facade to move the
 * repository, then shows the server status page.
 */
package dalveza.esp.webadmin.pages.datastore;

import dalveza.esp.admin.AdminException;
import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.admin.system.SystemConfigurator;
import dalveza.esp.dto.Attribute;
import dalveza.esp.system.FailoverUtils;
import dalveza.esp.util.PathUtilities;
import dalveza.esp.webadmin.AdminSession;
import dalveza.esp.webadmin.EspBasicPage;
import dalveza.esp.webadmin.EspForm;
import dalveza.esp.webadmin.beans.DatastoreBean;
import dalveza.esp.webadmin.manager.AdminApiManager;
import dalveza.esp.webadmin.manager.LoginManager;
import dalveza.esp.webadmin.pages.serverstatus.ServerStatusPage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import wicket.Session;
import wicket.markup.html.basic.Label;
import wicket.markup.html.form.Button;
import wicket.markup.html.form.RequiredTextField;
import wicket.model.PropertyModel;
import wicket.model.StringResourceModel;

public class DatastoreMoveForm extends EspForm
{

    protected RequiredTextField movePathField;

    /**
     * Backs the path field through a PropertyModel, so the submitted path is read from here in
     * onSubmit.
     */
    protected DatastoreBean datastoreSettings = new DatastoreBean();

    public DatastoreMoveForm(String name)
    {

        super(name);

        AdminSession session = (AdminSession)Session.get();

        datastoreSettings.path = session.getDatastoreDefaultsBean().getMoveDatastorePath();

        movePathField = new RequiredTextField("movePath", new PropertyModel(datastoreSettings, "path"));
        add(movePathField);

        // Get the location of our repository (datastore)
        String vaultLocation = "";
        // If the location cannot be read, the stack trace is printed and an empty string is shown
        // in its place, unless assertNotLogoutException intervenes for a logout.
        try
        {
            vaultLocation = SystemConfigurator.getRepositoryLocation();
        }
        catch( AdminException e )
        {
            EspBasicPage.assertNotLogoutException( this,e );
            e.printStackTrace();
        }
        // adjust the path for display on this platform
        String vaultLocationForPlatform = PathUtilities.makeFriendlyForMyPlatform( vaultLocation );
        add(new Label("vaultLocation", vaultLocationForPlatform));

        String newJoinLabel = "New location for vault:";
        String moveButtonLabel = "Move vault";
        // On a backup server the path names an existing vault to join, so the labels change and
        // the submit action stays the same.
        if( FailoverUtils.isConfiguredForBackup() )
        {
            newJoinLabel = "Existing location for vault:";
            moveButtonLabel = "Join vault";
        }

        add(new Label("movelabel", new StringResourceModel(newJoinLabel, this, null)));
        add(new Label("currentlabel", new StringResourceModel("Current location", this, null)));

        Button moveButton = new Button("moveButton", new StringResourceModel(moveButtonLabel, this, null)) {
            public final void onSubmit() {
                AdminSession session = (AdminSession) Session.get();
                EspAdminFacade adminApi = AdminApiManager.getInstance().getAdminFacade();

                try {
                    // The facade parameters are copied into a new map so that adding the
                    // repository spec leaves the map held by LoginManager unchanged.
                    Map<String, Object> parameters = new HashMap<String, Object>(LoginManager.getInstance().getFacadeParameters());
                    parameters.put(EspAdminFacade.SpecType.repository.toString(),
                            Arrays.asList(new Attribute[] {
                                    new Attribute("esp.repository.type", "esp.repository.type.vault"),
                                    new Attribute("esp.repository.directory", datastoreSettings.path)}));

                    // The path is saved in the session before the move is attempted, so it is
                    // prefilled again when the move fails.
                    session.getDatastoreDefaultsBean().setMoveDatastorePath(datastoreSettings.path);

                    adminApi.moveRepository(parameters);

                    // show the server status page
                    DatastoreMoveForm.this.setResponsePage(ServerStatusPage.class);
                }
                catch (AdminException e) {
                    // A failed move shows the exception message on this form and keeps the user on
                    // the page.
                    EspBasicPage.assertNotLogoutException(this, e);
                    DatastoreMoveForm.this.error(e.getMessage());
                    e.printStackTrace();
                }
            }
        };
        add(moveButton);
    }
}
