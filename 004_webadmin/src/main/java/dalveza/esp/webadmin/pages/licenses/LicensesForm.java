/*
 * Builds a Wicket form listing installed licenses with a checkbox per row and a button that
 * deletes the checked serial numbers. The constructor fetches licenses from the license manager,
 * keeps only those passing isValidVersion as LicenseBean rows, and feeds them to a ListView. The
 * button walks those same beans, deletes each selected serial number, refreshes navigation and
 * component models, and redirects to LicensesPage.
 */
package dalveza.esp.webadmin.pages.licenses;

import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.license.License;
import dalveza.esp.license.LicenseManagerIF;
import dalveza.esp.util.ProductImplLookup;
import dalveza.esp.webadmin.AdminSession;
import dalveza.esp.webadmin.EspForm;
import dalveza.esp.webadmin.beans.LicenseBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import wicket.Component;
import wicket.Session;
import wicket.behavior.SimpleAttributeModifier;
import wicket.markup.html.basic.Label;
import wicket.markup.html.form.Button;
import wicket.markup.html.form.CheckBox;
import wicket.markup.html.list.ListItem;
import wicket.markup.html.list.ListView;
import wicket.model.PropertyModel;
import wicket.model.StringResourceModel;

/**
 * Form for Managing the CMS Licenses for ESP WebAdmin.
 */
public class LicensesForm extends EspForm {
	private static final long serialVersionUID = 5502799569004113276L;

	/**
	 * Construct.
	 *
	 * @param componentName The Wicket component name.
	 */
	public LicensesForm(final String componentName) {
		super(componentName);

		// Get license manager
		LicenseManagerIF licenseMgr = null;
		try {
			// Access the License Manager
			licenseMgr = (LicenseManagerIF) ProductImplLookup.getInstance(ProductImplLookup.ImplObjectID.LICENSE_MANAGER);
			licenses = licenseMgr.getLicenses();
		} catch (Exception e) {
			error(e.getMessage());
			e.printStackTrace();
		}

		licenseBeans = new ArrayList<LicenseBean>(licenses.size());
		try{
		 for(License l : licenses) {
			// Only licenses passing isValidVersion become rows; the rest stay in licenses but are
			// never shown or removable here.
			if( licenseMgr.isValidVersion((License)l) )
				licenseBeans.add(new LicenseBean((License)l));
		 }
		}catch(SerialNumberException e){
		  error(e.getMessage());
		  e.printStackTrace();
		}

		// Add the list view
		licenseList = new ListView("licenses", licenseBeans) {
			private static final long serialVersionUID = -3430440704565695792L;

			protected void populateItem(ListItem item) {
				LicenseBean licenseBean = (LicenseBean)item.getModelObject();

				// The checkbox writes straight into the bean's selected flag, which onSubmit later
				// reads from licenseBeans.
				CheckBox cb = new CheckBox("licenseId", new PropertyModel(licenseBean, "selected"));
				item.add(cb);
				item.add(new Label("feature", licenseBean.featureName));
				item.add(new Label("dateEntered", licenseBean.dateEntered));
				item.add(new Label("serialNumber", licenseBean.serialNumber));

				// Rows 0, 2, 4 and so on get class "even"; odd rows get no class attribute.
				if (item.getIndex() % 2 == 0) {
					item.add(new SimpleAttributeModifier("class", "even"));
				}
			}

		};
		this.add(licenseList);
		this.add(new Label("featureHeader", new StringResourceModel("Feature", this, null)));
		this.add(new Label("dateAddedHeader", new StringResourceModel("Date Entered", this, null)));
		this.add(new Label("serialNumberHeader", new StringResourceModel("Serial Number", this, null)));

		// Create the remove licenses button
		Button removeLicensesSubmitButton = new Button("removeLicensesSubmitButton", new StringResourceModel("Remove Selected Licenses", this, null)) {
			public final void onSubmit() {
				try {
					// Access the License Manager
					LicenseManagerIF licenseManager = (LicenseManagerIF) ProductImplLookup.getInstance(ProductImplLookup.ImplObjectID.LICENSE_MANAGER);

					// Remove licenses
					for (LicenseBean licenseBean : licenseBeans) {

						// Refresh and redirect run after each deletion; if a later deletion
						// throws, earlier ones stay deleted and the error is shown.
						if (licenseBean.selected) {
							licenseManager.deleteSerialNumber(licenseBean.serialNumber);
							LicensesForm.this.refreshAll();
							LicensesForm.this.licenseList.modelChanged();
							LicensesForm.this.getPage().modelChanged();
							LicensesForm.this.setResponsePage(LicensesPage.class);
						}
					}
				} catch (SerialNumberException e) {
					LicensesForm.this.error(e.getMessage());
					e.printStackTrace();
				}
				catch( Exception e){
					LicensesForm.this.error(e.getMessage());
					e.printStackTrace();
				}
			}
		};
		this.add(removeLicensesSubmitButton);
	}


	/**
	 * Declared after the constructor but assigned in it; submit handling relies on licenseBeans
	 * being the same list the ListView renders.
	 */
	ListView licenseList;
	List<LicenseBean> licenseBeans;
	Collection<License> licenses;


	/**
	 * Reloads the navigation page map for the session locale, then marks the page and every nested
	 * component changed via a visitor that continues traversal.
	 */
	private void refreshAll() {
		// Refresh navigation model
		AdminSession session = (AdminSession) Session.get();
		session.getNavigationManager().loadPageMap(session.getLocale());
		this.getPage().modelChanged();
		this.getPage().visitChildren(new IVisitor() {
			public Object component(Component component) {
				component.modelChanged();
				return IVisitor.CONTINUE_TRAVERSAL;
			}
		});
	}
}
