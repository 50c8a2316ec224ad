/*
 * Animation name suffixes as string constants, which the sequences in Interact use. BLINK holds
 * the same value as WAIT, and APPEAR the same as WALK.
 */
package com.zalvatra.numbers.animation;

class End {
    static final String IDLE = "_idle";
    static final String NO = "_no";
    static final String YES = "_yes";
    static final String APPEAR = "_walk";
    static final String FINAL = "_final";
    static final String WAIT = "_wait";
    static final String IN = "_in";
    static final String OUT = "_out";
    static final String ATTENTION = "_attention";
    /**
     * Because BLINK matches WAIT, a blink step plays the "_wait" animation.
     */
    static final String BLINK = "_wait";
    static final String WALK = "_walk";
    static final String PRESSURE_1 = "_pressure1";
    static final String PRESSURE_2 = "_pressure2";
    static final String PRESSURE_3 = "_pressure3";
    static final String PRESSURE_IN = "_pressure_in";
    static final String PRESSURE_OUT = "_pressure_out";
    static final String JUMP = "_jump";
    
}
