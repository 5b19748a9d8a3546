/*
 * Labels the kind of chunk work a PriorityTask carries.
 */
package org.galderen.lc2h.core.async;

public enum PriorityTaskType {
    HEIGHT,
    NOISE,
    BUILDING,
    CACHE,
    OTHER
}
