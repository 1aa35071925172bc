/*
 * Names the server's configurable ports and maps each one to and from the system property that
 * holds its number. valueForProperty turns a property name into a constant and throws on null,
 * empty or unknown names. propertyForValue goes the other way, and isValidType wraps the lookup as
 * a boolean. Two fixed, unmodifiable sets group the constants, and isEditable checks membership in
 * the editable set.
 */
package dalveza.esp.admin.system;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public enum PortType
{
	esp_webservice_port,
	esp_bootstrap_jnp_port,
	esp_rmi_naming_port,
	esp_jmx_rmi_port,
	esp_jmx_pooled_port,
	esp_http_port,
	esp_https_port,
	esp_admin_web_app_port;
	
	// The following constants are the names of the system properties associated with the corresponding
	//  port types in this enum class.
	public static final String WEBSERVICE_PORT = "esp.port.webservice";
	public static final String JNP_PORT = "esp.port.bootstrap-jnp";
	public static final String NAMING_PORT = "esp.port.rmi-naming";
	public static final String JMX_RMI_PORT = "esp.port.jmx-rmi";
	public static final String JMX_POOLED_PORT = "esp.port.jmx-pooled";
	public static final String HTTP_PORT = "esp.port.http";
	public static final String HTTPS_PORT = "esp.port.https";
	public static final String ADMIN_WEB_PORT = "esp.port.admin-web-app";
	
	// Port types used by JBoss.
	public static final Set<PortType> jbossPortTypes;
	/**
	 * Holds seven of the eight constants; esp_admin_web_app_port is the one left out.
	 */
	static 
	{
		Set<PortType> ps = new HashSet<PortType>();
		ps.add(PortType.esp_webservice_port);
		ps.add(PortType.esp_bootstrap_jnp_port);
		ps.add(PortType.esp_http_port);
		ps.add(PortType.esp_https_port);
		ps.add(PortType.esp_jmx_pooled_port);
		ps.add(PortType.esp_jmx_rmi_port);
		ps.add(PortType.esp_rmi_naming_port);
		jbossPortTypes = Collections.unmodifiableSet(ps);
	}
	
	// Port type values which are editable.
	public static final Set<PortType> editablePortTypes;
	/**
	 * Also holds seven constants, but leaves out esp_bootstrap_jnp_port, so that port is in the
	 * JBoss set yet not editable.
	 */
	static 
	{
		Set<PortType> ps = new HashSet<PortType>();
		ps.add(PortType.esp_webservice_port);
		ps.add(PortType.esp_rmi_naming_port);
		ps.add(PortType.esp_jmx_rmi_port);
		ps.add(PortType.esp_jmx_pooled_port);
		ps.add(PortType.esp_http_port);
		ps.add(PortType.esp_https_port);
		ps.add(PortType.esp_admin_web_app_port);
		editablePortTypes = Collections.unmodifiableSet(ps);
	}
	
	
	// Static utility methods for converting to/from PortType values to string properties or checking validity.
	public static PortType valueForProperty(String property)
	{
		PortType type = null;
		// Null and empty names are rejected up front with the same message as an unknown name, so
		// callers see a single exception type for every bad input.
		if ("".equals(property) || null == property)
		{
			throw new IllegalArgumentException("The property \"" + property +  "\" does not have an associated port type.");
		}
		
		// Matching is exact and case-sensitive: "esp.port.http" gives esp_http_port, while
		// "ESP.PORT.HTTP" leaves type null and throws below.
		if (WEBSERVICE_PORT.equals(property))
		{
			type = PortType.esp_webservice_port;
		}
		else if (JNP_PORT.equals(property))
		{
			type = PortType.esp_bootstrap_jnp_port;
		}
		else if (NAMING_PORT.equals(property))
		{
			type = PortType.esp_rmi_naming_port;
		}
		else if (JMX_RMI_PORT.equals(property))
		{
			type = PortType.esp_jmx_rmi_port;
		}
		else if (JMX_POOLED_PORT.equals(property))
		{
			type = PortType.esp_jmx_pooled_port;
		}
		else if (HTTP_PORT.equals(property))
		{
			type = PortType.esp_http_port;
		}
		else if (HTTPS_PORT.equals(property))
		{
			type = PortType.esp_https_port;
		}
		else if (ADMIN_WEB_PORT.equals(property))
		{
			type = PortType.esp_admin_web_app_port;
		}
		
		// Only reached with null when the name matched none of the eight property constants.
		if (null == type)
		{
			throw new IllegalArgumentException("The property \"" + property +  "\" does not have an associated port type.");
		}
		
		return type;
	}
	
	
	public static String propertyForValue(PortType value)
	{
		String property = null;
		
		// A null value makes the switch throw NullPointerException, and a constant added without a
		// case here would fall to default and return null.
		switch (value)
		{
			case esp_webservice_port:
				property = WEBSERVICE_PORT;
				break;
			case esp_bootstrap_jnp_port:
				property = JNP_PORT;
				break;
			case esp_rmi_naming_port:
				property = NAMING_PORT;
				break;
			case esp_jmx_rmi_port:
				property = JMX_RMI_PORT;
				break;
			case esp_jmx_pooled_port:
				property = JMX_POOLED_PORT;
				break;
			case esp_http_port:
				property = HTTP_PORT;
				break;
			case esp_https_port:
				property = HTTPS_PORT;
				break;
			case esp_admin_web_app_port:
				property = ADMIN_WEB_PORT;
				break;
			default:
				break;
		}
		
		return property;
	}
	
	
	public static boolean isValidType(String property)
	{
		// True only when valueForProperty returns normally; the null, empty and unknown cases all
		// end in the caught IllegalArgumentException.
		boolean isValidType = false;
		
		try
		{
			PortType.valueForProperty(property);
			isValidType = true;
		}
		catch (IllegalArgumentException iae)
		{
			isValidType = false;
		}
		
		return isValidType;
	}
	
	
	public static boolean isEditable(PortType portType)
	{
		// A null argument gives false, since the backing HashSet simply reports it as absent.
		return editablePortTypes.contains(portType);
	}
}
