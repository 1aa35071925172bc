/*
 * Builds an empty page whose only job is a meta refresh that sends the browser to an online help
 * URL. The URL is assembled from this page's own protocol, base.url and version read from
 * uts-help.conf, a language code taken from the session locale, and an OS segment taken from
 * os.name. Any failure along the way is printed and leaves the page without a redirect.
 */
package dalveza.esp.webadmin.pages.help;

import dalveza.esp.webadmin.EspEmptyPage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;

import wicket.behavior.StringHeaderContributor;

/**
 * HelpPage
 */

public class HelpPage
    extends EspEmptyPage {

    private static final long serialVersionUID = 1L;

    // Constructor
    public HelpPage() {
        // Stays null unless every step in the try block succeeds; the redirect header depends on
        // that.
        String destUrl = null;

        String protocol = null;
        String baseUrl = null;
        String lang = null;
        String product = "universal-type-server";
        String component = "server-admin";

        // Any os.name not containing "Win" is treated as "mac".
        String os = (System.getProperty("os.name").contains("Win") ? "windows" : "mac");

        Properties prop = new Properties();

        try {
            // If this URL has no protocol, new URL throws MalformedURLException, url stays null
            // and "http" is used.
            String urlString = this.urlFor(HelpPage.class, null).toString();

            // Take the protocol from this page's URL, defaulting to http
            URL url = null;
            try {
                url = new URL(urlString);
            } catch (MalformedURLException e) {
            }

            if (url != null) {
                protocol = url.getProtocol();
            } else {
                protocol = "http";
            }

            protocol = protocol + "://";

            // Resolved against the process's working directory, not the classpath.
            FileInputStream in = new FileInputStream("." + File.separator + "resources" + File.separator + "uts-help.conf");
            // The finally closes the stream even when load throws.
            try {
                prop.load(in);
            } finally {
                in.close();
            }
            baseUrl = prop.getProperty("base.url");

            // Determine which language to use
            Locale locale = this.getSession().getLocale();
            
            // The name is taken in English, whatever the default locale, so French and German are
            // recognised.
            lang = getLanguageAbbreviation(locale.getDisplayLanguage(Locale.ENGLISH));
            String version = prop.getProperty("version");
            // getLanguageAbbreviation never returns null, so in practice this rejects a missing
            // base.url or version.
            if (baseUrl == null || lang == null || version == null) {
                throw new Exception("The help URL is incomplete, please verify the configuration file "
                                    + "'uts-help.conf' contains base.url and component fields.");
            }

            destUrl = protocol
                      + baseUrl + "/"
                      + lang + "/"
                      + product + "/"
                      + component + "/"
                      + os + "/"
                      + version + "/"
                      + "index.htm";

        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // A zero-second refresh sends the browser on at once; without a help URL there is none.
        if (destUrl != null) {
            this.add(new StringHeaderContributor("<meta http-equiv=\"REFRESH\" content=\"0;url=" + destUrl + "\">"));
        }
    }
    
    // Helper method to return back the language abbreviation
    private String getLanguageAbbreviation(final String lang) {
        // Matches English display names; any other language falls back to "en".
        if (lang.equalsIgnoreCase("French")) {
            return "fr";
        } else if (lang.equalsIgnoreCase("German")) {
            return "de";
        } else {
            return "en";
        }
    }
}
