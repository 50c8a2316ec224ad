// Stand-in host for the Android side: a plain video player in place of games.game.VideoPlayerDelegateAndroid
// for the desktop host. It decodes and draws nothing; a played file counts as ended once
// DesktopHost.VIDEO_SECONDS have passed while the scene renders it, and then the completion listener is told.
package com.zalvatra.desktop;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.zalvatra.core.video.VideoPlayer;
import com.zalvatra.core.video.VideoPlayerDelegate;

import java.io.FileNotFoundException;

public class DesktopVideoPlayer implements VideoPlayerDelegate {
    @Override
    public VideoPlayer createPlayer(float rWidth, float rHeight) {
        return new VideoPlayer() {
            private FileHandle file;
            private long start;
            private CompletionListener listener;

            @Override
            public void play(FileHandle file) throws FileNotFoundException {
                if (!file.exists()) throw new FileNotFoundException("Could not find file: " + file.path());
                Gdx.app.log("DesktopVideoPlayer", "video " + file.path());
                this.file = file;
                start = System.currentTimeMillis();
            }

            @Override
            public void render() {
                if (file != null && System.currentTimeMillis() - start >= DesktopHost.VIDEO_SECONDS * 1000) {
                    FileHandle ended = file;
                    file = null;
                    if (listener != null) listener.onCompletionListener(ended);
                }
            }

            @Override
            public boolean isPlaying() {
                return file != null;
            }

            @Override
            public boolean isBuffered() {
                return file != null;
            }

            @Override
            public void stop() {
                file = null;
            }

            @Override
            public void dispose() {
                stop();
            }

            @Override
            public void setOnCompletionListener(CompletionListener listener) {
                this.listener = listener;
            }
        };
    }
}
