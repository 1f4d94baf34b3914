package com.quaneria.relax.client.mcp.tools;

import org.eclipse.swt.widgets.Display;

/**
 * A unit of display work executed on the SWT display thread. Tasks throw their exceptions
 * directly; {@link SwtUi#sync(SwtTask)} rethrows them on the calling thread.
 */
@FunctionalInterface
public interface SwtTask<T>
{
  /** Runs on the SWT display thread; the display is passed for convenience. */
  T run(Display display) throws Exception;
}
