package com.lantalix.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.lantalix.model.Message;
import com.lantalix.sync.SyncHelper;
import com.lantalix.util.Notifier;
import com.lantalix.util.Worker;

/**
 * Receives a pushed message (GCM: action com.google.android.c2dm.intent.RECEIVE, sent by the push
 * service to the id AccountUtils.storeRegistrationId registered) and shows it with
 * Notifier.sendSimple; a sync message (MSG_SYNC_*) asks SyncHelper for a pull and a push instead.
 * The message's fields arrive as string extras named as in Message; the object and array fields
 * (user, body_loc_args) as JSON text.
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // A broadcast without extras carries no message.
        if (extras == null) {
            return;
        }
        JsonObject json = new JsonObject();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value != null) {
                // Every extra is read as text. Text starting with { or [ is parsed as JSON, so
                // user and body_loc_args become an object and an array; for example ["a"] becomes
                // an array of one string.
                String text = value.toString();
                json.add(key, text.startsWith("{") || text.startsWith("[")
                        ? JsonParser.parseString(text) : new JsonPrimitive(text));
            }
        }
        // Gson reads numeric strings into numeric fields such as msg_type.
        final Message message = new Gson().fromJson(json, Message.class);
        if (message.msg_type == Message.MSG_SYNC_ALL || message.msg_type == Message.MSG_SYNC_PLANS
                || message.msg_type == Message.MSG_SYNC_JOURNEYS) {
            // Sync messages only request a pull and a push, and show no notification.
            SyncHelper.requestPullJourneysData(context);
            SyncHelper.requestPushJourneysData(context);
            return;
        }

        // sendSimple loads the sender's picture over the network, so it runs off the main thread.
        final PendingResult result = goAsync();
        Worker.get().post(new Runnable() {
            @Override
            public void run() {
                try {
                    Notifier.sendSimple(context, message);
                } finally {
                    // Called in finally so the broadcast ends even when sending fails. Otherwise
                    // it stays pending until the system times it out.
                    result.finish();
                }
            }
        });
    }
}
