/*
 * A titled, ordered set of theme variables in a section, keyed by id. addVariable builds each
 * variable, resolving its default from the substitution map; a repeated id replaces the earlier
 * variable but keeps its original position.
 */
package pt.bratevex.dif.listeners.objects;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ThemeVariablesGroup {
    private String title;
    private LinkedHashMap<String, ThemeVariable> variables = new LinkedHashMap<>();
    
    public ThemeVariablesGroup(String title) {
        this.title = title;
    }
    
    public ThemeVariable addVariable(String id, String value, Map<String, String> substitutionVariables) {
        ThemeVariable newVariable = new ThemeVariable(id, value, substitutionVariables);
        this.variables.put(id, newVariable);
        return newVariable;
    }
    
    public String getTitle() {
        return title;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
    
    public Collection<ThemeVariable> getVariables() {
        return this.variables.values();
    }
}
