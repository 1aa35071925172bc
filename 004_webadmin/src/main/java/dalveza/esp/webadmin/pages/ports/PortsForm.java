/*
 * Builds a port table from the server settings, keeping only the keys PortType accepts as
 * PortBeans in sorted order. Each row shows the current value; editable ports also get a validated
 * text field and a "Find port" button. The portBeans list is shared by the ListView and the Update
 * Ports button. On submit, every non-blank updated value is checked for duplicates and written
 * through setServerSettings. If the admin web port is among them, it is handed to
 * PortsRedirectPage instead, and the other changes are saved first.
 */
package dalveza.esp.webadmin.pages.ports;

import dalveza.esp.admin.AdminException;
import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.admin.net.Port;
import dalveza.esp.admin.system.PortType;
import dalveza.esp.webadmin.EspBasicPage;
import dalveza.esp.webadmin.EspForm;
import dalveza.esp.webadmin.beans.PortBean;
import dalveza.esp.webadmin.manager.AdminApiManager;
import dalveza.esp.webadmin.manager.LoginManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wicket.behavior.SimpleAttributeModifier;
import wicket.markup.html.basic.Label;
import wicket.markup.html.form.Button;
import wicket.markup.html.form.TextField;
import wicket.markup.html.list.ListItem;
import wicket.markup.html.list.ListView;
import wicket.model.PropertyModel;
import wicket.model.StringResourceModel;

/**
 * Console form for editing port numbers.
 */
public class PortsForm extends EspForm
{
	/**
	 * List for editable fields.
	 */
	@SuppressWarnings("unchecked")
	ListView portList;
	
	/**
	 * List of all port beans.
	 */
	List<PortBean> portBeans = new ArrayList<PortBean>();
	
	/**
	 * Default constructor.
	 * @param componentName the component name, from wicket
	 */
	@SuppressWarnings("unchecked")
	public PortsForm(String componentName)
	{
		super(componentName);
		EspAdminFacade adminApi = AdminApiManager.getInstance().getAdminFacade();
		
		try
		{
			Map<String, Object> settings = adminApi.getServerSettings(LoginManager.getInstance().getFacadeParameters());
			
			for (String key : settings.keySet()) 
			{
				// Keys that PortType does not accept are dropped, so other server settings never
				// appear as rows.
				if (PortType.isValidType(key))
				{
					String portValue = (String)settings.get(key);	  
					portBeans.add(new PortBean(key, portValue));
				}
			}
			// Sorting uses PortBean's own ordering and gives each request the same row order.
			Collections.sort(portBeans);
		}
		catch(AdminException e)
		{
			// Only a stack trace is printed here, and portBeans may be empty or only partly
			// filled, so the table can render with no rows.
			EspBasicPage.assertNotLogoutException(this, e);
	    	e.printStackTrace();
		}
		
		// The ListView renders the same PortBean objects that the update button iterates, so
		// values typed into a row reach onSubmit through each bean's updatedValue.
		portList = new ListView("ports", portBeans)  
		{
			protected void populateItem(ListItem item) 
			{
				final PortBean portBean = (PortBean)item.getModelObject();

				item.add(new Label("portdescription", new StringResourceModel(portBean.portDescription, this, null)));
				item.add(new Label("currentvalue", portBean.portValue.toString()));
				
				// show an editable field for ports that are editable
				if (PortType.isEditable(PortType.valueForProperty(portBean.portDescription)))
				{			
					// PortsValidator accepts blank input, so rows left empty are allowed and are
					// treated as unchanged.
					item.add(new TextField("updatedvalue", 
							   new PropertyModel(portBean, "updatedValue"))
					.add(new PortsValidator()));
					
					item.add(new Button("findavailableport", 
						new StringResourceModel("Find port", this, null)) 
					{
						@Override
						protected void onSubmit()
						{    						    
							// This only fills the field with a random free port. Nothing is saved
							// until Update Ports is submitted. The button skips the form's
							// processing (set below), so another row's value is not validated.
							Integer newValue = Port.randomAvailable();
							portBean.updatedValue = newValue.toString();
						}
					}.setDefaultFormProcessing(false));
				}
				else  // hide the editable field for ports that aren't allowed to be changed
				{
					// Locked ports still get both components, only hidden, because the row markup
					// expects the "updatedvalue" and "findavailableport" ids in every item.
					item.add(new TextField("updatedvalue", 
								   new PropertyModel(portBean, "updatedValue"))
							.setVisible(false));
							
					item.add(new Button("findavailableport", 
							new StringResourceModel("Find port", this, null))
							.setVisible(false));
				}
				// Rows at indexes 0, 2, 4 and so on get the "even" class for striping.
				if (item.getIndex()%2 == 0)
					item.add(new SimpleAttributeModifier("class", "even"));
			}
		};
		add(portList);
		add(new Label("header.description", new StringResourceModel("Port Description", this, null)));
		add(new Label("header.current", new StringResourceModel("Current Value", this, null)));
		add(new Label("header.updated", new StringResourceModel("Updated Value", this, null)));
		add(new Label("header.find", new StringResourceModel("Find Random Available Port", this, null)));
		add(new Label("portsnote", new StringResourceModel("Note: port updates do not take effect until the server is restarted.", this, null)));
				
		// Submit Update to re-assign all port assignments.
		add(new Button("updateports", new StringResourceModel("Update Ports", this, null)) 
		{
			protected void onSubmit() 
			{
				Map<String,String> newValues = new HashMap<String,String>();
				String newWebAdminPort = null;
				for (PortBean portBean : portBeans)
				{
					// Null or empty values mean "no change". For example, if only one row holds
					// "8081", the map ends up with that one entry.
					if ((portBean.updatedValue != null)&&(!portBean.updatedValue.equals("")))
					{
						newValues.put(portBean.portDescription, portBean.updatedValue);
					}
				}
				boolean redirect = false;
				// With nothing changed, no facade call is made and no response page is set, so the
				// same form renders again.
				if (newValues.size() > 0)
				{
					EspAdminFacade adminApi = AdminApiManager.getInstance().getAdminFacade();
					try
					{
						// The duplicate check runs before any setting is written, so a failure
						// here leaves every port unchanged.
						adminApi.assertNewPortsHaveNoDuplicates(newValues);
						if (newValues.keySet().contains(PortType.ADMIN_WEB_PORT))
						{
							newWebAdminPort = newValues.get(PortType.ADMIN_WEB_PORT);
							// The admin web port is removed from the map so that setServerSettings
							// never receives it; if it was the only change, the map passed on is
							// empty.
							newValues.remove(PortType.ADMIN_WEB_PORT);
							redirect = true;
						}
						adminApi.setServerSettings(LoginManager.getInstance().getFacadeParameters(),newValues);
						this.getPage().modelChanged();
						if (redirect)
							setResponsePage(new PortsRedirectPage(newWebAdminPort));
						else
							setResponsePage(PortsPage.class);
					}
					catch (AdminException e)
					{
						EspBasicPage.assertNotLogoutException(this, e);
						// Inside the anonymous button, error() attaches the message to the button
						// component rather than to the form.
						error(e.getMessage());
						e.printStackTrace(System.err);
					}
				}
			}
		});
	}		
}
