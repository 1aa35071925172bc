package dalveza.esp.cli;

import org.apache.commons.chain.impl.ContextBase;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;

/** The admin tool's chain context: the value of each option given, under the option's name. */
public class CommonsCLIContext extends ContextBase {
	private static final long serialVersionUID = 1L;

	public static final String FORCE = "force";

	private final boolean force;

	@SuppressWarnings("unchecked")
	public CommonsCLIContext(CommandLine commandLine) {
		for (Option option : commandLine.getOptions()) {
			if (option.hasArg()) {
				put(option.getOpt(), option.getValue());
			}
		}
		force = commandLine.hasOption(FORCE);
	}

	/** True when -force was given: no confirmation is asked for. */
	public boolean force() {
		return force;
	}
}
