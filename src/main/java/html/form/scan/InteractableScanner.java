package html.form.scan;

import com.sollevel.auth.fhis2.html.HtmlElement;
import com.sollevel.auth.fhis2.html.HtmlElementType;
import com.sollevel.auth.fhis2.html.HtmlInputElement;

import static app.device.state.StringUtils.containsIgnoreCase;
import static app.device.state.StringUtils.isNullOrEmpty;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class InteractableScanner {

    // Attributes tried in order to identify an element in the generated selector
    public static final String[] identifierAttributes = {"id", "name", "class"};

    /**
     * Picks one attribute name/value pair to identify the element and builds a jQuery snippet for
     * it in clickerJs. nameValues holds elements already built in the same pass; when the chosen
     * pair repeats one of them, another attribute is used instead. With no attributes at all, name
     * and value are empty strings.
     */
    public static HtmlElement buildInteractable(Element element, HtmlElementType elementType, List<HtmlElement> nameValues) {
        HtmlElement htmlElement = null;
        Attributes attributes = element.attributes();
        int attributesCount = attributes.size();
        if (attributesCount > 0) {
            // Only the first of id, name, class that is present is considered; the break below
            // stops there even when that pair is a repeat.
            for (String idKey : identifierAttributes) {
                if (attributes.hasKey(idKey)) {
                    String idVal = attributes.get(idKey);
                    boolean takeFirst = true;
                    if (nameValues != null) {
                        for (HtmlElement el : nameValues) {
                            if (el.identifierName.equals(idKey) && el.identifierValue.equals(idVal)) {
                                // On a repeat, the last attribute whose key or value differs from
                                // the repeated pair wins, e.g. id="q" class="x" falls back to
                                // class="x".
                                for (Attribute attribute : attributes) {
                                    if (!el.identifierName.equals(attribute.getKey()) || !el.identifierValue.equals(attribute.getValue())) {
                                        takeFirst = false;
                                        htmlElement = new HtmlInputElement(elementType, attribute.getKey(), attribute.getValue());
                                    }
                                }
                            }
                        }
                    }
                    if (takeFirst) {
                        htmlElement = new HtmlInputElement(elementType, idKey, idVal);
                    }
                    break;
                }
            }
            // With no id, name or class, the last attribute whose key contains "id" (such as
            // "data-id") is used, else the first attribute.
            if (htmlElement == null) {
                for (Attribute attribute : attributes) {
                    if (attribute.getKey().contains("id")) {
                        htmlElement = new HtmlInputElement(elementType, attribute.getKey(), attribute.getValue());
                    }
                }
            }
            if (htmlElement == null) {
                for (Attribute attribute : attributes) {
                    htmlElement = new HtmlInputElement(elementType, attribute.getKey(), attribute.getValue());
                    break;
                }
            }
        }

        if (htmlElement == null) {
            htmlElement = new HtmlInputElement(elementType, "", "");
        }

        StringBuilder jsBuilder = new StringBuilder("$(");

        StringBuilder etBuilder = new StringBuilder();
        HtmlElementType htmlElementType = htmlElement.htmlElementType;

        // Only anchors and forms get a tag prefix; every other type matches any tag carrying the
        // attribute.
        if (htmlElementType == HtmlElementType.ANCHOR) {
            etBuilder.append("a");
        } else if (htmlElementType == HtmlElementType.FORM) {
            etBuilder.append("form");
        }

        // suffix holds the attribute name and prefix its value.
        String suffix = htmlElement.identifierName;
        String prefix = htmlElement.identifierValue;
        String suffixToken = escapeSelectorToken(suffix);
        String prefixToken = escapeSelectorToken(prefix);

        // Result has the form $('a[name="go"]'); the outer single quotes are why tokens are
        // escaped for a JS string.
        jsBuilder.append("'");
        jsBuilder.append(etBuilder.toString());
        jsBuilder.append("[");
        jsBuilder.append(suffixToken);
        jsBuilder.append("=\"");
        jsBuilder.append(prefixToken);
        jsBuilder.append("\"]')");

        // cases are HtmlElementType ordinals
        switch (htmlElement.htmlElementType.ordinal()) {
            case 0:
            case 1:
                // $PLACEHOLDER$ stays literal in clickerJs; placeHolderType records what kind of
                // value belongs there.
                jsBuilder.append(".val(\"").append("$PLACEHOLDER$").append("\");");
                // Case-insensitive match on name or value, e.g. name="postcode" gives
                // randomPostalCode.
                if (containsIgnoreCase(suffix, "post") || containsIgnoreCase(prefix, "post")) {
                    htmlElement.placeHolderType = "randomPostalCode";
                } else {
                    htmlElement.placeHolderType = "randomTel";
                }
                break;
            case 2:
                jsBuilder.append(".val(\"").append("$PLACEHOLDER$").append("\");");
                // "email" is checked before "post", so a field named "email_post" gets
                // randomEmail.
                if (containsIgnoreCase(suffix, "email") || containsIgnoreCase(prefix, "email")) {
                    htmlElement.placeHolderType = "randomEmail";
                } else {
                    if (containsIgnoreCase(suffix, "post") || containsIgnoreCase(prefix, "post")) {
                        htmlElement.placeHolderType = "randomPostalCode";
                    } else {
                        htmlElement.placeHolderType = "randomUsername";
                    }
                }
                break;
            case 3:
                jsBuilder.append(".val(\"").append("$PLACEHOLDER$").append("\");");
                htmlElement.placeHolderType = "randomEmail";
                break;
            case 4:
                jsBuilder.append(".val(\"").append("$PLACEHOLDER$").append("\");");
                htmlElement.placeHolderType = "randomPassword";
                break;
            case 5:
                // Clicks only when not already checked, so running the script twice leaves it
                // checked instead of toggling it off.
                String js = jsBuilder.toString();
                jsBuilder.setLength(0);
                jsBuilder.append("if(!");
                jsBuilder.append(js);
                jsBuilder.append(".prop('checked')) {");
                jsBuilder.append(js);
                jsBuilder.append(".click();}");
                break;
            case 11:
                // No break: falls through so .click() is called on the first raw DOM element
                // instead of the jQuery object.
                jsBuilder.append("[0]");
            case 6:
            case 9:
            case 10:
            case 12:
            case 13:
            case 14:
                jsBuilder.append(".click();");
                break;
            case 7:
                jsBuilder.append(".find('option:eq(0)').prop('selected',true);");
                break;
            case 8:
                // Replaces the whole selector: no tag prefix, and the first li child is clicked
                // through trigger("click").
                jsBuilder.setLength(0);
                jsBuilder.append("$('[");
                jsBuilder.append(suffixToken);
                jsBuilder.append("=\"");
                jsBuilder.append(prefixToken).append("\"]").append(" li:first-child')");
                jsBuilder.append(".trigger(\"click\");");
                break;
            case 15:
                jsBuilder.append(".submit();");
                break;
            // Other types keep only the selector, with no action.
            default:
                break;
        }
        htmlElement.clickerJs = jsBuilder.toString();
        return htmlElement;
    }

    // CSS-escapes a selector token and writes it as text for a single-quoted JavaScript string
    private static String escapeSelectorToken(String text) {
        StringBuilder sb = new StringBuilder();
        if (text == null) {
            return "";
        }
        int i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            if (Character.isLetterOrDigit(cp) || cp == '-' || cp == '_') {
                sb.appendCodePoint(cp);
            } else {
                sb.append("\\\\").append(Integer.toHexString(cp)).append(' ');
            }
            i += Character.charCount(cp);
        }
        return sb.toString();
    }

    /**
     * Substring tests on the raw style and class text, not parsed CSS, so
     * style="display:block;border:none" also counts as hidden. Only this element is checked, not
     * its ancestors.
     */
    public static boolean isHidden(Element element) {
        String styleAttrVal = element.attr("style");
        String classAttrVal = element.attr("class");
        return (containsIgnoreCase(styleAttrVal, "display") && containsIgnoreCase(styleAttrVal, "none"))
                || containsIgnoreCase(classAttrVal, "ng-hide")
                || (containsIgnoreCase(styleAttrVal, "visibility") && containsIgnoreCase(styleAttrVal, "hidden"));
    }

    /**
     * Concealed if type is exactly "hidden" (case-sensitive), or the element or any ancestor
     * passes isHidden.
     */
    public static boolean isConcealed(Element element) {
        if (element.attr("type").equals("hidden")) {
            return true;
        }
        if (isHidden(element)) {
            return true;
        }
        for (Element parent : element.parents()) {
            if (isHidden(parent)) {
                return true;
            }
        }
        return false;
    }

    // The "type" attribute, else the "role" attribute, else an empty string
    private static String getElementType(Element element) {
        if (element.hasAttr("type")) {
            return element.attr("type");
        } else if (element.hasAttr("role")) {
            return element.attr("role");
        }
        return "";
    }

    /**
     * Outer HTML of every form in document order; an empty list when there is none.
     */
    public static List<String> getForms(String html) {
        List<String> forms = new LinkedList<>();
        Document doc = Jsoup.parse(html);
        Elements elements = doc.select("form");
        for (Element element : elements) {
            forms.add(element.outerHtml());
        }
        return forms;
    }

    /**
     * Collects visible interactables in several passes, keyed by hashCode in a LinkedHashMap: a
     * later element with the same hash replaces the earlier one but keeps its first position. The
     * result is sorted by type ordinal; Collections.sort is stable, so within one type insertion
     * order stands. interactables is cleared between most passes, so repeated identifiers are only
     * detected within a pass.
     */
    public static List<HtmlElement> getInteractableElements(String originalHtml) {
        Map<Integer, HtmlElement> interactableMap = new LinkedHashMap<>();
        List<HtmlElement> interactables = new LinkedList<>();
        Document doc = Jsoup.parse(originalHtml);
        Elements formElements = doc.select("form");
        for (Element formElement : formElements) {
            // Only the form itself is tested here; its inputs are still dropped by isConcealed
            // when any ancestor is hidden.
            if (!isHidden(formElement)) {
                HtmlElement formHtmlElement = InteractableScanner.buildInteractable(formElement, HtmlElementType.FORM, null);
                String formIdentifierKey = formHtmlElement.identifierName;
                String formIdentifierValue = formHtmlElement.identifierValue;
                // Inputs with no type or role are skipped in this pass; the later button pass
                // treats them as BUTTON.
                for (Element inputElement : formElement.select("input")) {
                    if (isConcealed(inputElement)) {
                        continue;
                    }
                    String elementType = getElementType(inputElement);
                    if (!isNullOrEmpty(elementType)) {
                        switch (elementType.toLowerCase()) {
                            case "email":
                            case "password":
                            case "tel":
                            case "text":
                            case "image":
                            case "number":
                                HtmlInputElement htmlInputElement = (HtmlInputElement) InteractableScanner.buildInteractable(inputElement, HtmlElementType.searchEnum(elementType), interactables);
                                htmlInputElement.formIdentifierKey = formIdentifierKey;
                                htmlInputElement.formIdentifierValue = formIdentifierValue;
                                interactableMap.put(htmlInputElement.hashCode(), htmlInputElement);
                                interactables.add(htmlInputElement);
                                break;
                            default:
                                break;
                        }
                    }
                }
                // The form entry goes in after its inputs and gets no repeat check.
                interactableMap.put(formHtmlElement.hashCode(), formHtmlElement);
            }
        }

        interactables.clear();

        // Covers inputs inside and outside forms, and is reused by the later input passes.
        Elements formInputElements = doc.select("input");
        for (Element formElement : formInputElements) {
            if (isConcealed(formElement)) {
                continue;
            }
            String elementType = getElementType(formElement);
            if (isNullOrEmpty(elementType)) {
                continue;
            }
            String type = elementType.toLowerCase();
            switch (type) {
                case "submit":
                    HtmlInputElement inputElement = (HtmlInputElement) InteractableScanner.buildInteractable(formElement, HtmlElementType.searchEnum(elementType), interactables);
                    interactableMap.put(inputElement.hashCode(), inputElement);
                    interactables.add(inputElement);
                    break;
                default:
                    break;
            }
        }

        interactables.clear();

        Elements buttonElements = doc.select("button");
        for (Element buttonElement : buttonElements) {
            if (isConcealed(buttonElement)) {
                continue;
            }
            String elementType = getElementType(buttonElement);
            HtmlElementType htmlElementType;
            // A button with neither type nor role counts as BUTTON; other types such as reset are
            // skipped.
            if (isNullOrEmpty(elementType)) {
                htmlElementType = HtmlElementType.BUTTON;
            } else {
                switch (elementType.toLowerCase()) {
                    case "button":
                    case "submit":
                        htmlElementType = HtmlElementType.searchEnum(elementType);
                        break;
                    default:
                        continue;
                }
            }
            HtmlElement htmlElement = InteractableScanner.buildInteractable(buttonElement, htmlElementType, interactables);
            interactableMap.put(htmlElement.hashCode(), htmlElement);
            interactables.add(htmlElement);
        }

        interactables.clear();

        for (Element formInputElement : formInputElements) {
            if (isConcealed(formInputElement)) {
                continue;
            }
            String elementType = getElementType(formInputElement);
            HtmlElementType htmlElementType;
            // Same rule for inputs: no type or role means BUTTON, and a submit input is built here
            // as well as in the submit pass; the map keeps one entry only where hashCodes match.
            if (isNullOrEmpty(elementType)) {
                htmlElementType = HtmlElementType.BUTTON;
            } else {
                switch (elementType.toLowerCase()) {
                    case "button":
                    case "submit":
                        htmlElementType = HtmlElementType.searchEnum(elementType);
                        break;
                    default:
                        continue;
                }
            }
            HtmlElement htmlElement = InteractableScanner.buildInteractable(formInputElement, htmlElementType, interactables);
            interactableMap.put(htmlElement.hashCode(), htmlElement);
            interactables.add(htmlElement);
        }

        interactables.clear();

        for (Element formInputElement : formInputElements) {
            if (isConcealed(formInputElement)) {
                continue;
            }
            String elementType = getElementType(formInputElement);
            // getElementType never returns null, so toLowerCase is safe to reach for untyped
            // inputs, which match no case.
            switch (elementType.toLowerCase()) {
                case "checkbox":
                case "radio":
                    HtmlElement htmlElement = InteractableScanner.buildInteractable(formInputElement, HtmlElementType.searchEnum(elementType), interactables);
                    interactableMap.put(htmlElement.hashCode(), htmlElement);
                    interactables.add(htmlElement);
                    break;
                default:
                    break;
            }
        }

        interactables.clear();

        Elements anchorElements = doc.select("a");
        for (Element anchorElement : anchorElements) {
            if (isConcealed(anchorElement)) {
                continue;
            }
            String className = anchorElement.attr("class").toLowerCase();
            boolean isAnchor = anchorElement.hasAttr("href");
            // Taken if the class contains "button" or "btn" with an href other than ".", or it has
            // onclick, or its href mentions "javascript".
            if (((anchorElement.hasAttr("class") && (className.contains("button") || className.contains("btn")) && isAnchor && !anchorElement.attr("href").equals("."))) || anchorElement.hasAttr("onclick") || (isAnchor && containsIgnoreCase(anchorElement.attr("href"), "javascript"))) {
                HtmlElement htmlElement = InteractableScanner.buildInteractable(anchorElement, HtmlElementType.ANCHOR, interactables);
                interactableMap.put(htmlElement.hashCode(), htmlElement);
                interactables.add(htmlElement);
            }

        }

        // interactables is not cleared after anchors, so spans are also checked against anchor
        // identifiers.
        Elements spanElements = doc.select("span");
        for (Element spanElement : spanElements) {
            if (isConcealed(spanElement)) {
                continue;
            }
            if ((spanElement.hasAttr("class") && (spanElement.attr("class").toLowerCase().contains("button") || spanElement.attr("class").toLowerCase().contains("btn"))) || spanElement.hasAttr("onclick")) {
                HtmlElement htmlElement = InteractableScanner.buildInteractable(spanElement, HtmlElementType.SPAN, interactables);
                interactableMap.put(htmlElement.hashCode(), htmlElement);
                interactables.add(htmlElement);
            }
        }

        Elements selectElements = doc.select("select");
        for (Element selectElement : selectElements) {
            if (isConcealed(selectElement)) {
                continue;
            }
            // Selects and onclick lists pass null and stay out of interactables, so no repeat
            // check applies to them.
            HtmlElement htmlElement = InteractableScanner.buildInteractable(selectElement, HtmlElementType.SELECT, null);
            interactableMap.put(htmlElement.hashCode(), htmlElement);
        }

        Elements ulElements = doc.select("ul");
        for (Element ulElement : ulElements) {
            if (!ulElement.hasAttr("onclick") || isConcealed(ulElement)) {
                continue;
            }
            HtmlElement htmlElement = InteractableScanner.buildInteractable(ulElement, HtmlElementType.UL, null);
            interactableMap.put(htmlElement.hashCode(), htmlElement);
        }

        interactables = new LinkedList<>(interactableMap.values());
        Collections.sort(interactables, new HtmlElementTypeComparator());
        return interactables;
    }

    /**
     * True for any meta with http-equiv "refresh" in any letter case, whatever its content or
     * delay.
     */
    public static boolean hasMetaRefresh(String html) {
        Document doc = Jsoup.parse(html);
        Elements metas = doc.select("meta");
        for (Element meta : metas) {
            if (meta.hasAttr("http-equiv") && meta.attr("http-equiv").equalsIgnoreCase("refresh")) {
                return true;
            }
        }
        return false;
    }
}
