/*
 * Loads and caches translated message lists, one per list ID, from "messages/<ID>.properties"
 * classpath files. getMessageList turns each "<language>.<message ID>" key into a Message and
 * groups the messages by ID in a MessageList. collectEntityMessagesFromRepository treats an empty
 * list as a missing resource. refreshCache empties the cache, so the next lookups read the files
 * again.
 */
package pt.bratevex.dif.dem.managers.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import pt.bratevex.dif.dem.managers.IMessageManager;
import pt.bratevex.dif.dem.objects.messages.Message;
import pt.bratevex.dif.dem.objects.messages.MessageList;
import pt.bratevex.dif.startup.DIFGeneralConfigurationParameters;
import pt.bratevex.dif.startup.DIFStartupConfiguration;
import pt.bratevex.dif.utils.templates.TemplateUtils;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.inspection.exception.ResourceNotFoundException;

/**
 * Reads messages from the classpath file "messages/&lt;ID&gt;.properties" (UTF-8), one per entity or
 * list ID, with keys "&lt;language&gt;.&lt;message ID&gt;".
 */
public class MessageManagerImpl implements IMessageManager {

	/**
	 * Concurrent map because lookups and refreshCache may run from several threads at once.
	 */
	private final Map<String, MessageList> cache = new ConcurrentHashMap<String, MessageList>();

	public MessageList collectEntityMessagesFromRepository(String entityID) throws ResourceNotFoundException {
		MessageList list = getMessageList(entityID);
		// An absent or empty file gives an empty list, which here is an error but in
		// getMessageList is a normal result.
		if (list.isEmpty()) {
			throw new ResourceNotFoundException("There are no messages for " + entityID);
		}
		return list;
	}

	public MessageList getMessageList(String messageListID) {
		// The cache is read only when message caching is on; otherwise every call rebuilds the
		// list from the file.
		MessageList list = DIFStartupConfiguration.getUseMessagesCache() ? cache.get(messageListID) : null;
		if (list == null) {
			list = new MessageList(DIFGeneralConfigurationParameters.getInstance().getDefaultLanguage());
			Properties properties = new Properties();
			try (InputStream in = TemplateUtils.getTemplateStream("messages/" + messageListID + ".properties")) {
				// With no stream the properties stay empty and the method yields an empty list
				// rather than failing.
				if (in != null) {
					properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
				}
			} catch (IOException e) {
				throw new IllegalStateException("Could not read the messages of " + messageListID, e);
			}
			for (String key : properties.stringPropertyNames()) {
				// Splits at the first dot: "pt.form.title" gives language "pt" and ID
				// "form.title"; keys with no dot or a leading dot are skipped.
				if (key.indexOf('.') > 0) {
					list.addMessage(new Message(key.substring(key.indexOf('.') + 1), key.substring(0, key.indexOf('.')), properties.getProperty(key)));
				}
			}
			// The list is stored whether or not caching is on.
			cache.put(messageListID, list);
		}
		return list;
	}

	public boolean isLanguageSupported(String language) {
		// Compares trimmed, case-insensitive: with "pt, en" configured, "EN" matches.
		for (String supported : StringUtils.nvl(DIFGeneralConfigurationParameters.getInstance().getSupportedLanguages(), "").split(",")) {
			if (supported.trim().equalsIgnoreCase(language)) {
				return true;
			}
		}
		return false;
	}

	public void refreshCache() {
		cache.clear();
	}
}
