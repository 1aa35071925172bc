/*
 * Builds the starting contents of a new datastore as fresh lists: a domain entity for each
 * DomainManager.DOMAINS entry plus the administrator user entity, and that user's login identity.
 * The shared ADMINISTRATOR constant is both the user's short name and the identity's name, which
 * ties the two together.
 */
package dalveza.esp.core.db.persistor;

import dalveza.esp.core.manager.DomainManager;
import dalveza.esp.core.manager.SystemManager;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.Entity;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** What a new datastore holds: its domains and the user administrator, with an empty password. */
public class SchemaContents {
	public static final String ADMINISTRATOR = "administrator";

	/**
	 * Domain entities come first in the list and the user entity last.
	 */
	static List<Entity> entities() {
		List<Entity> entities = new ArrayList<Entity>();
		for (Map.Entry<String, String> domain : DomainManager.DOMAINS.entrySet()) {
			Entity e = new Entity(DomainManager.DEFNAME);
			e.addAttribute(new Attribute(DomainManager.NAME, domain.getKey()));
			e.addAttribute(new Attribute(DomainManager.VERSION, domain.getValue()));
			entities.add(e);
		}
		Entity admin = new Entity(SystemManager.USER_DEFNAME);
		admin.addAttribute(new Attribute(SystemManager.USER_SHORTNAME, ADMINISTRATOR));
		admin.addAttribute(new Attribute(SystemManager.USER_LONGNAME, "Administrator"));
		entities.add(admin);
		return entities;
	}

	static List<AuthenticationIdentity> identities() {
		List<AuthenticationIdentity> identities = new ArrayList<AuthenticationIdentity>();
		identities.add(new AuthenticationIdentity(ADMINISTRATOR, passwordHash("")));
		return identities;
	}

	/** The stored form of a password: the lower-case hex MD5 of its UTF-8 bytes. */
	public static String passwordHash(String password) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"));
			// BigInteger(1, …) reads the 16 digest bytes as a positive number, so no minus sign
			// appears, and %032x puts back the leading zeros it drops: a digest starting with byte
			// 00 would otherwise print only 30 digits.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
