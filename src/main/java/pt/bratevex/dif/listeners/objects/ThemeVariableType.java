/*
 * Classifies a theme variable by substrings of its id and supplies fixed value lists for the types
 * that have one. from checks its patterns in order, so the specific background-image names are
 * tested before the general one and before color. Only BACKGROUND_IMAGE_REPEAT, FONT_WEIGHT and
 * TEXT_TRANSFORM have lists; the list methods return null for every other type.
 */
package pt.bratevex.dif.listeners.objects;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.utils.Option;

public enum ThemeVariableType {
    BACKGROUND_IMAGE_REPEAT,
    BACKGROUND_IMAGE_SIZE,
    BACKGROUND_IMAGE_POSITION,
    BACKGROUND_IMAGE,
    COLOR,
    FONT_FAMILY,
    FONT_SIZE,
    FONT_WEIGHT,
    BORDER,
    TEXT_DECORATION,
    TEXT_TRANSFORM,
    TEXT;
    
    /**
     * Matching ignores case and takes the first hit, e.g. "headerBackgroundImageSize" gives
     * BACKGROUND_IMAGE_SIZE, and "borderColor" gives COLOR because color is tested before border.
     */
    public static ThemeVariableType from(String id, String value) {
        id = id.toLowerCase();
        if (id.contains("backgroundimagerepeat")) {
            return BACKGROUND_IMAGE_REPEAT;
        } else if (id.contains("backgroundimagesize")) {
            return BACKGROUND_IMAGE_SIZE;
        } else if (id.contains("backgroundimageposition")) {
            return BACKGROUND_IMAGE_POSITION;
        } else if (id.contains("backgroundimage")) {
            return BACKGROUND_IMAGE;
        } else if (id.contains("color")) {
            return COLOR;
        } else if (id.contains("fontfamily")) {
            return FONT_FAMILY;
        } else if (id.contains("fontsize")) {
            return FONT_SIZE;
        } else if (id.contains("fontweight")) {
            return FONT_WEIGHT;
        } else if (id.contains("textdecoration")) {
            return TEXT_DECORATION;
        } else if (id.contains("texttransform")) {
            return TEXT_TRANSFORM;
        } else if (id.endsWith("border")) {
            return BORDER;
        } else {
            return TEXT;
        }
    }
    
    /**
     * Builds the list just to test it for null.
     */
    public boolean getHasLOV() {
        return getLOVValues() != null;
    }
    
    public boolean getIsBackgroundImage() {
        return this == BACKGROUND_IMAGE;
    }
    
    public boolean getIsColor() {
        return this == COLOR;
    }
    
    public List<Option<String>> getLOV() {
        Map<String, String> lovValues = getLOVValues();
        if (lovValues != null) {
            return Option.mapToOptions(lovValues);
        }
        return null;
    }
    
    /**
     * Returns the label for the value, or null when the value is null, not listed, or the type has
     * no list.
     */
    public String getLOVValue(String value) {
        if (value != null) {
            Map<String, String> lovValues = getLOVValues();
            if (lovValues != null) {
                return lovValues.get(value);
            }
        }
        return null;
    }
    
    /**
     * A new map is built on each call, with keys and labels equal as CSS keywords, in display
     * order.
     */
    public Map<String, String> getLOVValues() {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        
        if (this == BACKGROUND_IMAGE_REPEAT) {
            values.put("repeat", "repeat");
            values.put("repeat-x", "repeat-x");
            values.put("repeat-y", "repeat-y");
            values.put("no-repeat", "no-repeat");
            return values;
        } else if (this == FONT_WEIGHT) {
            values.put("normal", "normal");
            values.put("bold", "bold");
            values.put("bolder", "bolder");
            values.put("lighter", "lighter");
            return values;
        } else if (this == TEXT_TRANSFORM) {
            values.put("none", "none");
            values.put("lowercase", "lowercase");
            values.put("uppercase", "uppercase");
            values.put("capitalize", "capitalize");
            return values;
        } else {
            return null;
        }
    }
}
