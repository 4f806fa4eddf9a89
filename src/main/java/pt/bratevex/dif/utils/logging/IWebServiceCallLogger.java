package pt.bratevex.dif.utils.logging;

/**
 * Marks the logger of web service calls that the SOAP handlers hold.
 */
public interface IWebServiceCallLogger {
}
