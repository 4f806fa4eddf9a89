package pt.bratevex.dif.dem.objects.messages;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The translations of one message, by language.
 */
public class MessageTranslations {

	/**
	 * Keyed by language, in insertion order. MessageList adds to this map directly.
	 */
	private final Map<String, Message> translations = new LinkedHashMap<String, Message>();

	public Map<String, Message> getTranslations() {
		return translations;
	}
}
