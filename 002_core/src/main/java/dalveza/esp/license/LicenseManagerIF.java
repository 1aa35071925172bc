package dalveza.esp.license;

import dalveza.esp.exception.SerialNumberException;

import java.util.Collection;

/** The product's licence check: the serial numbers entered, and what they license. */
public interface LicenseManagerIF {

	/** The seat pools a login can take a seat of. */
	enum SEAT_TYPE {
		MAIN_PRODUCT, CORE_CLIENT
	}

	Collection<License> getLicenses() throws SerialNumberException;

	License addSerialNumber(String serialNumber) throws SerialNumberException;

	void deleteSerialNumber(String serialNumber) throws SerialNumberException;

	boolean isMainProductLicensed();

	boolean isProductLicensed(ProductId productId);

	int getNumSeats(SEAT_TYPE seatType);

	/** True when the licence is for this version of the product. */
	boolean isValidVersion(License license) throws SerialNumberException;

	/** True while the product (or the seat pool) runs as a time-limited demo. */
	boolean isDemoMode(SEAT_TYPE seatType);

	/** The days a demo has left. */
	int getDaysRemaining(SEAT_TYPE seatType);

	/** The add-on module demos that have expired. */
	Collection<License> getExpiredLicenses() throws SerialNumberException;
}
