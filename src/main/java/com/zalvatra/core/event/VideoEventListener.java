/*
 * Callbacks for play, premium purchase, video back, back press and button visibility.
 */
package com.zalvatra.core.event;

public interface VideoEventListener {

    void onPlay(VideoEvent videoEvent);

    void onBuyPremium(BuyPremiumEvent buyPremiumEvent);

    void onPlayBack(VideoBackEvent videoBackEvent);

    void onBackPressedEvent();

    void onShowBtns(boolean visible);
}
