package dalveza.esp.core.identity;

import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Entity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/** A connection to a directory service, through the JDK's JNDI LDAP provider. */
public class IdentityServiceConnection {
	/** The definition name of the directory entries a search returns; their guid is their DN. */
	public static final String ENTRY_DEFNAME = "esp.ldap.entry";

	private final IdentityServiceDescription service;

	public IdentityServiceConnection(IdentityServiceDescription service) {
		this.service = service;
	}

	/** Binds as that DN with that password; a NamingException when the directory refuses. */
	public InitialDirContext bind(String dn, String password) throws NamingException {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, service.getUrl());
		env.put("com.sun.jndi.ldap.connect.timeout", "5000");
		if (dn != null) {
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, dn);
			env.put(Context.SECURITY_CREDENTIALS, password);
		}
		return new InitialDirContext(env);
	}

	/**
	 * The entries below the service's base DN that the filter selects, with the attributes named
	 * (all when null).
	 */
	public Entity[] search(String filter, String[] attributes) throws NamingException {
		InitialDirContext context = bind(service.getAttributeValueString(IdentityServiceDescription.BIND_DN),
				service.getAttributeValueString(IdentityServiceDescription.BIND_PASSWORD));
		try {
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			controls.setReturningAttributes(attributes);
			List<Entity> entries = new ArrayList<Entity>();
			NamingEnumeration<SearchResult> results = context.search(service.getBaseDN(), filter, controls);
			while (results.hasMore()) {
				SearchResult result = results.next();
				Entity entry = new Entity(ENTRY_DEFNAME);
				entry.setGuid(result.getNameInNamespace());
				Attributes found = result.getAttributes();
				for (NamingEnumeration<? extends javax.naming.directory.Attribute> all = found.getAll(); all.hasMore();) {
					javax.naming.directory.Attribute a = all.next();
					for (int i = 0; i < a.size(); i++) {
						entry.addAttribute(new Attribute(a.getID(), String.valueOf(a.get(i))));
					}
				}
				entries.add(entry);
			}
			return entries.toArray(new Entity[entries.size()]);
		} finally {
			context.close();
		}
	}
}
