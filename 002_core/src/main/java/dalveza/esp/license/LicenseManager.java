/*
 * Stand-in for the product's licence manager: the algorithm of its serial numbers is not in this
 * source. It holds no licence, licenses nothing, has no seats and no demo, and refuses every serial
 * number.
 */
package dalveza.esp.license;

import dalveza.esp.exception.SerialNumberException;

import java.util.Collection;
import java.util.Collections;

public class LicenseManager implements LicenseManagerIF {

	public static final String INVALID_SERIAL = "Please enter a valid serial number.";

	public Collection<License> getLicenses() {
		return Collections.emptyList();
	}

	public License addSerialNumber(String serialNumber) throws SerialNumberException {
		throw new SerialNumberException(INVALID_SERIAL);
	}

	public void deleteSerialNumber(String serialNumber) throws SerialNumberException {
		throw new SerialNumberException(INVALID_SERIAL);
	}

	public boolean isMainProductLicensed() {
		return false;
	}

	public boolean isProductLicensed(ProductId productId) {
		return false;
	}

	public int getNumSeats(SEAT_TYPE seatType) {
		return 0;
	}

	public boolean isValidVersion(License license) {
		return false;
	}

	public boolean isDemoMode(SEAT_TYPE seatType) {
		return false;
	}

	public int getDaysRemaining(SEAT_TYPE seatType) {
		return 0;
	}

	public Collection<License> getExpiredLicenses() {
		return Collections.emptyList();
	}
}
