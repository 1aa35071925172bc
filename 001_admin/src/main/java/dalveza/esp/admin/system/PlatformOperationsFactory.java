/*
 * Maps the os.name system property to a PlatformOperationsIF implementation, holding one
 * Win32Operations and one MacOperations in an unmodifiable map built at class load, so every call
 * returns the same shared object for a platform.
 */
package dalveza.esp.admin.system;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PlatformOperationsFactory {
    
    private static Map<String, PlatformOperationsIF> operations = new HashMap<String, PlatformOperationsIF>();
        
    static {
        Map<String, PlatformOperationsIF> m = new HashMap<String, PlatformOperationsIF>();
        
        PlatformOperationsIF win32 = new Win32Operations();
        m.put("win32", win32);

        // Creating MacOperations here runs its static initialization, which reads the
        // autostart.dir preference, whenever this factory class loads, on any platform.
        PlatformOperationsIF mac = new MacOperations();
        m.put(MacOperations.KEY, mac);
        
        operations = Collections.unmodifiableMap(m);
    }

    public static PlatformOperationsIF makeOperations(final String osName) {
        if (null == osName) {
            throw new IllegalArgumentException("osName cannot be null.");
        }
        // The checks are case-sensitive and "Win" is tested first: "Windows 10" maps to win32,
        // "Mac OS X" to mac, and "Linux" throws IllegalArgumentException.
        if (osName.contains("Win")) {
            return operations.get("win32");
        } else if (osName.contains("Mac")) {
            return operations.get(MacOperations.KEY);
        } else {
            throw new IllegalArgumentException("The os name passed in is not a supported platform.");
        }
    }
    
    public static PlatformOperationsIF makeOperations() {
        return makeOperations(System.getProperty("os.name"));
    }
    
}
