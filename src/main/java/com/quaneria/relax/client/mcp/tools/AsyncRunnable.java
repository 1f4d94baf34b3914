/*
 * Runs an SwtTask posted by the timed SwtUi.sync and hands back its result or failure through the
 * shared arrays and latch, using the shared state to settle the race with the waiting caller.
 */
package com.quaneria.relax.client.mcp.tools;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.swt.widgets.Display;

/** Runs the task only if the waiting caller has not given up on it yet. */
class AsyncRunnable implements Runnable
{
  private final AtomicInteger state;
  private final CountDownLatch done;
  private final Object[] result;
  private final SwtTask<?> task;
  private final Display display;
  private final Throwable[] failure;

  AsyncRunnable(AtomicInteger state, CountDownLatch done, Object[] result, SwtTask<?> task, Display display, Throwable[] failure)
  {
    this.state = state;
    this.done = done;
    this.result = result;
    this.task = task;
    this.display = display;
    this.failure = failure;
  }

  @Override
  public void run()
  {
    // Succeeds only while the state is still 0; if the caller already set 2 after its timeout, the
    // task is skipped and nothing is written.
    if (this.state.compareAndSet(0, 1))
    {
      try
      {
        this.result[0] = this.task.run(this.display);
      }
      catch (Throwable t)
      {
        this.failure[0] = t;
      }
      finally
      {
        // In finally so the waiter wakes even when the task throws; result and failure are written
        // before this, so the awaiting thread sees them.
        this.done.countDown();
      }
    }
  }
}
