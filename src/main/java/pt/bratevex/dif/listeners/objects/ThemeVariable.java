/*
 * Holds one theme variable: its id, a title and type derived from the id, a resolved default and
 * an optional override value. The constructor resolves the default once, evaluating LESS
 * lighten/darken color expressions to a hex color or, otherwise, substituting @{name}
 * interpolations from the variables seen so far. setValue keeps isDefault in step with whether the
 * override matches the default, and getValueOrDefault and getDocument read whichever one applies.
 * getDocument turns an image value into bytes, from a template resource for url("...") values or
 * from the document repository for numeric ids.
 */
package pt.bratevex.dif.listeners.objects;

import com.google.common.io.ByteStreams;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.math.NumberUtils;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryException;
import pt.bratevex.dif.utils.extensions.document.IDocumentRepositoryManager;
import pt.bratevex.dif.utils.templates.TemplateUtils;
import pt.bratevex.utils.common.CommonUtils;
import pt.bratevex.utils.common.StringUtils;

public class ThemeVariable {
    
    private String defaultValue;
    private String id;
    /**
     * True while the override is absent or equals the default; getValueOrDefault and
     * ThemeInstance.getConfigurations branch on it.
     */
    private boolean isDefault = true;
    private String title;
    private ThemeVariableType type;
    /**
     * Override value; null until setValue is called.
     */
    private String value;
    
    /**
     * substitutionVariables maps earlier variable names, without the @, to their values; it is
     * only read here.
     */
    public ThemeVariable(String id, String defaultValue, Map<String, String> substitutionVariables) {
        this.id = id;
        this.defaultValue = defaultValue;
        this.title = StringUtils.camelCaseToString(id);
        this.type = ThemeVariableType.from(id, defaultValue);
        
        boolean parsedSubstitutionVariables = false;
        // Only COLOR-typed ids get lighten/darken evaluation; every other type goes straight to
        // interpolation.
        if (type == ThemeVariableType.COLOR && StringUtils.isNotBlank(defaultValue)) {
            boolean darken = false, lighten = false;
            String regExp = null;
            if (defaultValue.startsWith("lighten")) {
                lighten = true;
                // Group 1 captures the base color and group 2 the percentage, e.g.
                // "lighten(@brand, 10%)" gives "@brand" and "10".
                regExp = "lighten\\((.*),\\s*(.*)\\%\\)";
            } else if (defaultValue.startsWith("darken")) {
                darken = true;
                regExp = "darken\\((.*),\\s*(.*)\\%\\)";
            }
            if (darken || lighten) {
                Pattern p = Pattern.compile(regExp);
                Matcher m = p.matcher(defaultValue);
                if (m.find()) {
                    String colorAsString = m.group(1).trim();
                    if (colorAsString.startsWith("@")) {
                        // A base color written as a reference is replaced by that earlier
                        // variable's value.
                        colorAsString = substitutionVariables.get(colorAsString.substring(1));
                    }
                    Color color = CommonUtils.toColor(colorAsString);
                    // The percentage is parsed as an int and, together with the color, produces
                    // the hex string stored as the default.
                    int pct = Integer.parseInt(m.group(2));
                    if (lighten) {
                        this.defaultValue = CommonUtils.toHEXColor(CommonUtils.lightenColor(color, pct));
                    }
                    if (darken) {
                        this.defaultValue = CommonUtils.toHEXColor(CommonUtils.darkenColor(color, pct));
                    }
                    // Once an expression is evaluated the interpolation step is skipped; a default
                    // that doesn't match the pattern goes through interpolation instead.
                    parsedSubstitutionVariables = true;
                }
            }
        }
        
        if (StringUtils.isNotBlank(defaultValue) && ! parsedSubstitutionVariables) {
            // Matches LESS interpolation tokens such as @{imgPath}, with names made of letters,
            // digits, underscores and hyphens.
            Pattern p = Pattern.compile("(@\\{[a-zA-Z0-9_-]*\\})");
            Matcher m = p.matcher(defaultValue);
            while (m.find()) {
                String variableToReplace = m.group().trim();
                // Strips "@{" and "}", leaving the bare name.
                variableToReplace = variableToReplace.substring(2, variableToReplace.length() - 1);
                if (substitutionVariables.containsKey(variableToReplace)) {
                    String valueToReplace = substitutionVariables.get(variableToReplace);
                    // Quotes are removed so a string variable can be spliced into another string:
                    // with imgPath = "\"../img\"", the default url("@{imgPath}/bg.png") becomes
                    // url("../img/bg.png"). Unknown names are left as written.
                    if (valueToReplace.startsWith("\"") && valueToReplace.endsWith("\"")) {
                        valueToReplace = valueToReplace.substring(1, valueToReplace.length() - 1);
                    }
                    defaultValue = defaultValue.replace("@{" + variableToReplace + "}", valueToReplace);
                }
            }
            this.defaultValue = defaultValue;
        }
        
        this.value = null;
        this.isDefault = true;
    }
    
    public String getDefaultValue() {
        return defaultValue;
    }
    
    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
    
    /**
     * For types with a value list, returns the label mapped to the default; a default that is not
     * in the list gives null.
     */
    public String getDefaultValueRender() {
        if (defaultValue != null && getType().getHasLOV()) {
            return getType().getLOVValue(defaultValue);
        }
        return defaultValue;
    }
    
    /**
     * Reads the effective value; a blank one gives null. A url("...") value loads the path from
     * the templates, minus one leading ../, into an unsaved entry with id -1; a numeric value is
     * fetched from the repository; anything else returns null.
     */
    public DocumentRepositoryEntry getDocument() throws DocumentRepositoryException, IOException {
        DocumentRepositoryEntry document = null;
        IDocumentRepositoryManager manager = DIFIoCRegistry.getRegistry().getImplementation(IDocumentRepositoryManager.class);
        if (StringUtils.isNotBlank(getValueOrDefault())) {
            if (isURLImage()) {
                String imagePath = getValueOrDefault().trim();
                // Removes the 5-character prefix url(" and the 2-character suffix "), e.g.
                // url("../img/a.png") becomes ../img/a.png.
                imagePath = imagePath.substring(5, imagePath.length() - 2);
                if (imagePath.startsWith("../")) {
                    imagePath = imagePath.substring(3);
                }
                InputStream is = TemplateUtils.getTemplateStream(imagePath);
                if (is != null) {
                    byte[] bytes;
                    try {
                        bytes = ByteStreams.toByteArray(is);
                    } finally {
                        is.close();
                    }
                    document = new DocumentRepositoryEntry();
                    document.setId(-1L);
                    document.setName(imagePath);
                    // The MIME type is just the file extension, e.g. "png".
                    document.setMimeType(StringUtils.substringAfterLast(imagePath, "."));
                    document.setFileName(imagePath);
                    document.setBytes(bytes);
                }
            } else if (NumberUtils.isNumber(getValueOrDefault())) {
                document = manager.getDocument(Long.parseLong(getValueOrDefault()));
            } else {
                return null;
            }
        }
        return document;
    }
    
    public String getId() {
        return id;
    }
    
    public void setId(String id) {
        this.id = id;
    }
    
    public String getTitle() {
        return title;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
    
    public ThemeVariableType getType() {
        return type;
    }
    
    public void setType(ThemeVariableType type) {
        this.type = type;
    }
    
    public String getValue() {
        return value;
    }
    
    /**
     * isDefault becomes true when both value and default are null or the value equals the default
     * ignoring case, e.g. default "#FFF" with value "#fff" counts as default and is not exported.
     */
    public void setValue(String value) {
        this.value = value;
        this.isDefault = (value == null && this.defaultValue == null) || 
                (
                        value != null && value.equalsIgnoreCase(this.defaultValue)
                );
    }
    
    public String getValueOrDefault() {
        return isDefault() ? getDefaultValue() : getValue();
    }
    
    public boolean isDefault() {
        return isDefault;
    }
    
    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }
    
    public boolean isURLImage() {
        // Only BACKGROUND_IMAGE variables whose effective value, trimmed, starts with url("
        // qualify; a null value is treated as empty.
        return getType().getIsBackgroundImage() && StringUtils.nvl(getValueOrDefault(), "").trim().startsWith("url(\"");
    }

}
