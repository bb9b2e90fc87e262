/*
 * Groups the change items found by one comparison for retrieval.
 */
package com.renritor.ee.scmp.model;

import java.util.Collection;

public interface CMPResultChangeSet {
    Collection<? extends CMPResultChangeItem> getChangeItems();
}
