/*
 * Builds the licenses page from two forms, one listing and removing licenses and one adding a
 * serial number, plus localized title and purchase labels.
 */
package dalveza.esp.webadmin.pages.licenses;

import dalveza.esp.webadmin.EspBasicPage;

import wicket.markup.html.basic.Label;
import wicket.model.StringResourceModel;

/**
 * The page for adding and managing licenses.
 */
public class LicensesPage
        extends EspBasicPage {

    private static final long serialVersionUID = -2862783656033530333L;

    /**
     * Construct.
     */
    public LicensesPage() {
        // Wicket ids here must match the page markup; both forms redirect back to this page after
        // a change, so it is rebuilt with fresh license data.
        this.add(new LicensesForm("licensesForm"));
        this.add(new AddLicenseForm("addLicenseForm"));
        this.add(new Label("title", new StringResourceModel("Licenses", this, null)));
        this.add(new Label("pagetitle", new StringResourceModel("Licenses", this, null)));
          this.add(new Label("purchaseLabel", new StringResourceModel("Additional licenses may be purchased from Dalveza.", this, null)));
    }

}
