/*
 * Mac OS X implementation of PlatformOperationsIF: starts and stops the server and the admin
 * server by running scripts whose paths come from EspServerProperties, and manages autostart
 * through a StartupItem directory holding a shell script and a StartupParameters.plist. The
 * directory comes from the autostart.dir preference or a fixed default, is cached in a static
 * field, and both file paths are computed once at class load. setAdminServerPort rewrites
 * jetty.xml through JettyConfigurator and then restarts the admin server.
 */
package dalveza.esp.admin.system;

import dalveza.esp.admin.AdminException;
import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.system.ConfigException;
import dalveza.esp.system.EspServerProperties;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

public class MacOperations implements PlatformOperationsIF {

    static final String KEY = "mac";
    
    /**
     * Static initializers run in textual order, so this field is set to null before
     * AUTOSTART_PLIST calls getAutoStartDir; placed after the path constants, its initializer
     * would wipe the cached value.
     */
    private static String autoStartDir = null;
    /**
     * Both paths are fixed when the class loads, and since getAutoStartDir caches its result,
     * later changes to the autostart.dir preference affect neither.
     */
    private static final String AUTOSTART_PLIST = getAutoStartDir() + "/StartupParameters.plist";
    private static final String AUTOSTART_SCRIPT = getAutoStartScript();
    static final String AUTOSTART_ERR = "Try modifying autostart setting as root user or use sudo.";
    
    /**
     * Reads autostart.dir only while the cache is null; the fixed default applies when the
     * preference is absent.
     */
    public static String getAutoStartDir() {
        if (null == autoStartDir) {
            autoStartDir = new PreferencesManager().getDefaultPreference("autostart.dir");
            if (null == autoStartDir) {
                autoStartDir = "/Library/StartupItems/DalvezaServer";
            }
        }
        return autoStartDir;
    }

    /**
     * Ensures exactly one slash before the script name. For example,
     * "/Library/StartupItems/DalvezaServer" gives ".../DalvezaServer/DalvezaServer".
     */
    private static String getAutoStartScript() {
        String autoStartDir = getAutoStartDir();
        if (!autoStartDir.endsWith("/")) {
            autoStartDir += "/";
        }
        return autoStartDir + getAutoStartScriptName();
    }

    /**
     * Returns the directory's last path component: "/Library/StartupItems/DalvezaServer" and the
     * same path with a trailing slash both give "DalvezaServer", because with a trailing slash the
     * search starts before it and the slash is stripped from the result. A directory with no slash
     * gives null.
     */
    private static String getAutoStartScriptName() {
        String autoStartDir = getAutoStartDir();
        String lastPathComponent = null;
        boolean hasTrailingSlash = autoStartDir.endsWith("/");
        int pos = autoStartDir.lastIndexOf('/', hasTrailingSlash ? (autoStartDir.length() - 2) : (autoStartDir.length() - 1));
        if (pos != -1) {
            lastPathComponent = autoStartDir.substring(pos+1);
            if (hasTrailingSlash) {
                lastPathComponent = lastPathComponent.substring(0, lastPathComponent.length() - 1);
            }
        }
        return lastPathComponent;
    }

    @Override
    public void startServer() throws IOException {
        
        String scriptPath = null;
        try {
        	scriptPath = EspServerProperties.getStartScript();
        } catch (ConfigException e) {
            throw new IOException(e.getMessage());
        }
        final String startScriptPath = scriptPath;
        
        // The thread copies the script's standard output to this process's stdout in 5000-byte
        // chunks until read returns -1; as a daemon it does not keep the JVM running, and
        // setDaemon has to be called before start.
        Thread thread = new Thread() {
            @Override
            public synchronized void run() {
                try {
                    Process proc = new ProcessBuilder(startScriptPath, "&").start();
                    InputStream is = proc.getInputStream();
                    
                    byte[] buf = new byte[5000];
                    int bytesRead;
                    while ((bytesRead = is.read(buf)) >= 0) {
                        System.out.print(new String(buf, 0, bytesRead));
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }        
        };
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void stopServer() throws IOException {
        String stopScriptPath = null;
        try {
        	stopScriptPath = EspServerProperties.getStopScript();
        } catch (ConfigException e) {
            throw new IOException(e.getMessage());
        }
        // The stop script gets -s with a JNP URL on the loopback interface built from
        // SystemConfigurator's current JNP port, plus -S; the process is started but not waited
        // for.
        int jnpPort = SystemConfigurator.getCurrentJnpPort();
        new ProcessBuilder(stopScriptPath, "-s",  "jnp://127.0.0.1:" + Integer.toString(jnpPort), "-S").start();
    }

    @Override
    public void setAutostart(EspAdminFacade.AutostartValue autoStart) throws IOException {

        // Any value other than enabled removes the autostart files; an IOException from either
        // branch is replaced by one carrying AUTOSTART_ERR.
        if (autoStart.equals(EspAdminFacade.AutostartValue.enabled)) {
            try {
                writeAutostartFiles();
            } catch (IOException e) {
                throw new IOException(AUTOSTART_ERR);
            }
        } else {
            try {
                deleteAutostartFiles();
            } catch (IOException e) {
                throw new IOException(AUTOSTART_ERR);
            }
        }
    }

    /*
     * Returns "enabled" if it appears autostart is enabled
     */
    @Override
    public String getAutostart() {
        File script = new File(AUTOSTART_SCRIPT);
        File plist = new File(AUTOSTART_PLIST);
        // Autostart is reported enabled only when both the script and the plist exist; either one
        // alone counts as disabled.
        return (script.exists() && plist.exists()) ? "enabled" : "disabled";
    }

    @Override
    public void startAdminServer() throws IOException, AdminException {
    }

    @Override
    public void stopAdminServer() throws IOException, AdminException {
        String stopScriptPath = null;
        try {
        	stopScriptPath = EspServerProperties.getAdminStopScriptForMac();
        } catch (ConfigException e) {
            throw new IOException(e.getMessage());
        }
        // The admin stop script is started without arguments and not waited for, so its exit
        // status and output are not checked.
        new ProcessBuilder(stopScriptPath).start();
    }

    @Override
    public void setAdminServerPort(int portNumber) throws IOException, AdminException {
        // jetty.xml and the preferences are updated first; the admin server is then stopped, given
        // 2000 ms, and started, using the operations object chosen by os.name rather than this
        // instance. An interrupted pause becomes AdminException.
        JettyConfigurator.setHttpPort(portNumber);
        PlatformOperationsIF operations = PlatformOperationsFactory.makeOperations();
        operations.stopAdminServer();
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            throw new AdminException(e); 
        }
        operations.startAdminServer();
    }

    /*
     * This method adds the files necessary to have the system startup the ESP server
     * whenever the system is powered on.
     */
    private static void writeAutostartFiles() throws IOException {
    	
        String startScriptPath = null;
        String stopScriptPath = null;
        // Reading both script paths first means a configuration error throws before the directory
        // or any file is written.
        try {
			startScriptPath = EspServerProperties.getStartScript();
			stopScriptPath = EspServerProperties.getStopScript();
		} catch (ConfigException e) {
			throw new IOException(e.getMessage());
		}
        
        // make the directory
        File dir = new File(getAutoStartDir());
        // mkdir creates only the last directory level and its result is ignored; if the parent is
        // missing or not writable, the FileWriter below fails with IOException.
        dir.mkdir();
        
        // write shell script and make it executable
        File script = new File(AUTOSTART_SCRIPT);
        String startupItemName = getAutoStartScriptName();
        // The generated script sources /etc/rc.common, defines StartService, StopService and
        // RestartService, and lets RunService dispatch on the first argument; script paths are
        // wrapped in double quotes and the stop script gets -S.
        BufferedWriter out = new BufferedWriter(new FileWriter(script));
        out.write("#!/bin/sh\n");
        out.write(". /etc/rc.common\n\n");
        out.write("# " + startupItemName + " StartupItem Script\n\n");
        out.write("StartService ()\n");
        out.write("{\n");
        out.write("\tConsoleMessage \"" + startupItemName + " starting up\"\n");
        out.write("\t\"");
        out.write(startScriptPath);
        out.write("\"\n");
        out.write("}\n\n");
        out.write("StopService ()\n");
        out.write("{\n");
        out.write("\tConsoleMessage \"" + startupItemName + " shutting down\"\n");
        out.write("\t\"");
        out.write(stopScriptPath);
        out.write("\" -S\n");
        out.write("}\n\n");
        out.write("RestartService ()\n");
        out.write("{\n");
        out.write("\tStopService\n");
        out.write("\tStartService\n");
        out.write("}\n\n");
        out.write("RunService \"$1\"\n");
        out.close();
        // chmod runs as a separate process that is started but not waited for.
        new ProcessBuilder("chmod", "a+x", AUTOSTART_SCRIPT).start();

        // write parameter file
        File plist = new File(AUTOSTART_PLIST);
        // The plist uses the brace-delimited old-style property list syntax, and Description and
        // Provides both carry the directory's last path component.
        out = new BufferedWriter(new FileWriter(plist));
        out.write("{\n");
        out.write("\tDescription       = \"" + startupItemName + "\";\n");
        out.write("\tProvides          = (\"" + startupItemName + "\");\n");
        out.write("\tOrderPreference   = \"Late\";\n"); // var: None/Late/Early
        out.write("}\n");
        out.close();

        // ownership commands are built but never started
        new ProcessBuilder("chown", "root", getAutoStartDir());
        new ProcessBuilder("chown", "root", AUTOSTART_PLIST);
        new ProcessBuilder("chown", "root", AUTOSTART_SCRIPT);
        new ProcessBuilder("chgrp", "wheel", getAutoStartDir());
        new ProcessBuilder("chgrp", "wheel", AUTOSTART_PLIST);
        new ProcessBuilder("chgrp", "wheel", AUTOSTART_SCRIPT);

    }

    /*
     * This method removes the startup script files such that the
     * server is no longer started up when the system boots
     */
    private static void deleteAutostartFiles() throws IOException
    {
        // Files go before the directory because File.delete removes a directory only when it is
        // empty; missing entries are skipped, and every deletion is attempted before the single
        // failure flag turns into IOException.
        File script = new File(AUTOSTART_SCRIPT);
        File plist = new File(AUTOSTART_PLIST);
        File dir = new File(getAutoStartDir());

        boolean failFlag = false;

        if(script.exists())
        {
            if(!script.delete())
                failFlag = true;
        }
        if(plist.exists()) {
            if(!plist.delete())
                failFlag = true;
        }

        if(dir.exists()) {
            if(!dir.delete())
                failFlag = true;
        }    

        if (failFlag) {
            throw new IOException(AUTOSTART_ERR);
        }
    }
}
