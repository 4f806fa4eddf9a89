package pt.bratevex.dif.dem.managers;

import pt.bratevex.dif.dem.objects.messages.MessageList;
import pt.bratevex.utils.inspection.exception.ResourceNotFoundException;

/**
 * Gives the translated messages of the entities.
 */
public interface IMessageManager {

	/**
	 * @return the messages of an entity (for a stage, its class's simple name) in every language
	 * @throws ResourceNotFoundException when the entity has no messages
	 */
	public MessageList collectEntityMessagesFromRepository(String entityID) throws ResourceNotFoundException;

	/**
	 * @return the messages of a list ID in every language
	 */
	public MessageList getMessageList(String messageListID);

	/**
	 * Whether messages can be given in this language.
	 */
	public boolean isLanguageSupported(String language);

	/**
	 * Forgets the messages read so far, so that they are read again.
	 */
	public void refreshCache();
}
