/*
 * Carries out the platform operations on Windows by running external programs. Each program runs
 * to its end with its error output merged into its output, which is read fully before the exit
 * code is checked; a non-zero code becomes an AdminException with the message the caller passed.
 * The server and the admin web site are started and stopped through their service binaries, whose
 * paths come from the server properties and must exist. Autostart is set and read through sc on
 * the service SERVICE_NAME, and a port change of the admin web site writes jetty.xml, then stops
 * and starts the admin service.
 */
package dalveza.esp.admin.system;

import dalveza.esp.admin.AdminException;
import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.system.ConfigException;
import dalveza.esp.system.EspServerProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Windows implementation. The server and the admin web site run as Windows services, started and
 * stopped by their service programs (espsvc); autostart is the server service's start type.
 */
public class Win32Operations implements PlatformOperationsIF {
    /**
     * The service name given to sc for autostart; start and stop go through the service binary
     * instead.
     */
    static final String SERVICE_NAME = "DalvezaServer";

    private static String binary(boolean admin) throws AdminException {
        String path;
        try {
            path = admin ? EspServerProperties.getWindowsAdminServiceBinary() : EspServerProperties.getWindowsServiceBinary();
        } catch (ConfigException e) {
            throw new AdminException(e.getMessage(), e);
        }
        // A missing binary gives its own not-found error before any process starts.
        if (!new File(path).exists()) {
            throw new AdminException(admin ? AdminException.ERR_WINDOWS_ADM_SVC_NOT_FOUND : AdminException.ERR_WINDOWS_SVC_NOT_FOUND);
        }
        return path;
    }

    /** Runs a command to its end; returns its output, or throws with the message when it fails. */
    private static String run(String failure, String... command) throws IOException, AdminException {
        // All output is read before waitFor, so the process cannot block on a full pipe; merging
        // the error stream means one stream is enough.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        StringBuilder output = new StringBuilder();
        BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
        for (String line; (line = in.readLine()) != null;) {
            output.append(line).append('\n');
        }
        try {
            if (process.waitFor() != 0) {
                throw new AdminException(failure);
            }
        } catch (InterruptedException e) {
            throw new AdminException(e);
        }
        return output.toString();
    }

    @Override
    public void startServer() throws IOException, AdminException {
        run(AdminException.ERR_WINDOWS_SVC_NOT_INSTALLED, binary(false), "start");
    }

    @Override
    public void stopServer() throws IOException, AdminException {
        run(AdminException.ERR_WINDOWS_SVC_NOT_INSTALLED, binary(false), "stop");
    }

    @Override
    public void setAutostart(EspAdminFacade.AutostartValue autoStart) throws IOException {
        // "auto" starts the service at boot, "demand" only when asked.
        String startType = autoStart == EspAdminFacade.AutostartValue.enabled ? "auto" : "demand";
        try {
            // sc takes "start=" and the start type as separate arguments.
            run(AdminException.ERR_SET_AUTOSTART, "sc", "config", SERVICE_NAME, "start=", startType);
        } catch (AdminException e) {
            // The AdminException becomes an IOException, the only checked exception this method
            // declares.
            throw new IOException(e.getMessage());
        }
    }

    @Override
    public String getAutostart() throws IOException, AdminException {
        String configuration = run(AdminException.ERR_GET_AUTOSTART, "sc", "qc", SERVICE_NAME);
        // Output that contains AUTO_START means enabled; anything else, disabled.
        return configuration.contains("AUTO_START") ? "enabled" : "disabled";
    }

    @Override
    public void startAdminServer() throws IOException, AdminException {
        run(AdminException.ERR_WINDOWS_ADM_SVC_NOT_FOUND, binary(true), "start");
    }

    @Override
    public void stopAdminServer() throws IOException, AdminException {
        run(AdminException.ERR_WINDOWS_ADM_SVC_NOT_FOUND, binary(true), "stop");
    }

    @Override
    public void setAdminServerPort(int portNumber) throws IOException, AdminException {
        // jetty.xml is written before the stop and start, so the restarted admin service reads the
        // new port.
        JettyConfigurator.setHttpPort(portNumber);
        stopAdminServer();
        startAdminServer();
    }
}
