/*
 * Shows one link per language in LocaleBean.LANGUAGES and marks the session's current language
 * with the langselected CSS class. Clicking a link sets the session locale and reloads the
 * navigation manager's page map for that locale. It then marks the page and every child component
 * as changed so they render again. The current entry is found by comparing three-letter ISO
 * language codes, with the first entry as the fallback.
 */
package dalveza.esp.webadmin;

import java.util.Locale;

import wicket.Component;
import wicket.Session;
import wicket.behavior.SimpleAttributeModifier;
import wicket.markup.html.basic.Label;
import wicket.markup.html.link.Link;
import wicket.markup.html.list.ListItem;
import wicket.markup.html.list.ListView;
import wicket.markup.html.panel.Panel;

public class LocaleSelectPanel extends Panel
{
    private static final long serialVersionUID = 6786873003590859787L;

    LocaleBean localeBean;

    public LocaleSelectPanel(String componentName)
    {
        super(componentName);

        AdminSession session = (AdminSession)Session.get();
        localeBean = session.getLocaleBean();

        add(new ListView("locales", LocaleBean.LANGUAGES) {
            private static final long serialVersionUID = -9066319810014604020L;

            public void populateItem(final ListItem listItem)
            {
                // Looked up for each item, so every row is compared against the locale in force at
                // render time.
                int currentLocaleIndex = getLocaleIndex();
                String locale = (String) listItem.getModelObject();
                Label label = new Label("localeLabel", locale.toUpperCase());
                Label sep = new Label("separator", "|");
                // The item index selects the Locale from LOCALES, which relies on LANGUAGES and
                // LOCALES having the same order.
                Link link = new LocaleLink("localeLink", LocaleBean.LOCALES.get(listItem.getIndex()));

                if (listItem.getIndex() == currentLocaleIndex)
                    label.add(new SimpleAttributeModifier("class", "langselected"));
                else
                    label.add(new SimpleAttributeModifier("class", "lang"));
                
                link.add(label);
                listItem.add(sep);
                listItem.add(link);

                // The first entry has no leading separator, so bars appear only between entries.
                if (listItem.getIndex() == 0)
                    sep.setVisible(false);

                // The Japanese entry is hidden
                if ("Nihongo".equals(locale)){
                    // Its separator is hidden as well, so no double bar is left where the entry
                    // would have been.
                    sep.setVisible(false);
                    link.setVisible(false);
                }

            }
        });
    }

    private class LocaleLink extends Link {
        private static final long serialVersionUID = 1L;
        Locale    locale;

        public LocaleLink( String name, Locale locale) {
            super(name);
            this.locale = locale;
        }
        
        public void onClick() {
             // Set the session locale
            AdminSession session = (AdminSession)AdminSession.get(); 
            // If the navigation manager does not exist yet, getNavigationManager builds it from
            // the session locale, which is why setLocale runs first.
            getSession().setLocale(locale); 
            session.getNavigationManager().loadPageMap(locale);

            // Force all the components to render
            getPage().modelChanged();
            // Visits every descendant and marks it changed; returning CONTINUE_TRAVERSAL lets the
            // visit reach the whole component tree.
            getPage().visitChildren(new IVisitor() {
                public Object component(Component component) {
                    component.modelChanged();
                    return CONTINUE_TRAVERSAL;
                }
            });
        }
    }
    
    /**
     * Returns the index of the current locale, relative to LOCALES and LANGUAGES
     *
     * @return index of current locale (0 = ENGLISH, 1 = FRENCH, etc.)
     */
    private int getLocaleIndex()
    {
        // Example: a session locale of fr_CA has the ISO3 language fra, which matches
        // Locale.FRENCH at index 1. An unlisted language such as Dutch returns 0, so English is
        // highlighted.
        Locale actualLocale = getSession().getLocale();

        for (int i = 0 ; i < LocaleBean.LOCALES.size() ; i++)
        {
            Locale locale = LocaleBean.LOCALES.get(i);
            if (locale.getISO3Language().equals(actualLocale.getISO3Language()))
                return i;
        }

        return 0;
    }

}
