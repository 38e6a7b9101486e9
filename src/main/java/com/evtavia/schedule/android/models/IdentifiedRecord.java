/*
 * Base for records carrying a numeric item id that subclasses read and set directly.
 */
package com.evtavia.schedule.android.models;

public abstract class IdentifiedRecord {

    protected long itemId;

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }
}
