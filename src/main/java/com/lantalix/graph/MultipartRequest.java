/*
 * A Request that Response sends as a multipart/form-data POST. It carries the JSON data part,
 * optional file URIs, and the Context needed to open "content" URIs. Response reads getFiles and
 * getContext while writing the parts, then calls release.
 */
package com.lantalix.graph;

import android.content.Context;
import android.net.Uri;

import com.turbomanage.httpclient.HttpMethod;

import org.json.JSONObject;

public class MultipartRequest extends Request {

    private Context mContext;
    private Uri[] mFileUris;

    MultipartRequest(Session session, String graphPath, Callback callback) {
        this(session, graphPath, HttpMethod.GET, callback);
    }

    MultipartRequest(Session session, String graphPath, HttpMethod httpMethod, Callback callback) {
        this(session, graphPath, httpMethod, null, callback);
    }

    MultipartRequest(Session session, String graphPath, HttpMethod httpMethod,
                     JSONObject data, Callback callback) {
        super(session, graphPath, httpMethod, data, callback);
    }

    /**
     * Only this constructor sets files and context; the other three leave both null, so just the
     * data part is written.
     */
    MultipartRequest(Session session, Context context, String graphPath, HttpMethod httpMethod,
                     JSONObject data, Uri[] fileUris, Callback callback) {
        super(session, graphPath, httpMethod, data, callback);
        mContext = context;
        mFileUris = fileUris;
    }

    public Context getContext() {
        return mContext;
    }

    public Uri[] getFiles() {
        return mFileUris;
    }

    /**
     * Clears only the Context; the file URIs stay in place.
     */
    public void release() {
        mContext = null;
    }

}
