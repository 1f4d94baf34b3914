/*
 * Captures the editors and views of the active workbench page as keys built from id and title,
 * plus the active part's title, into a snapshot taken before an action. describeChange takes a
 * fresh snapshot and reports, in order of precedence, a newly appeared key, a change of active
 * title, or a drop in key count. acquireNewEditorHandle looks for the first editor whose key is
 * missing from the earlier snapshot and whose part already has a shell. Both methods expect the
 * object returned by an earlier capture(); anything else, including its null, yields null.
 */
package com.quaneria.relax.client.mcp.tools.ui;

import com.quaneria.swt.inspect.UiHandleRegistry;
import com.quaneria.swt.inspect.WorkbenchProbe;

import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

/**
 * The client's workbench-part implementation of {@code WorkbenchProbe}: compares
 * the open editors/views and the active part across an action.
 * {@code describeChange} reports a newly opened, switched-to or closed screen;
 * {@code acquireNewEditorHandle} hands back the shell handle of a newly opened
 * editor.
 */
@Keep
@KeepClassMembers
public class WorkbenchPartProbe implements WorkbenchProbe {

    @Override
    public Object capture() {
        // Null when the workbench is not running or there is no active window or page; the capture
        // result is then null too.
        IWorkbenchPage page = activePage();
        if (page == null) {
            return null;
        }
        PartSnapshot snapshot = new PartSnapshot();
        for (IEditorReference e : page.getEditorReferences()) {
            // Keys go into a set, so two parts with the same id and title count once, which also
            // affects the size comparison.
            snapshot.keys.add(key(e.getId(), e.getTitle()));
        }
        for (IViewReference v : page.getViewReferences()) {
            snapshot.keys.add(key(v.getId(), v.getTitle()));
        }
        IWorkbenchPart active = page.getActivePart();
        snapshot.activeTitle = active == null ? null : active.getTitle();
        return snapshot;
    }

    @Override
    public String describeChange(Object before) {
        if (!(before instanceof PartSnapshot)) {
            return null;
        }
        PartSnapshot prev = (PartSnapshot) before;
        PartSnapshot now = (PartSnapshot) capture();
        if (now == null) {
            return null;
        }
        // Set iteration order is not defined, so with several new parts any one of them may be
        // named.
        for (String k : now.keys) {
            if (!prev.keys.contains(k)) {
                return "opened '" + title(k) + "'";
            }
        }
        // A null active title after the action never reports a switch.
        if (now.activeTitle != null && !now.activeTitle.equals(prev.activeTitle)) {
            return "switched to '" + now.activeTitle + "'";
        }
        // Only counts are compared, so a close combined with an open reports the opening; e.g. 3
        // keys before and 2 after gives "a screen was closed".
        if (now.keys.size() < prev.keys.size()) {
            return "a screen was closed";
        }
        return null;
    }

    @Override
    public String acquireNewEditorHandle(Object before) {
        if (!(before instanceof PartSnapshot)) {
            return null;
        }
        PartSnapshot prev = (PartSnapshot) before;
        IWorkbenchPage page = activePage();
        if (page == null) {
            return null;
        }
        // The first editor that was not there before and already has a shell.
        for (IEditorReference e : page.getEditorReferences()) {
            if (!prev.keys.contains(key(e.getId(), e.getTitle()))) {
                // getPart(false) does not create the part; editors not yet instantiated return
                // null and are skipped.
                IWorkbenchPart part = e.getPart(false);
                if (part != null && part.getSite() != null && part.getSite().getShell() != null) {
                    return UiHandleRegistry.acquire(part.getSite().getShell());
                }
            }
        }
        return null;
    }

    private static IWorkbenchPage activePage() {
        if (!PlatformUI.isWorkbenchRunning()) {
            return null;
        }
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        return window == null ? null : window.getActivePage();
    }

    private static String key(String id, String title) {
        // The NUL character separates id from title so title() can split them; a null title is
        // concatenated as the text "null".
        return id + '\0' + title;
    }

    private static String title(String key) {
        int sep = key.indexOf('\0');
        // A key without the separator is returned whole.
        return sep < 0 ? key : key.substring(sep + 1);
    }
}
