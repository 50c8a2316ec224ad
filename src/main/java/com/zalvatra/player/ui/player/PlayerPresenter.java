/*
 * Presenter type for the player screen; it declares no methods.
 */
package com.zalvatra.player.ui.player;

public interface PlayerPresenter {

}
