/*
 * Collects Change entities per thread through one shared instance: record appends to the calling
 * thread's list, commit stores them with one addEntities call, and rollback discards them.
 */
package dalveza.esp.core.manager;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.dto.Change;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.EspException;

import java.util.ArrayList;
import java.util.List;

/**
 * The changes entity writes make in the calling thread's transaction: commit stores them (in that
 * transaction), rollback drops them.
 */
public class ChangesManager {
	private static final ChangesManager INSTANCE = new ChangesManager();

	/**
	 * Each thread sees only its own list, so concurrent transactions do not mix their changes.
	 */
	private final ThreadLocal<List<Change>> pending = new ThreadLocal<List<Change>>() {
		protected List<Change> initialValue() {
			return new ArrayList<Change>();
		}
	};

	public static ChangesManager getInstance() {
		return INSTANCE;
	}

	public void record(Change change) {
		pending.get().add(change);
	}

	public void commit() throws EspException {
		List<Entity> changes = new ArrayList<Entity>(pending.get());
		// The list is cleared before storing, so a failed store does not leave the changes pending
		// for the next commit.
		pending.get().clear();
		if (!changes.isEmpty()) {
			PersistorFactory.getPersistor().getCrudIF().addEntities(changes, null);
		}
	}

	public void rollback() {
		pending.get().clear();
	}
}
