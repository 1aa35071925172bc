/*
 * Builds the English navigation sections and checks them; the printing test passes as long as
 * building and printing throw nothing.
 */
package dalveza.esp.webadmin.manager;

import java.util.List;
import java.util.Locale;

import junit.framework.TestCase;

public class NavigationManagerTest
	extends TestCase
{
	
	public void testPrintSectionList()
	{
		NavigationManager instance = new NavigationManager(Locale.ENGLISH);
		String sections = instance.printSectionList();
		System.out.println(sections);
	}

	public void testGetSections()
	{
		NavigationManager instance = new NavigationManager(Locale.ENGLISH);
		List[] sections = instance.getSections();
		int len = sections.length;
		System.out.println(len);
		// The English bundle is expected to define six sections.
		assertTrue(len == 6);
	}
}
