/*
 * Maps each letter, plus a blank EMPTY entry, to the assets used when it is shown: a tile number,
 * a kid, a fruit, a bug, a dot pin and a bush. The values are plain strings and an int, so
 * renaming an asset means editing these constants.
 */
package com.zalvatra.letters.fragment;

public enum Letter {

    /**
     * The only entry with empty asset names and tile 1; the letters use tiles 2 to 8.
     */
    EMPTY(1, "", "", "", "", "garnet"),

    A(6, "ava", "apple", "bug_violet", "pin_orange", "clover"),
    B(2, "dave", "pear", "bug_orange", "pin_green", "garnet"),
    C(8, "ava", "blueberry", "bug_green", "pin_blue", "flowers"),
    D(3, "dave", "pear", "bug_blue", "pin_green", "garnet"),
    E(6, "dave", "orange", "bug_ladybug", "pin_blue", "clover"),
    F(3, "ava", "strawberry", "bug_green", "pin_orange", "flowers"),
    G(8, "dave", "orange", "bug_violet", "pin_red", "flowers"),
    H(5, "dave", "apple", "bug_blue", "pin_green", "garnet"),
    I(7, "ava", "pear", "bug_ladybug", "pin_blue", "flowers"),
    J(6, "dave", "blueberry", "bug_orange", "pin_green", "garnet"),
    K(2, "dave", "orange", "bug_violet", "pin_red", "clover"),
    L(5, "ava", "apple", "bug_blue", "pin_orange", "garnet"),
    M(5, "dave", "strawberry", "bug_ladybug", "pin_darkblue", "berry"),
    N(6, "ava", "pear", "bug_green", "pin_blue", "flowers"),
    O(2, "ava", "blueberry", "bug_blue", "pin_green", "clover"),
    P(3, "dave", "orange", "bug_violet", "pin_red", "flowers"),
    Q(8, "ava", "apple", "bug_ladybug", "pin_blue", "flowers"),
    R(7, "dave", "strawberry", "bug_violet", "pin_darkblue", "garnet"),
    S(8, "ava", "blueberry", "bug_orange", "pin_green", "garnet"),
    T(8, "ava", "strawberry", "bug_green", "pin_blue", "flowers"),
    U(7, "dave", "pear", "bug_ladybug", "pin_orange", "flowers"),
    V(6, "ava", "orange", "bug_blue", "pin_green", "clover"),
    W(5, "dave", "apple", "bug_violet", "pin_blue", "berry"),
    X(3, "ava", "strawberry", "bug_ladybug", "pin_orange", "clover"),
    Y(6, "dave", "blueberry", "bug_blue", "pin_green", "flowers"),
    Z(3, "ava", "blueberry", "bug_violet", "pin_red", "garnet");


    /**
     * Ranges from 1 to 8 across the constants.
     */
    public final int tile;

    /**
     * One of two kid names, reused across letters.
     */
    public final String kid;

    /**
     * One of five fruit names, e.g. "apple".
     */
    public final String fruit;

    /**
     * Full bug name including its "bug_" prefix, e.g. "bug_violet".
     */
    public final String bug;

    /**
     * Pin colour name with its "pin_" prefix, e.g. "pin_orange".
     */
    public final String dot;

    /**
     * One of four bush names: garnet, clover, flowers or berry.
     */
    public final String bush;

    Letter(int tile, String kid, String fruit, String bug, String dot, String bush) {
        this.tile = tile;
        this.kid = kid;
        this.fruit = fruit;
        this.bug = bug;
        this.dot = dot;
        this.bush = bush;
    }
}
