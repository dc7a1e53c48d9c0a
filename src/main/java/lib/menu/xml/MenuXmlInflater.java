package lib.menu.xml;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the state of each item (enabled, visible, checkable, checked) from a menu XML and applies
 * it to the items of an inflated menu.
 */
public class MenuXmlInflater {
    private static final String NS = "http://schemas.android.com/apk/res/android";

    public static final int APPLY_ENABLED = 1;
    public static final int APPLY_VISIBLE = 2;
    public static final int APPLY_CHECKABLE = 4;

    public final Context context;
    public final MenuInflater menuInflater;
    /** Which of the parsed attributes applyToMenu sets. */
    public int options = APPLY_ENABLED | APPLY_VISIBLE | APPLY_CHECKABLE;

    public MenuXmlInflater(Context context, MenuInflater menuInflater) {
        this.context = context;
        this.menuInflater = menuInflater;
    }

    /** The parsed items, by id, with the group defaults the parsing starts from. */
    public class MenuState {
        public final int groupId;
        public final int order;
        public final int category;
        public final Map<Integer, boolean[]> items = new LinkedHashMap<>();

        public MenuState(int groupId, int order, int category) {
            this.groupId = groupId;
            this.order = order;
            this.category = category;
        }
    }

    public void parseMenu(XmlPullParser parser, AttributeSet attrs, MenuState state)
            throws XmlPullParserException, IOException {
        boolean groupEnabled = true, groupVisible = true, groupCheckable = false;
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if ("group".equals(tag)) {
                    groupEnabled = attrs.getAttributeBooleanValue(NS, "enabled", true);
                    groupVisible = attrs.getAttributeBooleanValue(NS, "visible", true);
                    String behavior = attrs.getAttributeValue(NS, "checkableBehavior");
                    groupCheckable = behavior != null && !"none".equals(behavior) && !"0".equals(behavior);
                } else if ("item".equals(tag)) {
                    int id = attrs.getAttributeResourceValue(NS, "id", Menu.NONE);
                    if (id != Menu.NONE) {
                        state.items.put(id, new boolean[] {
                                attrs.getAttributeBooleanValue(NS, "enabled", groupEnabled),
                                attrs.getAttributeBooleanValue(NS, "visible", groupVisible),
                                attrs.getAttributeBooleanValue(NS, "checkable", groupCheckable)});
                    }
                }
            } else if (event == XmlPullParser.END_TAG && "group".equals(parser.getName())) {
                groupEnabled = true;
                groupVisible = true;
                groupCheckable = false;
            }
            event = parser.next();
        }
    }

    public void applyToMenu(Menu menu, MenuState state, int options) {
        for (Map.Entry<Integer, boolean[]> e : state.items.entrySet()) {
            MenuItem item = menu.findItem(e.getKey());
            if (item == null)
                continue;
            if ((options & APPLY_ENABLED) != 0)
                item.setEnabled(e.getValue()[0]);
            if ((options & APPLY_VISIBLE) != 0)
                item.setVisible(e.getValue()[1]);
            if ((options & APPLY_CHECKABLE) != 0)
                item.setCheckable(e.getValue()[2]);
        }
    }
}
