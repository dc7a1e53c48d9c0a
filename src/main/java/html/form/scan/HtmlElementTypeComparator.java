package html.form.scan;

import com.sollevel.auth.fhis2.html.HtmlElement;

import java.util.Comparator;

/**
 * Orders HtmlElement values by ascending HtmlElementType ordinal; equal types compare as 0. Any
 * other object fails the cast.
 */
public class HtmlElementTypeComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        HtmlElement one = (HtmlElement) o1;
        HtmlElement two = (HtmlElement) o2;
        if (one.htmlElementType.ordinal() < two.htmlElementType.ordinal()) {
            return -1;
        } else {
            if (one.htmlElementType.ordinal() > two.htmlElementType.ordinal()) {
                return 1;
            }
        }
        return 0;
    }
}
