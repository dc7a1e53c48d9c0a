package com.sollevel.auth.fhis2.html;

import com.cytaren.proguard.NonObfuscateable;

/**
 * This class represents an HTML element of an HTML page.
 * @see HtmlElementType
 *
 */
public class HtmlElement implements NonObfuscateable {

    /**
     * The name, value and type are final and are set only by the constructor; clone and hashCode
     * rely on them.
     */
    public final HtmlElementType htmlElementType;
    public final String identifierName;
    public final String identifierValue;
    // JavaScript code to execute on the element.
    public String clickerJs;
    // Page number where the HTML element exists.
    public int pageNumber;
    // Placeholder type used to populate the value of this element.
    public String placeHolderType;

    public HtmlElement(HtmlElementType elementType, String name, String value) {
        this.htmlElementType = elementType;
        this.identifierName = name;
        this.identifierValue = value;
    }

    /**
     * The final fields go through the constructor and the mutable fields are copied one by one. A
     * new mutable field must be added here, or clones lose it.
     */
    public Object clone() {
        HtmlElement clone = new HtmlElement(htmlElementType, identifierName, identifierValue);
        clone.pageNumber = pageNumber;
        clone.clickerJs = clickerJs;
        clone.placeHolderType = placeHolderType;
        return clone;
    }

    /**
     * Starts at 7 and multiplies by 31 for each of name, value and type, with null counting as 0.
     * The mutable fields do not change the hash.
     */
    public int hashCode() {
        int hash = 7;
        hash = 31 * hash + (null == identifierName ? 0 : identifierName.hashCode());
        hash = 31 * hash + (null == identifierValue ? 0 : identifierValue.hashCode());
        hash = 31 * hash + (null == htmlElementType ? 0 : htmlElementType.hashCode());
        return hash;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("HtmlElement{");
        sb.append("htmlElementType = ").append(htmlElementType).append("\n");
        sb.append(", identifierName = ").append(identifierName).append("\n");
        sb.append(", identifierValue = ").append(identifierValue).append("\n");
        sb.append('}').append("\n");
        return sb.toString();
    }
    
}
