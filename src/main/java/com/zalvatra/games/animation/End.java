/*
 * Suffixes appended to actor names to form atlas region names, which Interact's scripts refer to
 * only through these constants. APPEAR and BLINK hold the same strings as WALK and WAIT, so they
 * select the same regions.
 */
package com.zalvatra.games.animation;

/** Animation names */
class End {

    static final String IDLE = "_idle";
    static final String WAIT = "_wait";
    static final String WALK = "_walk";
    static final String JUMP = "_jump";
    static final String PRESSURE_IN = "_pressure_in";
    static final String PRESSURE_1 = "_pressure1";
    static final String PRESSURE_2 = "_pressure2";
    static final String PRESSURE_3 = "_pressure3";
    static final String PRESSURE_OUT = "_pressure_out";
    static final String FINAL = "_final";
    static final String YES = "_yes";
    static final String NO = "_no";
    static final String IN = "_in";
    static final String OUT = "_out";
    static final String ATTENTION = "_attention";
    static final String APPEAR = "_walk";
    static final String BLINK = "_wait";

}
