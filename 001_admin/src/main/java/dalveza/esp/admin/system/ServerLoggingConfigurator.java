package dalveza.esp.admin.system;

import dalveza.esp.admin.AdminException;
import dalveza.esp.admin.AdminInternalException;
import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.deployment.Manifest;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.system.ConfigException;
import dalveza.esp.system.EspServerProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

/**
 * Provides an ability to read and change the logging configuration (log4j.xml) of the ESP server.
 * The logging level is that of the "dalveza.esp.core" logger, set via the single priority
 * child element of its category.
 */
public class ServerLoggingConfigurator
{
	/**
	 * Getters return these strings instead of throwing. Neither is a valid level or path, so
	 * callers must check for them.
	 */
	private static final String STATUS_ERROR = "error";
	private static final String STATUS_ERROR_PREFERENCES = "error: preference either does not exist or cannot be read";

	/**
	 * setLogDirectory appends this name to the chosen directory. getLogDirectory strips it again,
	 * together with one separator character.
	 */
	private static final String LOG_NAME = "dalveza.server.log";
	private static final String ADMIN_LOG_NAME = "dalveza.admin.log";

	/**
	 * Returns the priority value of the "dalveza.esp.core" category. More or fewer than one
	 * category, or more or fewer than one priority child, gives "error". A failed path lookup
	 * gives the preferences error string.
	 */
	public static String getLoggingLevel()
	{
//        returns a string indication the logging level for this logger
//        returns "error" if there are any problems.
		try
		{
			//acquire a document for configuration file log4j.xml
			Document doc = getConfigurationDocument();

			//select the appropriate category/priority element
			XPath log4jPath = XPath.newInstance("/log4j:configuration/category[@name=\"dalveza.esp.core\"]");

			//grab a list of the 'category' elements
			@SuppressWarnings("unchecked") List<Element> categories = log4jPath.selectNodes(doc);

			//if there isn't exactly one, there is a configuration problem.
			if (categories.size() != 1)
			{
				System.err.println(AdminException.ERR_PARSING_LOGGING_CONF);
				return STATUS_ERROR;
			}

			//grab the first category element in the list
			Element category = categories.get(0);

			//create a list containing the 'priority' children
			@SuppressWarnings("unchecked") List<Element> priorities = category.getChildren("priority");

			//if nt exactly one, there is a configuration problem.
			if (priorities.size() != 1)
			{
				System.err.println(AdminException.ERR_PARSING_LOGGING_CONF);
				return STATUS_ERROR;
			}

			//grab the only 'priority' element in the list
			Element priority = priorities.get(0);

			//grab and return the value
			return priority.getAttributeValue("value");

		}
		catch (AdminException ae)
		{
			return STATUS_ERROR;
		}
		catch (JDOMException je)
		{
			System.err.println(AdminException.ERR_PARSING_LOGGING_CONF + ": " + je);
			return STATUS_ERROR;
		}
		catch (AdminInternalException e)
		{
			return STATUS_ERROR_PREFERENCES;
		}

	}

	/**
	 * Sets the priority of the "dalveza.esp.core" category in the logging configuration file.
	 * @param logLevel the logging level to set
	 * @throws dalveza.esp.admin.AdminException
	 * @see dalveza.esp.admin.system.ServerLoggingConfigurator#getLoggingLevel()
	 */
	public static void setLoggingLevel(EspAdminFacade.LoggingLevel logLevel) throws AdminException
	{
//        instructs this logger to set the logging level as provided by the 'logLevel' parameter
//        throws AdminException if there are any problems.
		try
		{
			Document doc = getConfigurationDocument();

			XPath log4jPath = XPath.newInstance("/log4j:configuration/category[@name=\"dalveza.esp.core\"]");

			@SuppressWarnings("unchecked") List<Element> categories = log4jPath.selectNodes(doc);
			// Both lookups must find exactly one element. Otherwise the method throws before the
			// file is opened for writing, so the file is left unchanged.
			if (categories.size() != 1)
			{
				throw new AdminException(AdminException.ERR_PARSING_LOGGING_CONF);
			}

			Element category = categories.get(0);

			@SuppressWarnings("unchecked") List<Element> priorities = category.getChildren("priority");
			if (priorities.size() != 1)
			{
				throw new AdminException(AdminException.ERR_PARSING_LOGGING_CONF);
			}

			Element priority = priorities.get(0);

			// Written as the upper-cased text of logLevel.toString().
			priority.setAttribute("value", logLevel.toString().toUpperCase());


			XMLOutputter xmlOut = new XMLOutputter();

			// Opening the stream truncates the file. The whole in-memory document is then written
			// back, not just the changed attribute.
			FileOutputStream fos = new FileOutputStream(getLoggingConfFile());

			try
			{
				xmlOut.output(doc, fos);
			}
			finally
			{
				fos.close();
			}

		}
		catch (JDOMException je)
		{
			throw new AdminException(AdminException.ERR_PARSING_LOGGING_CONF, je);
		}
		catch (FileNotFoundException fnfe)
		{
			// The path is looked up again only for the message. If that lookup fails, its error is
			// reported instead.
			Object[] params;
			try {
				params = new Object[] { new String(getLoggingConfFile()) };
			} catch (AdminInternalException e) {
				throw new AdminException(e);
			}
			throw new AdminException(MessageFormat.format(
					AdminException.ERR_NO_LOG_CONF_FILE, params), fnfe);
		}
		catch (IOException ioe)
		{
			throw new AdminException(AdminException.ERR_GENERIC_LOG_CONF, ioe);
		} catch (AdminInternalException e) {
			throw new AdminException(e);
		}
	}


	/**
	 * <p>This method will point the server log (dalveza.server.log) in the logging configuration
	 * file to the specified directory
	 *
	 * @param dirName the directory name to set the log to
	 * @throws dalveza.esp.admin.AdminException on error
	 */
	public static void setLogDirectory(String dirName) throws AdminException
	{
		// First make sure this is a reasonable directory
		try
		{
			File f = new File(dirName);

			// The checks run in order: exists and is a directory, then canWrite, then an actual
			// temporary file is created and deleted. Any failure of that last step is reported as
			// insufficient privileges.
			if (!f.exists() || !f.isDirectory())
			{
				throw new AdminException(AdminException.ERR_INVALID_DIRECTORY);
			}

			if (!f.canWrite())
			{
				throw new AdminException(AdminException.ERR_INSUFFICIENT_PRIV);
			}

			// Verify that a file can actually be created in the directory
			try
			{
				File temp = File.createTempFile("fwaqwhgds", null, f);
				temp.delete();
			}
			catch (Exception e)
			{
				throw new AdminException(AdminException.ERR_INSUFFICIENT_PRIV);
			}


			Document doc = getConfigurationDocument();

			// Only the ESPCORELOG appender is changed; getLogDirectory reads the same appender.
			XPath log4jPath = XPath.newInstance("/log4j:configuration/appender[@name=\"ESPCORELOG\"]");
			@SuppressWarnings("unchecked") List<Element> appenders = log4jPath.selectNodes(doc);

			if (appenders.size() != 1)
			{
				throw new AdminException(AdminException.ERR_PARSING_LOGGING_CONF);
			}

			Element appender = appenders.get(0);

			@SuppressWarnings("unchecked") List<Element> params = appender.getChildren("param");

			String value = null;
			// The first param named "File" wins, and params without a name are skipped. If none is
			// found, value stays null and the method throws before writing.
			for (Element e : params)
			{
				String name = e.getAttributeValue("name");
				if (null == name)
				{
					continue;
				}
				if (name.equals("File"))
				{
					value = e.getAttributeValue("value");

					File log = new File(f, LOG_NAME);
					String fullPath = log.getAbsolutePath();
					// Backslashes are doubled: C:\logs\dalveza.server.log is written as
					// C:\\logs\\dalveza.server.log. getLogDirectory collapses the doubled form
					// again.
					fullPath = fullPath.replace("\\", "\\\\"); // replicate the windowsiness of it in xml

					e.setAttribute("value", fullPath);
					break;
				}
			}
			if (null == value)
			{
				throw new AdminException(AdminException.ERR_PARSING_LOGGING_CONF);
			}
			
			XMLOutputter xmlOut = new XMLOutputter();

			FileOutputStream fos = new FileOutputStream(getLoggingConfFile());

			try
			{
				xmlOut.output(doc, fos);
			}
			finally
			{
				fos.close();
			}


		}
		catch (JDOMException je)
		{
			throw new AdminException(AdminException.ERR_PARSING_LOGGING_CONF, je);
		}
		catch (FileNotFoundException fnfe)
		{
			Object[] params;
			try {
				params = new Object[] { new String(getLoggingConfFile()) };
			} catch (AdminInternalException e) {
				throw new AdminException(e);
			}
			throw new AdminException(MessageFormat.format(
					AdminException.ERR_NO_LOG_CONF_FILE, params), fnfe);
		}
		catch (IOException ioe)
		{
			throw new AdminException(AdminException.ERR_GENERIC_LOG_CONF, ioe);
		} catch (AdminInternalException e) {
			throw new AdminException(e);
		}

		// Only reached after the configuration file was written, so a failed update never changes
		// the stored preference.
		new PreferencesManager().addDefaultPreference("log.dir", dirName);
	}


    /**
     * Applies the same tests as setLogDirectory but returns false instead of throwing. Any
     * exception also gives false.
     */
    private static boolean isGoodDir(String dirName)
	{
		boolean retVal = true;

		try
		{
			File f = new File(dirName);
			if (!f.exists() || !f.isDirectory() || !f.canWrite())
			{
				retVal = false;
			}
			else
			{
				try
				{
					File tmp = File.createTempFile("fwaqwhgds", null, f);
					tmp.delete();
					retVal = true;
				}
				catch (Exception e)
				{
					retVal = false;
				}

			}
		}
		catch (Exception e)
		{
			retVal = false;
		}

		return retVal;

	}

	public static String getLogDirectory()
	{
//        returns a string indication the logging directory for the logger

		/*
	     * <param name="File" value="${jboss.server.home.dir}/log/dalveza.server.log"/>
	     *
	     * Parse this value. Take off "dalveza.server.log"
	     */

		String retVal = STATUS_ERROR;

		try
		{
			XPath log4jPath = XPath.newInstance("/log4j:configuration/appender[@name=\"ESPCORELOG\"]");
			@SuppressWarnings("unchecked") List<Element> appenders = log4jPath.selectNodes(getConfigurationDocument());
			if (appenders.size() != 1)
			{
				throw new AdminException(AdminException.ERR_PARSING_LOGGING_CONF);
			}

			Element appender = appenders.get(0);

			@SuppressWarnings("unchecked") List<Element> params = appender.getChildren("param");

			for (Element e : params)
			{
				String name = e.getAttributeValue("name");
				if (null == name)
				{
					continue;
				}
				if (name.equals("File"))
				{
					String value = e.getAttributeValue("value");

					// Drops LOG_NAME plus one separator, for example
					// "${jboss.server.home.dir}/log/dalveza.server.log" becomes
					// "${jboss.server.home.dir}/log". The value is assumed to end that way;
					// nothing else checks it.
					String dir = value.substring(0, value.length() - LOG_NAME.length() - 1);

					if (dir.contains("${jboss.server.home.dir}"))
					{
						String jbossHome = EspServerProperties.getJbossHome();

						// Doubled backslashes are replaced before single ones, so "\\\\" becomes
						// one "/" and not two.
						jbossHome = jbossHome.replace("\\\\", "/");
						jbossHome = jbossHome.replace("\\", "/");
						dir = dir.replace("\\\\", "/");
						dir = dir.replace("\\", "/");


						// Matches the layout used by getLoggingConfDir. For example, home C:\jboss
						// gives "C:/jboss/server/default/log".
						retVal = dir.replace("${jboss.server.home.dir}", jbossHome + "/" + "server" + "/" + "default");

					}
					else
					{
						// An empty directory or a bare drive gets a trailing "/" so it names a
						// root: "C:" becomes "C:/" and "" becomes "/".
						if ((dir.length() == 0) || dir.endsWith(":"))
						{
							retVal = dir.concat("/");
						}
						else
						{
							// Only doubled backslashes are collapsed here; single backslashes are
							// kept.
							dir = dir.replace("\\\\", "/");
							retVal = dir;

						}
					}

					break;
				}
			}

			// retVal is still "error" only when no "File" param was found. Errors are returned as
			// they are; only a good directory is made canonical.
			if (STATUS_ERROR.equals(retVal))
			{
				System.err.println(AdminException.ERR_PARSING_LOGGING_CONF);
				return retVal;
			}
			else // Check if the dir is good
			{
				if (!isGoodDir(retVal))
				{
					return "Error " + retVal + " not accessible";
				}

			}
			File f = new File(retVal);
			return f.getCanonicalPath();
		}
		catch (AdminException ae)
		{
			return STATUS_ERROR;
		}
		catch (JDOMException je)
		{
			System.err.println(AdminException.ERR_PARSING_LOGGING_CONF + ": " + je);
			return STATUS_ERROR;
		}
		catch (AdminInternalException e)
		{
			return STATUS_ERROR_PREFERENCES;
		}
		catch (IOException e)
		{
			return STATUS_ERROR;
		}

	}

	/**
	 * Reads MaxBackupIndex from the FILE appender alone, and exactly one must exist. A missing or
	 * non-numeric value throws NumberFormatException, which is not caught here.
	 */
	public static int getMaxBackupLogs() throws AdminException
	{

		try
		{
			Document doc = getConfigurationDocument();

			XPath log4jPath = XPath.newInstance("/log4j:configuration/appender[@name=\"FILE\"]/param[@name=\"MaxBackupIndex\"]");

			@SuppressWarnings("unchecked") List<Element> params = log4jPath.selectNodes(doc);
			if (params.size() != 1)
			{
				throw new AdminException(AdminException.ERR_PARSING_LOGGING_CONF);
			}

			Element param = params.get(0);

			return Integer.parseInt(param.getAttributeValue("value"));

		}
		catch (JDOMException je)
		{
			throw new AdminException(AdminException.ERR_PARSING_LOGGING_CONF + ": " + je, je);
		} catch (AdminInternalException e) {
			throw new AdminException(STATUS_ERROR_PREFERENCES, e);
		}
	}

	public static void setMaxBackupLogs(int maxBackupLogs) throws AdminException {

		// Zero and negative counts are rejected before the file is read.
		if (maxBackupLogs < 1)
		{
			throw new AdminException(AdminException.ERR_INVALID_MAX_BACKUP_LOGS);
		}


		try
		{
			Document doc = getConfigurationDocument();

			// Unlike getMaxBackupLogs, this matches MaxBackupIndex in every appender and sets them
			// all. At least one must exist.
			XPath log4jPath = XPath.newInstance("/log4j:configuration/appender/param[@name=\"MaxBackupIndex\"]");

			@SuppressWarnings("unchecked") List<Element> params = log4jPath.selectNodes(doc);
			if (null == params || 0 == params.size())
			{
				throw new AdminException(AdminException.ERR_PARSING_LOGGING_CONF);
			}

			for (Element param : params)
			{
				param.setAttribute("value", Integer.toString(maxBackupLogs));
			}

			XMLOutputter xmlOut = new XMLOutputter();

			FileOutputStream fos = new FileOutputStream(getLoggingConfFile());

			try
			{
				xmlOut.output(doc, fos);
			}
			finally
			{
				fos.close();
			}

		}
		catch (JDOMException je)
		{
			throw new AdminException(AdminException.ERR_PARSING_LOGGING_CONF, je);
		}
		catch (FileNotFoundException fnfe)
		{
			Object[] params;
			try {
				params = new Object[] { new String(getLoggingConfFile()) };
			} catch (AdminInternalException e) {
				throw new AdminException(e);
			}
			throw new AdminException(MessageFormat.format(
					AdminException.ERR_NO_LOG_CONF_FILE, params), fnfe);
		}
		catch (IOException ioe)
		{
			throw new AdminException(AdminException.ERR_GENERIC_LOG_CONF, ioe);
		} catch (AdminInternalException e) {
			throw new AdminException(e);
		}

		// Stored as decimal text, and only after the file was written.
		new PreferencesManager().addDefaultPreference("log.max.logs", Integer.toString(maxBackupLogs));


	}


	public static String getAdminLog() throws AdminException
	{
		String path;
		try {
			path = getAdminLogFile();
		} catch (AdminInternalException e) {
			throw new AdminException(e);
		}

		File file = new File(path);
		// A missing admin log yields an empty string, not an error.
		if (! file.exists())
		{
			return "";
		}

		StringBuffer logContents = new StringBuffer();
		try
		{
			BufferedReader bir = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8") ) ;

			String line = null;
			// Read as UTF-8 with backslashes doubled. Every line, the last included, ends with
			// "\n" whatever the original line endings were.
			while (( line = bir.readLine()) != null)
			{
				line = line.replace("\\", "\\\\");// Windows care
				logContents.append(line);
				logContents.append("\n");

			}


			bir.close();
		}
		catch (IOException e)
		{
                    throw new AdminException(AdminException.ERR_READING_ADMIN_FILE,e);
		}


		return logContents.toString();


	}


	private static Document getConfigurationDocument() throws AdminException, AdminInternalException {
		try
		{
			File f = new File(getLoggingConfFile());

			// A missing file throws AdminException without a message; the getters turn this into
			// "error".
			if (!f.exists())
			{
				throw new AdminException();
			}

			FileInputStream fis = new FileInputStream(f);

			SAXBuilder builder = new SAXBuilder();
			// Do not fetch the external DTD or resolve external entities
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc;
			try
			{
				doc = builder.build(fis);
			}
			finally
			{
				fis.close();
			}

			return doc;

		}
		catch (FileNotFoundException fnfe)
		{
			Object[] params;
			try {
				params = new Object[] { new String(getLoggingConfFile()) };
			} catch (AdminInternalException e) {
				throw new AdminException(e);
			}
			throw new AdminException(MessageFormat.format(
					AdminException.ERR_NO_LOG_CONF_FILE, params), fnfe);
		}
		catch (JDOMException je)
		{
			throw new AdminException(AdminException.ERR_PARSING_LOGGING_CONF, je);
		}
		catch (IOException ioe)
		{
			throw new AdminException(AdminException.ERR_GENERIC_LOG_CONF, ioe);
		}
	}


	private static String getLoggingConfDir() throws AdminInternalException
	{
		try {
			// Resolves to <JBoss home>/server/default/conf. getLogDirectory assumes the same
			// server/default layout.
			return EspServerProperties.getJbossHome() + File.separator + "server" + File.separator + "default" + File.separator + "conf";
		} catch (ConfigException e) {
			throw new AdminInternalException(e);
		}
	}


	private static String getLoggingConfFile() throws AdminInternalException
	{
		return getLoggingConfDir() + File.separator + "log4j.xml";
	}

	private static String getAdminLogDir() throws AdminInternalException
	{
		// The admin log lives in the default logging directory, separate from the server log
		// directory set by setLogDirectory.
		return Manifest.getDefaultLoggingDirectory().toString();
	}

	private static String getAdminLogFile() throws AdminInternalException
	{
		return getAdminLogDir() + File.separator + ADMIN_LOG_NAME;
	}


}
