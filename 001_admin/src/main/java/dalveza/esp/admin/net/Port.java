/*
 * Static helpers for TCP port numbers: isAvailable probes a port by binding a ServerSocket to it,
 * randomAvailable draws random ports and probes each with isAvailable, and isLegal checks only the
 * numeric range 1..65535.
 */
package dalveza.esp.admin.net;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Random;

public class Port {
    
    public static final int MIN_PORT_NUMBER = 1024;
    public static final int MAX_PORT_NUMBER = 65535;

    public static final int randomAvailable() {
        return Port.randomAvailable(MIN_PORT_NUMBER, MAX_PORT_NUMBER);    
    }

    /**
     * Tries at most 100 random ports and returns the last one tried, with no further check, if
     * none binds. nextInt(range) yields 0..range-1, so results lie in min..max-1, e.g. 1024..65534
     * for the public overload; min equal to max gives range 0, which nextInt rejects with
     * IllegalArgumentException.
     */
    private static final int randomAvailable(final int min, final int max) {
        Random generator = new Random();
        if (min < 1) {
            throw new IllegalArgumentException("The minimum value cannot be less than 1.");
        }
        if (max > MAX_PORT_NUMBER) {
            throw new IllegalArgumentException("The maximum value cannot be greater than 65535.");
        }
        if (min > max) {
            throw new IllegalArgumentException("The minimum value cannot be greater than the maximum.");
        }
        int range = max - min;
        int port = max;
        int i = 0;
        boolean isAvailable = false;
        while (!isAvailable && i < 100) {
            i++;
            int diff = generator.nextInt(range);
            port = diff + min;
            isAvailable = isAvailable(port);
        }
        return port;
    }

    /**
     * A port counts as free when a ServerSocket can bind it; any IOException, such as the port
     * being in use, yields false, and so does a failure closing the probe socket.
     */
    public static boolean isAvailable(final int port) {
        ServerSocket socket = null;
        boolean ret = false;
        try {
            socket = new ServerSocket(port);
            if (socket.isBound()) {
                ret = true;
            }
        } catch (IOException ioe) {}
        finally {
            if (null != socket) {
                try {
                    socket.close();
                } catch (Exception e) {
                    ret = false;
                }
            }
        }
        return ret;
    }

    public static boolean isLegal(final int port) {
        if (port <= 0 || port > MAX_PORT_NUMBER) {
            return false;
        }
        return true;
    }
}
