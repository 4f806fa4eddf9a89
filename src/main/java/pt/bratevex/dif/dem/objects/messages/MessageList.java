package pt.bratevex.dif.dem.objects.messages;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The messages of an entity or list, in every language.
 */
public class MessageList {

	private final String defaultLanguage;
	/**
	 * Keeps message IDs in the order each was first added.
	 */
	private final Map<String, MessageTranslations> messages = new LinkedHashMap<String, MessageTranslations>();

	public MessageList(String defaultLanguage) {
		this.defaultLanguage = defaultLanguage;
	}

	public void addMessage(Message message) {
		MessageTranslations translations = messages.get(message.getMessageID());
		if (translations == null) {
			translations = new MessageTranslations();
			messages.put(message.getMessageID(), translations);
		}
		// A later message with the same ID and language replaces the earlier one.
		translations.getTranslations().put(message.getLanguage(), message);
	}

	public boolean isEmpty() {
		return messages.isEmpty();
	}

	/**
	 * @return the translations of a message, empty when there is no such message
	 */
	public MessageTranslations getMessageTranslations(String messageID) {
		MessageTranslations translations = messages.get(messageID);
		// Unknown IDs get a new empty object each time, so anything put into it is lost.
		return translations == null ? new MessageTranslations() : translations;
	}

	/**
	 * @return every message in the language, or in the default language when it lacks a translation
	 */
	public Map<String, String> getMessages(String language) {
		// Say "title" exists in en and pt and the default language is pt: getMessages("fr") gives
		// the pt text. A message in neither language is left out.
		Map<String, String> result = new HashMap<String, String>();
		for (Map.Entry<String, MessageTranslations> entry : messages.entrySet()) {
			Message message = entry.getValue().getTranslations().get(language);
			if (message == null) {
				message = entry.getValue().getTranslations().get(defaultLanguage);
			}
			if (message != null) {
				result.put(entry.getKey(), message.getMessage());
			}
		}
		return result;
	}
}
