package dalveza.esp.core.scheduler;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.ejb.AdminFacadeIF;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Event;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.exception.EspException;

import javax.naming.InitialContext;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/** The Quartz job that removes stored events past their age, through AdminFacade's reapLogs. */
public class LogReaperJob implements Job {
	/** How long events are kept: 90 days. */
	public static final long MAX_EVENT_AGE = 90L * 24 * 60 * 60 * 1000;

	public void execute(JobExecutionContext context) throws JobExecutionException {
		try {
			((AdminFacadeIF) new InitialContext().lookup("AdminFacade")).reapLogs();
		} catch (Exception e) {
			throw new JobExecutionException(e);
		}
	}

	/** Removes the events older than {@link #MAX_EVENT_AGE}; runs in the caller's transaction. */
	public static void reapLogs() throws EspException {
		long oldest = System.currentTimeMillis() - MAX_EVENT_AGE;
		for (Entity e : PersistorFactory.getPersistor().getQueryIF().queryForEntities(new QueryTerm(Event.DEFNAME), null, null, null)) {
			if (new Event(e).getTime() < oldest) {
				PersistorFactory.getPersistor().getCrudIF().deleteEntity(e.getGuid(), null);
			}
		}
	}
}
