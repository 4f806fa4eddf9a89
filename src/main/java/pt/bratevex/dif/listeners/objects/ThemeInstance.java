/*
 * Parses a LESS variables template line by line into an ordered tree of sections, groups and theme
 * variables, applying caller-supplied overrides, and serializes the non-default values back to a
 * map, JSON or LESS text. The constructor runs a small state machine: a section-title marker
 * switches the current section or starts skipping until the next title, a group marker switches
 * the group inside that section, and any other declaration is added to the current group. Each
 * name and value read is also recorded in a lookup map so later lines can reference earlier ones.
 * getConfigurations walks sections, groups and variables in template order, and authorizeDocuments
 * grants session access to the image documents referenced by numeric ids.
 */
package pt.bratevex.dif.listeners.objects;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.math.NumberUtils;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.utils.extensions.document.AbstractDocumentRepository;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryException;
import pt.bratevex.dif.utils.extensions.document.IDocumentRepositoryManager;
import pt.bratevex.dif.utils.http.JSONUtils;
import pt.bratevex.dif.utils.templates.TemplateUtils;
import pt.bratevex.utils.crypto.exeption.CryptoException;

public class ThemeInstance {
    
    /**
     * Title value that marks a section whose variables are skipped until the next section title.
     */
    private static final String SECTION_DISCARD = "DISCARD";
    
    /**
     * Variable name that opens a named group inside the current section; compared ignoring case.
     */
    private static final String SECTION_GROUP_START = "themeSectionGroup";
    
    /**
     * Variable name that opens a section; its value is the section id or the discard marker.
     */
    private static final String SECTION_START = "themeSectionTitle";
    
    /**
     * Sections keyed by id in the order their titles first appear; getOrCreateSection reuses an
     * entry, so a repeated title appends to the existing section.
     */
    private LinkedHashMap<String, ThemeSection> sections = null;
    
    /**
     * configurations maps variable names, without the @, to override values; when null every
     * variable keeps its template default.
     */
    public ThemeInstance(Map<String, String> configurations) throws IOException {
        sections = new LinkedHashMap<>();
        // The parse state sits in atomic holders because the forEach lambda can only capture
        // effectively final locals; each line copies it to plain locals and writes it back at the
        // end.
        AtomicBoolean discardSectionAtomic = new AtomicBoolean(false);
        AtomicReference<ThemeSection> currentSectionAtomic = new AtomicReference<>();
        AtomicReference<ThemeVariablesGroup> currentSectionGroupAtomic = new AtomicReference<>();
        // Every name and value read goes in here, including section and group markers and
        // discarded lines, so later "@name" and "@{name}" references resolve against earlier
        // lines.
        HashMap<String, String> allVariables = new HashMap<>();
        
        // Lines are read with the platform default charset.
        InputStream is = TemplateUtils.getTemplateStream("css/css_variables.less");
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        reader.lines().forEach(line -> {
            line = line.trim();
            // Ignoro comentários no meio da linha, não fazem parte do valor que aparece à direita dos ":"
            line = line.replaceAll("\\/\\*[\\s\\S]*?\\*\\/", "");
            
            // Only lines starting with @ and containing a colon are treated as declarations;
            // selectors, rules and blank lines are ignored.
            if (line.startsWith("@")) {
                // The limit of 2 keeps colons inside the value, e.g. "@bg: url(\"a:b\");" splits
                // into "@bg" and " url(\"a:b\");".
                String[] parts = line.split(":", 2);
                if (parts.length > 1) {
                    boolean discardSection = discardSectionAtomic.get();
                    ThemeSection currentSection = currentSectionAtomic.get();
                    ThemeVariablesGroup currentSectionGroup = currentSectionGroupAtomic.get();
                    
                    // Drops the leading @, so "@mainColor : #fff;" yields the name "mainColor".
                    String name = parts[0].trim().substring(1);
                    String value = parts[1].trim();
                    
                    boolean sectionStart = name.equalsIgnoreCase(SECTION_START);
                    boolean sectionGroupStart = sectionStart ? false : name.equalsIgnoreCase(SECTION_GROUP_START);
                    
                    // Cuts at the first semicolon, e.g. "#fff; // note" becomes "#fff".
                    if (value.contains(";")) {
                        value = value.substring(0, value.indexOf(";"));
                    }
                    
                    if (sectionStart) {
                        // A new title resets the group so the next variables don't land in a group
                        // of the previous section.
                        currentSectionGroup = null;
                        if (value.equalsIgnoreCase(SECTION_DISCARD)) {
                            discardSection = true;
                            currentSection = null;
                        } else {
                            discardSection = false;
                            currentSection = getOrCreateSection(value);
                        }
                    } else {
                        // Declarations before the first title or inside a discarded section join
                        // no section, but still reach allVariables below.
                        if (! discardSection && currentSection != null) {
                            if (sectionGroupStart) {
                                currentSectionGroup = currentSection.getOrCreateGroup(value);
                            } else {
                                // Variables that come before any group marker in a section go into
                                // a group with an empty title.
                                if (currentSectionGroup == null) {
                                    currentSectionGroup = currentSection.getOrCreateGroup("");
                                }
                                // A value that is just a reference such as "@baseColor" takes that
                                // variable's recorded value; an unknown name gives null. Only
                                // earlier lines are in the map, so forward references are not
                                // resolved.
                                if (value.startsWith("@")) {
                                    String valueVariable = value.substring(1);
                                    value = allVariables.get(valueVariable);
                                }
                                ThemeVariable variable = currentSectionGroup.addVariable(name, value, allVariables);
                                // The override is applied after construction so setValue compares
                                // it with the already resolved default and sets isDefault to
                                // match.
                                if (configurations != null) {
                                    if (configurations.containsKey(name)) {
                                        variable.setValue(configurations.get(name));
                                    }
                                }
                            }
                        }
                    }
                    
                    // Stored after the reference lookup, so a chain a to b to c records c's
                    // literal value for a.
                    allVariables.put(name, value);
                    discardSectionAtomic.set(discardSection);
                    currentSectionAtomic.set(currentSection);
                    currentSectionGroupAtomic.set(currentSectionGroup);
                }
            } 
        });
        reader.close();
    }
    
    /**
     * For each background-image variable whose override value parses as a number, looks that id up
     * in the document repository and, if found, authorizes it for the context's session; url(...)
     * values and variables left at their default are skipped.
     */
    public void authorizeDocuments(IDIFContext context) throws DocumentRepositoryException {
        IDocumentRepositoryManager documentRepositoryManager = DIFIoCRegistry.getRegistry().getImplementation(IDocumentRepositoryManager.class);
        for (ThemeSection section : getSections()) {
            for (ThemeVariablesGroup group : section.getGroups()) {
                for (ThemeVariable variable : group.getVariables()) {
                    if (variable.getType().getIsBackgroundImage() && NumberUtils.isNumber(variable.getValue())) {
                        DocumentRepositoryEntry imageDocument = documentRepositoryManager.getDocument(Long.parseLong(variable.getValue()));
                        if (imageDocument != null) {
                            documentRepositoryManager.authorizeDocumentForCurrentSession(
                                    context.getSession(),
                                    imageDocument.getId()
                                    );
                        }
                    }
                }
            }
        }
    }
    
    public Map<String, String> getConfigurations() {
        return getConfigurations(false);
    }
    
    /**
     * Emits only variables whose isDefault flag is false, keyed by id in section, group and
     * variable order. With the flag set, numeric background-image values become a url(...) to the
     * document retrieval endpoint carrying the encrypted id, e.g. "42" becomes
     * url("../doc/RetrieveDocument/document?imageHASH=" plus the encrypted 42 plus "). Crypto and
     * encoding errors are rethrown unchecked.
     */
    public Map<String, String> getConfigurations(boolean replaceDocumentIDWithImageURL) {
        Map<String, String> configMap = new LinkedHashMap<>();
        IDocumentRepositoryManager documentRepositoryManager = DIFIoCRegistry.getRegistry().getImplementation(IDocumentRepositoryManager.class);
        sections.values().forEach(section -> {
            section.getGroups().forEach(group -> {
                group.getVariables().stream().forEach(variable -> {
                    if (! variable.isDefault()) {
                        String value = variable.getValue();
                        if (replaceDocumentIDWithImageURL) {
                            if (variable.getType().getIsBackgroundImage() && NumberUtils.isNumber(variable.getValue())) {
                                try {
                                    value = "url(\"../doc/RetrieveDocument/document?imageHASH=" + 
                                            AbstractDocumentRepository.getEncrypteDocumentId(Long.parseLong(value)) + "\")";
                                } catch (CryptoException | UnsupportedEncodingException e1) {
                                    throw new RuntimeException(e1);
                                }
                            }
                        }
                        configMap.put(variable.getId(), value);
                    }
                });
            });
        });
        return configMap;
    }
    
    /**
     * Serializes the raw override values; document ids are not turned into URLs here.
     */
    public String getConfigurationsInJSON() {
        return JSONUtils.mapToJson(getConfigurations());
    }
    
    public String getConfigurationsInLESS() {
        return getConfigurationsInLESS(false);
    }
    
    public String getConfigurationsInLESS(boolean replaceDocumentIDWithImageURL) {
        StringWriter writer = new StringWriter();
        getConfigurations(replaceDocumentIDWithImageURL).forEach((key, value) -> {
            writer.append("@").append(key).append(":").append(value).append(";\n");
        });
        return writer.toString();
    }
    
    /**
     * A value starting with a quote has its first and last characters removed, so "\"Header\"" and
     * Header map to the same section.
     */
    public ThemeSection getOrCreateSection(String sectionID) {
        if (sectionID.startsWith("\"")) {
            sectionID = sectionID.substring(1, sectionID.length() - 1);
        }
        ThemeSection section = sections.get(sectionID);
        if (section == null) {
            section = new ThemeSection(sectionID);
            sections.put(sectionID, section);
        }
        return section;
    }
    
    /**
     * Returns the map's live values view, in title order.
     */
    public Collection<ThemeSection> getSections() {
        return sections.values();
    }
}
