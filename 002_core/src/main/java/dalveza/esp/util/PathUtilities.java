package dalveza.esp.util;

import java.io.File;

public class PathUtilities {

	/** The path with this platform's separators. */
	public static String makeFriendlyForMyPlatform(String path) {
		if (path == null) {
			return null;
		}
		return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
	}
}
