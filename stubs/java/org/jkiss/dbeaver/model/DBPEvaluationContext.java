/*
 * Stand-in for the host program's API: where a name is shown.
 */
package org.jkiss.dbeaver.model;

public enum DBPEvaluationContext {
    UI
}
