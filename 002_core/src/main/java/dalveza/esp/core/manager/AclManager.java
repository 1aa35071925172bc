/*
 * Adds, updates, deletes and queries access controls through the persistor's CRUD and query
 * interfaces. Adds go in a single addEntities call, while updates and deletes make one call per
 * control or guid. Queries wrap each found entity as an AccessControl.
 */
package dalveza.esp.core.manager;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.db.Query;
import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.EspException;

import java.util.Arrays;

/** Access controls: stored entities of definition esp.accesscontrol. */
public class AclManager {

	public AccessControl[] addAccessControls(Credentials creds, AccessControl[] acs) throws EspException {
		for (AccessControl ac : acs) {
			// The guid is cleared so the persistor gives each control a new one, and the
			// definition is forced so only access controls are stored, whatever the caller set.
			ac.setGuid(null);
			ac.setDefname(AccessControl.DEFNAME);
		}
		PersistorFactory.getPersistor().getCrudIF().addEntities(Arrays.<Entity> asList(acs), creds);
		return acs;
	}

	public void updateAccessControls(Credentials creds, AccessControl[] acs) throws EspException {
		for (AccessControl ac : acs) {
			PersistorFactory.getPersistor().getCrudIF().updateEntity(ac, true, creds);
		}
	}

	public void deleteAccessControls(Credentials creds, String[] acGUIDs) throws EspException {
		for (String guid : acGUIDs) {
			PersistorFactory.getPersistor().getCrudIF().deleteEntity(guid, creds);
		}
	}

	/** The access controls that hold every condition's value. */
	public AccessControl[] getAccessControls(Credentials creds, Attribute[] conditions) throws EspException {
		Query query = new Query(AccessControl.DEFNAME);
		// With null conditions the query has no terms beyond the definition, so it returns every
		// access control.
		if (conditions != null) {
			for (Attribute c : conditions) {
				query.eq(c.getName(), c.getValue());
			}
		}
		Entity[] found = PersistorFactory.getPersistor().getQueryIF().queryForEntities(query.toQueryTerm(), null, null, creds);
		AccessControl[] acs = new AccessControl[found.length];
		for (int i = 0; i < found.length; i++) {
			acs[i] = new AccessControl(found[i]);
		}
		return acs;
	}
}
