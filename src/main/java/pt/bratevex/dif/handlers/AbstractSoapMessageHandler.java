/*
 * Logs each non-empty SOAP message that passes through a JAX-WS handler chain as indented XML, and
 * prepares a BindingProvider for calls by registering this handler, setting endpoint, timeouts,
 * optional basic credentials and optional TLS client certificates. The error log manager and web
 * service call logger are fetched from the IoC registry when an instance is created. Callers build
 * the handler with its certificates and then call initializeHandler before invoking the service,
 * after which handleMessage and handleFault run inside the chain. It also offers helpers for a
 * plain HTTP XML POST and a SHA-1 password digest.
 */
package pt.bratevex.dif.handlers;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.xml.namespace.QName;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.ws.Binding;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.dif.utils.logging.IErrorLogManager;
import pt.bratevex.dif.utils.logging.IWebServiceCallLogger;
import pt.bratevex.utils.certificate.JKSCertificate;
import pt.bratevex.utils.certificate.PermissiveTrustStore;
import pt.bratevex.utils.cipher.MessageDigest;
import pt.bratevex.utils.cipher.exception.MessageDigestException;
import pt.bratevex.utils.common.StringUtils;

public class AbstractSoapMessageHandler implements SOAPHandler<SOAPMessageContext> {

  /**
   * Fallback timeouts in milliseconds, used when initializeHandler receives a null timeout.
   */
  private static final int    DEFAULT_CONNECT_TIMEOUT = 10000;
  private static final int    DEFAULT_REQUEST_TIMEOUT = 10000;
  private static final Logger LOGGER                  = Logger.getLogger(AbstractSoapMessageHandler.class.getSimpleName());

  
  /**
   * swCertificate supplies the client key material and tsCertificate the trust managers when TLS
   * is set up; all three are fixed by the constructors.
   */
  public final JKSCertificate saCertificate;
  public final JKSCertificate swCertificate;
  public final JKSCertificate tsCertificate;
  /**
   * Request context keys read by the JAX-WS reference implementation for connect and read
   * timeouts.
   */
  private final String        CONNECT_TIMEOUT = "com.sun.xml.ws.connect.timeout";
  private final String        REQUEST_TIMEOUT = "com.sun.xml.ws.request.timeout";
  
  /**
   * Resolved once per instance through the registry; the error log manager can later be replaced
   * through its setter.
   */
  IErrorLogManager        errorLogManager     = DIFIoCRegistry.getRegistry().getImplementation(IErrorLogManager.class);
  IWebServiceCallLogger   webServiceCallLogger= DIFIoCRegistry.getRegistry().getImplementation(IWebServiceCallLogger.class);
  
  
  public AbstractSoapMessageHandler() {

    // With no certificates, initializeHandler never configures TLS for this instance.
    this(null, null, null);
  }

  
  public AbstractSoapMessageHandler(String username, String password, JKSCertificate saCertificate, JKSCertificate swCertificate) {

    // The username and password are not kept, and tsCertificate is null, so TLS setup in
    // initializeHandler is skipped.
    this(saCertificate, swCertificate, null);
  }

  
  public AbstractSoapMessageHandler(JKSCertificate saCertificate, JKSCertificate swCertificate, JKSCertificate tsCertificate) {

    this.saCertificate = saCertificate;
    this.swCertificate = swCertificate;
    this.tsCertificate = tsCertificate;
  }

  
  public void close(MessageContext context) {
    
  }

  
  /**
   * Hashes symmetricKey followed by the UTF-8 timestamp and the UTF-8 password. A 16-byte key,
   * 20-byte timestamp and 8-byte password give a 44-byte message and a 20-byte SHA-1 digest. A
   * null argument throws NullPointerException.
   */
  protected byte[] createPasswordDigest(byte[] symmetricKey, String timestamp, String password) throws UnsupportedEncodingException, MessageDigestException {

    byte[] createdBytes = timestamp.getBytes("UTF8");
    byte[] passwordBytes = password.getBytes("UTF8");
    byte[] message = new byte[symmetricKey.length + createdBytes.length + passwordBytes.length];

    System.arraycopy(symmetricKey, 0, message, 0, symmetricKey.length);
    System.arraycopy(createdBytes, 0, message, symmetricKey.length, createdBytes.length);
    System.arraycopy(passwordBytes, 0, message, symmetricKey.length + createdBytes.length, passwordBytes.length);

    return new MessageDigest(MessageDigest.ALGORITHMS.SHA1).digest(message);
  }

  
  public IErrorLogManager getErrorLogManager() {
    return errorLogManager;
  }

  public void setErrorLogManager(IErrorLogManager errorLogManager) {
    this.errorLogManager = errorLogManager;
  }

  
  public Set<QName> getHeaders() {

    return null;
  }
  
  
  public IWebServiceCallLogger getWebServiceCallLogger() {
    return webServiceCallLogger;
  }

  
  public boolean handleFault(SOAPMessageContext smc) {

    // Returning true lets fault processing continue through the rest of the chain.
    logSOAPMessage(smc);
    return true;
  }

  
  public boolean handleMessage(SOAPMessageContext smc) {

    // Logging errors are caught so they never stop the message, and true keeps processing going.
    try {
      logSOAPMessage(smc);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return true;
  }

  
  public void initializeHandler(BindingProvider provider, String endpoint, Integer connectTimeOut, Integer requestTimeOut, String username, String password) throws Exception {
    
    boolean secure =  StringUtils.isNotBlank(endpoint) && endpoint.toLowerCase().startsWith("https");
    initializeHandler(provider, endpoint, secure, connectTimeOut, requestTimeOut, username, password);
  }

  
  public void initializeHandler(BindingProvider provider, String endpoint, boolean secure, Integer connectTimeOut, Integer requestTimeOut, String username, String password) throws Exception {

    Binding binding = provider.getBinding();
    List<Handler> chain = binding.getHandlerChain();

    // The chain is written back because changes to the list take effect only through
    // setHandlerChain. Calling this method twice adds the handler twice, so each message is logged
    // twice.
    chain.add(this);
    binding.setHandlerChain(chain);
    provider.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, endpoint);
    // A null timeout becomes 10000 ms.
    provider.getRequestContext().put(CONNECT_TIMEOUT, connectTimeOut == null ? DEFAULT_CONNECT_TIMEOUT : connectTimeOut);
    provider.getRequestContext().put(REQUEST_TIMEOUT, requestTimeOut == null ? DEFAULT_REQUEST_TIMEOUT : requestTimeOut);

    // TLS is set up only when the endpoint is secure and both the key certificate and the trust
    // certificate are present.
    if (secure && swCertificate != null && tsCertificate != null) {
      
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");

        kmf.init(swCertificate.getKeyStore(), swCertificate.getPassword().toCharArray());

        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");

        sslContext.init(kmf.getKeyManagers(), tsCertificate == null ? new TrustManager[] { new PermissiveTrustStore() } : tsCertificate.getTrustManagers(), null);

        // Replaces the JVM-wide default socket factory, so every HttpsURLConnection created
        // afterwards uses these keys, not just this provider.
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    }

    // Basic credentials are set only when both values are non-blank.
    if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)) {
      provider.getRequestContext().put(BindingProvider.USERNAME_PROPERTY, username);
      provider.getRequestContext().put(BindingProvider.PASSWORD_PROPERTY, password);
    }
  }

  
  public void initializeHandler(BindingProvider provider, String endpoint, boolean secure, Integer connectTimeOut, Integer requestTimeOut) throws Exception {

    // Delegates with no credentials, so no username or password is put in the request context.
    initializeHandler(provider, endpoint, secure, connectTimeOut, requestTimeOut, null, null);
  }
  
  
  protected String invokePost(String urlStr, String payload) throws Exception {
    
       
    URL url = new URL(urlStr);
    HttpURLConnection connectionForXML = (HttpURLConnection)url.openConnection();
    OutputStream outputStream = null;
    
    connectionForXML.setRequestMethod("POST");
    connectionForXML.setRequestProperty("Content-Type", "text/xml;");
    connectionForXML.setRequestProperty("Accept", "text/xml");
    
    connectionForXML.setDoOutput(true); 
    connectionForXML.setUseCaches(true);

    // A blank payload sends no body. Otherwise the bytes use the platform default charset.
    if(StringUtils.isNotBlank(payload)) {
      outputStream  = connectionForXML.getOutputStream();
      outputStream.write(payload.getBytes());
      outputStream.flush();
      outputStream.close();
    }
    
    int responseCode = connectionForXML.getResponseCode();
    BufferedReader reader = null;
    // Only 200 to 202 count as success. A 204 or 404 reads the error stream instead, and returns
    // an empty string when the server sent none.
    Boolean success = responseCode>=HttpURLConnection.HTTP_OK && responseCode<=HttpURLConnection.HTTP_ACCEPTED;
    if (success) {
        reader = new BufferedReader(new InputStreamReader(connectionForXML.getInputStream()));
    } else if (connectionForXML.getErrorStream() != null) {
        reader = new BufferedReader(new InputStreamReader(connectionForXML.getErrorStream()));
    } else {
        return "";
    }
    String line = null;
    String message = new String();
    // Lines are joined without separators, so line breaks in the response are dropped.
    while ((line = reader.readLine()) != null)
    {
      message += line;
    }
    reader.close();
    
    return message;
  }

  
  protected void logSOAPMessage(SOAPMessageContext smc) {

    DIFLogger.getLogger().debug(this.getClass().getSimpleName() + ".logSOAPMessage SOAPMessageContext is empty [" + smc.isEmpty() + "]");
    
    if (!smc.isEmpty()){
      
      try {
        
        // The outbound flag chooses the SENT or RECEIVED marker that goes before the XML.
        boolean outbound = (Boolean)smc.get (MessageContext.MESSAGE_OUTBOUND_PROPERTY);
        String message = (outbound ? "<!-- SENT -->" : "<!-- RECEIVED -->") + "\n" + toXMLString (smc.getMessage().getSOAPPart().getContent());
        DIFLogger.getLogger().debug(message);
      }
      catch (Exception e){
        e.printStackTrace();
        // The stack trace is written into a string as well, so it appears in the debug log.
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        DIFLogger.getLogger().debug("Could not log SOAP message\n" + sw.toString());
      }
    }
  }
  
  
  /**
   * Serializes the SOAP part to indented UTF-8 XML, creating a new transformer on each call.
   */
  private String toXMLString(Source source) throws Exception {

    TransformerFactory factory = TransformerFactory.newInstance();
    Transformer transformer = factory.newTransformer();

    transformer.setOutputProperty(OutputKeys.METHOD, "xml");
    transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
    transformer.setOutputProperty(OutputKeys.INDENT, "yes");

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    transformer.transform(source, new StreamResult(out));
    return out.toString("UTF-8");
  }
}
