package shared.core.data.factory;

import com.sollevel.auth.fhis2.html.HtmlElement;
import com.sollevel.auth.fhis2.html.HtmlElementType;

import html.form.scan.ElementList;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Action sets of the FHIS2 probe: every set fills all the fields of a page (inputs, checkboxes,
 * selects, lists) and then triggers one of its clickable elements or forms. A page with nothing to
 * trigger gives no set.
 */
public final class ProbeActionSets {

    private ProbeActionSets() {
    }

    public static List<ElementList> buildActionSets(List<HtmlElement> elements) {
        List<HtmlElement> fields = new ArrayList<>();
        List<HtmlElement> triggers = new ArrayList<>();
        for (HtmlElement element : elements) {
            if (element.htmlElementType.ordinal() <= HtmlElementType.UL.ordinal()) {
                fields.add(element);
            } else {
                triggers.add(element);
            }
        }
        List<ElementList> sets = new LinkedList<>();
        for (HtmlElement trigger : triggers) {
            List<HtmlElement> set = new ArrayList<>(fields);
            set.add(trigger);
            sets.add(new ElementList(set));
        }
        return sets;
    }
}
