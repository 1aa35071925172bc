/*
 * Writes a one-line, tab-separated, UTF-16 master file (a key and five translations) to a
 * temporary directory. It runs LocalizationMaker.main with the file's path, an output directory
 * and a base name. It expects Messages_fr.properties to map the key to the second column and a
 * base Messages.properties to exist.
 */
package dalveza.esp.webadmin.util;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;

import junit.framework.TestCase;

public class LocalizationMakerTest extends TestCase
{
	public void testReadsTheInputFileFromItsPath() throws Exception
	{
		File dir = Files.createTempDirectory("esp-loc").toFile();
		File input = new File(dir, "master.txt");
		Files.write(input.toPath(), "Logout\tDeconnexion\tAbmelden\tRogauto\tSalir\tEsci\n".getBytes("UTF-16"));

		LocalizationMaker.main(new String[] { input.getPath(), dir.getPath(), "Messages" });

		Properties fr = new Properties();
		FileInputStream in = new FileInputStream(new File(dir, "Messages_fr.properties"));
		fr.load(in);
		in.close();
		assertEquals("Deconnexion", fr.getProperty("Logout"));
		assertTrue(new File(dir, "Messages.properties").exists());
	}
}
