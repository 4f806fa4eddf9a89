package pt.bratevex.dif.utils.extensions.document;

import java.io.UnsupportedEncodingException;

import pt.bratevex.dif.dem.Entity;
import pt.bratevex.dif.utils.http.HttpUtils;
import pt.bratevex.utils.crypto.exeption.CryptoException;
import pt.bratevex.utils.crypto.impl.EncryptorBase64Impl;

/**
 * The base of the document repositories.
 */
public abstract class AbstractDocumentRepository implements IDocumentRepositoryManager {

	/**
	 * @return the document ID encrypted with the application's key, for URLs that must not show it
	 */
	public static String getEncrypteDocumentId(Long documentID) throws CryptoException, UnsupportedEncodingException {
		// The key is the application tag followed by the version, so changing either one leaves
		// IDs encrypted before the change unreadable.
		return newDocumentIdEncryptor().encrypt(String.valueOf(documentID));
	}

	/**
	 * @return the document ID that getEncrypteDocumentId encrypted
	 */
	public static Long getDecryptedDocumentId(String encryptedDocumentID) throws CryptoException {
		// A decrypted text that is not a number throws NumberFormatException.
		return Long.valueOf(newDocumentIdEncryptor().decrypt(encryptedDocumentID));
	}

	/**
	 * A new encryptor for each call, built from the same key every time.
	 */
	private static EncryptorBase64Impl newDocumentIdEncryptor() {
		return new EncryptorBase64Impl(HttpUtils.getApplicationTag() + HttpUtils.getVersion());
	}

	/**
	 * The entity's name in lower case, a colon, then the ID: Entity.STAGE and "home" give
	 * "stage:home".
	 */
	public String getCategoryIDForContext(Entity entity, String entityID) {
		return entity.name().toLowerCase() + ":" + entityID;
	}
}
