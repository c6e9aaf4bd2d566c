package com.common.android.analyticscenter.listener;

/**
 * Sends a message to a Unity game object (UnitySendMessage on the engine's side).
 */
public interface UnityMessageListener {

    /**
     * The arguments are in UnitySendMessage's order: object, method, message.
     */
    void sendMessage(String gameObjName, String methodName, String message);
}
