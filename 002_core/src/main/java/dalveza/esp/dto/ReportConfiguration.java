package dalveza.esp.dto;

import java.io.Serializable;

/** What a report counts: the events of a type (all when null) between two times (milliseconds). */
public class ReportConfiguration implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String eventType;
	private long from;
	private long to = Long.MAX_VALUE;

	public ReportConfiguration(String name, String eventType, long from, long to) {
		this.name = name;
		this.eventType = eventType;
		this.from = from;
		this.to = to;
	}

	public String getName() {
		return name;
	}

	public String getEventType() {
		return eventType;
	}

	public long getFrom() {
		return from;
	}

	public long getTo() {
		return to;
	}
}
