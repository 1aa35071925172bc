package dalveza.esp.webadmin.components;

import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.license.License;
import dalveza.esp.license.LicenseManagerIF;
import dalveza.esp.license.ProductId;
import dalveza.esp.util.ProductImplLookup;
import dalveza.esp.webadmin.AdminSession;
import dalveza.esp.webadmin.manager.NavigationManager;
import dalveza.esp.webadmin.pages.datastore.DatastoreBackupRestorePage;
import dalveza.esp.webadmin.pages.datastore.DatastoreDbSetupPage;
import dalveza.esp.webadmin.pages.help.HelpPage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wicket.Session;
import wicket.behavior.SimpleAttributeModifier;
import wicket.markup.html.basic.Label;
import wicket.markup.html.link.BookmarkablePageLink;
import wicket.markup.html.list.ListItem;
import wicket.markup.html.list.ListView;
import wicket.markup.html.panel.Panel;

/**
 * 
 * This panel displays the navigation bar.
 * 
 */
public class NavBar extends Panel
{
	private static final long serialVersionUID = 3606642010407194113L;

	/**
	 * Each section is a list of single-entry maps from link name to page class.
	 */
	List<Map<String,Class>>[] sections;
	List<ProductId> productIds;
	
	Map<Class, ProductId[]> exceptionList;
	Map<Class, Class> substitutionList;
	
	public NavBar(String id)
	{
		super(id);
		
		AdminSession session = (AdminSession)AdminSession.get();
		
		// Build helper Lists
		buildProductIdList();

		// The DB setup page needs a FontServerEnterprise license;
		// without one, the backup/restore page is shown in its place.
		exceptionList = new HashMap<Class, ProductId[]>();
		exceptionList.put(DatastoreDbSetupPage.class, new ProductId[] {ProductId.FontServerEnterprise});
		
		substitutionList = new HashMap<Class, Class>();
		substitutionList.put(DatastoreDbSetupPage.class, DatastoreBackupRestorePage.class);

		
		// Build the component tree
		//---------------------------------------------------
		
		boolean locked = ((AdminSession)Session.get()).isLocked();
		NavigationManager navigationManager = session.getNavigationManager();

		// Bookmarkable links to all the pages
		add(new LogoutForm("logoutForm"));

		addNavSections(locked, navigationManager);
	}

	private void buildProductIdList()
	{
        
        // If we're not provisioned at all, this is vacuously OK and we make
        // the nav bar from the feature group list.
        
        productIds = new ArrayList<ProductId>();
        
        try {
            // If a SerialNumberException is thrown, productIds stays empty or partly filled. Pages
            // in the exception list then fail the product check and are substituted or hidden.
            LicenseManagerIF licenseManagerIF = ProductImplLookup.getLicenseManagerIF();
            Collection<License> licences = licenseManagerIF.getLicenses();
        	for (License license : licences)
        	{
        		productIds.add(license.getProductId());
        	}
        } catch (SerialNumberException e) {
            // The exception is only logged; the page continues constructing.
    		e.printStackTrace();
        }
	}

	private void addNavSections(boolean locked, NavigationManager navigationManager)
	{
		// Re-read on every rebuild so that onModelChanged picks up the current sections.
		sections = navigationManager.getSections();
		add(new ListView("navSections", Arrays.asList(sections))
		{
			private static final long serialVersionUID = -1734120209308898247L;

			@Override
			public void populateItem(ListItem listItem)
			{
				// Each ListItem is a section (list of bookmarkable links)
				
				int index = listItem.getIndex();
				// Sections get the CSS classes navbar1, navbar2 and so on, from their 1-based
				// position.
				listItem.add(new SimpleAttributeModifier("class", "navbar" + (index + 1)));
				List<Map<String,Class>> maps = (List<Map<String,Class>>)listItem.getModelObject();
				
				listItem.add(new ListView("linkSpan", maps)
				{
					private static final long serialVersionUID = 2128973725651333793L;

					@Override
					public void populateItem(ListItem linkItem)
					{
						// Each ListItem is (string -> pageclass) map
						
						boolean showIt = true;
															
						Map<String, Class> nameToClass = (Map<String, Class>)linkItem.getModelObject();
				
						Set<String> names = nameToClass.keySet();
						String name = null;
						for (String nameIt : names)
						{
							name = nameIt;
							break; // only one key to map in each of these
						}
						
						Class pageClass = nameToClass.get(name);

						// Product based exclusion rules
						if (exceptionList.containsKey(pageClass)) // Check if the page is in the exception list
						{
							ProductId[] prodIds = exceptionList.get(pageClass);
							if (!hasMatchingProducts(prodIds))
							{
								// A substitute is shown only in the first slot of its section.
								// Elsewhere the link is still built but hidden. With no
								// substitute, the link is hidden.
								pageClass = substitutionList.get(pageClass);
								if (pageClass == null)
									showIt = false;
								else
									showIt = linkItem.getIndex() == 0; // substitute for first nav bar item
							}
						}
						
						// The link is created even when hidden, so the "link" component always
						// exists for the markup.
						BookmarkablePageLink link = new BookmarkablePageLink("link", pageClass);

						boolean isHelpLink = pageClass == HelpPage.class;
						
						// Any link that targets the Help page opens in a named browser window
						// which is reused for any other such link.
						if (isHelpLink)
						{
							link.add(new SimpleAttributeModifier("target", "webAdminHelp"));
						}
						
						Class thisPageClass = this.getPage().getClass();
						// Compares the target after any substitution, so a substituted link
						// highlights when its substitute page is showing.
						boolean inCurrPage = pageClass.equals(thisPageClass);
						
						// See if we're in the current subpage set of this nav section
						boolean inCurrPageGroup = false;
						// True when any link in this section targets the page now displayed.
						for (Map<String,Class> iMap : maps)
						{
							if (iMap.values().contains(thisPageClass))
								inCurrPageGroup = true; 
						}
						
						// Add spaces after link contents
						String spacer = "&nbsp; &nbsp;";
						
						// Set it to be selected if it's selected
						if (inCurrPage)
						{
							// The » marker goes on a sole link or a sub-link. The first link of a
							// multi-link section keeps the plain spacer.
							if (maps.size() == 1 || linkItem.getIndex() != 0)
							{
								spacer = "&nbsp; "+ "\u00bb";
							}
							
							// Marks the section active, for example with the class navbar2actv for
							// the second section.
							listItem.add(new SimpleAttributeModifier("class", "navbar" + (index + 1) + "actv"));
							
							if (linkItem.getIndex() != 0)
								link.add(new SimpleAttributeModifier("class", "subnavsel"));
						}
						
						// Links after the first are sub-links. The first link is the section
						// heading and gets no sub-link class.
						if (linkItem.getIndex() != 0)
						{
							if (inCurrPageGroup)
								link.add(new SimpleAttributeModifier("class", "subnavsel"));
							else
								link.add(new SimpleAttributeModifier("class", "subnav"));
						}
						
						// The label is uppercased and followed by the spacer. Escaping is turned
						// off so the spacer's entities render as spaces.
						Label linkLabel = new Label("linkLabel", name.toUpperCase() + spacer);
						linkLabel.setEscapeModelStrings(false); // allow encode anchor
						link.add(linkLabel);
						
						link.setEnabled(!locked);
						link.setVisible(showIt);
						linkItem.add(link);
						linkItem.setVisible(showIt); // also remove padding around a link
					}
				});
			}
		});
	}
	
	private boolean hasMatchingProducts(ProductId[] prodIds)
	{
		boolean retVal = false;
		
		// An empty product array never matches, so that page is always substituted or hidden.
		for (ProductId productId : prodIds)
		{
			if (productIds.contains(productId)) // one match means to include it in the nav section
			{
				retVal = true;
				break;
			}
		}
 		
		return retVal;
	}

	@Override
	protected void onModelChanged()
	{
		super.onModelChanged();

		AdminSession session = (AdminSession)Session.get();
		NavigationManager navigationManager = session.getNavigationManager();
		sections = navigationManager.getSections();

		boolean locked = session.isLocked();
		
		// The old list must be removed before a new one with the same id is added.
		remove("navSections");
		addNavSections(locked, navigationManager);
	}
}
