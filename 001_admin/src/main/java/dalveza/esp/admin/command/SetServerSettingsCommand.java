/*
 * Loads a properties file whose path is the "setserversettings" context value and passes those
 * properties, with the inherited parameters, to EspAdminFacade.setServerSettings; exec returns
 * false on every path.
 */
package dalveza.esp.admin.command;

import dalveza.esp.admin.EspAdminFacade;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.commons.chain.Context;

public class SetServerSettingsCommand extends AbstractFacadeCommand {

    public static final String MAP_OPTION = "setserversettings";

    @Override
    public boolean exec(final Context context) throws Exception {
        EspAdminFacade facade = new EspAdminFacade();
        String filePath = (String)context.get(MAP_OPTION);
        // A null context value makes the File constructor throw NullPointerException, which
        // propagates out of exec.
        File file = new File(filePath);
        if (!file.exists()) {
            System.out.println("No such file");
            return false;
        }
        FileInputStream fis = new FileInputStream(file);
        Properties properties = new Properties();
        // Closing in finally releases the stream even when load fails; errors from opening or
        // loading propagate, while facade errors below are only printed.
        try {
            properties.load(fis);
        } finally {
            fis.close();
        }
        try {
            facade.setServerSettings(parameters, properties);
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
        return false;
    }
}
