package dalveza.esp.core.scheduler;

import dalveza.esp.exception.EspException;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/** Removes stored events past their age. */
public class LogReaperJob implements Job {

	public void execute(JobExecutionContext context) throws JobExecutionException {
		throw new UnsupportedOperationException();
	}

	public static void reapLogs() throws EspException {
		throw new UnsupportedOperationException();
	}
}
