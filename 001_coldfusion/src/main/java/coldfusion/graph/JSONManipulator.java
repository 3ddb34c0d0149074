package coldfusion.graph;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import coldfusion.util.RuntimeWrapper;

/** Reads style JSON into mutable maps and ArrayLists whose keys keep their case. */
public class JSONManipulator {
	private static final ObjectMapper mapper = new ObjectMapper();

	public static Object deserializeJSON(Object json) {
		if (json instanceof Map)
			return json;
		try {
			return mapper.readValue(String.valueOf(json), LinkedHashMap.class);
		} catch (JsonProcessingException e) {
			throw new RuntimeWrapper(e);
		}
	}
}
