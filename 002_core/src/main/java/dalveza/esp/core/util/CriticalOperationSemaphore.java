package dalveza.esp.core.util;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Keeps datastore operations apart from everything else: facade methods take the shared side, a
 * datastore operation the exclusive side, so facade methods wait while one runs.
 */
public class CriticalOperationSemaphore {
	private static final CriticalOperationSemaphore INSTANCE = new CriticalOperationSemaphore();

	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	public static CriticalOperationSemaphore getInstance() {
		return INSTANCE;
	}

	public void enter() {
		lock.readLock().lock();
	}

	public void leave() {
		lock.readLock().unlock();
	}

	public void enterExclusive() {
		lock.writeLock().lock();
	}

	public void leaveExclusive() {
		lock.writeLock().unlock();
	}
}
