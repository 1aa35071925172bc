package dalveza.esp.core.manager;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.exception.EspException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The datastore's domains: stored entities with a name and a version. */
public class DomainManager {
	public static final String DEFNAME = "esp.domain";
	public static final String NAME = "esp.domain.name";
	public static final String VERSION = "esp.domain.version";

	/** The domains a new datastore holds, with their versions. */
	public static final Map<String, String> DOMAINS;
	static {
		Map<String, String> domains = new LinkedHashMap<String, String>();
		domains.put("esp.core", "2.1");
		domains.put("font", "2.1");
		DOMAINS = Collections.unmodifiableMap(domains);
	}

	/** The stored domains of those names, all of them when names is null. */
	public Collection<Entity> getDomains(String[] names, Credentials creds) throws EspException {
		Entity[] domains = PersistorFactory.getPersistor().getQueryIF().queryForEntities(new QueryTerm(DEFNAME), null, null, creds);
		List<Entity> result = new ArrayList<Entity>();
		for (Entity domain : domains) {
			if (names == null || Arrays.asList(names).contains(domain.getAttributeValueString(NAME))) {
				result.add(domain);
			}
		}
		return result;
	}
}
