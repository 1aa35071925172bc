/*
 * Builds a Wicket form where a user enters one serial number and submits it to the license manager
 * found through ProductImplLookup. On success it reloads the session's navigation page map, marks
 * the page and all its components changed, and redirects to LicensesPage. A SerialNumberException
 * is turned into one of several localized messages chosen by matching text in the exception
 * message.
 */
package dalveza.esp.webadmin.pages.licenses;

import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.license.LicenseManagerIF;
import dalveza.esp.util.ProductImplLookup;
import dalveza.esp.webadmin.AdminSession;
import dalveza.esp.webadmin.EspForm;
import dalveza.esp.webadmin.beans.AddLicenseBean;

import wicket.Component;
import wicket.Session;
import wicket.markup.html.basic.Label;
import wicket.markup.html.form.Button;
import wicket.markup.html.form.RequiredTextField;
import wicket.model.PropertyModel;
import wicket.model.StringResourceModel;

/**
 * Form for Managing the Add Licenses for ESP WebAdmin.
 */
public class AddLicenseForm extends EspForm {

	private static final long serialVersionUID = 0L;

	/**
	 * Bean used to hold user license settings.
	 */
	private final AddLicenseBean licenseBean = new AddLicenseBean();

	/**
	 * Construct.
	 *
	 * @param componentName The wicket component name.
	 */
	public AddLicenseForm(final String componentName) {
		super(componentName);

		// Add the form elements
		this.add(new RequiredTextField("serialNumber", new PropertyModel(this.licenseBean, "serialNumber")));
		this.add(new Label("addSerialNumber", new StringResourceModel("Add Serial Number", this, null)));

		// Create the add serial number link
		Button addSerialNumberButton = new Button("addSerialNumberSubmitButton", new StringResourceModel("Add Serial Number", this, null)) {
			private static final long serialVersionUID = 9058673527472876370L;

			// The serial number comes from licenseBean, which the RequiredTextField has filled
			// through its PropertyModel before this runs.
			public final void onSubmit() {
				try {
					// Access the License Manager
					LicenseManagerIF licenseManager = (LicenseManagerIF) ProductImplLookup.getInstance(ProductImplLookup.ImplObjectID.LICENSE_MANAGER);
					licenseManager.addSerialNumber(licenseBean.serialNumber);
					// Refreshed before the redirect, so navigation built from the page map
					// reflects the license just added.
					AddLicenseForm.this.refreshAll();
					AddLicenseForm.this.getPage().modelChanged();
					AddLicenseForm.this.setResponsePage(LicensesPage.class);
				} catch (SerialNumberException e) {
					// A single level of wrapping is removed: if the cause is itself a
					// SerialNumberException, its message is the one matched.
					SerialNumberException e1 = e;
					String errStr;
					if( e1.getCause() != null && e1.getCause() instanceof SerialNumberException)
						e1 = (SerialNumberException) e1.getCause();

					// Each check looks for a known phrase anywhere in the message and uses that
					// same phrase as the resource key, so the shown text is localized; a message
					// matching none of them yields the generic valid-serial-number prompt.
					if( e1.getMessage().indexOf("Cannot add additional demo license") > -1)
						errStr = new StringResourceModel("Cannot add additional demo license.", this, null).getString();
					else if( e1.getMessage().indexOf("Feature can only be added for professional product") > -1)
						errStr = new StringResourceModel("Feature can only be added for professional product.", this, null).getString();
					else if( e1.getMessage().indexOf("Feature can only be added for enterprise product") > -1)
						errStr = new StringResourceModel("Feature can only be added for enterprise product.", this, null).getString();
					else if( e1.getMessage().indexOf("Cannot downgrade the existing serial number") > -1)
						errStr = new StringResourceModel("Cannot downgrade the existing serial number.", this, null).getString();
					else if( e1.getMessage().indexOf("Lite license does not support Pro modules") > -1)
						errStr = new StringResourceModel("Lite license does not support Pro modules", this, null).getString();
					else if( e1.getMessage().indexOf("Enter your Client serial number before serializing your Enterprise Module.") > -1)
						errStr = new StringResourceModel("Enter your Client serial number before serializing your Enterprise Module.", this, null).getString();
					else if( e1.getMessage().indexOf("Enter your Client serial number before serializing your Core Client(s).") > -1)
						errStr = new StringResourceModel("Enter your Client serial number before serializing your Core Client(s).", this, null).getString();
					else if( e1.getMessage().indexOf("Enter your Enterprise Module serial number before serializing your Core Client(s).") > -1)
						errStr = new StringResourceModel("Enter your Enterprise Module serial number before serializing your Core Client(s).", this, null).getString();
					else				
						errStr = new StringResourceModel("Please enter a valid serial number.", this, null).getString();
					AddLicenseForm.this.error(errStr);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		this.add(addSerialNumberButton);
	}

	/**
	 * Reloads the navigation page map for the session locale and marks the page and every
	 * descendant component as changed.
	 */
	private void refreshAll() {
		// Refresh navigation model
		AdminSession session = (AdminSession) Session.get();
		session.getNavigationManager().loadPageMap(session.getLocale());
		this.getPage().modelChanged();
		// Returning CONTINUE_TRAVERSAL makes the visitor descend through all nested components,
		// not just direct children.
		this.getPage().visitChildren(new IVisitor() {
			public Object component(Component component) {
				component.modelChanged();
				return IVisitor.CONTINUE_TRAVERSAL;
			}
		});
	}
}
