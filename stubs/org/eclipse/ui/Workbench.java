/*
 * Stand-in for the Eclipse workbench (org.eclipse.ui), which needs its OSGi runtime and the client
 * product to run: one main window with one page whose screens (editors) are tabs of an editor
 * area, and the workbench's preference manager.
 */
package org.eclipse.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/** The workbench, its only window and that window's only page. */
public class Workbench implements IWorkbench, IWorkbenchWindow, IWorkbenchPage
{
  /** A screen opened in the editor area. */
  public final class Editor implements IEditorReference, IWorkbenchPart, IWorkbenchPartSite
  {
    private final String id;
    private final CTabItem tab;
    private final Composite content;

    Editor(String id, String title)
    {
      this.id = id;
      this.tab = new CTabItem(editorArea, SWT.CLOSE);
      this.tab.setText(title);
      this.content = new Composite(editorArea, SWT.NONE);
      this.content.setLayout(new GridLayout(1, false));
      this.tab.setControl(this.content);
      this.tab.setData(this);
      this.tab.addListener(SWT.Dispose, event -> closed(this));
    }

    @Override
    public String getId()
    {
      return this.id;
    }

    @Override
    public String getTitle()
    {
      return this.tab.getText();
    }

    @Override
    public IWorkbenchPart getPart(boolean restore)
    {
      // The restore flag is ignored and the part is always returned; in Eclipse a reference whose
      // part is not yet restored gives null when restore is false.
      return this;
    }

    @Override
    public IWorkbenchPartSite getSite()
    {
      return this;
    }

    @Override
    public Shell getShell()
    {
      return shell;
    }

    /** The screen's body, for its controls. */
    public Composite getContent()
    {
      return this.content;
    }
  }

  private final Display display;
  private final Shell shell;
  private final CTabFolder editorArea;
  private final PreferenceManager preferenceManager = new PreferenceManager('/');
  private final List<Editor> editors = new ArrayList<>();
  private Editor activePart;

  Workbench(Display display, String title)
  {
    this.display = display;
    this.shell = new Shell(display);
    this.shell.setText(title);
    this.shell.setLayout(new GridLayout(2, false));
    this.editorArea = new CTabFolder(this.shell, SWT.BORDER);
    this.editorArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    this.editorArea.setLayout(new FillLayout());
    this.editorArea.addListener(SWT.Selection, event -> this.activePart = (Editor) event.item.getData());
  }

  /** Opens the screen, or brings it to the front when it is open already; it becomes the active part. */
  public Editor openEditor(String id, String title)
  {
    for (Editor editor : this.editors)
    {
      // Eclipse matches an open editor by its input and editor id, not by its title as here.
      if (editor.id.equals(id) && editor.getTitle().equals(title))
      {
        activate(editor);
        return editor;
      }
    }
    Editor editor = new Editor(id, title);
    this.editors.add(editor);
    activate(editor);
    return editor;
  }

  /** Closes the screen. */
  public void closeEditor(IEditorReference editor)
  {
    ((Editor) editor).tab.dispose();
  }

  private void activate(Editor editor)
  {
    this.editorArea.setSelection(editor.tab);
    this.activePart = editor;
  }

  private void closed(Editor editor)
  {
    this.editors.remove(editor);
    CTabItem selection = this.editorArea.isDisposed() ? null : this.editorArea.getSelection();
    // After a close, the tab CTabFolder now selects becomes active, else the last screen in
    // opening order; Eclipse activates the most recently used part instead.
    this.activePart = selection != null && selection != editor.tab ? (Editor) selection.getData()
        : this.editors.isEmpty() ? null : this.editors.get(this.editors.size() - 1);
  }

  @Override
  public Display getDisplay()
  {
    return this.display;
  }

  @Override
  public IWorkbenchWindow getActiveWorkbenchWindow()
  {
    // Eclipse gives null when this is called off the UI thread; here any thread gets the window
    // until its shell is disposed.
    return this.shell.isDisposed() ? null : this;
  }

  @Override
  public PreferenceManager getPreferenceManager()
  {
    return this.preferenceManager;
  }

  @Override
  public IWorkbenchPage getActivePage()
  {
    return this;
  }

  @Override
  public Shell getShell()
  {
    return this.shell;
  }

  @Override
  public IEditorReference[] getEditorReferences()
  {
    return this.editors.toArray(new IEditorReference[0]);
  }

  @Override
  public IViewReference[] getViewReferences()
  {
    // Always empty, since this page holds no views, unlike an Eclipse page, which returns its open
    // views.
    return new IViewReference[0];
  }

  @Override
  public IWorkbenchPart getActivePart()
  {
    return this.activePart;
  }
}
