/*
 * Exercises the entity and domain facades from end to end. Each test starts from a fresh datastore
 * built in setUp, looks up the bean by name and drives it with the administrator credentials from
 * admin(). Entities are added, then queried, updated, stripped of attributes and deleted, with
 * counts checked after each step, so every assertion depends on the writes made earlier in the
 * same method. Helpers build font and permission-set entities with fixed attribute names, and
 * fonts wraps queryForEntities so that each query reads as one call.
 */
package dalveza.esp.core;

import static dalveza.esp.core.CoreTestSupport.admin;
import static dalveza.esp.core.CoreTestSupport.creds;
import static dalveza.esp.core.CoreTestSupport.lookup;

import dalveza.esp.core.ejb.DomainFacadeIF;
import dalveza.esp.core.ejb.EntityFacadeIF;
import dalveza.esp.core.manager.EntityManager;
import dalveza.esp.db.Query;
import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.exception.InvalidCredentialsException;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import junit.framework.TestCase;

/** The entity and domain jobs, through the beans as the container stand-in serves them. */
public class EntityFacadeTest extends TestCase {
	private EntityFacadeIF entities;

	/**
	 * Runs before every test, so counts such as the three added fonts start from the same stored
	 * contents each time.
	 */
	protected void setUp() throws Exception {
		CoreTestSupport.freshDatastore();
		entities = lookup("EntityFacade");
	}

	/**
	 * Builds an unsaved font.font entity carrying the two attributes the queries below filter on;
	 * it has no guid until addEntities assigns one.
	 */
	private static Entity font(String name, String family) {
		Entity e = new Entity("font.font");
		e.addAttribute(new Attribute("font.name", name));
		e.addAttribute(new Attribute("font.family", family));
		return e;
	}

	/**
	 * Queries as administrator and passes a null template and null options straight through; the
	 * tests show this returns whole entities with case-sensitive matching.
	 */
	private Entity[] fonts(QueryTerm qt, Entity template, Attribute[] options) throws Exception {
		return entities.queryForEntities(admin(), qt, template, options);
	}

	public void testAddUpdateDeleteAndQuery() throws Exception {
		// Three fonts, two of them Sans, so the Sans query below expects 2; the returned
		// collection carries the guids the store assigned.
		Collection<?> added = entities.addEntities(Arrays.asList(font("Arial", "Sans"), font("Times", "Serif"), font("Helvetica", "Sans")), admin());
		assertEquals(3, added.size());
		for (Object e : added) {
			assertNotNull(((Entity) e).getGuid());
		}
		QueryTerm sans = new Query("font.font").eq("font.family", "Sans").toQueryTerm();
		assertEquals(2, fonts(sans, null, null).length);
		assertEquals(Long.valueOf(2), entities.queryForCount(admin(), sans, null));
		assertEquals(2, entities.queryForGuids(admin(), sans, null).length);

		// Index 1 is Times only while the returned collection keeps the order of the list passed
		// in; the test relies on that order.
		Entity times = (Entity) new ArrayList<Object>(added).get(1);
		// An update entity with just a guid and one attribute changes only that attribute; moving
		// Times to Sans raises the Sans count from 2 to 3.
		Entity update = new Entity();
		update.setGuid(times.getGuid());
		update.addAttribute(new Attribute("font.family", "Sans"));
		entities.updateEntities(Arrays.asList(update), admin());
		Entity[] nowSans = fonts(sans, Query.makeReturnTemplate(true, true), null);
		assertEquals(3, nowSans.length);

		// A template listing one attribute with an empty value limits each returned entity to that
		// attribute alone, as the loop checks.
		Entity nameOnly = new Entity();
		nameOnly.addAttribute(new Attribute("font.name", ""));
		for (Entity e : fonts(sans, nameOnly, null)) {
			assertEquals(1, e.getAttributes().length);
			assertEquals("font.name", e.getAttributes()[0].getName());
		}

		// Query by example matches every attribute of the example: after the update, only Times
		// has both name Times and family Sans, so exactly one guid comes back.
		Entity example = font("Times", "Sans");
		Entity[] byExample = entities.queryByExample(admin(), example, null, null);
		assertEquals(1, byExample.length);
		assertEquals(times.getGuid(), byExample[0].getGuid());

		// A null attribute value marks that attribute for removal; the call returns the removed
		// attributes with the values they had, and Times leaves the Sans result, dropping the
		// count back to 2.
		Entity strip = new Entity();
		strip.setGuid(times.getGuid());
		strip.addAttribute(new Attribute("font.family", null));
		Attribute[] removed = entities.deleteAttributesFromEntities(Arrays.asList(strip), admin());
		assertEquals(Arrays.asList(new Attribute("font.family", "Sans")), Arrays.asList(removed));
		assertEquals(2, fonts(sans, null, null).length);

		// Deleting Times leaves Arial and Helvetica, so a bare QueryTerm on the definition name
		// finds 2.
		entities.deleteEntities(Arrays.asList(byExample[0]), admin());
		assertEquals(2, fonts(new QueryTerm("font.font"), null, null).length);
	}

	/**
	 * Matching is case-sensitive by default, so ARIAL matches neither Arial nor arial until the
	 * case-sensitive option is false, and then it matches both. The two-term query shows eq terms
	 * must all hold, so only arial with family Serif matches, and another definition name finds
	 * nothing.
	 */
	public void testQueryTermsAndCaseInsensitiveOption() throws Exception {
		entities.addEntities(Arrays.asList(font("Arial", "Sans"), font("arial", "Serif")), admin());
		QueryTerm arial = new Query("font.font").eq("font.name", "ARIAL").toQueryTerm();
		assertEquals(0, fonts(arial, null, null).length);
		Attribute[] insensitive = { new Attribute("query.option.case-sensitive", "false") };
		assertEquals(2, fonts(arial, null, insensitive).length);
		QueryTerm both = new Query("font.font").eq("font.name", "ARIAL").eq("font.family", "serif").toQueryTerm();
		assertEquals(1, fonts(both, null, insensitive).length);
		assertEquals(0, fonts(new Query("font.other").eq("font.name", "Arial").toQueryTerm(), null, null).length);
	}

	/**
	 * The delete list holds a real font and an unknown guid, so the failure must undo the first
	 * delete made in the same call: one font remains, and the change log holds only the add from
	 * the earlier, committed call.
	 */
	public void testFailingCallLeavesNoWrite() throws Exception {
		Entity ghost = new Entity();
		ghost.setGuid("no-such-guid");
		try {
			entities.addEntities(Arrays.asList(font("Arial", "Sans")), admin());
			entities.deleteEntities(Arrays.asList(fonts(new QueryTerm("font.font"), null, null)[0], ghost), admin());
			fail("deleting an unknown entity must fail");
		} catch (dalveza.esp.db.exception.UnknownEntityException expected) {
		}
		assertEquals("the first delete was rolled back", 1, fonts(new QueryTerm("font.font"), null, null).length);
		Entity[] changes = fonts(new QueryTerm("esp.change"), null, null);
		assertEquals("only the committed add is kept as a change", 1, changes.length);
		assertEquals("add", changes[0].getAttributeValueString("esp.change.type"));
	}

	/**
	 * Each of these must throw InvalidCredentialsException: a wrong password, an unknown user, an
	 * empty name, no keys at all, and a null password. The last call succeeds with the name in
	 * upper case, so user names match without regard to case.
	 */
	public void testPasswordSignInRefusals() throws Exception {
		Credentials[] refused = { creds("administrator", "wrong"), creds("nobody", ""), creds("", ""), new Credentials(),
				creds("administrator", null) };
		for (Credentials c : refused) {
			try {
				entities.queryForCount(c, new QueryTerm("font.font"), null);
				fail("refused: " + c.getValueForKey("credentials.esp.user.name"));
			} catch (InvalidCredentialsException expected) {
			}
		}
		assertEquals(Long.valueOf(0), entities.queryForCount(creds("ADMINISTRATOR", ""), new QueryTerm("font.font"), null));
	}

	/**
	 * The administrator joins a new workgroup, then four sets are added: defaults with no
	 * principal, one for the workgroup, one for the administrator and one for an unrelated
	 * principal. The results fit the user's own set taking precedence over the workgroup's set,
	 * and the workgroup's set over the defaults: read true comes from the group, write false from
	 * the user's own set, and delete false from the defaults, since the someone-else set does not
	 * apply.
	 */
	public void testCascadedPermissionSet() throws Exception {
		// Fetches the stored administrator user for its guid; the workgroup membership and the
		// principal of the own set both need it.
		Entity admin = fonts(new Query("esp.user").eq("esp.user.shortname", "administrator").toQueryTerm(), null, null)[0];
		Entity workgroup = new Entity("esp.workgroup");
		entities.addEntities(Arrays.asList(workgroup), admin());
		Entity member = new Entity();
		member.setGuid(admin.getGuid());
		member.addAttribute(new Attribute(EntityManager.USER_WORKGROUP, workgroup.getGuid()));
		entities.updateEntities(Arrays.asList(member), admin());

		Entity defaults = permissions(null, "perm.read", "false", "perm.write", "false", "perm.delete", "false");
		Entity group = permissions(workgroup.getGuid(), "perm.read", "true", "perm.write", "true");
		Entity own = permissions(admin.getGuid(), "perm.write", "false");
		Entity other = permissions("someone-else", "perm.delete", "true");
		entities.addEntities(Arrays.asList(defaults, group, own, other), admin());

		Entity cascaded = entities.getCascadedPermissionSet("esp.permissionset", admin());
		assertEquals("true", cascaded.getAttributeValueString("perm.read"));
		assertEquals("false", cascaded.getAttributeValueString("perm.write"));
		assertEquals("false", cascaded.getAttributeValueString("perm.delete"));
	}

	/**
	 * Values must come as name/value pairs, so an even count is needed; a null principal builds
	 * the default set.
	 */
	private static Entity permissions(String principal, String... values) {
		Entity e = new Entity("esp.permissionset");
		if (principal != null) {
			e.addAttribute(new Attribute(EntityManager.PERMISSION_SET_PRINCIPAL, principal));
		}
		for (int i = 0; i < values.length; i += 2) {
			e.addAttribute(new Attribute(values[i], values[i + 1]));
		}
		return e;
	}

	/**
	 * prepareToAddAssets stores the entities at once as pending, so aborting B leaves one font.
	 * createAssetsWithData then finishes the prepared A and creates C in one step, writing each
	 * data array to the file found by the entity's guid and clearing the pending marker; after
	 * that, an abort no longer removes A.
	 */
	public void testAssets() throws Exception {
		List<Entity> prepared = new ArrayList<Entity>(entities.prepareToAddAssets(Arrays.asList(font("A", "x"), font("B", "x")), admin()));
		entities.abortAddAssets(Arrays.asList(prepared.get(1)), admin());
		assertEquals(1, fonts(new QueryTerm("font.font"), null, null).length);

		Entity a = prepared.get(0);
		a.setData("font data A".getBytes("UTF-8"));
		Entity c = font("C", "x");
		c.setData("font data C".getBytes("UTF-8"));
		Collection<Entity> created = entities.createAssetsWithData(Arrays.asList(a, c), admin());
		assertEquals(2, created.size());
		for (Entity e : fonts(new QueryTerm("font.font"), null, null)) {
			assertNull(e.getAttributeValueString(EntityManager.ASSET_PENDING));
			String name = e.getAttributeValueString("font.name");
			File file = EntityManager.getAssetFile(e.getGuid());
			assertEquals("font data " + name, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		}
		entities.abortAddAssets(Arrays.asList(a), admin());
		assertEquals("a created asset is no longer pending", 2, fonts(new QueryTerm("font.font"), null, null).length);
	}

	/**
	 * Three controls, two of them on target t1. Moving the second to t2 by its guid drops t1 to
	 * one, deleting the first leaves none on t1, and a null filter returns the two that remain.
	 */
	public void testAccessControls() throws Exception {
		AccessControl[] added = entities.addAccessControls(admin(), new AccessControl[] { new AccessControl("t1", "u1", "read"),
				new AccessControl("t1", "u2", "write"), new AccessControl("t2", "u1", "read") });
		Attribute[] onT1 = { new Attribute(AccessControl.TARGET, "t1") };
		assertEquals(2, entities.getAccessControls(admin(), onT1).length);

		AccessControl changed = new AccessControl("t2", "u2", "write");
		changed.setGuid(added[1].getGuid());
		entities.updateAccessControls(admin(), new AccessControl[] { changed });
		assertEquals(1, entities.getAccessControls(admin(), onT1).length);

		entities.deleteAccessControls(admin(), new String[] { added[0].getGuid() });
		assertEquals(0, entities.getAccessControls(admin(), onT1).length);
		assertEquals(2, entities.getAccessControls(admin(), null).length);
	}

	/**
	 * A fresh datastore holds two domains; filtering by the name font returns only that one, and
	 * its version is read from the esp.domain.version attribute.
	 */
	public void testDomains() throws Exception {
		DomainFacadeIF domains = lookup("DomainFacade");
		assertEquals(2, domains.getDomains(null, admin()).size());
		Collection<?> font = domains.getDomains(new String[] { "font" }, admin());
		assertEquals(1, font.size());
		assertEquals("2.1", ((Entity) font.iterator().next()).getAttributeValueString("esp.domain.version"));
	}
}
