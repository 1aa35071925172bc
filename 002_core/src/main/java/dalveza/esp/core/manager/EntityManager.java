package dalveza.esp.core.manager;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.db.Query;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.exception.EspException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Entities as the facades see them: add, update, delete, query; permission sets; assets, whose data
 * is kept in the vault under the asset's guid.
 */
public class EntityManager {
	public static final String PERMISSION_SET_PRINCIPAL = "esp.permissionset.principal";
	public static final String USER_WORKGROUP = "esp.user.workgroup";
	public static final String ASSET_PENDING = "esp.asset.pending";

	private PersistorIF persistor() {
		return PersistorFactory.getPersistor();
	}

	/** Stores the entities; each is given a guid unless keepGuids and it has one. */
	public Collection addEntities(Collection entities, Credentials creds, boolean keepGuids) throws EspException {
		List<Entity> list = new ArrayList<Entity>();
		for (Object o : entities) {
			Entity e = (Entity) o;
			if (!keepGuids) {
				e.setGuid(null);
			}
			list.add(e);
		}
		return persistor().getCrudIF().addEntities(list, creds);
	}

	public void deleteEntities(Collection<Entity> entities, Credentials creds) throws EspException {
		for (Entity e : entities) {
			persistor().getCrudIF().deleteEntity(e.getGuid(), creds);
		}
	}

	/** Removes the attributes each entity names; returns those removed. */
	public Attribute[] deleteAttributesFromEntities(Collection<Entity> entities, Credentials creds) throws EspException {
		List<Attribute> deleted = new ArrayList<Attribute>();
		for (Entity e : entities) {
			for (Attribute a : persistor().getCrudIF().deleteAttributes(e, creds)) {
				deleted.add(a);
			}
		}
		return deleted.toArray(new Attribute[deleted.size()]);
	}

	/** Replaces the attributes each entity names; returns the attributes written. */
	public Attribute[] updateEntities(Collection<Entity> entities, Credentials creds) throws EspException {
		List<Attribute> written = new ArrayList<Attribute>();
		for (Entity e : entities) {
			persistor().getCrudIF().updateEntity(e, false, creds);
			for (Attribute a : e.getAttributes()) {
				written.add(a);
			}
		}
		return written.toArray(new Attribute[written.size()]);
	}

	/**
	 * The permission set of that definition that applies to the caller: the default set (no
	 * principal), overridden by the sets of the caller's workgroups, overridden by the caller's own.
	 */
	public Entity getCascadedPermissionSet(String permSetDefname, Credentials creds) throws EspException {
		Entity user = persistor().getCommonQueriesIF().getUniqueEntityWithUniqueAttribute(SystemManager.USER_DEFNAME,
				SystemManager.USER_SHORTNAME, creds.getValueForKey("credentials.esp.user.name"), null,
				new Attribute[] { new Attribute("query.option.case-sensitive", "false") }, creds);
		List<String> workgroups = new ArrayList<String>();
		for (Attribute a : user.getAttributes()) {
			if (a.getName().equals(USER_WORKGROUP)) {
				workgroups.add(a.getValue());
			}
		}
		Entity[] sets = persistor().getQueryIF().queryForEntities(new QueryTerm(permSetDefname), null, null, creds);
		Entity cascaded = new Entity(permSetDefname);
		for (int level = 0; level < 3; level++) {
			for (Entity set : sets) {
				String principal = set.getAttributeValueString(PERMISSION_SET_PRINCIPAL);
				int setLevel = principal == null ? 0 : workgroups.contains(principal) ? 1 : principal.equals(user.getGuid()) ? 2 : -1;
				if (setLevel == level) {
					for (Attribute a : set.getAttributes()) {
						if (!a.getName().equals(PERMISSION_SET_PRINCIPAL)) {
							cascaded.setAttribute(a.getName(), a.getValue());
						}
					}
				}
			}
		}
		return cascaded;
	}

	/** Stores the assets as pending, so that others can be added to them before their data comes. */
	public Collection<Entity> prepareToAddAssets(Collection<Entity> entities, Credentials creds) throws EspException {
		for (Entity e : entities) {
			e.setAttribute(ASSET_PENDING, "true");
		}
		return persistor().getCrudIF().addEntities(entities, creds);
	}

	/** Removes the assets that are still pending. */
	public void abortAddAssets(Collection<Entity> entities, Credentials creds) throws EspException {
		for (Entity e : entities) {
			Entity stored = persistor().getCrudIF().readEntity(e.getGuid(), null, creds);
			if (stored != null && "true".equals(stored.getAttributeValueString(ASSET_PENDING))) {
				persistor().getCrudIF().deleteEntity(e.getGuid(), creds);
			}
		}
	}

	/** Stores the assets (completing pending ones) and keeps their data in the vault. */
	public Collection<Entity> createAssetsWithData(Collection assets, Credentials creds) throws EspException {
		List<Entity> created = new ArrayList<Entity>();
		for (Object o : assets) {
			Entity asset = (Entity) o;
			asset.clearAttribute(ASSET_PENDING);
			Entity stored = asset.getGuid() == null ? null : persistor().getCrudIF().readEntity(asset.getGuid(), null, creds);
			if (stored == null) {
				List<Entity> one = new ArrayList<Entity>();
				one.add(asset);
				persistor().getCrudIF().addEntities(one, creds);
			} else {
				persistor().getCrudIF().updateEntity(asset, true, creds);
			}
			if (asset.getData() != null) {
				writeAssetData(asset.getGuid(), asset.getData());
				asset.setData(null);
			}
			created.add(asset);
		}
		return created;
	}

	/** Where an asset's data is kept. */
	public static File getAssetFile(String guid) {
		return new File(SystemManager.getRepositoryDirectory(), guid);
	}

	private static void writeAssetData(String guid, byte[] data) throws PersistenceException {
		File file = getAssetFile(guid);
		try {
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new PersistenceException("Cannot write the data of asset " + guid + " to the vault: " + e, e);
		}
	}

	public Entity[] queryForEntities(Credentials creds, QueryTerm qt, Entity returnTemplate, Attribute[] options) throws EspException {
		return persistor().getQueryIF().queryForEntities(qt, returnTemplate, options, creds);
	}

	public String[] queryForGuids(Credentials creds, QueryTerm qt, Attribute[] options) throws EspException {
		return persistor().getQueryIF().queryForGuids(qt, options, creds);
	}

	public Long queryForCount(Credentials creds, QueryTerm qt, Attribute[] options) throws EspException {
		return persistor().getQueryIF().queryForCount(qt, options, creds);
	}

	/** The entities of the match template's definition that hold all its attribute values. */
	public Entity[] queryByExample(Credentials creds, Entity matchTemplate, Entity returnTemplate, Attribute[] options) throws EspException {
		Query query = new Query(matchTemplate.getDefname());
		for (Attribute a : matchTemplate.getAttributes()) {
			query.eq(a.getName(), a.getValue());
		}
		return queryForEntities(creds, query.toQueryTerm(), returnTemplate, options);
	}

}
