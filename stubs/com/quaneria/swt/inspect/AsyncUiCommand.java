/*
 * Stand-in for the company's UI-inspection library (com.quaneria.swt.inspect), which is not
 * available here: starts a UI action without blocking on it and observes what it does.
 */
package com.quaneria.swt.inspect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Runs an action on the display thread without waiting for it there (a modal dialog it opens
 * blocks the action, not the caller) and observes it from the calling thread for up to
 * {@code waitMs}. Not to be called on the display thread.
 */
public final class AsyncUiCommand
{
  /** An action that returns nothing. */
  @FunctionalInterface
  public interface Action
  {
    void run() throws Exception;
  }

  /** What the observed action did. */
  public static final class Result
  {
    /** OPENED_WINDOW, COMPLETED, RUNNING or ERROR. */
    public String status;
    public String change;
    public String message;
    public String openedHandle;
    public String openedTitle;
    public boolean modal;
    public long tookMs;
  }

  private static final long POLL_MS = 50;

  private AsyncUiCommand()
  {
  }

  public static Result execute(Action action, long waitMs) throws Exception
  {
    return execute(() ->
    {
      action.run();
      return null;
    }, waitMs);
  }

  public static Result execute(Callable<?> action, long waitMs) throws Exception
  {
    Display display = Display.getDefault();
    long start = System.currentTimeMillis();
    List<WorkbenchProbe> probes = UiInspectExtensions.stateProbes();
    List<Object> before = new ArrayList<>();
    List<Shell> shellsBefore = new ArrayList<>();
    display.syncExec(() ->
    {
      shellsBefore.addAll(Arrays.asList(display.getShells()));
      for (WorkbenchProbe probe : probes)
      {
        before.add(probe.capture());
      }
    });
    CountDownLatch done = new CountDownLatch(1);
    Object[] returned = new Object[1];
    Throwable[] failure = new Throwable[1];
    display.asyncExec(() ->
    {
      try
      {
        returned[0] = action.call();
      }
      catch (Throwable t)
      {
        failure[0] = t;
      }
      finally
      {
        done.countDown();
      }
    });
    Result result = new Result();
    while (true)
    {
      boolean actionDone = done.await(POLL_MS, TimeUnit.MILLISECONDS);
      boolean last = actionDone || System.currentTimeMillis() - start >= waitMs;
      display.syncExec(() -> observe(display, shellsBefore, probes, before, actionDone, result));
      if (result.status != null || last)
      {
        break;
      }
    }
    if (result.status == null)
    {
      result.status = "RUNNING";
    }
    else if (failure[0] != null && !"OPENED_WINDOW".equals(result.status))
    {
      result.status = "ERROR";
      result.message = failure[0].getMessage() != null ? failure[0].getMessage() : failure[0].toString();
    }
    else if (returned[0] != null)
    {
      result.message = returned[0].toString();
    }
    result.tookMs = System.currentTimeMillis() - start;
    return result;
  }

  /** On the display thread: a new visible shell, else (once the action is done) the probes' view. */
  private static void observe(Display display, List<Shell> shellsBefore, List<WorkbenchProbe> probes,
      List<Object> before, boolean actionDone, Result result)
  {
    for (Shell shell : display.getShells())
    {
      if (!shell.isDisposed() && shell.isVisible() && !shellsBefore.contains(shell))
      {
        result.status = "OPENED_WINDOW";
        result.openedHandle = UiHandleRegistry.acquire(shell);
        result.openedTitle = shell.getText();
        result.modal = (shell.getStyle() & (SWT.APPLICATION_MODAL | SWT.SYSTEM_MODAL | SWT.PRIMARY_MODAL)) != 0;
        return;
      }
    }
    if (!actionDone)
    {
      return;
    }
    result.status = "COMPLETED";
    for (int i = 0; i < probes.size(); i++)
    {
      if (result.change == null)
      {
        result.change = probes.get(i).describeChange(before.get(i));
      }
      String editor = probes.get(i).acquireNewEditorHandle(before.get(i));
      if (editor != null && result.openedHandle == null)
      {
        result.status = "OPENED_WINDOW";
        result.openedHandle = editor;
        result.openedTitle = ((Shell) UiHandleRegistry.resolve(editor)).getText();
      }
    }
  }
}
