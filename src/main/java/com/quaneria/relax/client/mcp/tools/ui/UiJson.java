/*
 * Converts a UiElementInfo and its nested items, context menu and children into JSON, recursing
 * through addList. It writes only values that differ from defaults. Strings appear only when
 * non-empty, and boolean flags only when they hold their non-default value.
 */
package com.quaneria.relax.client.mcp.tools.ui;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.quaneria.swt.inspect.UiElementInfo;

import java.util.List;
import java.util.Map;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

/**
 * Serializes a {@link UiElementInfo} tree to JSON. Unset/default fields are
 * omitted to keep the payload compact.
 */
@Keep
@KeepClassMembers
public final class UiJson {

    private UiJson() {
    }

    public static JsonObject element(UiElementInfo e) {
        JsonObject o = new JsonObject();
        add(o, "handle", e.handle);
        add(o, "role", e.role);
        add(o, "caption", e.caption);
        add(o, "tooltip", e.tooltip);
        // Only the non-default false is written, so an absent key means enabled or visible.
        if (!e.enabled) {
            o.add("enabled", false);
        }
        if (!e.visible) {
            o.add("visible", false);
        }
        // Bounds are written as an array [x, y, w, h] only when the element has a nonzero width or
        // height. For example, a 0×0 element at (5, 5) gets no bounds.
        if (e.w != 0 || e.h != 0) {
            JsonArray b = new JsonArray();
            b.add(e.x);
            b.add(e.y);
            b.add(e.w);
            b.add(e.h);
            o.add("bounds", b);
        }
        if (e.clickable) {
            o.add("clickable", true);
        }
        if (e.selectable) {
            o.add("selectable", true);
        }
        if (e.editable) {
            o.add("editable", true);
        }
        if (e.checkable) {
            o.add("checkable", true);
            // Written only for checkable elements, but then always, including false.
            o.add("checked", e.checked);
        }
        add(o, "value", e.value);
        add(o, "action", e.preferredAction);
        // Extra entries become top-level keys next to the fixed fields, and empty values are
        // dropped through add.
        if (e.extra != null) {
            for (Map.Entry<String, String> entry : e.extra.entrySet()) {
                add(o, entry.getKey(), entry.getValue());
            }
        }
        addList(o, "items", e.items);
        addList(o, "contextMenu", e.contextMenu);
        addList(o, "children", e.children);
        return o;
    }

    private static void addList(JsonObject o, String key, List<UiElementInfo> list) {
        // Null and empty lists are both left out.
        if (list == null || list.isEmpty()) {
            return;
        }
        JsonArray arr = new JsonArray();
        for (UiElementInfo c : list) {
            arr.add(element(c));
        }
        o.add(key, arr);
    }

    private static void add(JsonObject o, String key, String value) {
        // Null and empty strings are treated alike and omitted.
        if (value != null && !value.isEmpty()) {
            o.add(key, value);
        }
    }
}
