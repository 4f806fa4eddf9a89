/*
 * Declares the "system" application, which the SSO service definition references by id.
 */
package pt.bratevex.dif.presentation.entities.system;

import pt.bratevex.dif.dem.annotations.entities.ApplicationDefinition;

@ApplicationDefinition(id="system", name="DIF Services", provider="dif")
public class SystemApplication {

}
