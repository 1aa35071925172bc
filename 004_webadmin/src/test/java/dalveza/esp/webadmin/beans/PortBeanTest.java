/*
 * Checks PortBean ordering against a hand-written expected rank for eight port descriptions. Every
 * ordered pair is compared, including each bean with itself. The compareTo result is clamped to
 * -1, 0 or 1 and must match the sign of the rank difference.
 */
package dalveza.esp.webadmin.beans;

import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

public class PortBeanTest extends TestCase
{
    static String VALUE = "1000";
    
    static PortBean p1 = new PortBean( "esp.port.http", VALUE );
    static PortBean p2 = new PortBean( "esp.port.admin-web-app", VALUE );
    static PortBean p3 = new PortBean( "esp.port.webservice", VALUE );
    static PortBean p4 = new PortBean( "esp.port.bootstrap-jnp", VALUE );
    static PortBean p5 = new PortBean( "esp.port.https", VALUE );
    static PortBean p6 = new PortBean( "esp.port.jmx-pooled", VALUE );
    static PortBean p7 = new PortBean( "esp.port.jmx-rmi", VALUE );
    static PortBean p8 = new PortBean( "esp.port.rmi-naming", VALUE );
    
    /**
     * Expected position of each bean: the three weighted ports first, then the rest in
     * alphabetical order of description.
     */
    static Map<PortBean, Integer> portBeansToSortOrder = new HashMap<PortBean, Integer>();

    static
    {
        portBeansToSortOrder.put(p1, 0);
        portBeansToSortOrder.put(p2, 1);
        portBeansToSortOrder.put(p3, 2);
        portBeansToSortOrder.put(p4, 3);
        portBeansToSortOrder.put(p5, 4);
        portBeansToSortOrder.put(p6, 5);
        portBeansToSortOrder.put(p7, 6);
        portBeansToSortOrder.put(p8, 7);
    }
    
    public void testCompareTo()
    {
        for ( PortBean outer : portBeansToSortOrder.keySet() )
        {
            for ( PortBean inner : portBeansToSortOrder.keySet() )
            {
                int comparison = outer.compareTo( inner );
                
                // String.compareTo can return any magnitude, so only the sign is kept. Example: p4
                // against p5 compares bootstrap-jnp with https and gives -6, which is clamped to
                // -1.
                if ( comparison < -1 )
                {
                    comparison = -1;
                }
                else if ( comparison > 1 )
                {
                    comparison = 1;
                }
                
                int expected = 0;
                
                // For a bean compared with itself the ranks are equal, so expected stays 0 and
                // compareTo must also return 0.
                if (portBeansToSortOrder.get(outer) > portBeansToSortOrder.get(inner))
                {
                    expected = 1;
                }
                else if (portBeansToSortOrder.get(outer) < portBeansToSortOrder.get(inner))
                {
                    expected = -1;
                }
                                
                assertEquals( comparison, expected );
            }
        }
    }
}
