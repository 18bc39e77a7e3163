/*
 * Callbacks a client implements for service connection and interruption events.
 */
package com.raltatix.android.client.interfaces;

public interface ServiceListener {
    void onServiceConnected();
    void onServiceInterrupted();
}
