/*
 * Base for handlers that parse a JSON string in process, then add matching
 * ContentProviderOperations to a caller's list; subclasses share the Context in mContext.
 */
package com.lantalix.model.handler;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import java.util.ArrayList;

public abstract class JSONHandler {
    protected Context mContext;

    public JSONHandler(Context ctx) {
        this.mContext = ctx;
    }

    abstract public void process(String json);

    abstract public void makeContentProviderOperations(ArrayList<ContentProviderOperation> list)
            throws RemoteException, OperationApplicationException;
}
