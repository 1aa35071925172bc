/*
 * Builds, for each locale, an array of navigation sections from a resource bundle, where each
 * section is a list of one-entry maps from a link name to a page Class. Results are cached in a
 * static synchronized map keyed by locale, so every instance for the same locale shares one array.
 * The no-argument constructor takes its locale from the current Wicket session, so it needs an
 * active session.
 */
package dalveza.esp.webadmin.manager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import wicket.Session;

/**
 * This is the NavigationManager class.
 *
 * Loads and manages the navigation sections of the admin pages.  This class loads
 * the page map from a ResourceBundle per locale and makes the page Class references easily accessible.
 *
 */
public class NavigationManager 
	implements Serializable
{
   /**
    * Serializable Class UID.
    */
   private static final long serialVersionUID = 6875701024695364609L;

	private static final String BUNDLE_NAME = "dalveza.esp.webadmin.navigation";
	/**
	 * Shared by all instances; the arrays stored here are handed out directly by getSections, not
	 * copied.
	 */
	private static Map<Locale, List<Map<String, Class>>[]> cachedPageMaps = Collections.synchronizedMap(new HashMap());
	
	List<Map<String,Class>>[] sectionList;
	
   public NavigationManager()
   {
      this(Session.get().getLocale());
   }
   
   public NavigationManager(Locale locale)
   {
      super();
      loadPageMap(locale);
   }
	
	public void loadPageMap(Locale locale)
	{
		sectionList = cachedPageMaps.get(locale);
		if (sectionList != null)
		{
		   //Use the cached page map.
		   return;
		}
		ResourceBundle navigation = ResourceBundle.getBundle(BUNDLE_NAME, locale);
		
		Enumeration<String> keys = navigation.getKeys();
		// Counts the bundle keys first, one key per section, so the array can be sized before any
		// key is parsed.
		int numSections = 0;
		while (keys.hasMoreElements())
		{
		   numSections++;
		   keys.nextElement();
		}
		sectionList = new ArrayList[numSections];
		keys = navigation.getKeys();
		
		while (keys.hasMoreElements())
		{
			List<Map<String,Class>> maps = new ArrayList();
			String key = keys.nextElement();
			// The key's first character is the one-based section number, so key "2..." fills slot
			// 1, and only section numbers 1 through 9 can be expressed.
			int sectionIndex = Integer.parseInt(key.substring(0,1));
			String vals = navigation.getString(key);

			StringTokenizer st = new StringTokenizer(vals, ",");
			
			while (st.hasMoreTokens())
			{
				String val = st.nextToken();
				// Each comma-separated value is name:className, split at the first colon; for
				// example "Status:a.b.StatusPage" gives the name Status.
				String name = val.substring(0, val.indexOf(':'));
				String className = val.substring(val.indexOf(':') + 1);
				HashMap<String,Class> map = new HashMap();
				Class clazz = null;
				try
				{
					clazz = Class.forName(className);
				}
				catch (ClassNotFoundException e)
				{
					// A class that cannot be loaded is still listed, mapped to null.
					e.printStackTrace();
				}
				map.put(name, clazz);
				maps.add(map);
			}
			sectionList[sectionIndex - 1] = maps;
		}
		cachedPageMaps.put(locale, sectionList);
	}
	
	public String printSectionList()
	{
		StringBuffer sb = new StringBuffer();
		int i = 0;
		for (List<Map<String,Class>> maps : sectionList)
		{
			// Empty slots are skipped without advancing i, so the numbering counts only filled
			// sections; output lines look like "1.2name: class ...".
			if (maps == null)
				continue;
			int j = 0;
			i++;

			for (Map<String,Class> map : maps)
			{
				j++;
				sb.append(i + "." + j);
				for (String key : map.keySet())
				{
					sb.append(key + ": " + map.get(key) + "\n");
				}
			}
		}
		return sb.toString();
	}

	public List<Map<String,Class>>[] getSections()
	{
		return sectionList;
	}
	
}
