/*
 * Runs Request.executeConnectionAndWait for the given request on AsyncTask's background thread;
 * the returned Response becomes the task's result.
 */
package com.lantalix.graph;

import android.os.AsyncTask;

public class RequestAsyncTask extends AsyncTask<Void, Void, Response> {

    private Request mRequest;

    RequestAsyncTask(Request request) {
        mRequest = request;
    }

    @Override
    protected Response doInBackground(Void... voids) {
        return Request.executeConnectionAndWait(mRequest);
    }

}
