package com.velrotor.reader.receivers;

import android.content.Context;

/**
 * A push service: register this install with it, or undo that.
 */
public interface CloudMessaging {

    void register(Context context, String senderId);

    void unregister(Context context);
}
