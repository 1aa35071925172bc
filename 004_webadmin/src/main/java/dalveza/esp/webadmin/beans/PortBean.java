/*
 * Pairs a port name with its value. Ordering puts the HTTP, admin web app and web service ports
 * first, in that order, then every other port sorted by name.
 */
package dalveza.esp.webadmin.beans;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PortBean implements Serializable, Comparable
{
    public String portDescription;
    
    public String portValue;
    
    public String updatedValue;
    
    /**
     * Lower weights sort earlier; keys not listed here weigh 0, so they follow these three.
     */
    private static Map<String, Integer> sortOrder = new HashMap<String, Integer>();
    
    static
    {
        sortOrder.put("esp.port.http", -1000);
        sortOrder.put("esp.port.admin-web-app", -100);
        sortOrder.put("esp.port.webservice", -10);
    }
    
    public PortBean( String portDescription, String portValue )
    {
        this.portDescription = portDescription;
        this.portValue = portValue;
    }
    
    public int compareTo( Object obj )
    {
        PortBean that = (PortBean) obj;
        
        Integer thisValueAsObj = sortOrder.get(this.portDescription);
        Integer thatValueAsObj = sortOrder.get(that.portDescription);
        
        int thisValue = thisValueAsObj == null ? 0 : thisValueAsObj.intValue();
        int thatValue = thatValueAsObj == null ? 0 : thatValueAsObj.intValue();
        
        if (thisValue > thatValue) return 1;
        if (thatValue > thisValue) return -1;
        
        // When weights are equal, the descriptions are compared as Strings; for two unlisted
        // ports, esp.port.https sorts before esp.port.jmx-rmi.
        return this.portDescription.compareTo( that.portDescription );
    }
}
