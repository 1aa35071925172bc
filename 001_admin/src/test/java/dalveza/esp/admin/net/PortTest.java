/*
 * JUnit 3 tests for Port: isLegal is checked against values just inside and outside 1..65535, and
 * twelve randomAvailable results must be legal, which binds real sockets on the host.
 */
package dalveza.esp.admin.net;

import junit.framework.TestCase;

public class PortTest extends TestCase {

    public void testIsLegal() {
        int[] illegal = {-1, 0, 65536};
        for (int i : illegal) {
            assertFalse(Port.isLegal(i));
        }
        int[] legal = {1, 2, 65534, 65535};
        for (int i : legal) {
            assertTrue(Port.isLegal(i));
        }
    }
    
    public void testRandomAvail() {
        for (int i = 0; i < 12; i++) {
            int port = Port.randomAvailable();
            assertTrue(Port.isLegal(port));            
        }
    }
}
