/*
 * Picks the port for the admin web application, preferring 18081 and otherwise a random free port,
 * stores it through EspAdminFacade.setPort, prints it, and records the loopback URL with that port
 * as the admin.url default preference.
 */
package dalveza.esp.admin.command;

import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.admin.net.Port;
import dalveza.esp.admin.system.PortType;
import dalveza.esp.preferences.PreferencesManager;

import org.apache.commons.chain.Context;

public class SetupJettyCommand extends AbstractFacadeCommand {

    @Override
    boolean exec(final Context context) throws Exception {
        PreferencesManager preferences = new PreferencesManager();
        // When 18081 is free, it is stored as the admin port and put into admin.url. Either way,
        // the chosen port is printed on stdout.
        if (Port.isAvailable(18081)) {
            // On this path, exceptions from setPort or the preference write propagate out of exec,
            // whereas the random-port path below prints them to stderr.
            new EspAdminFacade().setPort(parameters, PortType.esp_admin_web_app_port, 18081);
            System.out.println(18081);
            preferences.addDefaultPreference("admin.url", "http://127.0.0.1:18081");
            return false;
        }
        // Port.randomAvailable returns a port in 1024..65534.
        int port = Port.randomAvailable();
        try {
            EspAdminFacade facade = new EspAdminFacade();
            facade.setPort(parameters, PortType.esp_admin_web_app_port, port);
            System.out.println(port);
            preferences.addDefaultPreference("admin.url", "http://127.0.0.1:" + port);
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }

        return false;
    }
}
