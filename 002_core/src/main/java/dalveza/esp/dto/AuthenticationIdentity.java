/*
 * A serializable holder pairing a user name with its stored credential; the no-argument
 * constructor and setters let it be filled field by field, with unset fields left null.
 */
package dalveza.esp.dto;

import java.io.Serializable;

/** A user name and its stored credential (the password hash). */
public class AuthenticationIdentity implements Serializable {
	private static final long serialVersionUID = 1L;

	private String identity;
	private String credential;

	public AuthenticationIdentity() {
	}

	/**
	 * Takes the credential as given; nothing here hashes or checks it.
	 */
	public AuthenticationIdentity(String identity, String credential) {
		this.identity = identity;
		this.credential = credential;
	}

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public String getCredential() {
		return credential;
	}

	public void setCredential(String credential) {
		this.credential = credential;
	}
}
