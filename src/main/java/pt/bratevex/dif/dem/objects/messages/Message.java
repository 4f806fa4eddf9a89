/*
 * Holds one translation of a message, identified by message ID and language.
 */
package pt.bratevex.dif.dem.objects.messages;

/**
 * A message in one language.
 */
public class Message {

	private final String language;
	private final String message;
	private final String messageID;

	/**
	 * Argument order is ID, language, text, unlike the field order.
	 */
	public Message(String messageID, String language, String message) {
		this.messageID = messageID;
		this.language = language;
		this.message = message;
	}

	public String getLanguage() {
		return language;
	}

	public String getMessage() {
		return message;
	}

	public String getMessageID() {
		return messageID;
	}
}
