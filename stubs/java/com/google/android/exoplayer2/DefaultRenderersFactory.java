/*
 * Stand-in for ExoPlayer r2.5's DefaultRenderersFactory (ExoPlayer of the r2.5 API is not
 * served): the stand-in player renders nothing, so the factory only takes the context.
 */
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {

    public DefaultRenderersFactory(Context context) {
    }
}
