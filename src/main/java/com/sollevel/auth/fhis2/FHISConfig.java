/*
 * Holds probe action configurations as a three-level Parcelable tree: the config, one Actions per
 * page, and one Action per step. parseJson reads the first element of a JSON array and its
 * "actions" list of pages with "pg" and "pgActions"; fhisConfigFromActions writes a bare array of
 * page objects with only "pg", "action" and "placeholder". clone copies the lists of Actions and
 * Action objects rather than sharing them. Each writeToParcel writes fields in the order its
 * Parcel constructor reads them back.
 */
package com.sollevel.auth.fhis2;

import android.os.Parcel;
import android.os.Parcelable;

import app.solnenex.activity.ActionCreator;
import app.solnenex.activity.ActionsCreator;
import app.solnenex.activity.FhisConfigCreator;
import app.device.state.Logger2;
import app.device.state.StringUtils;
import com.sollevel.auth.fhis2.html.HtmlElement;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FHISConfig implements Parcelable {

    /**
     * One entry per page object, in JSON order.
     */
    public List<Actions> allActions;

    /**
     * May be null; it is parceled as -1 in that case.
     */
    public ConfigSource source;

    public long blobId;

    /**
     * Raw text of the parsed "actions" array; it stays null when the JSON array is empty.
     */
    public String actionsJson;

    public FHISConfig() {
        allActions = new LinkedList<>();
    }

    @Override
    public Object clone() {
        // The lists of Actions and Action objects are copied, while source and the strings are
        // shared; each copied Actions has isActionExecuted false.
        final FHISConfig clone = new FHISConfig();
        clone.blobId = blobId;
        clone.actionsJson = actionsJson;
        for (final Actions action : allActions) {
            clone.allActions.add(action.clone());
        }
        clone.source = source;
        return clone;
    }

    public FHISConfig(final Parcel parcel) {
        // The read order must match writeToParcel: typed list, long, string, then int.
        allActions = parcel.createTypedArrayList(Actions.CREATOR);
        blobId = parcel.readLong();
        actionsJson = parcel.readString();
        final int orderCode = parcel.readInt();
        // Stored as an ordinal, so reordering ConfigSource changes the meaning of parceled data.
        source = orderCode == -1 ? null : ConfigSource.values()[orderCode];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The first pass overwrites each input element's pageNumber with its map key. A null or empty
     * map yields "[]"; {2: [e]} yields [{"pg":2,"pgActions":[{"action":e.clickerJs}]}], plus
     * "placeholder" only when it is non-empty.
     */
    public static String fhisConfigFromActions(final Map<Integer, List<HtmlElement>> actions) throws JSONException {
        final JSONArray jsonArray = new JSONArray();
        if (actions != null && actions.size() > 0) {
            for (Map.Entry<Integer, List<HtmlElement>> actionEntry : actions.entrySet()) {
                for (HtmlElement element : actionEntry.getValue()) {
                    element.pageNumber = actionEntry.getKey();
                }
            }
            for (final Map.Entry<Integer, List<HtmlElement>> actionEntry : actions.entrySet()) {
                final JSONObject jsObject = new JSONObject();
                final JSONArray actionsArray = new JSONArray();
                jsObject.put("pg", actionEntry.getKey());
                final List<HtmlElement> list = actionEntry.getValue();
                for (int i = 0; i < list.size(); i++) {
                    final HtmlElement element = list.get(i);
                    final JSONObject object = new JSONObject();
                    object.put("action", element.clickerJs);
                    if (!StringUtils.isNullOrEmpty(element.placeHolderType)) {
                        object.put("placeholder", element.placeHolderType);
                    }
                    actionsArray.put(object);
                }
                jsObject.put("pgActions", actionsArray);
                jsonArray.put(jsObject);
            }
        }
        return jsonArray.toString();
    }

    public static FHISConfig parseJson(final long id, final String json, final ConfigSource source) {
        final FHISConfig fhisConfig = new FHISConfig();
        fhisConfig.blobId = id;
        fhisConfig.source = source;
        try {
            // Only element 0 is read; an empty array returns a config with no actions.
            final JSONArray array = new JSONArray(json);
            if (array.length() > 0) {
                final JSONObject root = array.getJSONObject(0);
                // A missing "actions" key throws JSONException, which is handled below.
                final JSONArray pageArray = root.getJSONArray("actions");
                if (pageArray != null) {
                    fhisConfig.actionsJson = pageArray.toString();
                    for (int i = 0; i < pageArray.length(); i++) {
                        final JSONObject actionObject = pageArray.getJSONObject(i);
                        if (actionObject != null) {
                            final Actions actions = new Actions();
                            // optInt yields 0 when "pg" is absent.
                            actions.pageNumber = actionObject.optInt("pg");
                            // "pgActions" and each "action" are required and throw if absent;
                            // "placeholder" falls back to an empty string and "completion" to
                            // false.
                            final JSONArray eleArray = actionObject.getJSONArray("pgActions");
                            for (int j = 0; j < eleArray.length(); j++) {
                                final JSONObject elementObject = eleArray.getJSONObject(j);
                                final Action element = new Action();
                                element.action = elementObject.getString("action");
                                element.placeholder = elementObject.optString("placeholder");
                                element.completionAction = elementObject.optBoolean("completion", false);
                                actions.actionList.add(element);
                            }
                            fhisConfig.allActions.add(actions);
                        }
                    }
                }
            }
            return fhisConfig;
        } catch (final JSONException e) {
            Logger2.error("SMC.FHISConfig", e.getMessage());
            fhisConfig.allActions.clear();
            return fhisConfig;
        }
    }

    public static final Parcelable.Creator<FHISConfig> CREATOR = new FhisConfigCreator();

    public static class Actions implements Parcelable {

        public List<Action> actionList;

        /**
         * Parceled, but not set by parseJson and not copied by clone.
         */
        public boolean isActionExecuted;

        public int pageNumber;

        public Actions() {
            actionList = new LinkedList<>();
        }

        @Override
        public Actions clone() {
            final Actions actions = new Actions();
            actions.pageNumber = pageNumber;
            for (final Action action : actionList) {
                actions.actionList.add(action.clone());
            }
            return actions;
        }

        public Actions(final Parcel in) {
            // The list is filled with Action's class loader so its elements can be rebuilt from
            // the parcel.
            actionList = new ArrayList<>();
            in.readList(actionList, Action.class.getClassLoader());
            isActionExecuted = in.readByte() != 0;
            pageNumber = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString() {
            return "Actions{" +
                    "actionList=" + actionList +
                    ", isActionExecuted=" + isActionExecuted +
                    ", pageNumber=" + pageNumber +
                    '}';
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order mirrors the Parcel constructor.
            dest.writeList(actionList);
            dest.writeByte((byte) (isActionExecuted ? 1 : 0));
            dest.writeInt(pageNumber);
        }

        public static final Parcelable.Creator<Actions> CREATOR = new ActionsCreator();
    }

    public static class Action implements Parcelable {

        public String action;

        public String placeholder;

        public boolean completionAction = false;

        public Action() {

        }

        public Action(final Parcel in) {
            // The read order must match writeToParcel: action, placeholder, then a flag byte.
            action = in.readString();
            placeholder = in.readString();
            completionAction = in.readByte() != 0;
        }

        @Override
        public Action clone() {
            final Action action = new Action();
            action.action = this.action;
            action.placeholder = placeholder;
            action.completionAction = completionAction;
            return action;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString() {
            return "Action{" +
                    "action=\"" + action + '"' +
                    ", placeholder=\"" + placeholder + '"' +
                    ", completionAction=" + completionAction +
                    '}';
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(action);
            dest.writeString(placeholder);
            dest.writeByte((byte) (completionAction ? 1 : 0));
        }

        public static final Parcelable.Creator<Action> CREATOR = new ActionCreator();
    }

    @Override
    public String toString() {
        return "FHISConfig{" +
                "allActions=" + allActions +
                ", source=" + source +
                ", blobId=" + blobId +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order mirrors the Parcel constructor.
        dest.writeTypedList(allActions);
        dest.writeLong(blobId);
        dest.writeString(actionsJson);
        dest.writeInt(source == null ? -1 : source.ordinal());
    }

    /**
     * Parceled by ordinal, so the order of constants is part of the parcel format.
     */
    public enum ConfigSource {
        ID,
        SSID,
        PRP
    }
}
