/*
 * Callbacks reporting when a connection is established or lost.
 */
package com.welretro.mistingapp;

public interface ConnectionListener {
    void onConnected();

    void onDisconnected();
}
