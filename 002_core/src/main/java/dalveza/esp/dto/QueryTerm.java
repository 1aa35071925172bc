package dalveza.esp.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What a query selects: entities of one definition name (all when null) whose attributes hold all
 * the given values.
 */
public class QueryTerm implements Serializable {
	private static final long serialVersionUID = 1L;

	private String defname;
	private List<Attribute> conditions = new ArrayList<Attribute>();

	public QueryTerm(String defname) {
		this.defname = defname;
	}

	public String getDefname() {
		return defname;
	}

	public void addCondition(Attribute condition) {
		conditions.add(condition);
	}

	public List<Attribute> getConditions() {
		return conditions;
	}
}
