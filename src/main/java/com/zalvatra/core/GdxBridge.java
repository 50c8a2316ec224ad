/*
 * Declares four host calls: set premium, load level, set started, draw.
 */
package com.zalvatra.core;

public interface GdxBridge {

    void setIsPremium(Boolean isPremium);

    void loadLevel(String level);

    void setStarted(boolean isStarted);

    void startDrawScene();
}
