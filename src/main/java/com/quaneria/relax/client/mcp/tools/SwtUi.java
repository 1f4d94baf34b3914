/*
 * Moves work from tool worker threads onto the SWT UI thread. display picks the display; the
 * untimed sync wraps the task in SyncRunnable and blocks in syncExec, while the timed sync posts
 * an AsyncRunnable with asyncExec and waits on a latch, with a shared state integer deciding
 * whether a late task may still run. Results and failures come back through one-element arrays
 * filled on the UI thread.
 */
package com.quaneria.relax.client.mcp.tools;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

/**
 * Runs a task on the SWT display thread from an arbitrary (tool worker) thread.
 *
 * <p>{@link #sync(SwtTask)} waits as long as the task takes; {@link #sync(SwtTask, long)} gives up
 * with a {@link TimeoutException} when the UI thread does not respond in time.
 */
@Keep
@KeepClassMembers
public final class SwtUi
{
  private SwtUi()
  {
  }

  /** The SWT display to hop onto: the workbench display while the workbench runs, else the default one. */
  public static Display display()
  {
    if (PlatformUI.isWorkbenchRunning())
    {
      return PlatformUI.getWorkbench().getDisplay();
    }
    return Display.getDefault();
  }

  /**
   * Runs the task on the display thread and returns its result; rethrows the task's exception on
   * the calling thread. On the display thread itself the task runs inline.
   */
  @SuppressWarnings(
  { "rawtypes", "unchecked" })
  public static <T> T sync(SwtTask<T> task) throws Exception
  {
    Display display = display();
    // Both overloads refuse a missing or disposed display before posting anything, so the caller
    // gets an error instead of waiting.
    if (display == null || display.isDisposed())
    {
      throw new IllegalStateException("No live SWT display; the client UI is not (or no longer) running");
    }
    Object[] result = new Object[1];
    Exception[] failure = new Exception[1];
    // syncExec returns only after SyncRunnable has run, so the arrays are filled when read below.
    display.syncExec(new SyncRunnable(result, task, display, failure));
    if (failure[0] != null)
    {
      throw failure[0];
    }
    return (T) result[0];
  }

  /** {@link #sync(SwtTask)} for a task that does not need the display. */
  public static <T> T sync(Callable<T> task) throws Exception
  {
    // The cast picks the SwtTask overload for the lambda; the display argument is ignored.
    return sync((SwtTask<T>) display -> task.call());
  }

  /**
   * Bounded variant of {@link #sync(SwtTask)}: gives up after the timeout and throws a
   * {@link TimeoutException} instead of blocking forever when the UI thread is busy.
   *
   * <p>Otherwise the same contract: runs inline on the display thread, rethrows the task's exception
   * on the calling thread. Implemented as an async hop with a {@link CountDownLatch}, because
   * {@code syncExec()} cannot be timed out.
   */
  @SuppressWarnings("unchecked")
  public static <T> T sync(SwtTask<T> task, long timeoutMs) throws Exception
  {
    Display display = display();
    if (display == null || display.isDisposed())
    {
      throw new IllegalStateException("No live SWT display; the client UI is not (or no longer) running");
    }
    // On the UI thread the task runs directly; posting it and waiting on the latch here would
    // never finish, since the posted runnable could only run after this method returns.
    if (display.getThread() == Thread.currentThread())
    {
      return task.run(display);
    }

    // 0 = pending, 1 = ran, 2 = abandoned after timeout - once the caller has given up the task
    // must not run any more.
    final AtomicInteger state = new AtomicInteger(0);
    final CountDownLatch done = new CountDownLatch(1);
    final Object[] result = new Object[1];
    final Throwable[] failure = new Throwable[1];
    display.asyncExec(new AsyncRunnable(state, done, result, task, display, failure));
    // Not started in time: abandon it. Already running: allow it one more timeout to finish.
    if (!done.await(timeoutMs, TimeUnit.MILLISECONDS)
        && (state.compareAndSet(0, 2) || !done.await(timeoutMs, TimeUnit.MILLISECONDS)))
    {
      // Reached when the task never started (the CAS to 2 succeeded, so it will not run later) or
      // when it started but had not finished after the second wait; e.g. with 15000 ms a running
      // task gets up to 30000 ms in all.
      throw new TimeoutException("The client UI thread did not respond within " + timeoutMs
          + " ms (busy with a long operation or a blocking dialog?)");
    }
    // Exceptions are rethrown as they are; errors and other throwables are wrapped, since the
    // method declares only Exception.
    if (failure[0] instanceof Exception)
    {
      throw (Exception) failure[0];
    }
    else if (failure[0] != null)
    {
      throw new IllegalStateException(failure[0].toString(), failure[0]);
    }
    return (T) result[0];
  }

}
