/*
 * Listener for a playback session: errors with text, SD-card listing, progress and disconnect.
 */
package com.syrerix.callbacks;

import java.util.List;

public interface PlaybackConnectListener {

    void onError(int code,String err);

    void onSdCardConfig(List<String> list);

    void onProgress(int progress);

    void onDisconnect();

}
