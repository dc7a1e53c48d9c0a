package html.form.scan;

import com.sollevel.auth.fhis2.html.HtmlElement;

import java.util.LinkedList;
import java.util.List;

public class ElementList {

    public final List<HtmlElement> elements = new LinkedList<>();
    public int index = 0;
    public int step = 1;

    /**
     * Copies the given elements, so later changes to the caller's list don't show here.
     */
    public ElementList(List<HtmlElement> elementList) {
        this.elements.addAll(elementList);
    }

    @Override
    public String toString() {
        return elements.toString();
    }
}
