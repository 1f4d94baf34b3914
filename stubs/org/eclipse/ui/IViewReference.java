/*
 * Stand-in for the Eclipse workbench API (org.eclipse.ui), which needs its OSGi runtime and the
 * client product to run: only the members the client code calls, over real SWT and JFace.
 */
package org.eclipse.ui;

public interface IViewReference
{
  String getId();
  String getTitle();
  IWorkbenchPart getPart(boolean restore);
}
