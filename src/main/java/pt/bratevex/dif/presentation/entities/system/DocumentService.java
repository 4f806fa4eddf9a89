package pt.bratevex.dif.presentation.entities.system;

import pt.bratevex.dif.dem.annotations.entities.ServiceDefinition;

/**
 * Groups the document stages under the "system" application.
 */
@ServiceDefinition(name="DIF Document Service", application="system")
public class DocumentService {

}
