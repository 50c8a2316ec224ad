/*
 * Hosts a libGDX game fragment and, on top of it, a video fragment that the game asks to play
 * through the VideoEventListener and AndroidBridge callbacks. showVideo raises noTouch and posts
 * the video fragment onto the UI thread. onVideoEnded, called by the movie host or by onPause,
 * swaps back to the game and restarts its scene. While noTouch is set, dispatchTouchEvent drops
 * all input. The same activity also handles the info and home buttons, the subscription overlay
 * and the purchase updates coming from its base class.
 */
package com.zalvatra.games;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.QuaviTra.animatedbutton.AnimatedButton;
import com.android.billingclient.api.ProductDetails;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.zalvatra.common.BaseFullScreenActivity;
import com.zalvatra.common.UserPreferences;
import com.zalvatra.common.ui.SubscriptionLayout;
import com.zalvatra.common.ui.dialogs.DialogManager;
import com.zalvatra.common.utils.CommonHolder;
import com.zalvatra.core.event.BuyPremiumEvent;
import com.zalvatra.core.event.VideoBackEvent;
import com.zalvatra.core.event.VideoEvent;
import com.zalvatra.core.event.VideoEventListener;
import com.zalvatra.games.fragment.GameFragment;
import com.zalvatra.games.fragment.MovieFragment;
import com.zalvatra.games.fragment.World;
import com.zalvatra.games.game.Game;
import com.zalvatra.shapes.common.AndroidBridge;

import java.util.List;

public class GameActivity extends BaseFullScreenActivity implements AndroidFragmentApplication.Callbacks, VideoEventListener, AndroidBridge, MovieFragment.Host {
    /**
     * Bundle key for the video name; onVideoEnded hands the same bundle on to the game fragment.
     */
    public final static String NAME = "name";
    private GameFragment gameFragment;
    private MovieFragment movieFragment;
    private ImageView image;
    /**
     * Set on the calling thread by showVideo, before the UI runnable runs, so touches are blocked
     * at once; cleared only in onVideoEnded.
     */
    private boolean noTouch = false;
    private AnimatedButton infoBtn;
    private AnimatedButton homeBtn;
    /**
     * Makes the buttons get resized only on their first show.
     */
    private boolean scaled = false;
    private Game gameType = Game.SHAPES;
    /**
     * Used as the intent extra key, the game fragment's tag, a bundle key and the back stack name.
     */
    public static final String GAME = "GAME";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_letters);
        this.image = findViewById(R.id.image);
        gameFragment = new GameFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.game_fragment, gameFragment, GAME);
        fragmentTransaction.commit();

        infoBtn = findViewById(R.id.activity_main_btn_info);
        infoBtn.setOnClickListener(view -> DialogManager.INSTANCE.showInfoDialog(getSupportFragmentManager()));
        homeBtn = findViewById(R.id.activity_main_btn_home);
        homeBtn.setOnClickListener(view -> onBackPressed());
        // valueOf throws if the extra is missing or names no Game constant, so the launching
        // intent must carry GAME.
        gameType = Game.valueOf(getIntent().getStringExtra(GAME));
        // The screenshot view stays hidden until a video is shown.
        image.setVisibility(View.GONE);
    }

    /**
     * Callers may be on the GL thread, so all view and fragment work is posted to the UI thread.
     */
    public void showVideo(final String name) {
        this.noTouch = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                image.setVisibility(View.VISIBLE);
                movieFragment = new MovieFragment();
                Bundle args = new Bundle();
                args.putString(NAME, name);
                // The fragment needs the game type to choose its assets, and onVideoEnded later
                // passes these same args to the game fragment.
                args.putString(GAME, gameType.name());
                movieFragment.setArguments(args);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                if (movieFragment.isAdded()) {
                    fragmentTransaction.show(movieFragment);
                }else{
                    fragmentTransaction.add(R.id.video_fragment, movieFragment, "VIDEO");
                }
                fragmentTransaction.setCustomAnimations(0, 0);
                // The transaction is pushed under the GAME name so it can be popped back.
                fragmentTransaction.addToBackStack(GAME);
                fragmentTransaction.commit();
                findViewById(R.id.video_fragment).setVisibility(View.VISIBLE);
                // The buttons are hidden while the video plays; the game shows them again through
                // showBtns.
                onShowBtns(false);
            }
        });
    }

    @Override
    public void exit() {
        Gdx.app.log("AndroidLauncher", "my informative message");
    }

    @Override
    protected void onPause() {
        // Ending the video here means the activity never resumes stuck with noTouch set and the
        // video covering the game.
        onVideoEnded();
        super.onPause();
    }

    /**
     * Guarded by noTouch, so a second call after the first does nothing until showVideo runs
     * again. Before showVideo's posted runnable has made the video's fragment, there is no video
     * to end yet: the call does nothing and the video still comes.
     */
    public void onVideoEnded() {
        if (!noTouch || movieFragment == null)
            return;
        noTouch = false;
        // The game fragment receives the played video's name and game type before its scene
        // restarts.
        gameFragment.setArguments(movieFragment.getArguments());
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.show(gameFragment);
        fragmentTransaction.remove(movieFragment);
        fragmentTransaction.setCustomAnimations(0, 0);
        fragmentTransaction.commit();
        // Clearing the field together with noTouch makes the guard above turn away repeated calls.
        movieFragment = null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                image.setVisibility(View.INVISIBLE);
                findViewById(R.id.video_fragment).setVisibility(View.GONE);
                // The scene restart runs after the containers are hidden, on the UI thread.
                gameFragment.startScene();
            }
        });
    }

    @Override
    public void onPlay(final VideoEvent event) {
        showVideo(event.getName());
    }

    @Override
    public void onPlayBack(final VideoBackEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // NUMBERS looks up a prefixed screenshot, for example "Five" becomes
                // "screen_five". The other types use a suffixed screen, for example "A" becomes
                // "a_screen".
                if (gameType == Game.NUMBERS) {
                    Drawable drawable = Drawable.createFromPath(AssetsManager.Companion.getScreenshot("screen_"+event.getName().toLowerCase(),GameActivity.this).getPath());
                    image.setImageDrawable(drawable);
                }else if (gameType == Game.LETTERS) {
                    Drawable drawable = Drawable.createFromPath(AssetsManager.Companion.getScreen(event.getName().toLowerCase()+"_screen",
                            GameActivity.this).getPath());
                    image.setImageDrawable(drawable);
                }else{
                    Drawable drawable = Drawable.createFromPath(AssetsManager.Companion.getScreen(event.getName().toLowerCase() + "_screen",
                            GameActivity.this).getPath());
                    image.setImageDrawable(drawable);
                }
            }
        });
    }

    @Override
    public void onShowBtns(boolean show) {
        runOnUiThread(() -> {
            Log.d("onShowBtns", String.valueOf(show));
            if (show) {
                infoBtn.setVisibility(View.VISIBLE);
                homeBtn.setVisibility(View.VISIBLE);
                // The scaled flag is set even if scaleBtns changed nothing because World.HEIGHT
                // was not yet above 1, so no later call rescales.
                if (!scaled) {
                    scaleBtns();
                    scaled = true;
                }
            } else {
                infoBtn.setVisibility(View.GONE);
                homeBtn.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onBackPressedEvent() {
        runOnUiThread(this::onBackPressed);
    }

    @Override
    public void onBuyPremium(BuyPremiumEvent event) {
        runOnUiThread(() -> showSubscriptionView(true));
    }

    /**
     * Both buttons get the same square size: World.getBtnSize of the height times 1.1, truncated,
     * so a height of 720 passes 792.
     */
    private void scaleBtns() {
        if (infoBtn != null && infoBtn.getLayoutParams() != null && World.HEIGHT > 1) {

            ViewGroup.LayoutParams infoParams = infoBtn.getLayoutParams();
            infoParams.width = World.getBtnSize((int) (World.HEIGHT * 1.1f));
            infoParams.height = World.getBtnSize((int) (World.HEIGHT * 1.1f));
            infoBtn.setLayoutParams(infoParams);

            ViewGroup.LayoutParams homeParams = homeBtn.getLayoutParams();
            homeParams.width = World.getBtnSize((int) (World.HEIGHT * 1.1f));
            homeParams.height = World.getBtnSize((int) (World.HEIGHT * 1.1f));
            homeBtn.setLayoutParams(homeParams);
        }
    }

    public void showSubscriptionView(boolean show) {
        // Without product details the overlay is never toggled, not even to hide it, and the user
        // sees an error toast instead.
        if (!getSubsDetailsAvailable()) {
            Toast.makeText(this, getString(R.string.play_error), Toast.LENGTH_LONG).show();
            return;
        }
        SubscriptionLayout layout = findViewById(R.id.subscription_letters);
        if (show) {
            layout.setVisibility(View.VISIBLE);
            layout.adjustLayout();
        } else {
            layout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // If a parallax activity is registered it is started first; this activity finishes either
        // way.
        if (CommonHolder.INSTANCE.getParallaxClass() != null) {
            final Intent intent = new Intent(this, CommonHolder.INSTANCE.getParallaxClass());
            startActivity(intent);
        }
        finish();
    }

    public void playing() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                image.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touches are swallowed while a video is shown
        if (noTouch) {
            return false;
        }
        // Runs only when noTouch is false, so it clears any disallow-intercept request across the
        // whole view tree on every event.
        requestDisallowInterceptTouchEvent(findViewById(R.id.topLevelRelativeLayout), noTouch);
        return super.dispatchTouchEvent(ev);
    }

    private void requestDisallowInterceptTouchEvent(ViewGroup viewGroup, boolean noTouch) {

        // The recursion reads the field, not the parameter; while touches are blocked it does
        // nothing.
        if (this.noTouch) {
            return;
        }

        viewGroup.requestDisallowInterceptTouchEvent(this.noTouch);

        int childCount = viewGroup.getChildCount();
        for (int index = 0; index < childCount; index++) {
            View child = viewGroup.getChildAt(index);

            if (child instanceof ViewGroup) {
                requestDisallowInterceptTouchEvent((ViewGroup) child, noTouch);

            }
        }
    }

    @Override
    public void updateProductDetails(List<ProductDetails> productDetails) {
        // The base class stores the list first, then the overlay gets it for its stored copy and
        // for its displayed prices.
        super.updateProductDetails(productDetails);
        SubscriptionLayout layout = findViewById(R.id.subscription_letters);
        layout.setProductDetails(productDetails);
        layout.updateDetails(productDetails);
    }

    @Override
    public void onPurchaseUpdate(boolean isPremium) {
        // Forwards the premium state to the game fragment; GameFragment must already exist, which
        // onCreate ensures.
        gameFragment.updatePremium(isPremium);
    }

    public Game getType() {
        return gameType;
    }

    /**
     * Hides navigation and status bars, and lets them return only briefly after a swipe.
     */
    protected int getImmersiveUIOptions() {
        return View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_FULLSCREEN;
    }

    @Override
    public void onBuyPremium() {
        onBuyPremium(new BuyPremiumEvent());
    }

    @Override
    public boolean isPremium() {
        return UserPreferences.INSTANCE.isSubscribed(this);
    }

    @Override
    public void showBtns(boolean show) {
        onShowBtns(show);
    }

    @Override
    public void onBack() {
        // Posts onBackPressedEvent, which posts onBackPressed again, so the activity leaves two
        // UI-thread hops later.
        runOnUiThread(this::onBackPressedEvent);
    }


}
