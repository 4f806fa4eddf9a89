/*
 * Declares the single sign-on service under the "system" application, which the SSO stages name.
 */
package pt.bratevex.dif.presentation.entities.system.difsso;

import pt.bratevex.dif.dem.annotations.entities.ServiceDefinition;

@ServiceDefinition(name="DIF Single Sign On Service", application="system")
public class SSOService {

}
