package dalveza.esp.db;

import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;

/** Builds a QueryTerm: entities of a definition name, narrowed by attribute values. */
public class Query {
	/** The return-template attribute that stands for every attribute. */
	public static final String ALL_ATTRIBUTES = "*";
	/** Its value when only the first value of each attribute is wanted. */
	public static final String FIRST_VALUES = "first";

	private final QueryTerm term;

	public Query(String defname) {
		term = new QueryTerm(defname);
	}

	/** Narrows the query to entities whose attribute has this value. */
	public Query eq(String attributeName, String value) {
		term.addCondition(new Attribute(attributeName, value));
		return this;
	}

	public QueryTerm toQueryTerm() {
		return term;
	}

	/**
	 * A return template: with every attribute or with none (guid and definition name only), and
	 * with every value of a multi-valued attribute or only its first.
	 */
	public static Entity makeReturnTemplate(boolean allAttributes, boolean allValues) {
		Entity template = new Entity();
		if (allAttributes) {
			template.addAttribute(new Attribute(ALL_ATTRIBUTES, allValues ? "" : FIRST_VALUES));
		}
		return template;
	}
}
