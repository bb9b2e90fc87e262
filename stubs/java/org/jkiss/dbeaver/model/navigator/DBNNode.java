/*
 * Stand-in for the host program's API: a node of the navigator tree.
 */
package org.jkiss.dbeaver.model.navigator;

public interface DBNNode {
    String getNodeUri();
}
