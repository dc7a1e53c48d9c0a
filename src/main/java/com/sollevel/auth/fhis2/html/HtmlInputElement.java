/*
 * Models an input-style HTML element: it adds the enclosing form's identifier key and value, a
 * monitoring script and the entered value to the base element. clone copies every field, from both
 * the base class and this class, onto a new instance. hashCode and the string form use only some
 * of those fields.
 */
package com.sollevel.auth.fhis2.html;

public class HtmlInputElement extends HtmlElement {

    // JavaScript code used to monitor the element.
    public String monitorJs;
    // Parent form element information.
    public String formIdentifierKey;
    public String formIdentifierValue;
    public String inputValue;

    public HtmlInputElement(HtmlElementType elementType, String inputName, String inputValue) {
        super(elementType, inputName, inputValue);
    }

    /**
     * Overrides the base clone, which returns Object, with a covariant return type, so callers
     * need no cast. Each field is assigned by reference, so the clone shares the same String
     * objects.
     */
    public HtmlInputElement clone() {
        HtmlInputElement clone = new HtmlInputElement(htmlElementType, identifierName, identifierValue);
        clone.clickerJs = clickerJs;
        clone.pageNumber = pageNumber;
        clone.placeHolderType = placeHolderType;
        clone.formIdentifierKey = formIdentifierKey;
        clone.formIdentifierValue = formIdentifierValue;
        clone.inputValue = inputValue;
        clone.monitorJs = monitorJs;
        return clone;
    }

    /**
     * Uses the same formula as the base class: start at 7, then for name, value and type compute
     * hash = 31 * hash + field hash, counting null as 0. inputValue, the form fields and the
     * scripts do not change the result.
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
        sb.append("HtmlInputElement{");
        sb.append("mElementType = ").append(htmlElementType).append("\n");
        sb.append(", mIdentifierName = ").append(identifierName).append("\n");
        sb.append(", mIdentifierValue = ").append(identifierValue).append("\n");
        sb.append(", clickerJs = ").append(clickerJs).append("\n");
        sb.append(", formIdentifierKey = ").append(formIdentifierKey).append("\n");
        sb.append(", formIdentifierValue = ").append(formIdentifierValue).append("\n");
        sb.append(", inputValue = ").append(inputValue).append("\n");
        sb.append(", monitorJs = ").append(monitorJs).append("\n");
        sb.append("}").append("\n");
        return sb.toString();
    }
}
