package dalveza.esp.dto;

import java.io.Serializable;

/** A named value of an entity, a spec or an option. */
public class Attribute implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String value;

	public Attribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public boolean equals(Object o) {
		if (!(o instanceof Attribute)) {
			return false;
		}
		Attribute a = (Attribute) o;
		return name.equals(a.name) && (value == null ? a.value == null : value.equals(a.value));
	}

	public int hashCode() {
		return name.hashCode();
	}

	public String toString() {
		return name + "=" + value;
	}

	/** The value of the first attribute of that name, or null. */
	public static String find(Attribute[] attributes, String name) {
		if (attributes != null) {
			for (Attribute a : attributes) {
				if (a.getName().equals(name)) {
					return a.getValue();
				}
			}
		}
		return null;
	}
}
