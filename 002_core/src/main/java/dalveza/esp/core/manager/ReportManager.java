/*
 * Builds report entities that hold an event type and a time window, counts the matching events,
 * and stores the count together with the time it was made. generateReport writes the configuration
 * into a new entity, then count fills in COUNT and GENERATED before the entity is added.
 * regenerateReport finds the stored reports by name, recounts each one and updates it. count reads
 * the window back from the entity's own attributes, so FROM and TO must hold decimal longs before
 * it runs.
 */
package dalveza.esp.core.manager;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.db.Query;
import dalveza.esp.db.exception.UnknownEntityException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Event;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.dto.ReportConfiguration;
import dalveza.esp.exception.EspException;

import java.util.Collections;

/**
 * Reports over the stored events: a report, stored as an entity of definition {@value #DEFNAME},
 * counts the events of a type between two times.
 */
public class ReportManager {
	public static final String DEFNAME = "esp.report";
	public static final String NAME = "esp.report.name";
	public static final String EVENT_TYPE = "esp.report.event.type";
	public static final String FROM = "esp.report.from";
	public static final String TO = "esp.report.to";
	public static final String COUNT = "esp.report.count";
	public static final String GENERATED = "esp.report.generated";

	/**
	 * Built eagerly at class load; getImplInstance always hands out this single object.
	 */
	private static final ReportManager INSTANCE = new ReportManager();

	public static ReportManager getImplInstance() {
		return INSTANCE;
	}

	/**
	 * The factory is asked on every call, so no persistor reference is cached in this class.
	 */
	private static PersistorIF persistor() {
		return PersistorFactory.getPersistor();
	}

	/** Counts the events the configuration selects and stores the report. */
	public Entity generateReport(Credentials creds, ReportConfiguration config) throws EspException {
		Entity report = new Entity(DEFNAME);
		report.addAttribute(new Attribute(NAME, config.getName()));
		// Without an event type no EVENT_TYPE attribute is stored, and count then takes events of
		// every type.
		if (config.getEventType() != null) {
			report.addAttribute(new Attribute(EVENT_TYPE, config.getEventType()));
		}
		report.addAttribute(new Attribute(FROM, Long.toString(config.getFrom())));
		report.addAttribute(new Attribute(TO, Long.toString(config.getTo())));
		// Must run before addEntities so the stored entity already carries COUNT and GENERATED.
		count(report, creds);
		persistor().getCrudIF().addEntities(Collections.singletonList(report), creds);
		return report;
	}

	/** Counts the events of the stored report of that name again. */
	public static void regenerateReport(Credentials creds, String reportName) throws EspException {
		Entity[] reports = persistor().getQueryIF().queryForEntities(new Query(DEFNAME).eq(NAME, reportName).toQueryTerm(), null, null, creds);
		// No match raises UnknownEntityException; several reports sharing the name are each
		// recounted and updated.
		if (reports.length == 0) {
			throw new UnknownEntityException("No report " + reportName);
		}
		for (Entity report : reports) {
			count(report, creds);
			persistor().getCrudIF().updateEntity(report, false, creds);
		}
	}

	private static void count(Entity report, Credentials creds) throws EspException {
		String type = report.getAttributeValueString(EVENT_TYPE);
		long from = Long.parseLong(report.getAttributeValueString(FROM));
		long to = Long.parseLong(report.getAttributeValueString(TO));
		// A null type selects the whole event definition; otherwise only events whose Event.TYPE
		// equals it.
		QueryTerm events = type == null ? new QueryTerm(Event.DEFNAME) : new Query(Event.DEFNAME).eq(Event.TYPE, type).toQueryTerm();
		int count = 0;
		for (Entity e : persistor().getQueryIF().queryForEntities(events, null, null, creds)) {
			long time = new Event(e).getTime();
			// Both ends are inclusive and the window is applied in memory, after all events of the
			// type are fetched; with from 1000 and to 2000, an event at 2000 counts and one at
			// 2001 does not.
			if (time >= from && time <= to) {
				count++;
			}
		}
		// setAttribute replaces the earlier count on a regenerate instead of adding a second
		// value.
		report.setAttribute(COUNT, Integer.toString(count));
		report.setAttribute(GENERATED, Long.toString(System.currentTimeMillis()));
	}
}
