/*
 * Pairs one generated query text with the change item it came from, and toString yields the bare
 * query, so a list of these displays as query text.
 */
package com.renritor.ee.scmp.model;

public class CMPResultQuery {

    private CMPResultChangeItem changeItem;
    private String query;

    public CMPResultQuery(CMPResultChangeItem changeItem, String query) {
        this.changeItem = changeItem;
        this.query = query;
    }

    public CMPResultChangeItem getChangeItem() {
        return changeItem;
    }

    public String getQuery() {
        return query;
    }

    @Override
    public String toString() {
        return query;
    }
}
