/*
 * Lets an administrator view and change the external database settings used as the server's
 * datastore, then apply them. The constructor loads the current preferences into one bean and
 * copies them into a second, unchanging bean. Every input is bound to the first bean and reports
 * changes back through checkIfSpecUpdated, which compares the two beans to decide which submit
 * button to enable. Changing the database type also resets the connection fields through
 * onDbServerTypeChanged. Both buttons funnel into handleNewDbSpec, which turns the edited bean
 * into an attribute array with buildDbSpec and hands it to SystemConfigurator.
 */
package dalveza.esp.webadmin.pages.datastore;

import dalveza.esp.admin.AdminException;
import dalveza.esp.admin.system.SystemConfigurator;
import dalveza.esp.dto.Attribute;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.system.FailoverUtils;
import dalveza.esp.webadmin.AdminSession;
import dalveza.esp.webadmin.EspForm;
import dalveza.esp.webadmin.beans.DbServerBean;
import dalveza.esp.webadmin.pages.serverstatus.ServerStatusPage;

import java.util.ArrayList;
import java.util.List;

import wicket.Session;
import wicket.ajax.AjaxRequestTarget;
import wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import wicket.behavior.SimpleAttributeModifier;
import wicket.markup.html.basic.Label;
import wicket.markup.html.form.Button;
import wicket.markup.html.form.DropDownChoice;
import wicket.markup.html.form.PasswordTextField;
import wicket.markup.html.form.RequiredTextField;
import wicket.markup.html.form.TextField;
import wicket.model.PropertyModel;
import wicket.model.StringResourceModel;

public class DatastoreDbSetupForm extends EspForm
{
    /**
     * These display strings serve both as the drop-down choices and as the values stored in
     * serverType, so isExternalDb, onDbServerTypeChanged and buildDbSpec all test against them.
     */
    private static final String MYSQL = "MySQL";
    private static final String POSTGRES = "PostgreSQL";
    private static final String SQL_SERVER = "SQL Server";

    /**
     * Defaults written into the bean when the type is switched to one other than the originally
     * loaded type.
     */
    private static final String DEFAULT_DB_SERVER_NAME = "localhost";
    private static final String DEFAULT_DB_SERVER_DB_NAME = "UTS";
    private static final String DEFAULT_DB_SERVER_PORT_SQL_SERVER = "1433";
    private static final String DEFAULT_DB_SERVER_PORT_POSTGRES = "15432";
    private static final String DEFAULT_DB_SERVER_PORT_MYSQL = "3306";

    /**
     * Live bean that every input field reads and writes through a PropertyModel, so edits land
     * here directly.
     */
    protected DbServerBean dbServer;

    /**
     * Snapshot of the settings as loaded at construction, never edited afterwards; it is the
     * baseline for checkIfSpecUpdated and the source onDbServerTypeChanged restores from.
     */
    protected DbServerBean originalDb;

    protected DropDownChoice dbTypeChoice;

    protected RequiredTextField dbServerName;

    protected RequiredTextField dbServerPort;

    protected RequiredTextField dbServerDbName;

    protected RequiredTextField dbServerUsername;

    protected PasswordTextField dbServerPassword;

    protected TextField dbServerAdvanced;

    protected Button newDatastoreButton;
    protected Button updateDatastoreButton;

    public DatastoreDbSetupForm(String name)
    {
        super(name);
        dbServer = new DbServerBean();
        originalDb = new DbServerBean();

        AdminSession session = (AdminSession)Session.get();
        PreferencesManager prefMgr = new PreferencesManager();

        // The bean is populated before it is cloned so that the snapshot equals the loaded
        // settings, and both steps run before the fields are bound so the fields show those
        // values.
        populateDbServerBean();
        cloneDbSettings();

        List<String> dbTypes = new ArrayList<String>();
        dbTypes.add(SQL_SERVER);
        dbTypes.add(MYSQL);
        dbTypes.add(POSTGRES);

        dbTypeChoice = new DropDownChoice("dbServerType", new PropertyModel(dbServer, "serverType"), dbTypes)
        {
            // Returning true makes a change of selection post back to the server so
            // onSelectionChanged runs; this round trip has no Ajax target, hence the null passed
            // to checkIfSpecUpdated.
            protected boolean wantOnSelectionChangedNotifications()
            {
                return true;
            }

            protected void onSelectionChanged(final Object newSelection)
            {
                DatastoreDbSetupForm.this.onDbServerTypeChanged();
                DatastoreDbSetupForm.this.checkIfSpecUpdated(null);
            }
        };

        add(new Label("dbServerTypeLabel", new StringResourceModel("Database Type", this, null)));
        add(dbTypeChoice);

        dbServerName = new RequiredTextField("dbServerName", new PropertyModel(dbServer, "addr"));
        // Each text field posts its value through Ajax on change so the button states are
        // recomputed and re-rendered without a full form submit.
        dbServerName.add(new AjaxFormComponentUpdatingBehavior("onchange") {
            @Override
            protected void onUpdate(AjaxRequestTarget target){
                checkIfSpecUpdated(target);
            }
        });
        dbServerPort = new RequiredTextField("dbServerPort", new PropertyModel(dbServer, "port"));
        dbServerPort.add(new AjaxFormComponentUpdatingBehavior("onchange") {
            @Override
            protected void onUpdate(AjaxRequestTarget target){
                checkIfSpecUpdated(target);
            }
        });
        dbServerDbName = new RequiredTextField("dbServerDbName", new PropertyModel(dbServer, "dbName"));
        dbServerDbName.add(new AjaxFormComponentUpdatingBehavior("onchange") {
            @Override
            protected void onUpdate(AjaxRequestTarget target){
                checkIfSpecUpdated(target);
            }
        });
        dbServerPassword = new PasswordTextField("dbServerPassword", new PropertyModel(dbServer, "password"));
        dbServerPassword.add(new AjaxFormComponentUpdatingBehavior("onchange") {
        @Override
        protected void onUpdate(AjaxRequestTarget target){
            checkIfSpecUpdated(target);
        }
        });
        // The password is optional, and turning off reset keeps the loaded password in the model,
        // so an untouched password still matches originalDb and does not count as a change.
        dbServerPassword.setRequired( false );
        dbServerPassword.setResetPassword(false);
        dbServerUsername = new RequiredTextField("dbServerUsername", new PropertyModel(dbServer, "username"));
        dbServerUsername.add(new AjaxFormComponentUpdatingBehavior("onchange") {
            @Override
            protected void onUpdate(AjaxRequestTarget target){
                checkIfSpecUpdated(target);
            }
        });
        dbServerAdvanced = new TextField("dbServerAdvanced", new PropertyModel(dbServer, "params"));
        dbServerAdvanced.add(new AjaxFormComponentUpdatingBehavior("onchange") {
            @Override
            protected void onUpdate(AjaxRequestTarget target){
                checkIfSpecUpdated(target);
            }
        });

        add(new Label("dbServerNameLabel", new StringResourceModel("Server Address", this, null)));
        add(dbServerName);
        add(new Label("dbServerPortLabel", new StringResourceModel("Port", this, null)));
        add(dbServerPort);
        add(new Label("dbServerDbNameLabel", new StringResourceModel("Database Name", this, null)));
        add(dbServerDbName);
        add(new Label("dbServerUsernameLabel", new StringResourceModel("Username", this, null)));
        add(dbServerUsername);
        add(new Label("dbServerPasswordLabel", new StringResourceModel("Password", this, null)));
        add(dbServerPassword);
        add(new Label("dbServerAdvancedLabel", new StringResourceModel("Advanced Parameters", this, null)));
        add(dbServerAdvanced);
        add(new Label("dbServerAdvancedNote", new StringResourceModel("provided by your DBA if needed", this, null)));

        // The onclick handler returns the result of the browser confirm dialog, so choosing Cancel
        // stops the form submit before it reaches the server.
        String confirmPrefix = "return confirm(\'", confirmSuffix = "\');";
        String newDatastoreButtonLabel = "";
        String confirmationText = "";
        // When this server is a backup, the same button joins an existing datastore instead of
        // creating one, so its label and warning change.
        if( FailoverUtils.isConfiguredForBackup() )
        {
            newDatastoreButtonLabel = "Join Datastore";
            confirmationText = "This Universal Type Server is configured as a Backup.  Please make sure this DB server is the one used by the Primary.";
        }
        else
        {
            newDatastoreButtonLabel = "New Datastore";
            confirmationText = "This operation will delete the datastore (if it exists) on this DB server. Are you sure you want to continue?";
        }
        // Both buttons run the same handler; they differ only in their confirmation text and in
        // which kind of edit enables them.
        newDatastoreButton = new Button("newDatastoreButton", new StringResourceModel(newDatastoreButtonLabel, this, null))
        {
            public final void onSubmit()
            {
                DatastoreDbSetupForm.this.handleNewDbSpec();
            }
        };
        // The markup id lets checkIfSpecUpdated add this button to an Ajax target and re-render
        // it.
        newDatastoreButton.setOutputMarkupId(true);
        // Starts disabled because nothing differs from originalDb until the user edits a field.
        newDatastoreButton.setEnabled(false);
        newDatastoreButton.add(new SimpleAttributeModifier("onclick",
            confirmPrefix + new StringResourceModel(confirmationText, this, null).getString() + confirmSuffix));

        updateDatastoreButton = new Button("updateServerButton", new StringResourceModel("Update Server", this, null))
        {
            public final void onSubmit()
            {
                DatastoreDbSetupForm.this.handleNewDbSpec();
            }
        };
        updateDatastoreButton.setOutputMarkupId(true);
        updateDatastoreButton.setEnabled(false);
        updateDatastoreButton.add(new SimpleAttributeModifier("onclick",
            confirmPrefix + new StringResourceModel("This operation will shutdown the server. Are you sure you want to continue?", this, null).getString() + confirmSuffix));

        add(newDatastoreButton);
        add(updateDatastoreButton);

        enableOrDisableFields(); // set the enabling of fields at startup (since updating them doesn't fire an event)
    }

    /**
     * Copies each field in turn; because the values are immutable Strings, sharing the references
     * is enough to keep originalDb fixed while dbServer is edited.
     */
    private void cloneDbSettings()
    {
        originalDb.serverType = dbServer.serverType;
        originalDb.addr = dbServer.addr;
        originalDb.port =dbServer.port;
        originalDb.dbName = dbServer.dbName;
        originalDb.password = dbServer.password;
        originalDb.username = dbServer.username;
        originalDb.params = dbServer.params;
    }

    /**
     * The driver preference decides the type: MySQL and SQLServer driver names match
     * case-insensitively, and any other value, including a missing one, falls back to PostgreSQL.
     */
    private void populateDbServerBean()
    {
        // by default, set up fields with the current db settings in the file
        PreferencesManager prefMgr = new PreferencesManager();
        String driverName = prefMgr.getDefaultPreference("db.driver.name");
        if( "esp.database.driver.MySQL".equalsIgnoreCase(driverName) )
        {
           dbServer.serverType = MYSQL;
        } else if( "esp.database.driver.SQLServer".equalsIgnoreCase(driverName) )
        {
           dbServer.serverType = SQL_SERVER;
        } else
        {
            dbServer.serverType = POSTGRES;
        }

        dbServer.addr =  prefMgr.getDefaultPreference("db.host.name");
        dbServer.port =  prefMgr.getDefaultPreference("db.host.port");
        dbServer.dbName =  prefMgr.getDefaultPreference("db.db.name");
        dbServer.username =  prefMgr.getDefaultPreference("db.user");
        dbServer.password =  prefMgr.getDefaultPreference("db.password");
        dbServer.params =  prefMgr.getDefaultPreference("db.additional.settings");
    }

    /**
     * On success the user is sent to the server status page; an AdminException, including an
     * unknown type from buildDbSpec, is shown as a form error and the page stays.
     */
    private void handleNewDbSpec()
    {
        try
        {
            Attribute[] dbSpec = buildDbSpec();
            // No extra option attributes are passed, only the database spec.
            SystemConfigurator.configureExternalDb(dbSpec, new Attribute[0]);
            setResponsePage( ServerStatusPage.class );
        }
        catch( AdminException e )
        {
           error( e.getMessage() );
        }
    }

    /**
     * Example with MySQL loaded: changing only the port enables New and leaves Update disabled;
     * changing only the username enables Update; switching to PostgreSQL enables New through the
     * type check alone.
     */
    private void checkIfSpecUpdated(AjaxRequestTarget target)
    {
        boolean enableNew = false;
        boolean enableUpdate = false;

        enableNew = !equals( originalDb.serverType, dbServer.serverType );

        // For a non-external type the location and credential fields are disabled, so only a type
        // change can enable New and Update stays disabled.
        if( isExternalDb() )
        {
            enableNew = enableNew || !(equals( originalDb.dbName, dbServer.dbName ) &&
                                       equals( originalDb.addr, dbServer.addr ) &&
                                       equals( originalDb.port, dbServer.port ));
            // Update applies only when the location is unchanged but the username, password or
            // parameters differ, so at most one button is enabled at a time.
            if( !enableNew )
            {
                enableUpdate = !(equals( originalDb.username, dbServer.username ) &&
                                 equals( originalDb.password, dbServer.password ) &&
                                 equals( originalDb.params, dbServer.params ));
            }
        }

        newDatastoreButton.setEnabled( enableNew );
        updateDatastoreButton.setEnabled( enableUpdate );
        // The target is null on the drop-down round trip; there the whole page re-renders, so the
        // buttons need not be added to an Ajax target.
        if (target != null)
        {
            target.addComponent(newDatastoreButton);
            target.addComponent(updateDatastoreButton);
        }
    }

    /**
     * A null-safe comparison: two nulls are equal, but null and an empty string are not.
     */
    private boolean equals(String s1, String s2)
    {
        boolean retVal;
        if( s1 == null )
        {
            retVal = (s2 == null);
        }
        else
        {
            retVal = s1.equals( s2 );
        }
        return retVal;
    }

    /**
     * Example: going from SQL Server to MySQL sets localhost, 3306 and UTS and blanks the
     * credentials; going back to the loaded type restores every original field instead.
     */
    private void onDbServerTypeChanged()
    {
        String dbServerName = DEFAULT_DB_SERVER_NAME;
        String dbServerPort = DEFAULT_DB_SERVER_PORT_POSTGRES;
        String dbServerDbName = DEFAULT_DB_SERVER_DB_NAME;

        // For PostgreSQL the defaults set just above are kept, but enableOrDisableFields then
        // disables the fields.
        if( isExternalDb() )
        {
            dbServerName = DEFAULT_DB_SERVER_NAME;
            dbServerDbName = DEFAULT_DB_SERVER_DB_NAME;

            if( POSTGRES.equalsIgnoreCase( dbServer.serverType ) )
            {
                dbServerPort = DEFAULT_DB_SERVER_PORT_POSTGRES;
            } else if( MYSQL.equalsIgnoreCase( dbServer.serverType ) )
            {
                dbServerPort = DEFAULT_DB_SERVER_PORT_MYSQL;
            } else if( SQL_SERVER.equalsIgnoreCase( dbServer.serverType ) )
            {
                dbServerPort = DEFAULT_DB_SERVER_PORT_SQL_SERVER;
            } else
            {
                // Any other type records a form error, yet the fields below are still reset to the
                // defaults.
                error( "Invalid Db Server - please choose another" );
            }
        }
        dbServer.addr = dbServerName;
        dbServer.port = dbServerPort;
        dbServer.dbName = dbServerDbName;
        dbServer.username = "";
        dbServer.password = "";
        // The credentials are blanked so that settings for one server type are not carried over to
        // another.
        dbServer.params = "";

        //  If the original type was selected again, go back to the original settings.
        if( originalDb.serverType.equals( dbServer.serverType ) )
        {
            dbServer.addr = originalDb.addr;
            dbServer.port = originalDb.port;
            dbServer.dbName = originalDb.dbName;
            dbServer.username = originalDb.username;
            dbServer.password = originalDb.password;
            dbServer.params = originalDb.params;
        }
        // Runs after the bean is rewritten so that the enabled state follows the newly selected
        // type.
        enableOrDisableFields();

        // The bean was changed directly rather than through the components, so each field is told
        // that its model changed.
        this.dbServerName.modelChanged();
        this.dbServerPort.modelChanged();
        this.dbServerDbName.modelChanged();
        dbServerUsername.modelChanged();
        dbServerPassword.modelChanged();
        dbServerAdvanced.modelChanged();
    }

    /**
     * All six inputs share one flag: they are editable only for an external type.
     */
    private void enableOrDisableFields()
    {
        boolean enable = isExternalDb();
        dbServerName.setEnabled(enable);
        dbServerPort.setEnabled(enable);
        dbServerDbName.setEnabled(enable);
        dbServerUsername.setEnabled(enable);
        dbServerPassword.setEnabled(enable);
        dbServerAdvanced.setEnabled(enable);
    }

    /**
     * Any non-null type other than the POSTGRES constant counts as external, so a null type counts
     * as non-external.
     */
    private boolean isExternalDb()
    {
        if (null != dbServer.serverType && POSTGRES != dbServer.serverType)
        {
            return true;
        }

        return false;
    }

    /**
     * Slot 0 holds the driver; a null type maps to PostgreSQL, and an unrecognized type throws,
     * which handleNewDbSpec shows as a form error.
     */
    private Attribute[] buildDbSpec() throws AdminException
    {
        Attribute[] retVal = new Attribute[7];

        if( dbServer.serverType == null || dbServer.serverType.equalsIgnoreCase(POSTGRES) )
        {
            retVal[0] = new Attribute( "esp.database.driver", "esp.database.driver.PostgreSQL" );
        }else if( dbServer.serverType.equalsIgnoreCase(MYSQL) )
        {
            retVal[0] = new Attribute( "esp.database.driver", "esp.database.driver.MySQL" );
        }else if( dbServer.serverType.equalsIgnoreCase(SQL_SERVER) )
        {
            retVal[0] = new Attribute( "esp.database.driver", "esp.database.driver.SQLServer" );
        }else
        {
            throw new AdminException( "Unknown DB Type:" + dbServer.serverType );
        }
        // The remaining six slots copy the bean values unchanged; for a non-external type these
        // may be empty strings left by onDbServerTypeChanged.
        retVal[1] = new Attribute( "esp.database.hostname",  dbServer.addr);
        retVal[2] = new Attribute( "esp.database.hostport",  dbServer.port);
        retVal[3] = new Attribute( "esp.database.dbname",  dbServer.dbName);
        retVal[4] = new Attribute( "esp.database.username",  dbServer.username);
        retVal[5] = new Attribute( "esp.database.password",  dbServer.password);
        retVal[6] = new Attribute( "esp.database.addlsettings",  dbServer.params);
        return retVal;
    }
}
