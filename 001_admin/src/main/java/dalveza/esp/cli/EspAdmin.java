/*
 * Parses the admin tool's command line with Commons CLI and turns each command option found into a
 * Commons Chain command, run as one chain on a context holding the value of every option given.
 * The command options come from two tables filled at class load: commands that take a value, under
 * the option name their own class declares, and commands without one, under the lower-cased class
 * name minus "Command". Commands join the chain in the order the parser returns their options. Bad
 * arguments, or arguments with no command option, print the usage and give exit code 1.
 */
package dalveza.esp.cli;

import dalveza.esp.admin.command.AddSerialNumberCommand;
import dalveza.esp.admin.command.AssertJBossPortsAvailableCommand;
import dalveza.esp.admin.command.BackupDatastoreCommand;
import dalveza.esp.admin.command.CancelDatastoreOperationCommand;
import dalveza.esp.admin.command.CheckDatastoreOperationStatusCommand;
import dalveza.esp.admin.command.ConfigureExternalDbCommand;
import dalveza.esp.admin.command.ConvertLDAPUsersCommand;
import dalveza.esp.admin.command.CreateDatastoreCommand;
import dalveza.esp.admin.command.DeleteSerialNumberCommand;
import dalveza.esp.admin.command.DirectorySynchronizeCommand;
import dalveza.esp.admin.command.ExecuteQuartzJobCommand;
import dalveza.esp.admin.command.SetServerSettingsCommand;
import dalveza.esp.admin.command.SetStateCommand;
import dalveza.esp.admin.command.SetupJettyCommand;
import dalveza.esp.admin.command.TailAdminLogCommand;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.impl.ChainBase;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * The admin tool: runs, as one chain, the command of each command option given, e.g.
 * {@code -username administrator -password pw -backupdatastore -properties backup.properties}.
 * Runs with the server home as its working directory.
 */
public class EspAdmin {

	/** The commands that take a value, by option. */
	private static final Map<String, Class<? extends Command>> VALUE_COMMANDS = new LinkedHashMap<String, Class<? extends Command>>();
	/** The commands without a value, by option: the class name without Command, lower-cased. */
	private static final Map<String, Class<? extends Command>> COMMANDS = new LinkedHashMap<String, Class<? extends Command>>();

	static {
		// Keyed by each command class's own constant, so that class fixes the option's text.
		VALUE_COMMANDS.put(AddSerialNumberCommand.ADD_SERIAL_OPTION, AddSerialNumberCommand.class);
		VALUE_COMMANDS.put(DeleteSerialNumberCommand.DELETE_SERIAL_OPTION, DeleteSerialNumberCommand.class);
		VALUE_COMMANDS.put(ExecuteQuartzJobCommand.JOB_NAME, ExecuteQuartzJobCommand.class);
		VALUE_COMMANDS.put(SetServerSettingsCommand.MAP_OPTION, SetServerSettingsCommand.class);
		VALUE_COMMANDS.put(SetStateCommand.STATE_OPTION, SetStateCommand.class);
		// E.g. BackupDatastoreCommand becomes the option -backupdatastore and SetupJettyCommand
		// -setupjetty.
		Class<?>[] commands = { AssertJBossPortsAvailableCommand.class, BackupDatastoreCommand.class,
				CancelDatastoreOperationCommand.class, CheckDatastoreOperationStatusCommand.class, ConfigureExternalDbCommand.class,
				ConvertLDAPUsersCommand.class, CreateDatastoreCommand.class, DirectorySynchronizeCommand.class,
				SetupJettyCommand.class, TailAdminLogCommand.class };
		for (Class<?> c : commands) {
			// asSubclass throws ClassCastException at class load for any class here that is no
			// Command.
			COMMANDS.put(c.getSimpleName().replace("Command", "").toLowerCase(), c.asSubclass(Command.class));
		}
	}

	static Options options() {
		Options options = new Options();
		// username, password and properties take values but are no commands; their values reach
		// the commands only through the context.
		options.addOption("username", true, "the administrator's user name (or ESP_ADMIN_USER)");
		options.addOption("password", true, "the administrator's password (or ESP_ADMIN_PW)");
		options.addOption("properties", true, "a properties file of the command's settings");
		options.addOption(CommonsCLIContext.FORCE, false, "no confirmation is asked for");
		for (String name : VALUE_COMMANDS.keySet()) {
			options.addOption(name, true, "command");
		}
		for (String name : COMMANDS.keySet()) {
			options.addOption(name, false, "command");
		}
		return options;
	}

	/** Runs the commands of the arguments; returns the exit code (0, or 1 for bad arguments). */
	public static int run(String[] args) throws Exception {
		Options options = options();
		CommandLine commandLine;
		try {
			// Unknown options or a missing value end here with usage and exit code 1.
			commandLine = new GnuParser().parse(options, args);
		} catch (ParseException e) {
			System.err.println(e.getMessage());
			new HelpFormatter().printHelp("esp-admin", options);
			return 1;
		}
		ChainBase chain = new ChainBase();
		boolean any = false;
		// Options that are no command, such as -username, find no class in either table and are
		// skipped.
		for (Option option : commandLine.getOptions()) {
			Class<? extends Command> command = VALUE_COMMANDS.get(option.getOpt());
			if (command == null) {
				command = COMMANDS.get(option.getOpt());
			}
			if (command != null) {
				// newInstance needs a public constructor without arguments; each command gets a
				// new instance.
				chain.addCommand(command.newInstance());
				any = true;
			}
		}
		if (!any) {
			new HelpFormatter().printHelp("esp-admin", options);
			return 1;
		}
		// An exception of a command leaves run and main instead of giving an exit code.
		chain.execute(new CommonsCLIContext(commandLine));
		return 0;
	}

	public static void main(String[] args) throws Exception {
		System.exit(run(args));
	}
}
