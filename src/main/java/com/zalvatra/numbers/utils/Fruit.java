/*
 * Each constant stores eight radii, one per 45-degree direction, given in constructor order from
 * right round to up-right. getRadius turns an angle in degrees into one of those eight slots and
 * returns that radius.
 */
package com.zalvatra.numbers.utils;

import com.badlogic.gdx.Gdx;

public enum Fruit {

    ORANGE(111f, 133f, 128f, 133f, 111f, 133f, 128f, 133f),
    APPLE(120f, 125f, 111f, 125f, 111f, 127f, 125f, 127f),
    BLUEBERRY(105f, 135f, 120f, 135f, 125f, 130f, 105f, 105f),
    PEAR(90f, 145f, 130f, 120f, 90f, 120f, 150f, 120f),
    STRAWBERRY(111f, 120f, 125f, 111f, 111f, 111f, 111f, 125f),
    RASPBERRY(111f, 120f, 125f, 111f, 111f, 111f, 111f, 125f);

    /**
     * The eight fields hold the direction indices 0 to 7 that getRadius switches on.
     */
    private final float right;
    private final float rightBottom;
    private final float bottom;
    private final float bottomLeft;
    private final float left;
    private final float leftUp;
    private final float up;
    private final float upRight;

    Fruit(float right, float rightBottom, float bottom, float bottomLeft, float left, float leftUp, float up, float upRight) {
        this.right = right;
        this.rightBottom = rightBottom;
        this.bottom = bottom;
        this.bottomLeft = bottomLeft;
        this.left = left;
        this.leftUp = leftUp;
        this.up = up;
        this.upRight = upRight;
    }

    public float getRadius(double angle) {
        // The angle is rounded to the nearest multiple of 45, and Math.round rounds halves up. So
        // 100 gives 2.22, slot 2, bottom; 22.5 gives exactly 0.5, slot 1. Angles from 337.5 upward
        // round to 8, which falls to default and returns right, the same as slot 0.
        int DIR = (int) Math.round(angle / 45);
        Gdx.app.log("DIR_DIR", "" + DIR);
        switch (DIR) {
            case 0:
                return this.right;
            case 1:
                return this.rightBottom;
            case 2:
                return this.bottom;
            case 3:
                return this.bottomLeft;
            case 4:
                return this.left;
            case 5:
                return this.leftUp;
            case 6:
                return this.up;
            case 7:
                return this.upRight;
            default:
                return this.right;
        }
    }

}
