/*
 * Stand-in for the Eclipse workbench API (org.eclipse.ui), which needs its OSGi runtime and the
 * client product to run: only the members the client code calls, over real SWT and JFace.
 */
package org.eclipse.ui;

import org.eclipse.swt.widgets.Shell;

public interface IWorkbenchPartSite
{
  Shell getShell();
}
