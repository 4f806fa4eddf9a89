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
		EncryptorBase64Impl encryptor = new EncryptorBase64Impl();
		encryptor.setSeed(HttpUtils.getApplicationTag() + HttpUtils.getVersion());
		return encryptor.encrypt(String.valueOf(documentID));
	}

	public String getCategoryIDForContext(Entity entity, String entityID) {
		return entity.name().toLowerCase() + ":" + entityID;
	}
}
