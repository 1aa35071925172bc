/*
 * A serializable record of one serial number's grant: the product it unlocks, a readable feature
 * text and when it was added, all final and set once. LicenseManager's getLicenses and
 * getExpiredLicenses return collections of it.
 */
package dalveza.esp.license;

import java.io.Serializable;
import java.util.Date;

/** One entered serial number and what it licenses. */
public class License implements Serializable {
	/**
	 * Fixed, so serialized licenses stay readable after compatible class changes.
	 */
	private static final long serialVersionUID = 1L;

	private final String serialNumber;
	private final ProductId productId;
	private final String featureVerbose;
	private final Date dateAdded;

	public License(String serialNumber, ProductId productId, String featureVerbose, Date dateAdded) {
		this.serialNumber = serialNumber;
		this.productId = productId;
		this.featureVerbose = featureVerbose;
		this.dateAdded = dateAdded;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public ProductId getProductId() {
		return productId;
	}

	public String getFeatureVerbose() {
		return featureVerbose;
	}

	public Date getDateAdded() {
		return dateAdded;
	}
}
