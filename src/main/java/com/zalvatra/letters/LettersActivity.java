/*
 * Hosts the letters game in a fragment and, when the game asks for a video, lays a movie fragment
 * over it, then returns to the game when the video ends. Calls come in from the game side through
 * the video-listener, bridge and movie-host callbacks, and most of them post their work to the UI
 * thread with runOnUiThread. The noTouch flag is set by showVideo and cleared by onVideoEnded, and
 * while it is set dispatchTouchEvent drops every touch. The game type is read from the launching
 * intent and is used to pass to the movie fragment and to pick screenshot files.
 */
package com.zalvatra.letters;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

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
import com.zalvatra.letters.fragment.GameFragment;
import com.zalvatra.games.fragment.MovieFragment;
import com.zalvatra.games.fragment.World;
import com.zalvatra.letters.game.Game;
import com.zalvatra.shapes.common.AndroidBridge;

import java.util.List;

public class LettersActivity extends BaseFullScreenActivity implements AndroidFragmentApplication.Callbacks, VideoEventListener, AndroidBridge, MovieFragment.Host {

    /**
     * Used as the intent extra key, the game fragment's tag, a bundle key for the movie fragment
     * and the back stack entry name.
     */
    public static final String GAME = "GAME";
    public static final String NAME = "name";
    /**
     * True from the moment showVideo is called until onVideoEnded runs, so touch input is blocked
     * for the whole video.
     */
    private boolean noTouch = false;
    /**
     * Makes the buttons get resized only the first time they are shown.
     */
    private boolean scaled = false;

    private GameFragment gameFragment;
    private MovieFragment movieFragment;
    private ImageView image;
    private AnimatedButton infoBtn;
    private AnimatedButton homeBtn;
    /**
     * Replaced in onCreate by the intent extra, so this default only holds before then.
     */
    private Game gameType = Game.SHAPES;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_letters);
        image = findViewById(R.id.image);
        gameFragment = new GameFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.game_fragment, gameFragment, GAME);
        fragmentTransaction.commit();

        infoBtn = findViewById(R.id.activity_main_btn_info);
        infoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogManager.INSTANCE.showInfoDialog(getSupportFragmentManager());
            }
        });
        homeBtn = findViewById(R.id.activity_main_btn_home);
        homeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Enum valueOf needs the GAME extra to be present and to match a constant name exactly: a
        // missing extra throws NullPointerException and an unknown name throws
        // IllegalArgumentException.
        gameType = Game.valueOf(getIntent().getStringExtra(GAME));

        // The screenshot image stays hidden until a video is requested.
        image.setVisibility(View.GONE);
    }

    /**
     * noTouch is set at once on the caller's thread, so touches are blocked even before the posted
     * runnable builds the fragment; the name and current game type travel to the movie fragment as
     * arguments.
     */
    public void showVideo(String name) {
        noTouch = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                image.setVisibility(View.VISIBLE);
                movieFragment = new MovieFragment();
                Bundle bundle = new Bundle();
                bundle.putString(NAME, name);
                bundle.putString(GAME, gameType.name());
                movieFragment.setArguments(bundle);
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                if (movieFragment.isAdded()) {
                    fragmentTransaction.show(movieFragment);
                } else {
                    fragmentTransaction.add(R.id.video_fragment, movieFragment, "VIDEO");
                }
                fragmentTransaction.setCustomAnimations(0, 0);
                fragmentTransaction.addToBackStack(GAME);

                fragmentTransaction.commit();
                // The container has to be made visible again, because onVideoEnded sets it to
                // GONE.
                findViewById(R.id.video_fragment).setVisibility(View.VISIBLE);
                // The info and home buttons stay hidden while the video plays.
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
        // Leaving the activity ends any video so that touch input is not left blocked. When no
        // video is showing, or its fragment is not made yet, onVideoEnded returns at once.
        onVideoEnded();
        super.onPause();
    }

    public void onVideoEnded() {
        // Only a video started by showVideo sets noTouch, so this also makes repeated calls
        // harmless. Until showVideo's posted runnable has made the movie fragment there is no
        // video to end: nothing happens here and the video still comes.
        if (!noTouch || movieFragment == null) {
            return;
        }
        noTouch = false;
        // Passes the movie fragment's arguments (video name and game type) on to the game
        // fragment.
        gameFragment.setArguments(movieFragment.getArguments());
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.show(gameFragment);
        fragmentTransaction.remove(movieFragment);
        fragmentTransaction.setCustomAnimations(0, 0);
        fragmentTransaction.commit();
        // Clearing the reference makes later calls return early and lets showVideo build a fresh
        // fragment.
        movieFragment = null;
        // The view changes and the scene restart are posted to the UI thread, after the fragment
        // transaction has been committed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                image.setVisibility(View.INVISIBLE);
                findViewById(R.id.video_fragment).setVisibility(View.GONE);
                gameFragment.startScene();
            }
        });

    }

    @Override
    public void onPlay(VideoEvent event) {
        showVideo(event.getName());
    }

    @Override
    public void onPlayBack(VideoBackEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Chooses the still image by game type: NUMBERS looks up "screen_" plus the
                // lowercased name through getScreenshot, and every other type uses getScreen with
                // the lowercased name plus "_screen", so a name of "A" becomes "a_screen".
                if (gameType == Game.NUMBERS) {
                    image.setImageDrawable(Drawable.createFromPath(AssetsManager.Companion.getScreenshot("screen_" + event.getName().toLowerCase(), LettersActivity.this).getPath()));
                } else if (gameType == Game.LETTERS) {
                    image.setImageDrawable(Drawable.createFromPath(AssetsManager.Companion.getScreen(event.getName().toLowerCase() + "_screen", LettersActivity.this).getPath()));
                } else {
                    image.setImageDrawable(Drawable.createFromPath(AssetsManager.Companion.getScreen(event.getName().toLowerCase() + "_screen", LettersActivity.this).getPath()));
                }
            }
        });

    }

    @Override
    public void onShowBtns(boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("onShowBtns", String.valueOf(show));
                if (show) {
                    infoBtn.setVisibility(View.VISIBLE);
                    homeBtn.setVisibility(View.VISIBLE);
                    // Once the buttons have been shown, scaled stays true whether or not scaleBtns
                    // could resize them.
                    if (!scaled) {
                        scaleBtns();
                        scaled = true;
                    }
                } else {
                    infoBtn.setVisibility(View.GONE);
                    homeBtn.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onBackPressedEvent() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBuyPremium(BuyPremiumEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSubscriptionView(true);
            }
        });
    }

    /**
     * Sticky immersive mode hides both the status bar and the navigation bar.
     */
    protected int getImmersiveUIOptions() {
        return View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    }

    /**
     * Gives both buttons the same square size, taken from World.getBtnSize of 1.1 times
     * World.HEIGHT. It does nothing while the info button has no layout params or World.HEIGHT is
     * 1 or less.
     */
    private void scaleBtns() {
        if (infoBtn != null && infoBtn.getLayoutParams() != null && World.HEIGHT > 1) {
            ViewGroup.LayoutParams layoutParams = infoBtn.getLayoutParams();
            layoutParams.width = World.getBtnSize((int) (World.HEIGHT * 1.1f));
            layoutParams.height = World.getBtnSize((int) (World.HEIGHT * 1.1f));
            infoBtn.setLayoutParams(layoutParams);
            layoutParams = homeBtn.getLayoutParams();
            layoutParams.width = World.getBtnSize((int) (World.HEIGHT * 1.1f));
            layoutParams.height = World.getBtnSize((int) (World.HEIGHT * 1.1f));
            homeBtn.setLayoutParams(layoutParams);
        }
    }

    public void showSubscriptionView(boolean show) {
        // When no subscription details are available, an error toast is shown and the method
        // returns, even if the call only meant to hide the layout.
        if (!getSubsDetailsAvailable()) {
            Toast.makeText(this, getString(R.string.play_error), Toast.LENGTH_LONG).show();
            return;
        }
        SubscriptionLayout subscriptionLayout = findViewById(R.id.subscription_letters);
        if (show) {
            subscriptionLayout.setVisibility(View.VISIBLE);
            subscriptionLayout.adjustLayout();
        } else {
            subscriptionLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Opens the parallax screen when one has been registered, and always finishes this
        // activity.
        if (CommonHolder.INSTANCE.getParallaxClass() != null) {
            startActivity(new Intent(this, CommonHolder.INSTANCE.getParallaxClass()));
        }
        finish();
    }

    /**
     * Called once playback starts, to hide the screenshot that showVideo made visible.
     */
    public void playing() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                image.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Returning false here keeps the event from reaching any view while a video plays.
        if (noTouch)
            return false;

        // This line is only reached when noTouch is false, so the whole view tree is told that its
        // parents may intercept touches again.
        requestDisallowInterceptTouchEvent(findViewById(R.id.topLevelRelativeLayout), noTouch);

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Walks every nested ViewGroup depth-first. It reads the noTouch field and ignores
     * isInputDisabled except to pass it down.
     */
    private void requestDisallowInterceptTouchEvent(ViewGroup viewGroup, boolean isInputDisabled) {
        if (noTouch)
            return;

        viewGroup.requestDisallowInterceptTouchEvent(noTouch);
        int vCount = viewGroup.getChildCount();
        for (int index = 0; index < vCount; index++) {
            View v = viewGroup.getChildAt(index);
            if (v instanceof ViewGroup) {
                requestDisallowInterceptTouchEvent((ViewGroup) v, isInputDisabled);
            }
        }
    }

    @Override
    public void updateProductDetails(List<ProductDetails> productList) {
        super.updateProductDetails(productList);
        // The subscription layout gets the product list both as stored data and as an update to
        // the details it shows.
        SubscriptionLayout subscriptionLayout = findViewById(R.id.subscription_letters);
        subscriptionLayout.setProductDetails(productList);
        subscriptionLayout.updateDetails(productList);
    }

    @Override
    public void onPurchaseUpdate(boolean isSubscribed) {
        // Passes the new subscription state on to the game fragment.
        gameFragment.updatePremium(isSubscribed);
    }

    public Game getType() {
        return gameType;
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
        // Posts onBackPressedEvent, which in turn posts onBackPressed, so the back action runs two
        // UI-thread turns later.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onBackPressedEvent();
            }
        });
    }
}
