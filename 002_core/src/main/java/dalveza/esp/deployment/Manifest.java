package dalveza.esp.deployment;

import java.io.File;

/** Where the server's files lie, relative to the server home (the working directory). */
public class Manifest {

	public static File getDefaultLoggingDirectory() {
		return new File("logs");
	}
}
