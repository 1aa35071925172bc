/*
 * Base for command-line admin commands run through Apache Commons Chain: execute first runs setup,
 * which reads the force flag and resolves credentials, and then calls the subclass's exec.
 * Credentials come from the username and password context values or, when those are empty, from
 * the ESP_ADMIN_USER and ESP_ADMIN_PW environment variables. They are stored in the parameters map
 * that subclasses hand to the facade. The two addPropertiesToParameters overloads read a
 * properties file and add either selected spec attributes or every property to that same map, so
 * each loaded spec builds up in it for the exec call that follows.
 */
package dalveza.esp.admin.command;

import dalveza.esp.admin.AdminException;
import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.cli.CommonsCLIContext;
import dalveza.esp.core.ejb.SystemFacadeRemote;
import dalveza.esp.dto.Attribute;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;

public abstract class AbstractFacadeCommand implements Command {

	/**
	 * Copied from the CLI context in setup, so it holds the real flag only once exec runs;
	 * subclasses read it to skip interactive confirmation.
	 */
	protected boolean force = false;
	
	/**
	 * Each constant name becomes a property key by turning underscores into dots, so
	 * esp_backup_location is looked up as esp.backup.location.
	 */
	private enum BackUpSpec {
		esp_backup_location,
		esp_backup_filename
	};

	/**
	 * Enums for DatabaseSpec.
	 */
	private enum DatabaseSpec {
		esp_database_driver,
		esp_database_hostname,
		esp_database_hostport,
		esp_database_dbname,
		esp_database_username,
		esp_database_password,
		esp_database_datapath,
		esp_database_addlsettings
	};

	/**
	 * Enums for RepositorySpecs.
	 */
	private enum RepositorySpec {
		esp_repository_type,
		esp_repository_directory 
	};

	/**
	 * Enums for OptionsSpec.
	 */
	private enum OptionSpec {
		esp_option_backup_serverstate,
		esp_option_backup_overwrite,
		esp_option_backup_stayinquiescentmode
	}

	/**
	 * If a subclass sets this to false before execute runs, setup skips the credential lookup and
	 * adds nothing to parameters.
	 */
	protected boolean requireCredentials = true;
	
	private static final String USER_NAME_KEY = "username";
	private static final String PASSWORD_KEY = "password";
	
	private String userName;
	private String password;

	private String loginID;

	protected Map<String, Object> parameters = new HashMap<String, Object>();
	
	private SystemFacadeRemote systemFacade;
	
	/**
	 * Returns false when setup fails. An AdminException from exec is printed to standard error and
	 * gives a false result, while any other exception propagates to the chain. In Commons Chain, a
	 * false return lets processing go on to the next command.
	 */
	public boolean execute(Context context) throws Exception {

		if (!setup(context)) {
			return false;
		}
		boolean result = false;
		try {
			result = exec(context);
		} catch (AdminException e) {
			System.err.println(e.getMessage());
		}
		return result;
	}
	
	abstract boolean exec(Context context) throws Exception;
	
	private boolean setup(Context context) {

		// Requires the chain to be run with a CommonsCLIContext; any other Context type fails here
		// with a ClassCastException.
		CommonsCLIContext ctx = (CommonsCLIContext) context;
		force = ctx.force();
		
		if (requireCredentials) {
			String userOption = (String) context.get(USER_NAME_KEY);
			String pwOption = (String) context.get(PASSWORD_KEY);
			String envUser = System.getenv("ESP_ADMIN_USER");
			String envPw = System.getenv("ESP_ADMIN_PW");
			// An explicit option wins over the environment. Only environment values are trimmed,
			// so an option value of " x " keeps its spaces, while ESP_ADMIN_USER=" x " becomes
			// "x".
			if (null != userOption && !userOption.equals("")) {
				userName = userOption;
			} else if (null != envUser && !"".equals(envUser.trim())) {
				userName = envUser.trim();
			} else {
				System.err
						.println("A username is required via the -username option.");
				return false;
			}
			if (null != pwOption && !pwOption.equals("")) {
				password = pwOption;
			} else if (null != envPw && !"".equals(envPw.trim())) {
				password = envPw.trim();
			} else {
				System.err
						.println("A password is required via the -password option.");
				return false;
			}
			// TODO Come up with a way to check credentials.
			if (!userName.equalsIgnoreCase("administrator")) {
				// The name is compared case-insensitively, so "Administrator" passes, but an
				// option value with surrounding spaces does not.
				System.err.println("Only the 'administrator' user is allowed access.");
				return false;
			}
			// Stored only after both values and the name check have passed; the facade receives
			// them under the "username" and "password" keys.
			parameters.put(USER_NAME_KEY, userName);
			parameters.put(PASSWORD_KEY, password);
		}
		return true;
	}

	/**
	 * Returns false only when the file is missing or unreadable. A read error during loading still
	 * returns true with whatever was parsed. Only the enum-listed keys for the chosen spec are
	 * copied, absent keys are left out, and the new list replaces any earlier list for that spec.
	 * For example, a file holding only esp.database.hostname=db1 yields a one-element database
	 * list.
	 */
	protected boolean addPropertiesToParameters(String path,
			EspAdminFacade.SpecType spec) {

		File propsFile = new File(path);

		if (!propsFile.exists()) {
			System.err.println("Cannot find the file: "
					+ propsFile.getAbsolutePath());
			return false;
		} else if (!propsFile.canRead()) {
			System.err.println("Cannot read the file: "
					+ propsFile.getAbsolutePath());
			return false;
		}

		Properties p = new Properties();
		try {
			FileInputStream in = new FileInputStream(propsFile);
			try {
				p.load(in);
			} finally {
				in.close();
			}
		} catch (IOException ioe) {
			// Read errors are ignored; whatever was loaded is used.
		}

		// A spec type without a case here, such as options, adds no spec list; option keys are
		// gathered below whatever spec is passed.
		switch (spec) {
		case backup:
			List<Attribute> backupSpec = new ArrayList<Attribute>();
			for (BackUpSpec bs : BackUpSpec.values()) {
				String value = p.getProperty(convertEnumNameToPropertyName(bs.toString()));
				if (null != value) {
					Attribute a = new Attribute(convertEnumNameToPropertyName(bs.toString()), value);
					backupSpec.add(a);
				}
			}
			parameters.put(EspAdminFacade.SpecType.backup.toString(), backupSpec);
			break;
		case database:
			List<Attribute> databaseSpec = new ArrayList<Attribute>();
			for (DatabaseSpec dbs : DatabaseSpec.values()) {
				String value = p.getProperty(convertEnumNameToPropertyName(dbs.toString()));
				if (null != value) {
					Attribute a = new Attribute(convertEnumNameToPropertyName(dbs.toString()), value);
					databaseSpec.add(a);
				}
			}
			parameters.put(EspAdminFacade.SpecType.database.toString(), databaseSpec);
			break;
		case repository:
			List<Attribute> repoSpec = new ArrayList<Attribute>();
			for (RepositorySpec rs : RepositorySpec.values()) {
				String value = p.getProperty(convertEnumNameToPropertyName(rs.toString()));
				if (null != value) {
					Attribute a = new Attribute(convertEnumNameToPropertyName(rs.toString()), value);
					repoSpec.add(a);
				}
			}
			parameters.put(EspAdminFacade.SpecType.repository.toString(), repoSpec);
			break;
		}

		// Only add one options spec to the parameter map.
		if (null == parameters.get(EspAdminFacade.SpecType.options.toString())) {
			// The first file that holds any option key fixes the options list and later calls
			// never replace it. A file with no option keys leaves the entry absent, so a later
			// file can still supply it.
			List<Attribute> optionSpec = new ArrayList<Attribute>();
			for (OptionSpec os : OptionSpec.values()) {
				String value = p.getProperty(convertEnumNameToPropertyName(os.toString()));
				if (null != value) {
					Attribute a = new Attribute(convertEnumNameToPropertyName(os.toString()), value);
					optionSpec.add(a);
				}
			}
			if (optionSpec.size() > 0) {
				parameters.put(EspAdminFacade.SpecType.options.toString(), optionSpec);
			}
		}

		return true;
	}
	
	/**
	 * Copies every property as a raw string keyed by its own name. This overwrites earlier entries
	 * with the same key, including the username and password set in setup.
	 */
	protected boolean addPropertiesToParameters(String path) {

		File propsFile = new File(path);

		if (!propsFile.exists()) {
			System.err.println("Cannot find the file: "
					+ propsFile.getAbsolutePath());
			return false;
		} else if (!propsFile.canRead()) {
			System.err.println("Cannot read the file: "
					+ propsFile.getAbsolutePath());
			return false;
		}

		Properties p = new Properties();
		try {
			FileInputStream in = new FileInputStream(propsFile);
			try {
				p.load(in);
			} finally {
				in.close();
			}
		} catch (IOException ioe) {
			// Read errors are ignored; whatever was loaded is used.
		}
		
		for (Object nameObj : p.keySet()) {
			String name = (String) nameObj;
			String value = (String) p.get(nameObj);
			parameters.put(name, value);
		}
		return true;
	}
	/**
	 * Replaces every underscore, so an enum constant cannot stand for a property key that itself
	 * contains an underscore.
	 */
	public String convertEnumNameToPropertyName(String propertyName) {
		return propertyName.replace('_', '.');
	}
}
