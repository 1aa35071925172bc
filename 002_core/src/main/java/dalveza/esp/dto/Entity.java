package dalveza.esp.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A stored object: its guid, its definition name and its attributes (a name may have several
 * values). An asset also carries the data that is kept in the vault.
 */
public class Entity implements Serializable {
	private static final long serialVersionUID = 1L;

	private String guid;
	private String defname;
	private List<Attribute> attributes = new ArrayList<Attribute>();
	private byte[] data;

	public Entity() {
	}

	public Entity(String defname) {
		this.defname = defname;
	}

	/** An entity of that definition holding a stored entity's guid and attributes. */
	protected Entity(String defname, Entity stored) {
		this(defname);
		guid = stored.guid;
		attributes.addAll(stored.attributes);
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getDefname() {
		return defname;
	}

	public void setDefname(String defname) {
		this.defname = defname;
	}

	public Attribute[] getAttributes() {
		return attributes.toArray(new Attribute[attributes.size()]);
	}

	public void addAttribute(Attribute attribute) {
		attributes.add(attribute);
	}

	/** Removes every value of the named attribute. */
	public void clearAttribute(String name) {
		for (Iterator<Attribute> i = attributes.iterator(); i.hasNext();) {
			if (i.next().getName().equals(name)) {
				i.remove();
			}
		}
	}

	/** Replaces the values of the named attribute with one value. */
	public void setAttribute(String name, String value) {
		clearAttribute(name);
		addAttribute(new Attribute(name, value));
	}

	/** The first value of the named attribute, or null. */
	public String getAttributeValueString(String name) {
		for (Attribute a : attributes) {
			if (a.getName().equals(name)) {
				return a.getValue();
			}
		}
		return null;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public String toString() {
		return defname + "[" + guid + "]" + attributes;
	}
}
