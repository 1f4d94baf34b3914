/*
 * Adapts an SwtTask to the Runnable that SwtUi.sync hands to Display.syncExec, storing the task's
 * result or thrown Exception in the caller's one-element arrays for reading once syncExec returns.
 */
package com.quaneria.relax.client.mcp.tools;

import org.eclipse.swt.widgets.Display;

class SyncRunnable implements Runnable
{
  private final Object[] result;
  private final SwtTask<?> task;
  private final Display display;
  private final Exception[] failure;

  SyncRunnable(Object[] result, SwtTask<?> task, Display display, Exception[] failure)
  {
    this.result = result;
    this.task = task;
    this.display = display;
    this.failure = failure;
  }

  @Override
  public void run()
  {
    try
    {
      this.result[0] = this.task.run(this.display);
    }
    catch (Exception e)
    {
      this.failure[0] = e;
    }
  }
}
