/*
 * Fetches the tail of the admin log through EspAdminFacade and prints it to stdout; an
 * AdminException goes to stderr instead, a null tail prints nothing, and exec returns false in all
 * cases.
 */
package dalveza.esp.admin.command;

import dalveza.esp.admin.AdminException;
import dalveza.esp.admin.EspAdminFacade;

import org.apache.commons.chain.Context;

public class TailAdminLogCommand extends AbstractFacadeCommand {

    @Override
    public boolean exec(final Context context) throws Exception {
        EspAdminFacade facade = new EspAdminFacade();
        String tail = null;
        try {
            tail = facade.getAdminLogTail(parameters);
        } catch (AdminException e) {
            System.err.println(e.getMessage());
            return false;
        }
        if (null != tail) {
            System.out.println(tail);
        }
        return false;
    }
}
