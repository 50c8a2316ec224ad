/*
 * Callback for a download's state change, given a string tag and the new `StateHolder`.
 */
package com.zalvatra.player.ui.list.core;

import com.zalvatra.common.file.StateHolder;

public interface DownloadListener {
    void onStateChange(String tag, StateHolder state);
}
