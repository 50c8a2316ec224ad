/*
 * Describes one stored content file by its path, File, modification time and size, with a
 * ContentState that can be read and replaced.
 */
package com.zalvatra.player.amazon;

import java.io.File;

public interface ContentItem {

    String getFilePath();

    File getFile();

    long getLastModifiedTime();

    long getSize();

    ContentState getContentState();

    void setContentState(ContentState contentState);
}
