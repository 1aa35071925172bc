/*
 * Status page that first checks licensing and records at most one expiry message. It then builds
 * one panel per feature class by reflection, adds the titles and the lock form, and touches the
 * session when it is locked.
 */
package dalveza.esp.webadmin.pages.serverstatus;

import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.license.License;
import dalveza.esp.license.LicenseManagerIF;
import dalveza.esp.util.ProductImplLookup;
import dalveza.esp.webadmin.AdminSession;
import dalveza.esp.webadmin.EspBasicPage;
import dalveza.esp.webadmin.manager.FeatureManager;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collection;

import wicket.Session;
import wicket.markup.html.basic.Label;
import wicket.markup.html.list.ListItem;
import wicket.markup.html.list.ListView;
import wicket.markup.html.panel.Panel;
import wicket.model.StringResourceModel;

public class ServerStatusPage extends EspBasicPage {
	Label lockLabel;

	public ServerStatusPage() {

		// Each class must be a Panel subclass with a public constructor taking a String.
		// getConstructor finds only public constructors.
		Class[] features = FeatureManager.getInstance().getFeatures();
		try {
			LicenseManagerIF licenseManager = (LicenseManagerIF) ProductImplLookup
					.getInstance(ProductImplLookup.ImplObjectID.LICENSE_MANAGER);
			// Display warning message if demo has expired. Otherwise
			// (if product not in demo mode or demo not expired),
			// display warning if any add-on module demo has expired.
			if (licenseManager
					.isDemoMode(LicenseManagerIF.SEAT_TYPE.MAIN_PRODUCT)
					&& licenseManager
							.getDaysRemaining(LicenseManagerIF.SEAT_TYPE.MAIN_PRODUCT) <= 0) {
				error(new StringResourceModel("This product demo has expired.",
						this, null).getString());
			} else {
				Collection<License> expiredLicenses = licenseManager
						.getExpiredLicenses();
				// With 0 expired licenses no message is shown, with 1 the singular message is
				// shown, and with 2 or more the plural one.
				if (expiredLicenses.size() == 1) {
					error(new StringResourceModel(
							"An add-on module demo has expired.", this, null)
							.getString());
				} else if (expiredLicenses.size() > 1) {
					error(new StringResourceModel(
							"Multiple add-on module demos have expired.", this,
							null).getString());
				}
			}

		} catch (SerialNumberException e) {
			error(e.getMessage());
		} catch (Exception e) {
			error(e.getMessage());
		}

		add(new ListView("features", Arrays.asList(features)) {
			private static final long serialVersionUID = -3681181466701887074L;

			// Each panel gets the component id "feature". If the reflection fails, the error is
			// shown and that item stays empty.
			public void populateItem(ListItem listItem) {
				Class feature = (Class) listItem.getModelObject();
				try {
					Constructor featureConstructor = feature
							.getConstructor(new Class[] { String.class });
					listItem.add((Panel) featureConstructor
							.newInstance(new Object[] { "feature" }));
				} catch (Exception e) {
					error(e.getMessage());
					e.printStackTrace();
				}
			}
		});

		add(new Label("title", new StringResourceModel("Status", this, null)));
		add(new Label("pagetitle", new StringResourceModel("Status", this, null)));
		// navBar comes from EspBasicPage and is passed in so the lock form can hide or show it.
		add(new LockUnlockForm("lockUnlockForm", navBar));

		AdminSession session = (AdminSession) Session.get();
		// Only a locked session gets touch() on each visit of this page.
		if (session.isLocked()) {
			session.touch();
		} else {
			if (session.isExpired()) {
			}
		}
	}

}
