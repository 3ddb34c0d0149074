package coldfusion.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Records the debugging events: errors thrown and the entries tags report. */
public class Debugger {
	private final List<Map<String, Object>> events = new ArrayList<>();

	public synchronized void exception(Throwable t) {
		Map<String, Object> event = new HashMap<>();
		event.put("type", "Exception");
		event.put("exception", t);
		events.add(event);
	}

	/** Records a copy of the entry: the caller may reuse its map. */
	public synchronized void userDefined(Map entry) {
		events.add(new HashMap<String, Object>(entry));
	}

	public synchronized List<Map<String, Object>> getEvents() {
		return new ArrayList<>(events);
	}
}
