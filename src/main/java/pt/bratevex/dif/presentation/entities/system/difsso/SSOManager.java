/*
 * Issues and tracks single sign-on tokens, each bound to a stage and a user, in one process-wide
 * instance. newToken builds an id by encrypting the stage, the user and a random nonce, then
 * stores the token in a concurrent map. getTokenByID reads tokens back and drops any that have
 * expired. A daemon thread started with the instance sweeps the same map every ten seconds, so an
 * expired token is removed on lookup or by the sweep, whichever comes first.
 */
package pt.bratevex.dif.presentation.entities.system.difsso;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.utils.http.HttpUtils;
import pt.bratevex.log.LogLevel;
import pt.bratevex.utils.crypto.exeption.CryptoException;
import pt.bratevex.utils.crypto.impl.EncryptorBase64Impl;

public class SSOManager {

    /**
     * Background sweep every 10 s that drops tokens older than the retention period (in seconds).
     * It stops when interrupted, and does not keep the JVM alive.
     */
    private class TokenInvalidator extends Thread {

        @Override
        public void run() {

            while (true) {

                try {

                    // Sleeps before each pass, so the first sweep happens ten seconds after
                    // startup.
                    sleep(10000);

                    // The ConcurrentHashMap view can be iterated while entries are removed, either
                    // here or by request threads, without throwing
                    // ConcurrentModificationException.
                    for (SSOToken token : tokens.values()) {

                        try {

                            // The retention period is multiplied by 1000 to compare in
                            // milliseconds. With the default of 10, a token generated 12000 ms ago
                            // is removed.
                            if (new Date().getTime() - token.getTokenGenerationDate().getTime() > (SSOSecurityConfiguration.getInstance().getTokenRetentionPeriod() * 1000)) {
                                tokens.remove(token.getId());
                            }
                        } catch (Exception e) {
                            // A failure for one token, for example when the configuration cannot
                            // be read, is logged and the loop moves on to the next token.
                            new BusinessException("Error invalidating expired SSO tokens", e)
                                .addToExceptionContext("Token", token)
                                .log(LogLevel.ERROR);
                        }
                    }
                } catch (InterruptedException e1) {
                    // An interrupt during the sleep is the only way the thread ends.
                    return;
                }
            }
        }
    }

    /**
     * Created lazily by getInstance, which is synchronized.
     */
    private static SSOManager               instance      = null;

    /**
     * One SecureRandom instance supplies the nonce for every token id.
     */
    private static final SecureRandom       random        = new SecureRandom();

    private EncryptorBase64Impl             encrypter;

    // Accessed concurrently by request threads and the token invalidator thread
    private Map<String, SSOToken> tokens   = new ConcurrentHashMap<String, SSOToken>();




    /**
     * The first call creates the instance, seeds its encrypter and starts the sweeper thread.
     * Because the method is synchronized, at most one instance and one sweeper are ever created.
     */
    public static synchronized SSOManager getInstance() {

        if (instance == null) {

            instance = new SSOManager();

            instance.encrypter = new EncryptorBase64Impl();
            // The seed is the application tag concatenated with the version.
            instance.encrypter.setSeed(HttpUtils.getApplicationTag() + HttpUtils.getVersion());

            TokenInvalidator invalidator = instance.new TokenInvalidator();
            invalidator.setDaemon(true);
            invalidator.start();
        }

        return instance;

    }


    public String generateTokenID(String stageID, String userID) throws CryptoException {
        // 130 random bits, written in base 32 (at most 26 characters), make ids differ even for
        // repeated requests for the same stage and user.
        return encrypter.encrypt("Stage#" + stageID + "|userID#" + userID + "|nonce#" + new BigInteger(130, random).toString(32));
    }


    public SSOToken getTokenByID(String id) {

        // A null id returns null without touching the map.
        SSOToken token = id == null ? null : tokens.get(id);

        try {
            // Expired tokens are removed here as well, so callers never get an expired token
            // between sweeps.
            if (token != null && token.isExpired()) {
                tokens.remove(id);
                token = null;
            }
        } catch (Exception e) {
            new BusinessException("Error managing expired SSO token while fetching a token by ID", e)
                .addToExceptionContext("Token", token)
                .log(LogLevel.ERROR);
            // If the expiry check fails, the token is treated as absent.
            token = null;
        }

        return token;
    }


    /**
     * Declares InstantiationException and IllegalAccessException in addition to the
     * CryptoException from id generation.
     */
    public SSOToken newToken(String stageID, String userID) throws InstantiationException, IllegalAccessException, CryptoException {

        SSOToken token = new SSOToken();

        token.setStageID(stageID);
        token.setTokenGenerationDate(new Date());
        token.setUserID(userID);
        token.setId(generateTokenID(stageID, userID));

        // The token is stored under its encrypted id, which is the value getTokenByID expects.
        tokens.put(token.getId(), token);

        return token;
    }
}
