/*
 * Hosts a libGDX game inside an Android fragment. On the first onCreateView it picks the game from
 * the host activity's type, builds it with the expansion path and premium flag, and starts
 * drawing. On later views it keeps the same game and only loads the level named in the arguments.
 * The host must be a LettersActivity that also implements VideoEventListener for numbers and
 * letters, or AndroidBridge for shapes, and every game must be an ApplicationListener.
 */
package com.zalvatra.letters.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.zalvatra.common.UserPreferences;
import com.zalvatra.common.expansion.ZipManager;
import com.zalvatra.core.GdxBridge;
import com.zalvatra.core.event.VideoEventListener;
import com.zalvatra.letters.LettersActivity;
import com.zalvatra.games.LettersGame;
import com.zalvatra.letters.game.Game;
import com.zalvatra.games.game.VideoPlayerDelegateAndroid;
import com.zalvatra.numbers.NumbersGame;
import com.zalvatra.shapes.ShapesGame;
import com.zalvatra.shapes.common.AndroidBridge;

import java.util.Objects;

public class GameFragment extends AndroidFragmentApplication {

    private GdxBridge game;
    private AndroidApplicationConfiguration config;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        config = new AndroidApplicationConfiguration();
        config.useImmersiveMode = true;
        // Two samples requests 2x multisampling.
        config.numSamples = 2;
        // game lasts as long as the fragment instance, so a recreated view reuses it instead of
        // building another.
        if (game == null) {
            final VideoPlayerDelegateAndroid vpd = new VideoPlayerDelegateAndroid();

            // Any type other than NUMBERS or LETTERS yields ShapesGame, which takes no premium
            // flag or video delegate.
            if (getGameType() == Game.NUMBERS)
                game = new NumbersGame((VideoEventListener) getActivity(), ZipManager.Companion.getInstance(Objects.requireNonNull(getActivity())).getMainPath(), UserPreferences.INSTANCE.isPremiumEnabled(getActivity()), vpd);
            else if (getGameType() == Game.LETTERS)
                game = new LettersGame((VideoEventListener) getActivity(), ZipManager.Companion.getInstance(Objects.requireNonNull(getActivity())).getMainPath(), UserPreferences.INSTANCE.isPremiumEnabled(getActivity()), vpd);
            else
                game = new ShapesGame((AndroidBridge) getActivity(), ZipManager.Companion.getInstance(Objects.requireNonNull(getActivity())).getMainPath());
            game.setStarted(true);
            game.startDrawScene();
            playSnd();
        } else {
            // Requires arguments carrying a "name" string.
            game.loadLevel(getArguments().getString("name"));
        }

        // Binds the view to the game's render loop using the config above.
        return initializeForView((ApplicationListener) game, config);
    }

    /**
     * Valid only after onCreateView has created the game.
     */
    public void updatePremium(Boolean premium) {
        game.setIsPremium(premium);
    }

    public void startScene() {
        if (game != null)
            game.startDrawScene();
    }

    private Game getGameType() {
        return ((LettersActivity) getActivity()).getType();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // An empty subclass is needed because Animation is abstract; with zero duration the
        // transition completes at once.
        Animation anim = new Animation() {
        };

        // Disables fragment transition animations
        anim.setDuration(0);

        return anim;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Graphics getGraphics() {
        return super.getGraphics();
    }


    /**
     * Only sets the started flag, as onCreateView already does after creating the game; does
     * nothing while game is null.
     */
    public void playSnd() {
        if (game != null)
            game.setStarted(true);
    }

}
