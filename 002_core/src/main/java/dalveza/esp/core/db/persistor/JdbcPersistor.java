/*
 * Stores entities and stored credentials in three JDBC tables, and one object serves every
 * persistor sub-interface. beginTransaction opens one connection per thread and counts nesting in
 * a per-thread depth, so nested begin and end pairs share that connection; only the outermost end
 * commits or rolls back, and then closes it. Every read and write gets its connection from
 * getConnection, so it must run between begin and end. The schema is checked once per instance on
 * the first begin, using a connection of its own. Reads fetch entity rows and then attribute rows
 * in chunks of guids. Queries select guids with one EXISTS clause per condition. Adds, updates and
 * deletes record a Change unless the entity is itself a Change.
 */
package dalveza.esp.core.db.persistor;

import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.core.manager.ChangesManager;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.DatabaseConfiguration;
import dalveza.esp.db.Query;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.exception.UnknownEntityException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.Change;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InvalidCredentialsException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.security.auth.login.LoginException;

/**
 * The persistor over JDBC. Every stored object is an entity (guid, defname) with attribute rows
 * (guid, name, value); stored credentials have a table of their own. The schema is created, with
 * the datastore's first contents, on an empty database.
 */
public class JdbcPersistor implements PersistorIF, TransactionIF, SessionIF, CrudIF, QueryIF, CommonQueriesIF, UtilsIF {

	/**
	 * seq orders an entity's attribute rows in insertion order. esp_attribute has no foreign key
	 * to esp_entity, which is why removeOrphans is needed.
	 */
	static final String[] SCHEMA = {
			"CREATE TABLE esp_entity (guid VARCHAR(64) NOT NULL PRIMARY KEY, defname VARCHAR(255) NOT NULL)",
			"CREATE TABLE esp_attribute (guid VARCHAR(64) NOT NULL, seq INTEGER NOT NULL, name VARCHAR(255) NOT NULL, value VARCHAR(4000))",
			"CREATE INDEX esp_attribute_guid ON esp_attribute (guid)",
			"CREATE INDEX esp_attribute_name ON esp_attribute (name)",
			"CREATE TABLE esp_credential (identity VARCHAR(255) NOT NULL PRIMARY KEY, credential VARCHAR(255))" };

	/** The tables, in the order their rows are backed up and restored. */
	public static final String[] TABLES = { "esp_entity", "esp_attribute", "esp_credential" };

	/**
	 * The largest number of guids bound into one IN list. For example, 1200 guids are read in
	 * three chunks of 500, 500 and 200.
	 */
	private static final int CHUNK = 500;

	private final DatabaseConfiguration configuration;
	/**
	 * The open connection of each thread, set by the outermost begin and removed by the outermost
	 * end.
	 */
	private final ThreadLocal<Connection> connection = new ThreadLocal<Connection>();
	/**
	 * How many begins on this thread are not yet ended.
	 */
	private final ThreadLocal<Integer> depth = new ThreadLocal<Integer>();
	private boolean schemaChecked;

	public JdbcPersistor(DatabaseConfiguration configuration) {
		this.configuration = configuration;
	}

	public TransactionIF getTransactionIF() {
		return this;
	}

	public SessionIF getSessionIF() {
		return this;
	}

	public CrudIF getCrudIF() {
		return this;
	}

	public QueryIF getQueryIF() {
		return this;
	}

	public CommonQueriesIF getCommonQueriesIF() {
		return this;
	}

	public UtilsIF getUtilsIF() {
		return this;
	}

	// ----- transactions

	public void beginTransaction() throws PersistenceException {
		// Only the outermost begin on a thread checks the schema and connects; a nested begin only
		// raises the depth. ChangesManager's rollback is called at the start of every outermost
		// transaction, before this transaction records anything.
		Integer d = depth.get();
		if (d == null || d == 0) {
			try {
				ensureSchema();
				Connection c = configuration.connect();
				c.setAutoCommit(false);
				connection.set(c);
			} catch (SQLException e) {
				// When connecting fails, the depth is left unset, so the thread stays outside any
				// transaction.
				throw new PersistenceException("Cannot connect to the database " + configuration + ": " + e.getMessage(), e);
			}
			ChangesManager.getInstance().rollback();
			d = 0;
		}
		depth.set(d + 1);
	}

	public void commitTransaction() throws PersistenceException {
		end(true);
	}

	public void rollbackTransaction() throws PersistenceException {
		end(false);
	}

	private void end(boolean commit) throws PersistenceException {
		Integer d = depth.get();
		// An end without a matching begin is ignored.
		if (d == null || d == 0) {
			return;
		}
		depth.set(d - 1);
		// The outermost end is the one that decides. For example, begin, begin, commit, commit
		// moves the depth 1, 2, 1, 0, and only the last commit reaches the database. An inner
		// rollback only lowers the depth. The connection is taken off the thread before commit, so
		// even when commit throws, the thread is free and the connection is closed in finally.
		if (d == 1) {
			Connection c = connection.get();
			connection.remove();
			try {
				if (commit) {
					c.commit();
				} else {
					c.rollback();
				}
			} catch (SQLException e) {
				throw new PersistenceException("Cannot end the transaction: " + e.getMessage(), e);
			} finally {
				close(c);
			}
		}
	}

	public void flushCurrentSession() {
		// Writes go to the database as they are made: nothing is pending.
	}

	/** The calling thread's connection; fails outside a transaction. */
	public Connection getConnection() throws PersistenceException {
		Connection c = connection.get();
		if (c == null) {
			throw new PersistenceException("No transaction is open.");
		}
		return c;
	}

	private static void close(Connection c) {
		try {
			c.close();
		} catch (SQLException e) {
			CoreServiceLog.debug("Closing a connection failed", e);
		}
	}

	// ----- schema

	private synchronized void ensureSchema() throws SQLException {
		// Once a check has succeeded, later begins skip it. The method is synchronized, so threads
		// that begin together check only once.
		if (schemaChecked) {
			return;
		}
		Connection c = configuration.connect();
		try {
			if (!hasSchema(c)) {
				createSchema(c);
			}
			schemaChecked = true;
		} finally {
			close(c);
		}
	}

	public static boolean hasSchema(Connection c) throws SQLException {
		// Both the lower-case and the upper-case name are looked up, because the metadata name
		// pattern is matched as given and databases differ in how they store unquoted table names.
		for (String name : new String[] { "esp_entity", "ESP_ENTITY" }) {
			ResultSet rs = c.getMetaData().getTables(null, null, name, null);
			try {
				if (rs.next()) {
					return true;
				}
			} finally {
				rs.close();
			}
		}
		return false;
	}

	/** Creates the tables, empty. */
	public static void createTables(Connection c) throws SQLException {
		Statement s = c.createStatement();
		try {
			for (String sql : SCHEMA) {
				s.executeUpdate(sql);
			}
		} finally {
			s.close();
		}
	}

	/** Creates the tables and the datastore's first contents (see SchemaContents). */
	public static void createSchema(Connection c) throws SQLException {
		// The tables and the first contents are written under one commit, and autocommit is
		// switched back on afterwards.
		c.setAutoCommit(false);
		createTables(c);
		for (Entity e : SchemaContents.entities()) {
			insert(c, e);
		}
		for (AuthenticationIdentity ai : SchemaContents.identities()) {
			PreparedStatement p = c.prepareStatement("INSERT INTO esp_credential (identity, credential) VALUES (?, ?)");
			try {
				p.setString(1, ai.getIdentity());
				p.setString(2, ai.getCredential());
				p.executeUpdate();
			} finally {
				p.close();
			}
		}
		c.commit();
		c.setAutoCommit(true);
		CoreServiceLog.info("Created the datastore schema.");
	}

	/** Drops the tables. */
	public static void dropSchema(Connection c) throws SQLException {
		Statement s = c.createStatement();
		try {
			// Drops the tables in TABLES order and stops at the first DROP that fails.
			for (String table : TABLES) {
				s.executeUpdate("DROP TABLE " + table);
			}
		} finally {
			s.close();
		}
	}

	// ----- entities

	private static void insert(Connection c, Entity e) throws SQLException {
		// The guid is assigned on the entity itself, so addEntities hands the caller back the same
		// objects carrying their new guids.
		if (e.getGuid() == null) {
			e.setGuid(UUID.randomUUID().toString());
		}
		PreparedStatement p = c.prepareStatement("INSERT INTO esp_entity (guid, defname) VALUES (?, ?)");
		try {
			p.setString(1, e.getGuid());
			p.setString(2, e.getDefname());
			p.executeUpdate();
		} finally {
			p.close();
		}
		// For a new guid, nextSeq gives 1, so the first attribute gets seq 1.
		insertAttributes(c, e.getGuid(), e.getAttributes(), nextSeq(c, e.getGuid()));
	}

	private static void insertAttributes(Connection c, String guid, Attribute[] attributes, int seq) throws SQLException {
		PreparedStatement p = c.prepareStatement("INSERT INTO esp_attribute (guid, seq, name, value) VALUES (?, ?, ?, ?)");
		try {
			for (Attribute a : attributes) {
				p.setString(1, guid);
				// seq counts up once per attribute. Starting at 4 with three attributes, the rows
				// get 4, 5 and 6.
				p.setInt(2, seq++);
				p.setString(3, a.getName());
				p.setString(4, a.getValue());
				p.addBatch();
			}
			p.executeBatch();
		} finally {
			p.close();
		}
	}

	private static int nextSeq(Connection c, String guid) throws SQLException {
		PreparedStatement p = c.prepareStatement("SELECT MAX(seq) FROM esp_attribute WHERE guid = ?");
		try {
			p.setString(1, guid);
			ResultSet rs = p.executeQuery();
			rs.next();
			// MAX over no rows is NULL, which getInt reads as 0, so the result is 1.
			return rs.getInt(1) + 1;
		} finally {
			p.close();
		}
	}

	/**
	 * Binds the values as strings in order and returns the number of rows changed.
	 */
	private static int update(Connection c, String sql, String... values) throws SQLException {
		PreparedStatement p = c.prepareStatement(sql);
		try {
			for (int i = 0; i < values.length; i++) {
				p.setString(i + 1, values[i]);
			}
			return p.executeUpdate();
		} finally {
			p.close();
		}
	}

	private static void record(Entity e, String type) {
		// Change entities are not recorded, so storing a Change never records another Change.
		if (!Change.DEFNAME.equals(e.getDefname())) {
			ChangesManager.getInstance().record(new Change(e.getGuid(), e.getDefname(), type, System.currentTimeMillis()));
		}
	}

	public Collection<Entity> addEntities(Collection<Entity> entities, Credentials creds) throws PersistenceException {
		try {
			for (Entity e : entities) {
				// The first failing insert ends the loop. Earlier inserts stay in the open
				// transaction until it is committed or rolled back.
				insert(getConnection(), e);
				record(e, Change.ADD);
			}
			return entities;
		} catch (SQLException e) {
			throw failure("add entities", e);
		}
	}

	public void updateEntity(Entity entity, boolean replaceAll, Credentials creds) throws PersistenceException {
		Connection c = getConnection();
		try {
			// The stored entity is read to prove it exists and to supply its defname, which
			// replaces whatever defname the caller's entity carried.
			Entity stored = readEntity(entity.getGuid(), null, creds);
			if (stored == null) {
				throw new UnknownEntityException("No entity " + entity.getGuid());
			}
			if (replaceAll) {
				update(c, "DELETE FROM esp_attribute WHERE guid = ?", entity.getGuid());
			} else {
				// Each named attribute loses all its stored values, and the given values are
				// appended after the highest seq. For example, stored a=1 (seq 1) and b=2 (seq 2),
				// updated with a=3, becomes b=2 then a=3 (seq 3).
				for (String name : names(entity.getAttributes())) {
					update(c, "DELETE FROM esp_attribute WHERE guid = ? AND name = ?", entity.getGuid(), name);
				}
			}
			insertAttributes(c, entity.getGuid(), entity.getAttributes(), nextSeq(c, entity.getGuid()));
			entity.setDefname(stored.getDefname());
			record(entity, Change.UPDATE);
		} catch (SQLException e) {
			throw failure("update entity " + entity.getGuid(), e);
		}
	}

	private static Set<String> names(Attribute[] attributes) {
		Set<String> names = new HashSet<String>();
		for (Attribute a : attributes) {
			names.add(a.getName());
		}
		return names;
	}

	public void deleteEntity(String guid, Credentials creds) throws PersistenceException {
		Connection c = getConnection();
		try {
			// The stored entity is read first so that the Change can carry its defname after the
			// rows are gone.
			Entity stored = readEntity(guid, Query.makeReturnTemplate(false, false), creds);
			if (stored == null) {
				throw new UnknownEntityException("No entity " + guid);
			}
			// The attribute rows are removed before the entity row.
			update(c, "DELETE FROM esp_attribute WHERE guid = ?", guid);
			update(c, "DELETE FROM esp_entity WHERE guid = ?", guid);
			record(stored, Change.DELETE);
		} catch (SQLException e) {
			throw failure("delete entity " + guid, e);
		}
	}

	public Attribute[] deleteAttributes(Entity entity, Credentials creds) throws PersistenceException {
		// Read with every attribute, so that the removed attributes can be returned as they were
		// stored.
		Entity stored = readEntity(entity.getGuid(), null, creds);
		if (stored == null) {
			throw new UnknownEntityException("No entity " + entity.getGuid());
		}
		List<Attribute> deleted = new ArrayList<Attribute>();
		try {
			for (Attribute a : entity.getAttributes()) {
				// A null or empty value stands for every value of that name. For example, color=""
				// removes every color row, while color="red" removes only the red one.
				boolean anyValue = a.getValue() == null || a.getValue().length() == 0;
				for (Attribute s : stored.getAttributes()) {
					if (s.getName().equals(a.getName()) && (anyValue || a.getValue().equals(s.getValue()))) {
						deleted.add(s);
					}
				}
				if (anyValue) {
					update(getConnection(), "DELETE FROM esp_attribute WHERE guid = ? AND name = ?", entity.getGuid(), a.getName());
				} else {
					update(getConnection(), "DELETE FROM esp_attribute WHERE guid = ? AND name = ? AND value = ?", entity.getGuid(),
							a.getName(), a.getValue());
				}
			}
		} catch (SQLException e) {
			throw failure("delete attributes of " + entity.getGuid(), e);
		}
		// The change is recorded only after every delete has succeeded. An unknown entity throws
		// before any row is touched.
		record(stored, Change.UPDATE);
		return deleted.toArray(new Attribute[deleted.size()]);
	}

	public Entity readEntity(String guid, Entity template, Credentials creds) throws PersistenceException {
		List<Entity> found = read(Collections.singletonList(guid), template);
		return found.isEmpty() ? null : found.get(0);
	}

	/** The entities with these guids, in their order, their attributes as the template selects. */
	private List<Entity> read(List<String> guids, Entity template) throws PersistenceException {
		// Every requested guid is entered first with null, which keeps the requested order. Guids
		// that are not found stay null and are dropped at the end, and a repeated guid keeps its
		// first position.
		Map<String, Entity> entities = new LinkedHashMap<String, Entity>();
		for (String guid : guids) {
			entities.put(guid, null);
		}
		try {
			Connection c = getConnection();
			for (int from = 0; from < guids.size(); from += CHUNK) {
				List<String> chunk = guids.subList(from, Math.min(guids.size(), from + CHUNK));
				String in = placeholders(chunk.size());
				PreparedStatement p = c.prepareStatement("SELECT guid, defname FROM esp_entity WHERE guid IN (" + in + ")");
				try {
					set(p, chunk);
					ResultSet rs = p.executeQuery();
					while (rs.next()) {
						Entity e = new Entity(rs.getString(2));
						e.setGuid(rs.getString(1));
						entities.put(e.getGuid(), e);
					}
				} finally {
					p.close();
				}
				// Rows are ordered by guid and then seq, so each entity's values come back in
				// insertion order.
				p = c.prepareStatement("SELECT guid, name, value FROM esp_attribute WHERE guid IN (" + in + ") ORDER BY guid, seq");
				try {
					set(p, chunk);
					ResultSet rs = p.executeQuery();
					while (rs.next()) {
						Entity e = entities.get(rs.getString(1));
						// Rows whose guid matched no entity row are skipped, and the template
						// filters each remaining row by name.
						if (e != null && selects(template, e, rs.getString(2))) {
							e.addAttribute(new Attribute(rs.getString(2), rs.getString(3)));
						}
					}
				} finally {
					p.close();
				}
			}
		} catch (SQLException e) {
			throw failure("read entities", e);
		}
		List<Entity> result = new ArrayList<Entity>();
		for (Entity e : entities.values()) {
			if (e != null) {
				result.add(e);
			}
		}
		return result;
	}

	/** Whether the return template keeps this attribute of the entity. */
	private static boolean selects(Entity template, Entity e, String name) {
		// A null template keeps every row. With ALL_ATTRIBUTES set, any value other than
		// FIRST_VALUES keeps every row, while FIRST_VALUES keeps a row only while the entity being
		// built has no value for that name yet; so tags=a (seq 1) and tags=b (seq 2) yield tags=a.
		// Otherwise only the names present in the template are kept.
		if (template == null) {
			return true;
		}
		String all = template.getAttributeValueString(Query.ALL_ATTRIBUTES);
		if (all != null) {
			return !Query.FIRST_VALUES.equals(all) || e.getAttributeValueString(name) == null;
		}
		return template.getAttributeValueString(name) != null;
	}

	/**
	 * For example, 3 gives "?, ?, ?".
	 */
	private static String placeholders(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(i == 0 ? "?" : ", ?");
		}
		return sb.toString();
	}

	private static void set(PreparedStatement p, List<String> values) throws SQLException {
		for (int i = 0; i < values.size(); i++) {
			p.setString(i + 1, values.get(i));
		}
	}

	// ----- queries

	private List<String> findGuids(QueryTerm qt, Attribute[] options) throws PersistenceException {
		// Matching is case-sensitive unless the option is "false", in any case. A missing option
		// leaves it case-sensitive.
		boolean caseSensitive = !"false".equalsIgnoreCase(Attribute.find(options, OPTION_CASE_SENSITIVE));
		// 1 = 1 lets every later filter be appended as " AND ...".
		StringBuilder sql = new StringBuilder("SELECT e.guid FROM esp_entity e WHERE 1 = 1");
		List<String> values = new ArrayList<String>();
		if (qt.getDefname() != null) {
			sql.append(" AND e.defname = ?");
			values.add(qt.getDefname());
		}
		// Each condition is an EXISTS of its own, so an entity must have a matching row for every
		// condition, possibly in different rows. Values are bound in the order defname, then a
		// name and value per condition.
		for (Attribute condition : qt.getConditions()) {
			sql.append(" AND EXISTS (SELECT 1 FROM esp_attribute a WHERE a.guid = e.guid AND a.name = ? AND ");
			sql.append(caseSensitive ? "a.value = ?)" : "LOWER(a.value) = LOWER(?))");
			values.add(condition.getName());
			values.add(condition.getValue());
		}
		// Results come back sorted by guid, and read keeps that order for queryForEntities.
		sql.append(" ORDER BY e.guid");
		List<String> guids = new ArrayList<String>();
		try {
			PreparedStatement p = getConnection().prepareStatement(sql.toString());
			try {
				set(p, values);
				ResultSet rs = p.executeQuery();
				while (rs.next()) {
					guids.add(rs.getString(1));
				}
			} finally {
				p.close();
			}
		} catch (SQLException e) {
			throw failure("query", e);
		}
		return guids;
	}

	public Entity[] queryForEntities(QueryTerm qt, Entity returnTemplate, Attribute[] options, Credentials creds) throws PersistenceException {
		List<Entity> found = read(findGuids(qt, options), returnTemplate);
		return found.toArray(new Entity[found.size()]);
	}

	public String[] queryForGuids(QueryTerm qt, Attribute[] options, Credentials creds) throws PersistenceException {
		List<String> guids = findGuids(qt, options);
		return guids.toArray(new String[guids.size()]);
	}

	public long queryForCount(QueryTerm qt, Attribute[] options, Credentials creds) throws PersistenceException {
		// The count is the number of guids fetched, not a COUNT in SQL.
		return findGuids(qt, options).size();
	}

	// ----- common queries

	public String getCredentialForIdentity(String identity, boolean caseSensitive) throws LoginException, PersistenceException {
		// The case-insensitive form lowers both sides. If several identities differ only in case,
		// the first row returned is used.
		String sql = caseSensitive ? "SELECT credential FROM esp_credential WHERE identity = ?"
				: "SELECT credential FROM esp_credential WHERE LOWER(identity) = LOWER(?)";
		try {
			PreparedStatement p = getConnection().prepareStatement(sql);
			try {
				p.setString(1, identity);
				ResultSet rs = p.executeQuery();
				if (!rs.next()) {
					throw new LoginException("No credential for " + identity);
				}
				// A NULL credential is returned as an empty string, never as null.
				return rs.getString(1) == null ? "" : rs.getString(1);
			} finally {
				p.close();
			}
		} catch (SQLException e) {
			throw failure("read the credential of " + identity, e);
		}
	}

	public Entity getUniqueEntityWithUniqueAttribute(String defname, String attributeName, String value, Entity returnTemplate,
			Attribute[] options, Credentials creds) throws UnknownEntityException, PersistenceException {
		// Builds one equality condition on the attribute, and options still pass through case
		// sensitivity.
		Entity[] found = queryForEntities(new Query(defname).eq(attributeName, value).toQueryTerm(), returnTemplate, options, creds);
		if (found.length == 0) {
			throw new UnknownEntityException("No " + defname + " with " + attributeName + " " + value);
		} else if (found.length > 1) {
			throw new PersistenceException(found.length + " entities " + defname + " with " + attributeName + " " + value);
		}
		return found[0];
	}

	public Set<LoginSession> getLoginSessionsForMachine(String machineID, String clientType, Credentials creds) throws PersistenceException {
		Query query = new Query(LoginSession.DEFNAME).eq(LoginSession.MACHINE_UUID, machineID);
		// A null clientType adds no condition, so sessions of every client type match.
		if (clientType != null) {
			query.eq(LoginSession.CLIENT_TYPE, clientType);
		}
		return loginSessions(queryForEntities(query.toQueryTerm(), null, null, creds));
	}

	public Set<LoginSession> getLoginSessionsForGuids(Set<String> guids, Credentials creds) throws PersistenceException {
		List<Entity> found = new ArrayList<Entity>();
		// Read directly by guid, then filtered by defname, so guids of other kinds of entity and
		// unknown guids are dropped.
		for (Entity e : read(new ArrayList<String>(guids), null)) {
			if (LoginSession.DEFNAME.equals(e.getDefname())) {
				found.add(e);
			}
		}
		return loginSessions(found.toArray(new Entity[found.size()]));
	}

	private static Set<LoginSession> loginSessions(Entity[] entities) {
		// A HashSet: sessions that LoginSession's equals judges alike collapse into one.
		Set<LoginSession> sessions = new HashSet<LoginSession>();
		for (Entity e : entities) {
			sessions.add(new LoginSession(e));
		}
		return sessions;
	}

	public Collection<IdentityServiceDescription> readAllIdentityServiceDescriptions(Credentials creds) throws PersistenceException {
		List<IdentityServiceDescription> services = new ArrayList<IdentityServiceDescription>();
		for (Entity e : queryForEntities(new QueryTerm(IdentityServiceDescription.DEFNAME), null, null, creds)) {
			services.add(new IdentityServiceDescription(e));
		}
		return services;
	}

	// ----- stored credentials

	public void addAuthenticationIdentity(AuthenticationIdentity ai, Credentials creds) throws PersistenceException {
		try {
			update(getConnection(), "INSERT INTO esp_credential (identity, credential) VALUES (?, ?)", ai.getIdentity(), ai.getCredential());
		} catch (SQLException e) {
			throw failure("add the identity " + ai.getIdentity(), e);
		}
	}

	public void updateAuthenticationIdentity(String identity, AuthenticationIdentity ai, Credentials creds) throws PersistenceException {
		try {
			// The UPDATE can also rename, since it sets identity from ai. When no row matches it,
			// the identity is inserted instead. Renaming onto an identity that already exists
			// breaks the primary key and fails.
			if (update(getConnection(), "UPDATE esp_credential SET identity = ?, credential = ? WHERE identity = ?", ai.getIdentity(),
					ai.getCredential(), identity) == 0) {
				addAuthenticationIdentity(ai, creds);
			}
		} catch (SQLException e) {
			throw failure("update the identity " + identity, e);
		}
	}

	public void deleteAuthenticationIdentity(String identity, Credentials creds) throws PersistenceException {
		try {
			update(getConnection(), "DELETE FROM esp_credential WHERE identity = ?", identity);
		} catch (SQLException e) {
			throw failure("delete the identity " + identity, e);
		}
	}

	public AuthenticationIdentity[] getAuthenticationIdentities(Credentials creds) throws PersistenceException {
		List<AuthenticationIdentity> identities = new ArrayList<AuthenticationIdentity>();
		try {
			PreparedStatement p = getConnection().prepareStatement("SELECT identity, credential FROM esp_credential ORDER BY identity");
			try {
				ResultSet rs = p.executeQuery();
				while (rs.next()) {
					identities.add(new AuthenticationIdentity(rs.getString(1), rs.getString(2)));
				}
			} finally {
				p.close();
			}
		} catch (SQLException e) {
			throw failure("read the identities", e);
		}
		return identities.toArray(new AuthenticationIdentity[identities.size()]);
	}

	// ----- utils

	public void verifyCredentialsAndLoginID(Credentials creds) throws EspException {
		String loginID = creds == null ? null : creds.getValueForKey("credentials.esp.loginID");
		// The loginID held in the credentials must be the guid of a stored LoginSession; a missing
		// key or unknown guid throws InvalidCredentialsException.
		if (loginID == null || getLoginSessionsForGuids(Collections.singleton(loginID), creds).isEmpty()) {
			throw new InvalidCredentialsException("No login session " + loginID);
		}
	}

	public void removeOrphans() throws PersistenceException {
		try {
			// Removes attribute rows whose entity row no longer exists.
			update(getConnection(), "DELETE FROM esp_attribute WHERE guid NOT IN (SELECT guid FROM esp_entity)");
		} catch (SQLException e) {
			throw failure("remove orphaned attributes", e);
		}
	}

	/**
	 * Wraps the SQL error as a PersistenceException whose message starts with what was being done,
	 * keeping the SQL error as its cause.
	 */
	private static PersistenceException failure(String what, SQLException e) {
		return new PersistenceException("Cannot " + what + ": " + e.getMessage(), e);
	}
}
