/*
 * Validates the "setstate" context value and asks EspAdminFacade to move the server into that
 * state; only Standby, Started and Stopped are accepted, and exec returns false on every path.
 */
package dalveza.esp.admin.command;

import dalveza.esp.admin.AdminException;
import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.state.State;

import org.apache.commons.chain.Context;

public class SetStateCommand extends AbstractFacadeCommand {

    public static final String STATE_OPTION = "setstate";

    @Override
    public boolean exec(final Context context) throws Exception {
        EspAdminFacade facade = new EspAdminFacade();
        String state = (String)context.get(STATE_OPTION);
        if (null == state) {
            System.out.println("The \"setstate\" value is required.");
            return false;
        }
        // The name is lowercased before lookup, so "STARTED" and "started" resolve alike; any
        // result other than the three allowed states, null included, is rejected below.
        State value = State.getState(state.toLowerCase());
        if (value != State.Standby &&  value != State.Started && value != State.Stopped) {
            System.out.println("The \"setstate\" value must be one of: " + State.Standby + "|" + State.Started + "|" + State.Stopped);
            return false;
        }
        // Only AdminException is caught and printed to stderr; any other exception from the facade
        // propagates to the caller.
        try {
            facade.setServerState(parameters, value);
        } catch (AdminException e) {
            System.err.println(e.getMessage());
        }
        return false;
    }
}
