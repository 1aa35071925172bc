/*
 * Holds the language labels and their Locales as two parallel lists. Entries are matched by index,
 * so both lists must keep the same order and length.
 */
package dalveza.esp.webadmin;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class LocaleBean implements Serializable
{
    private static final long serialVersionUID = -6921625734227938410L;

    public static List<String> LANGUAGES = Arrays.asList("English", "Français", "Deutsch", "Nihongo", "Español", "Italiano");

    public static List<Locale> LOCALES
    = Arrays.asList(Locale.ENGLISH, Locale.FRENCH, Locale.GERMAN, Locale.JAPANESE, new Locale("es", "ES"), new Locale("it", "IT"));
}
