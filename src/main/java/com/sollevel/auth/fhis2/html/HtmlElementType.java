package com.sollevel.auth.fhis2.html;

import java.util.Locale;

/**
 * Kinds of interactable HTML elements. InteractableScanner relies on the ordinals: it builds the
 * clicker script by ordinal and runs the elements sorted by it (fields first, the form last).
 */
public enum HtmlElementType {
    TEL,
    NUMBER,
    TEXT,
    EMAIL,
    PASSWORD,
    CHECKBOX,
    RADIO,
    SELECT,
    UL,
    SPAN,
    BUTTON,
    ANCHOR,
    IMAGE,
    RESET,
    SUBMIT,
    FORM;

    /**
     * The type named by an element's type attribute, ignoring case; null for an unknown name.
     */
    public static HtmlElementType searchEnum(String name) {
        for (HtmlElementType type : values()) {
            if (type.name().equals(name.toUpperCase(Locale.US))) {
                return type;
            }
        }
        return null;
    }
}
