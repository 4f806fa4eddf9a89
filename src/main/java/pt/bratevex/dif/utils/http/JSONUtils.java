package pt.bratevex.dif.utils.http;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.codehaus.jackson.node.TextNode;
import org.owasp.html.PolicyFactory;
import org.owasp.html.Sanitizers;

/**
 * JSON conversions and the sanitization of JSON content. Strings are kept as strings whatever they
 * hold (text such as "null" or "[1,2]" is not reinterpreted), and object keys keep their order.
 */
public class JSONUtils {

	/**
	 * Shared by all threads. It is never reconfigured after it is created.
	 */
	private static final ObjectMapper	mapper				= new ObjectMapper();

	/**
	 * Only formatting and link elements are kept; the sanitizer removes other tags.
	 */
	private static final PolicyFactory	sanitizerPolicy		= Sanitizers.FORMATTING.and(Sanitizers.LINKS);

	/**
	 * @return true when the text is a JSON object or array, with nothing after it
	 */
	public static boolean isJSONContent(String value) {
		if (value == null) {
			return false;
		}
		try {
			JsonParser parser = mapper.getJsonFactory().createJsonParser(value);
			try {
				JsonNode node = mapper.readTree(parser);
				// The final token check rejects trailing content such as "{} {}". A bare string or
				// number is never accepted.
				return node != null && (node.isObject() || node.isArray()) && parser.nextToken() == null;
			} finally {
				parser.close();
			}
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * @return the JSON object's members in their order; nested objects and arrays as maps and
	 *         lists; an empty map for a blank text or "null"
	 * @throws IOException
	 *             when the text is not a JSON object
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> jsonToMap(String json) throws IOException {
		// A blank text gives an empty map without parsing. A parsed "null" also gives an empty
		// map, below.
		if (json == null || json.trim().isEmpty()) {
			return new LinkedHashMap<String, Object>();
		}
		Map<String, Object> result = mapper.readValue(json, LinkedHashMap.class);
		return result == null ? new LinkedHashMap<String, Object>() : result;
	}

	/**
	 * @return the map as a JSON object
	 */
	public static String mapToJson(Map<String, String> map) {
		try {
			return mapper.writeValueAsString(map);
		} catch (IOException e) {
			// Maps of strings always serialize; this only happens on a broken writer.
			throw new IllegalStateException("Could not convert the map to JSON", e);
		}
	}

	/**
	 * Passes every string value of the JSON, in objects and arrays at any depth, through the HTML
	 * sanitizer. Keys are kept as they are.
	 *
	 * @return the sanitized JSON text; a text that is not JSON is sanitized as a whole
	 */
	public static String sanitizeJSONString(String json) {
		if (json == null) {
			return null;
		}
		try {
			JsonNode node = mapper.readTree(json);
			// When no tree is read, the text is sanitized as plain text.
			if (node == null) {
				return sanitizerPolicy.sanitize(json);
			}
			// The tree is written out again, so the input's whitespace and layout are not kept.
			return mapper.writeValueAsString(sanitizeNode(node));
		} catch (IOException e) {
			return sanitizerPolicy.sanitize(json);
		}
	}

	private static JsonNode sanitizeNode(JsonNode node) {
		if (node.isTextual()) {
			return TextNode.valueOf(sanitizerPolicy.sanitize(node.getTextValue()));

		} else if (node.isObject()) {
			ObjectNode object = (ObjectNode) node;
			// Names are copied first so that the object is not changed while its name iterator is
			// in use. Putting an existing key keeps its place.
			List<String> keys = new ArrayList<String>();
			for (Iterator<String> names = object.getFieldNames(); names.hasNext();) {
				keys.add(names.next());
			}
			for (String key : keys) {
				object.put(key, sanitizeNode(object.get(key)));
			}

		} else if (node.isArray()) {
			ArrayNode array = (ArrayNode) node;
			for (int i = 0; i < array.size(); i++) {
				array.set(i, sanitizeNode(array.get(i)));
			}
		}
		// Numbers, booleans and nulls come back unchanged. Objects and arrays are changed in
		// place.
		return node;
	}
}
