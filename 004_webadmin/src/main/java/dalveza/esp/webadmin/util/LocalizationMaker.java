/*
 * Builds Java properties files for six languages from one tab-separated, UTF-16 master file in
 * which each line holds a key's text in every language, in the order of LANGS. The constructor
 * reads the whole file line by line into the static LOCS maps, one map per language, all keyed on
 * the line's first column. outputPropsFiles then writes each language's map to its own file in the
 * chosen directory. Any read or write failure prints the stack trace and ends the process.
 */
package dalveza.esp.webadmin.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class LocalizationMaker {

	private static final String[] LANGS = {"en", "fr", "de", "ja", "es", "it"};
	/**
	 * Static, so every instance adds to the same maps; a key repeated on a later line overwrites
	 * the earlier text.
	 */
	private static final Map<String,Map<String,String>> LOCS = new HashMap<String,Map<String,String>>();

	static {
		for (String lang : LANGS) { LOCS.put(lang, new HashMap<String,String>()); }
	}

	public LocalizationMaker(String filename) {
		parseInputFile(filename);
	}

	private void parseInputFile(String filename) {
		String line = null;
		try {
			InputStream is = new FileInputStream(filename);
			// The input is read as UTF-16 from the file system.
			BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-16"));
			try {
				while ((line = in.readLine()) != null) {
					parseLine(line);
				}
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			System.exit(1);
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	private void parseLine(String line) {
		StringTokenizer st = new StringTokenizer(line, "\t");
		// StringTokenizer skips empty tokens, so an empty cell between two tabs, or a blank line,
		// fails this count and throws.
		if (st.countTokens() != LANGS.length) {
			throw new IllegalArgumentException("Master TX file: line has " + st.countTokens() + " tokens: " + line);
		}

		String[] tokens = new String[LANGS.length];
		int i = 0;
		while (st.hasMoreTokens()) {
			tokens[i++] = st.nextToken();
		}

		// the first column serves as the key for every language
		for (i = 0; i < LANGS.length; i++) {
			// For the first language, English, each key maps to itself; for example
			// "Save\tEnregistrer..." gives fr Save→Enregistrer.
			LOCS.get(LANGS[i]).put(tokens[0].trim(), tokens[i].trim());
		}
	}

	private void outputPropsFiles(File dir, String stem, boolean asXML) {
		for (String lang : LANGS) {
			String suffix = "";
			// English is the base file without a suffix: stem "msgs" yields msgs.properties,
			// msgs_fr.properties and so on.
			if (!lang.equals("en")) { suffix = "_" + lang; }
			suffix += (asXML ? ".xml" : ".properties");
			outputPropsFile(dir + "/" + stem + suffix, LOCS.get(lang), asXML);
		}
	}

	private void outputPropsFile(String filename, Map<String,String> dict, boolean asXML) {
		Properties props = new Properties();
		List<String> keys = new ArrayList<String>(dict.keySet());
		Collections.sort(keys, String.CASE_INSENSITIVE_ORDER);
		for (String key : keys) {
			props.setProperty(key, dict.get(key));
		}

		try {
			OutputStream out = new FileOutputStream(filename);
			if (asXML) {
				props.storeToXML(out, null);
			}
			else {
				props.store(out, null);
			}
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	public static void main(String[] args) {
		if (args.length != 3) {
			System.out.println("usage: LocalizationMaker pathToInputFile pathToOutputFileDir outputFileNameStem");
			System.exit(1);
		}

		String pathToInputFile = args[0];
		String pathToOutputFileDir = args[1];
		String outputFileNameStem = args[2];

		LocalizationMaker loc = new LocalizationMaker(pathToInputFile);
		// Only plain .properties output is produced here.
		loc.outputPropsFiles(new File(pathToOutputFileDir), outputFileNameStem, false);
	}

}
