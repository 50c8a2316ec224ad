/*
 * Extra key constants, each built from the string form of this interface's package plus a suffix.
 * This gives the keys a namespace specific to this package.
 */
package com.zalvatra.player.ui;

public interface Parameters {

    String KEY_INT_IMAGE_URL = Parameters.class.getPackage() + ".KEY_INT_IMAGE_URL";
    String KEY_INT_TOP = Parameters.class.getPackage() + ".KEY_INT_TOP";
    String KEY_INT_LEFT = Parameters.class.getPackage() + ".KEY_INT_LEFT";
    String KEY_INT_HEIGHT = Parameters.class.getPackage() + ".KEY_INT_HEIGHT";
    String KEY_INT_WIDTH = Parameters.class.getPackage() + ".KEY_INT_WIDTH";
    String KEY_INT_POSITION_IN_THE_LIST = Parameters.class.getPackage() + ".KEY_INT_POSITION_IN_THE_LIST";
}
