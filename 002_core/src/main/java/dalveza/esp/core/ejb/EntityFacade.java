package dalveza.esp.core.ejb;

import dalveza.esp.core.common.EspSessionBean;
import dalveza.esp.core.manager.AclManager;
import dalveza.esp.core.manager.EntityManager;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.exception.EspException;

import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.SessionContext;

/**
 * Remote session facade over EntityManager and AclManager. Each public method packs its arguments
 * and credentials into an inner AbstractFacadeMethod subclass and calls invoke(). No argument is
 * checked here: nulls, empty collections and empty arrays go to the manager unchanged.
 */
public class EntityFacade extends EspSessionBean implements EntityFacadeIF {

	/**
	 * Fixed at 1L; changing it breaks deserialization of instances serialized under the old value.
	 */
	private static final long	serialVersionUID = 1L;

	/**
	 * Null until setSessionContext runs; the inner facade methods read it through the enclosing
	 * instance, so they only work on a bean that has received its context.
	 */
	private EntityManager		entityManager;

	/**
	 * Used only by the access control methods; the entity and query methods all go through
	 * entityManager.
	 */
	private AclManager aclManager;

	static {
		// Runs once, when the class is loaded, not once per bean instance.
		CoreServiceLog.debug("LOADING dalveza.esp.core.ejb.EntityFacade");
	}

	/**
	 * Persists a collection of entities and their attributes.
	 * 
	 * @param entities
	 *            The entities to persist.
	 * @param creds
	 *            Credentials of the user adding the entities.
	 * @return Collection of the added entities.
	 * @throws EspException
	 * @throws RemoteException
	 * @ejb.interface-method view-type = "remote"
	 * @ejb.transaction type = "Required"
	 */
	public Collection addEntities(Collection entities, Credentials creds) throws EspException,
		RemoteException {

		// Declared with the raw type, so invoke() yields Object and the cast on the next line is
		// required.
		AbstractFacadeMethod method = new AddEntitiesFacadeMethod(entities, creds);
		return (Collection) method.invoke();
	}

	/**
	 * An inner (non-static) class, so it reaches entityManager and creds via the enclosing bean
	 * and the base class. The real work lives in doTransaction; the public method only builds this
	 * object and returns what invoke() yields.
	 */
	protected class AddEntitiesFacadeMethod extends AbstractFacadeMethod {

		private Collection entities;

		protected AddEntitiesFacadeMethod(Collection entities, Credentials creds) {
			super(creds);
			this.entities = entities;
		}

		/**
		 * Returns Object because this class extends the raw AbstractFacadeMethod; the caller casts
		 * the result to Collection, so the manager must return a Collection or the cast fails with
		 * ClassCastException.
		 */
		protected final Object doTransaction() throws EspException {
			// The third argument is fixed to true for every add made through this facade.
			return entityManager.addEntities(entities, creds, true);
		}
	}

	/**
	 * Deletes a collection of entities with specified credentials.
	 * 
	 * @param entities
	 *            The entities to delete.
	 * @param creds
	 *            Credentials of the user deleting the Assets
	 * @throws EspException
	 * @throws RemoteException
	 * @ejb.interface-method view-type = "remote"
	 * @ejb.transaction type = "Required"
	 */

	public void deleteEntities(Collection entities, Credentials creds) throws EspException,
		RemoteException {

		AbstractFacadeMethod method = new DeleteEntitiesFacadeMethod(entities, creds);
		method.invoke();
	}

	/**
	 * The public method passes a raw Collection into this Collection<Entity> constructor. The
	 * elements are not checked here and are taken to be Entity instances.
	 */
	protected class DeleteEntitiesFacadeMethod extends AbstractFacadeMethod {

		private Collection<Entity> entities;

		protected DeleteEntitiesFacadeMethod(Collection<Entity> entities, Credentials creds) {
			super(creds);
			this.entities = entities;
		}

		/**
		 * The manager call returns nothing, so null is returned to satisfy the raw base type;
		 * deleteEntities ignores it.
		 */
		protected final Object doTransaction() throws EspException {
			entityManager.deleteEntities(entities, creds);
			return null;
		}
	}

	/**
	 * @ejb.interface-method view-type = "remote"
	 * @ejb.transaction type = "Required"
	 */
	public Attribute[] deleteAttributesFromEntities(Collection entities, Credentials creds)
		throws EspException, RemoteException {

		AbstractFacadeMethod method = new DeleteAttributesFromEntitiesFacadeMethod(entities, creds);
		return (Attribute[]) (Attribute[]) method.invoke();
	}

	protected class DeleteAttributesFromEntitiesFacadeMethod extends AbstractFacadeMethod<Attribute[]> {

		private Collection<Entity> entities;

		protected DeleteAttributesFromEntitiesFacadeMethod(Collection<Entity> entities, Credentials creds) {
			super(creds);
			this.entities = entities;
		}

		protected final Attribute[] doTransaction() throws EspException {
			return entityManager.deleteAttributesFromEntities(entities, creds);
		
		}
	}

	/**
	 * Updates a collection of entities and their attributes.
	 * 
	 * @param entities
	 *            The entities to update.
	 * @param creds
	 *            Credentials of the user updating the entities.
	 * @return Array of attributes returned by the update.
	 * @throws EspException
	 * @throws RemoteException
	 * @ejb.interface-method view-type = "remote"
	 * @ejb.transaction type = "Required"
	 */
	public Attribute[] updateEntities(Collection entities, Credentials creds) throws EspException,
		RemoteException {

		// Each public method here runs under a Required transaction: it joins the caller's
		// transaction if one exists, and otherwise the container starts a new one.
		AbstractFacadeMethod method = new UpdateEntitiesFacadeMethod(entities, creds);
		return (Attribute[]) (Attribute[]) method.invoke();
	}

	protected class UpdateEntitiesFacadeMethod extends AbstractFacadeMethod<Attribute[]> {

		Collection<Entity>	entities;

		protected UpdateEntitiesFacadeMethod(Collection<Entity> entities, Credentials creds) {
			super(creds);
			this.entities = entities;
		}

		protected final Attribute[] doTransaction() throws EspException {
			return entityManager.updateEntities(entities, creds);
		}
	}

	/**
	 * Retrieves the cascaded permission set of a definition type.
	 * 
	 * @param permSetDefname
	 * @param creds
	 * @return the cascaded permission set entity
	 * @throws EspException
	 * @throws RemoteException
	 * @ejb.interface-method view-type = "remote"
	 * @ejb.transaction type = "Required"
	 */
	public Entity getCascadedPermissionSet(String permSetDefname, Credentials creds)
		throws EspException, RemoteException {

		// The generic type is given here, so invoke() already returns Entity and no cast is
		// needed.
		AbstractFacadeMethod<Entity> method = new GetCascadedPermissionSetFacadeMethod(permSetDefname, creds);
		return method.invoke();
	}

	protected class GetCascadedPermissionSetFacadeMethod extends AbstractFacadeMethod<Entity> {

		private String	permSetDefname;

		protected GetCascadedPermissionSetFacadeMethod(String permSetDefname, Credentials creds) {
			super(creds);
			this.permSetDefname = permSetDefname;
		}

		protected final Entity doTransaction() throws EspException {
			return entityManager.getCascadedPermissionSet(permSetDefname, creds);
		}
	}

	/**
	 * Prepares Assets to have other Assets added to them.
	 * 
	 * @ejb.interface-method view-type = "remote"
	 * @ejb.transaction type = "Required"
	 */
	public Collection prepareToAddAssets(Collection entities, Credentials creds) throws EspException,
		RemoteException {

		// Raw types again: the result is cast from Object. abortAddAssets is a separate remote
		// call with its own Required transaction, so it runs apart from this one.
		AbstractFacadeMethod method = new PrepareToAddAssetsFacadeMethod(entities, creds);
		return (Collection) method.invoke();
	}

	protected class PrepareToAddAssetsFacadeMethod extends AbstractFacadeMethod<Collection<Entity>> {

		private Collection<Entity>	entities;

		protected PrepareToAddAssetsFacadeMethod(Collection<Entity> entities, Credentials creds) {
			super(creds);
			this.entities = entities;
		}

		protected final Collection<Entity> doTransaction() throws EspException {
			return entityManager.prepareToAddAssets(entities, creds);
		}
	}

	/**
	 * Aborts an add asset.
	 * 
	 * @param entities
	 * @param creds
	 * @throws EspException
	 * @throws RemoteException
	 * @ejb.interface-method view-type = "remote"
	 * @ejb.transaction type = "Required"
	 */
	public void abortAddAssets(Collection entities, Credentials creds) throws EspException,
		RemoteException {

		// Nothing is returned to the caller; failures reach it only as EspException.
		AbstractFacadeMethod method = new AbortAddAssetsFacadeMethod(entities, creds);
		method.invoke();
	}

	protected class AbortAddAssetsFacadeMethod extends AbstractFacadeMethod {

		private Collection<Entity>	entities;

		protected AbortAddAssetsFacadeMethod(Collection<Entity> entities, Credentials creds) {
			super(creds);
			this.entities = entities;
		}

		protected final Object doTransaction() throws EspException {
			entityManager.abortAddAssets(entities, creds);
			return null;
		}
	}

	/**
	 * Queries with a QueryTerm and returns full Entity objects.
	 * 
	 * @param creds
	 *            Credentials of user for this search.
	 * @param qt
	 *            The QueryTerm to execute the query against.
	 * @param returnTemplate
	 *            A template entity to use for what to return.
	 * @param options
	 *            Query options.
	 * @return Array of entities matching the QueryTerm
	 * @throws EspException
	 * @throws RemoteException
	 * @ejb.interface-method view-type = "remote"
	 * @ejb.transaction type = "Required"
	 */
	public Entity[] queryForEntities(Credentials creds, QueryTerm qt, Entity returnTemplate, Attribute[] options)
		throws EspException, RemoteException {

		AbstractFacadeMethod<Entity[]> method = new QueryForEntitiesFacadeMethod(creds, qt, returnTemplate,
			options);
		return method.invoke();
	}

	protected class QueryForEntitiesFacadeMethod extends AbstractFacadeMethod<Entity[]> {

		private QueryTerm			qt;
		private Entity				returnTemplate;
		private Attribute[]	options;

		protected QueryForEntitiesFacadeMethod(Credentials creds, QueryTerm qt, Entity returnTemplate,
			Attribute[] options) {
			super(creds);
			this.qt = qt;
			this.returnTemplate = returnTemplate;
			this.options = options;
		}

		/**
		 * creds comes from the base class constructor. returnTemplate and options are forwarded
		 * even when null, and the manager decides their meaning.
		 */
		protected final Entity[] doTransaction() throws EspException {
			return entityManager.queryForEntities(creds, qt, returnTemplate, options);
		}
	}

	/**
	 * Query for guids only.
	 * 
	 * @param creds
	 *            Credentials used for this query.
	 * @param qt
	 *            QueryTerm to run this query against.
	 * @param options
	 *            options to be used with this query.
	 * @return Guids of the entities that satisfy this query.
	 * @throws EspException
	 * @throws RemoteException
	 * @ejb.interface-method view-type = "remote"
	 * @ejb.transaction type = "Required"
	 */
	public String[] queryForGuids(Credentials creds, QueryTerm qt, Attribute[] options)
		throws EspException, RemoteException {

		AbstractFacadeMethod<String[]> method = new QueryForGuidsFacadeMethod(creds, qt, options);
		return method.invoke();
	}

	protected class QueryForGuidsFacadeMethod extends AbstractFacadeMethod<String[]> {

		private QueryTerm			qt;
		private Attribute[]	options;

		protected QueryForGuidsFacadeMethod(Credentials creds, QueryTerm qt, Attribute[] options) {
			super(creds);
			this.qt = qt;
			this.options = options;
		}

		protected final String[] doTransaction() throws EspException {
			return entityManager.queryForGuids(creds, qt, options);
		}
	}

	/**
	 * Queries with a QueryTerm and returns the number of matching entities.
	 * 
	 * @param creds
	 *            The credentials of the user
	 * @param qt
	 *            QueryTerm to run this query against.
	 * @param options
	 *            Query options to be used with this query.
	 * @return The count of entities that satisfy the query.
	 * @throws EspException
	 * @throws RemoteException
	 * @ejb.interface-method view-type = "remote"
	 * @ejb.transaction type = "Required"
	 */
	public Long queryForCount(Credentials creds, QueryTerm qt, Attribute[] options)
		throws EspException, RemoteException {

		// The boxed Long from the manager is passed through unboxed, so a null count reaches the
		// remote caller as null instead of failing here.
		AbstractFacadeMethod<Long> method = new QueryForCountFacadeMethod(creds, qt, options);
		return method.invoke();
	}

	protected class QueryForCountFacadeMethod extends AbstractFacadeMethod<Long> {

		private QueryTerm			qt;
		private Attribute[]	options;

		protected QueryForCountFacadeMethod(Credentials creds, QueryTerm qt, Attribute[] options) {
			super(creds);
			this.qt = qt;
			this.options = options;
		}

		protected final Long doTransaction() throws EspException {
			return entityManager.queryForCount(creds, qt, options);
		}
	}

	/**
	 * Queries using a match template and a return template.
	 * 
	 * @param creds
	 *            Credentials used for this query
	 * @param matchTemplate
	 *            Query by example entity.
	 * @param returnTemplate
	 *            Template describing what attributes to return from matching
	 *            entities.
	 * @param options
	 *            Options with this query
	 * @return Array of matching Entities
	 * @throws EspException
	 * @throws RemoteException
	 * @ejb.interface-method view-type = "remote"
	 * @ejb.transaction type = "Required"
	 */
	public Entity[] queryByExample(Credentials creds, Entity matchTemplate, Entity returnTemplate, Attribute[] options)
		throws EspException, RemoteException {

		AbstractFacadeMethod<Entity[]> method = new QueryByExampleFacadeMethod(creds, matchTemplate, returnTemplate,
			options);
		return method.invoke();
	}

	protected class QueryByExampleFacadeMethod extends AbstractFacadeMethod<Entity[]> {

		private Entity				matchTemplate;
		private Entity				returnTemplate;
		private Attribute[]	options;

		protected QueryByExampleFacadeMethod(Credentials creds, Entity matchTemplate, Entity returnTemplate,
			Attribute[] options) {
			super(creds);
			this.matchTemplate = matchTemplate;
			this.returnTemplate = returnTemplate;
			this.options = options;
		}

		protected final Entity[] doTransaction() throws EspException {
			// Query by example: matchTemplate selects the entities and returnTemplate chooses
			// which attributes to return.
			return entityManager.queryByExample(creds, matchTemplate, returnTemplate, options);
		}
	}

	/**
	 * Adds an array of access controls.
	 * 
	 * @param creds
	 * @param acs
	 * @return Array of added ACs
	 * @throws EspException
	 * @throws RemoteException
	 * @ejb.interface-method view-type = "remote"
	 * @ejb.transaction type = "Required"
	 */
	public AccessControl[] addAccessControls(Credentials creds, AccessControl[] acs)
		throws EspException, RemoteException {

		AbstractFacadeMethod<AccessControl[]> method = new AddAccessControlsFacadeMethod(creds, acs);
		return method.invoke();
	}

	protected class AddAccessControlsFacadeMethod extends AbstractFacadeMethod<AccessControl[]> {

		private AccessControl[]	acs;

		protected AddAccessControlsFacadeMethod(Credentials creds, AccessControl[] acs) {
			super(creds);
			this.acs = acs;
		}

		protected final AccessControl[] doTransaction() throws EspException {
			// Returns the array produced by the AclManager, not the acs argument itself.
			return aclManager.addAccessControls(creds, acs);
		}
	}

	/**
	 * Deletes an array of access controls by GUID.
	 * 
	 * @param creds
	 *            Credentials of user deleting the ACs
	 * @param acGUIDs
	 *            Guids of ACs to delete
	 * @throws EspException
	 * @throws RemoteException
	 * @ejb.interface-method view-type = "remote"
	 * @ejb.transaction type = "Required"
	 */
	public void deleteAccessControls(Credentials creds, String[] acGUIDs) throws EspException,
		RemoteException {

		AbstractFacadeMethod method = new DeleteAccessControlsFacadeMethod(creds, acGUIDs);
		method.invoke();
	}

	protected class DeleteAccessControlsFacadeMethod extends AbstractFacadeMethod {

		private String[]	acGUIDs;

		protected DeleteAccessControlsFacadeMethod(Credentials creds, String[] acGUIDs) {
			super(creds);
			this.acGUIDs = acGUIDs;
		}

		protected final Object doTransaction() throws EspException {
			// Returns null only to meet the raw base type; deleteAccessControls discards it.
			aclManager.deleteAccessControls(creds, acGUIDs);
			return null;
		}
	}

	/**
	 * Updates an array of ACs.
	 * 
	 * @param creds
	 * @param acs
	 * @throws EspException
	 * @throws RemoteException
	 * @ejb.interface-method view-type = "remote"
	 * @ejb.transaction type = "Required"
	 */
	public void updateAccessControls(Credentials creds, AccessControl[] acs) throws EspException,
		RemoteException {

		AbstractFacadeMethod method = new UpdateAccessControlsFacadeMethod(creds, acs);
		method.invoke();
	}

	protected class UpdateAccessControlsFacadeMethod extends AbstractFacadeMethod {

		private AccessControl[]	acs;

		protected UpdateAccessControlsFacadeMethod(Credentials creds, AccessControl[] acs) {
			super(creds);
			this.acs = acs;
		}

		protected final Object doTransaction() throws EspException {
			// Returns null to meet the raw base type; the public method returns void.
			aclManager.updateAccessControls(creds, acs);
			return null;
		}
	}

	/**
	 * Retrieves list of access controls based on an array of search attribute
	 * conditions.
	 * 
	 * @param creds
	 *            Credentials by user seeking access controls
	 * @param conditions
	 *            Array of attributes that serve as search criteria
	 * @return Array of ACs that match the conditions
	 * @throws EspException
	 * @throws RemoteException
	 * @ejb.interface-method view-type = "remote"
	 * @ejb.transaction type = "Required"
	 */
	public AccessControl[] getAccessControls(Credentials creds, Attribute[] conditions)
		throws EspException, RemoteException {

		AbstractFacadeMethod<AccessControl[]> method = new GetAccessControlsFacadeMethod(creds, conditions);
		return method.invoke();
	}

	protected class GetAccessControlsFacadeMethod extends AbstractFacadeMethod<AccessControl[]> {

		private Attribute[]	conditions;

		protected GetAccessControlsFacadeMethod(Credentials creds, Attribute[] conditions) {
			super(creds);
			this.conditions = conditions;
		}

		protected final AccessControl[] doTransaction() throws EspException {
			return aclManager.getAccessControls(creds, conditions);
		}
	}

	public void setSessionContext(SessionContext sessionContext) {
		super.setSessionContext(sessionContext);
		// A fresh EntityManager and AclManager are built per bean instance each time the container
		// supplies a context. The container calls this before any business method, so every
		// doTransaction below can rely on both fields being set.
		entityManager = new EntityManager();
		aclManager = new AclManager();
		}

	/**
	 * Persists a Collection of assets together with their data.
	 * 
	 * @param assets
	 *            The entities to persist.
	 * @param creds
	 *            Credentials of the user adding the assets.
	 * @return Collection of the created Assets.
	 * @throws EspException
	 * @throws RemoteException
	 * @ejb.interface-method view-type = "remote"
	 * @ejb.transaction type = "Required"
	 */
	public Collection<Entity> createAssetsWithData(Collection<Entity> assets, Credentials creds)
		throws EspException, RemoteException {

		// CreateAssetsWithDataFacadeMethod keeps a raw Collection but declares Collection<Entity>
		// as its result type, so the elements the manager returns are not checked at this point.
		AbstractFacadeMethod<Collection<Entity>> impl = new CreateAssetsWithDataFacadeMethod(assets, creds);
		return impl.invoke();
	}

	protected class CreateAssetsWithDataFacadeMethod extends AbstractFacadeMethod<Collection<Entity>> {

		private Collection	assets;

		protected CreateAssetsWithDataFacadeMethod(Collection assets, Credentials creds) {
			super(creds);
			this.assets = assets;
		}

		protected final Collection<Entity> doTransaction() throws EspException {
			return entityManager.createAssetsWithData(assets, creds);
		}
	}


}
