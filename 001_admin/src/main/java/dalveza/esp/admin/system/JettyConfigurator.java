/*
 * Reads and rewrites the HTTP port of the admin web application in Jetty's etc/jetty.xml under the
 * configured Jetty home. Both getHttpPort and setHttpPort parse the file with
 * getConfigurationDocument and locate the Set element named Port on the first SocketListener
 * passed to addListener. setHttpPort first updates the copy.esp.port.admin-web-app and admin.url
 * default preferences, then changes the element's text and saves the whole document back with
 * writeXml.
 */
package dalveza.esp.admin.system;

import dalveza.esp.admin.AdminException;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.system.ConfigException;
import dalveza.esp.system.EspServerProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

public class JettyConfigurator {
    

    public static int getHttpPort() throws AdminException {
        Document doc = getConfigurationDocument();
        int returnPort = -1;
        Element portSet = selectSetNodeFromJettyXmlFile(doc);
        String port = portSet.getText();
        if (null == port) {
            throw new AdminException(AdminException.ERR_NULL_PORT);
        } else {
            // Non-numeric text makes parseInt throw NumberFormatException, which is not converted
            // into AdminException.
            returnPort = Integer.parseInt(port);
        }
        if (returnPort < 0) {
            System.err.println(AdminException.ERR_PARSING_SERVER_CONF);
        }
        
        return returnPort;
    }

    public static void setHttpPort(int port) throws AdminException {
        // register the port with preferences
        PreferencesManager pm = new PreferencesManager();
        pm.addDefaultPreference("copy.esp.port.admin-web-app", Integer.toString(port));
        // now set admin.url preference
        String currentWebAdminURL = pm.getDefaultPreference("admin.url");
        int separatorIndex = currentWebAdminURL.lastIndexOf(":") + 1;

        String partialURL = currentWebAdminURL.substring(0, separatorIndex);
        String newWebAdminURL = partialURL + port;
        pm.removeDefaultPreference("admin.url");
        pm.addDefaultPreference("admin.url", newWebAdminURL);
        
        Document doc = getConfigurationDocument();
        Element portSet = selectSetNodeFromJettyXmlFile(doc);
        portSet.setText(Integer.toString(port));
        writeXml(doc);
    }
    
    /**
     * Only the first element matched by the XPath is examined, and news.get(0) throws
     * IndexOutOfBoundsException when nothing matches. A JDOMException from the XPath is printed
     * and then, like a missing Port Set, ends in AdminException.
     */
    private static Element selectSetNodeFromJettyXmlFile(final Document doc) throws AdminException {
        List<Element> sets = null;
        Element returnVal = null;
        try {

            XPath xPath = XPath.newInstance("/Configure/Call[@name=\"addListener\"]/Arg/" + 
                "New[@class=\"org.mortbay.http.SocketListener\"]");
            List<Element> news = xPath.selectNodes(doc);
            sets = news.get(0).getChildren("Set");
            for (Element e : sets) {
                if (null != e.getAttribute("name")) {
                    if (e.getAttributeValue("name").equals("Port")) {
                        returnVal = e;
                        break;
                    }
                }
            }
        } catch (JDOMException je) {
            System.err.println(AdminException.ERR_PARSING_SERVER_CONF + ": " + je);
        }
        if (null == returnVal) {
            throw new AdminException("TODO");
        }
        return returnVal;
    }
    
    private static Document getConfigurationDocument() throws AdminException {
        FileInputStream fis;
        try {
            fis = new FileInputStream(getConfFilePath());
            SAXBuilder builder = new SAXBuilder();
            // These features stop the SAX parser from loading the external DTD and from resolving
            // external entities, so parsing reads only the file itself.
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc;
            try {
                doc = builder.build(fis);
            } finally {
                fis.close();
            }
            return doc;
        } catch (FileNotFoundException fnfe) {
            // This catch precedes the IOException one because FileNotFoundException is its
            // subclass; the message names the configuration path, which is recomputed here.
            Object[] params = new Object[]{new String(getConfFilePath())};
            throw new AdminException(
            		MessageFormat.format(AdminException.ERR_NO_SERVER_CONF_FILE, params), fnfe);
        } catch (JDOMException je) {
            throw new AdminException(AdminException.ERR_PARSING_SERVER_CONF, je);
        } catch (IOException ioe) {
            throw new AdminException(AdminException.ERR_GENERIC_SERVER_CONF, ioe);
        }
    } 
    
    private static String getConfFilePath() throws AdminException {
    	String jettyHome = null; 
        try {
        	jettyHome = EspServerProperties.getJettyHome();
        } catch (ConfigException e) {
        	throw new AdminException(e);
        }
        // For example, a Jetty home of /opt/jetty yields /opt/jetty/etc/jetty.xml on Unix-like
        // systems.
        return jettyHome + File.separator + "etc" + File.separator + "jetty.xml";
    }    
    
    private static void writeXml(final Document doc) throws AdminException {
        XMLOutputter xmlOut;
        try {
            xmlOut = new XMLOutputter();
            // FileOutputStream truncates the existing jetty.xml, so the file afterwards holds only
            // the document written here, including the changed Port value.
            FileOutputStream fos = new FileOutputStream(getConfFilePath());
            try {
                xmlOut.output(doc, fos);
            } finally {
                fos.close();
            }
        } catch (FileNotFoundException fnfe) {
            Object[] params = new Object[]{new String(getConfFilePath())};
            throw new AdminException(
                    MessageFormat.format(AdminException.ERR_NO_SERVER_CONF_FILE, params), fnfe);
        } catch (IOException ioe) {
            throw new AdminException(AdminException.ERR_GENERIC_SERVER_CONF, ioe);
        }
    }
}
