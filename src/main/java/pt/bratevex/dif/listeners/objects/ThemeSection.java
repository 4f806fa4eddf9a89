/*
 * Holds one titled section of a theme: an ordered list of variables and groups of variables keyed
 * by title. Variables keep insertion order and duplicates are not checked, while groups are
 * created on first request and reused afterwards, with LinkedHashMap preserving the order in which
 * they were first asked for.
 */
package pt.bratevex.dif.listeners.objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.utils.common.StringUtils;

public class ThemeSection {
    
    /**
     * Keyed by the group title with surrounding quotes removed, in first-use order.
     */
    private LinkedHashMap<String, ThemeVariablesGroup> groups = new LinkedHashMap<>();
    private String             title;
    private List<ThemeVariable> variables = new ArrayList<>();
     
	public ThemeSection(String title) {
		this.title = title;
	}
	
	public ThemeVariable addVariable(ThemeVariable newVariable) {
		variables.add(newVariable);
		return newVariable;
    }
	
	public ThemeVariable addVariable(String id,String defaultValue, Map<String, String> substitutionVariables) {
		return addVariable(new ThemeVariable(id, defaultValue, substitutionVariables));
	}
	
	public Collection<ThemeVariablesGroup> getGroups() {
		return groups.values();
	}
	
	public ThemeVariablesGroup getOrCreateGroup(String groupTitle) {
		// A title starting with a quote loses its first and last characters, so "\"Colors\""
		// becomes "Colors", and both forms map to the same group.
		if (groupTitle.startsWith("\"")) {
			groupTitle = groupTitle.substring(1, groupTitle.length() - 1);
		}
		
		ThemeVariablesGroup group = groups.get(groupTitle);
		
		if (group == null) {
			group = new ThemeVariablesGroup(groupTitle);
			groups.put(groupTitle, group);
		}
		
		return group;		
	}
    
    public String getTitle() {
		return title;
	}
    
    public void setTitle(String title) {
		this.title = title;
	}
    
	public String getVariableID() {
		// The identifier is derived from the current title, so changing the title changes it too.
		return StringUtils.toVariableName(getTitle());
	}
    
    public List<ThemeVariable> getVariables() {
		return variables;
	}
}
