/*
 * Plays one named video full screen on a TextureView, with its voice and music alongside.
 * onCreateView reads the name and GAME arguments and registers for surface events. Once the
 * surface exists, play opens the video through MoviePlayer, fits it to the view and starts a
 * PlayTask. The first drawn frame tells the Host activity that playback began and starts the
 * sound. When the task reports a stop, the sound is released and the Host is told the video ended.
 * The activity must implement Host, or the casts throw ClassCastException.
 */
package com.zalvatra.games.fragment;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zalvatra.common.expansion.ZipManager;
import com.zalvatra.common.utils.StorageUtils;
import com.zalvatra.games.R;
import com.zalvatra.games.game.Game;
import com.zalvatra.games.movie.MoviePlayer;
import com.zalvatra.games.movie.SpeedControlCallback;
import com.zalvatra.games.utils.Utils;

import java.io.IOException;
import java.util.Objects;

/*
 * Plays a video together with its voice track and background music.
 */
public class MovieFragment extends Fragment implements TextureView.SurfaceTextureListener, MoviePlayer.PlayerFeedback {
    private TextureView mTextureView;
    private MoviePlayer.PlayTask mPlayTask;
    private String name;
    private MediaPlayer mMediaPlayer;
    private MediaPlayer mMediaPlayerMusic;
    /**
     * Set on the first updated frame and cleared by play, so the Host callback and the sound start
     * once per playback.
     */
    private boolean playing = false;

    private Game gameType = Game.SHAPES;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Both arguments are required, and GAME must be exactly a Game constant name or valueOf
        // throws.
        name = getArguments().getString("name");
        gameType = Game.valueOf(getArguments().getString("GAME"));

        View v = inflater.inflate(R.layout.fragment_play_movie, container, false);
        mTextureView = v.findViewById(R.id.movie_texture_view);
        mTextureView.setSurfaceTextureListener(this);

        setFullscreen(getActivity());
        return v;
    }

    public void onResume() {
        super.onResume();
    }

    public void setFullscreen(Activity activity){
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // isImmersiveAvailable always returns true, so the sticky immersive and hidden-navigation
        // flags are always added.
        if (isImmersiveAvailable()) {
            uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        activity.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    public void onPause() {
        super.onPause();
        if (mPlayTask != null) {
            // Requests the stop first and only then waits on the task, before the fragment
            // finishes pausing.
            stopPlayback();
            mPlayTask.waitForStop();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture st, int width, int height) {
        play();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself once it is
        // destroyed.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
        // Runs for every new frame, but only the first after play starts the sound, so audio lines
        // up with the first picture.
        if(!playing) {
            playing = true;
            ((Host) Objects.requireNonNull(getActivity())).playing();
            playSound();
        }
    }

    /**
     * Picks the voice: the zed recording for z in a British setup, an asset file for NUMBERS (name
     * 7 gives snd/video_voice/7_voice.mp3), or the raw resource name_voice for LETTERS. The voice
     * plays once, while looping background music starts for every video except splash.
     */
    private void playSound() {
        // Releases any players left from a previous playback first.
        stopSound();
        if(Utils.isBritish() && name.toLowerCase().equals("z")){
            mMediaPlayer = MediaPlayer.create(getActivity(), StorageUtils.INSTANCE.getResId("zed_voice", R.raw.class));
        } else if(gameType == Game.NUMBERS){
            try {
                mMediaPlayer = new MediaPlayer();
                AssetFileDescriptor afd = getActivity().getAssets().openFd("snd/video_voice/" +  name + "_voice.mp3");
                mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                mMediaPlayer.prepare();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(gameType == Game.LETTERS)
            mMediaPlayer = MediaPlayer.create(getActivity(), StorageUtils.INSTANCE.getResId(name + "_voice", R.raw.class));

        mMediaPlayer.setLooping(false);
        mMediaPlayer.start();
        if(!name.equals("splash")) {
            mMediaPlayerMusic = MediaPlayer.create(getActivity(), StorageUtils.INSTANCE.getResId("letters_music", R.raw.class));
            mMediaPlayerMusic.setLooping(true);
            mMediaPlayerMusic.start();
        }
    }

    private void stopSound() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mMediaPlayerMusic != null) {
            mMediaPlayerMusic.stop();
            mMediaPlayerMusic.release();
            mMediaPlayerMusic = null;
        }
    }

    public void play() {
        // Reset before the guard so the next first frame restarts the sound; an existing task
        // prevents a second start.
        playing = false;
        if (mPlayTask != null) return;

        SpeedControlCallback callback = new SpeedControlCallback();

        SurfaceTexture st = mTextureView.getSurfaceTexture();
        Surface surface = new Surface(st);

        MoviePlayer player;
        try {
            player = new MoviePlayer(surface, callback, getVideoFile(name));
        } catch (IOException ioe) {
            // When the video can't be opened, nothing plays and the game is given back at once.
            surface.release();
            playbackStopped();
            return;
        }
        adjustAspectRatio(player.getVideoWidth(), player.getVideoHeight());
        mPlayTask = new MoviePlayer.PlayTask(player, this);
        mPlayTask.execute();
    }

    /**
     * splash is an .mp4 and every other name an .m4v, both under /gdx/video/ as resolved by
     * ZipManager; a becomes /gdx/video/a.m4v.
     */
    private String getVideoFile(String name){
        if(name.equals("splash")){
            return ZipManager.Companion.getInstance(Objects.requireNonNull(getActivity())).getFilePath("/gdx/video/" + name + ".mp4");
        }
        return ZipManager.Companion.getInstance(Objects.requireNonNull(getActivity())).getFilePath("/gdx/video/" + name + ".m4v");
    }

    /**
     * Requests that the player stop.
     */
    public void stopPlayback() {
        if (mPlayTask != null) {
            mPlayTask.requestStop();
        }
    }

    /**
     * Notifies the activity that the movie has stopped playing.
     */
    @Override   // MoviePlayer.PlayerFeedback
    public void playbackStopped() {
        // Clearing the task lets play run again, and the Host is notified only while the fragment
        // still has an activity.
        mPlayTask = null;
        stopSound();
        FragmentActivity activity = getActivity();
        if (activity != null) ((Host) Objects.requireNonNull(activity)).onVideoEnded();
    }

    /**
     * Fits the video to the view's width and centres it vertically. A 1920x1080 video in a
     * 1080x1920 view gets height (int)(1080*0.5625) = 607, offset (1920-607)/2 = 656 and y scale
     * 607/1920. A video taller than the view gets a negative offset and is cropped top and bottom;
     * translateX is always 0.
     */
    private void adjustAspectRatio(int videoWidth, int videoHeight) {
        int viewWidth = mTextureView.getWidth();
        int viewHeight = mTextureView.getHeight();

        int newWidth, newHeight;
        int translateX, translateY;

        newWidth = viewWidth;
        newHeight = (int) (viewWidth * ((double) videoHeight / videoWidth));
        translateX = (viewWidth - newWidth) / 2;
        translateY = (viewHeight - newHeight) / 2;

        Matrix transform = new Matrix();
        mTextureView.getTransform(transform);
        // setScale replaces the matrix copied in by getTransform, so repeated calls don't
        // compound.
        transform.setScale((float) newWidth / viewWidth, (float) newHeight / viewHeight);
        transform.postTranslate(translateX, translateY);
        mTextureView.setTransform(transform);
    }

    public static boolean isImmersiveAvailable() {
        return true;
    }

    /**
     * The activity the movie plays in: games.GameActivity or letters.LettersActivity.
     */
    public interface Host {
        void playing();

        void onVideoEnded();
    }
}
