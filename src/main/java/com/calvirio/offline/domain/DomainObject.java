/*
 * Base for stored records: tracks the row ID, which stays Const.NOT_ID until set, and a deleted
 * flag, and reports an object as persisted only when it has an ID and is not deleted.
 */
package com.calvirio.offline.domain;

import com.calvirio.offline.utils.Const;

public abstract class DomainObject {
    protected long mID = Const.NOT_ID;

    private boolean mIsDeleted;

    public DomainObject() {
        mIsDeleted = false;
    }

    public long getID() {
        return mID;
    }

    public void setID(long id) {
        if (id == Const.NOT_ID) {
            throw new IllegalArgumentException();
        }
        mID = id;
    }

    public boolean isPersisted() {
        return mID != Const.NOT_ID && ! isDeleted();
    }

    public boolean isDeleted() {
        return mIsDeleted;
    }

    public void markDeleted() {
        mIsDeleted = true;
    }
}
