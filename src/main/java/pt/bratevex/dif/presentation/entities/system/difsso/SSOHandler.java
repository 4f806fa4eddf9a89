/*
 * Declares an empty stage bound to the "ssoservice" service.
 */
package pt.bratevex.dif.presentation.entities.system.difsso;

import pt.bratevex.dif.dem.annotations.entities.StageDefinition;

@StageDefinition(name="Data Provider", service="ssoservice")
public class SSOHandler {

}
