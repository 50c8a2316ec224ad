/*
 * Defines each interaction as a set of per-actor Pairs, each walking through a sequence of
 * Endings, the region-name suffixes an actor plays. A Pair keeps a cursor (out, in, times) that
 * next() moves one name at a time and start() rewinds. Animator reads ending() to name the current
 * atlas region.
 */
package com.zalvatra.letters.animation;

public enum Interact {

    IDLE(new Pair(Actor.KID, new Ending("_idle", "_wait")),
            new Pair(Actor.BUG, new Ending("_idle")),
            new Pair(Actor.FRUIT, new Ending("_idle"))),

    FINAL(new Pair(Actor.KID, new Ending("_final"), new Ending("_idle")),
            new Pair(Actor.BUG, new Ending("_out")),
            new Pair(Actor.FRUIT, new Ending("_out"))),

    /**
     * Ending(1, ...) equals the one-argument form, so one next per actor ends NO.
     */
    NO(new Pair(Actor.KID, new Ending(1, "_no")),
            new Pair(Actor.BUG, new Ending(1, "_no"))),

    /**
     * With 999 repeats, YES runs for 999 next calls per actor unless change() replaces it.
     */
    YES(new Pair(Actor.KID, new Ending(999, "_yes")),
            new Pair(Actor.BUG, new Ending(999, "_walk"))),

    ATTENTION(new Pair(Actor.KID, new Ending("_attention")),
            new Pair(Actor.BUG, new Ending("_idle")),
            new Pair(Actor.FRUIT, new Ending("_idle"))),

    APPEAR(new Pair(Actor.KID, new Ending("_walk")),
            new Pair(Actor.BUG, new Ending("_in")),
            new Pair(Actor.FRUIT, new Ending("_in"))),

    IN(new Pair(Actor.BUG, new Ending("_in")),
            new Pair(Actor.FRUIT, new Ending("_in"))),

    OUT(new Pair(Actor.BUG, new Ending("_out")),
            new Pair(Actor.FRUIT, new Ending("_out"))),

    WAIT(new Pair(Actor.BUG, new Ending("_wait")),
            new Pair(Actor.FRUIT, new Ending("_wait"))),

    JUMP(new Pair(Actor.BUG, new Ending("_jump"))),

    /**
     * Ten next calls end this sequence: one each for the five single steps, then five for "_idle".
     */
    PRESSURE(new Pair(Actor.BUG, new Ending(1, "_pressure1"), new Ending(1, "_pressure2"), new Ending("_pressure_in"), new Ending(1, "_pressure3"), new Ending("_pressure_out"), new Ending(5, "_idle")));

    public final Pair[] pairs;

    Interact(Pair... pairs) {
        this.pairs = pairs;
    }

    /**
     * out indexes endings, in indexes the names of the current ending, and times counts full
     * passes through those names.
     */
    static class Pair {
        int out;
        int in;
        int times;
        boolean ended;

        Actor actor;
        Ending[] endings;

        Pair(Actor actor, Ending... endings) {
            this.out = 0;
            this.in = 0;
            this.times = 0;
            this.ended = false;

            this.actor = actor;
            this.endings = endings;
        }

        /**
         * Once ended, reports "_idle" whatever the last ending was.
         */
        String ending() {
            return ended ? "_idle" : endings[out].name(in);
        }

        /**
         * With IDLE's kid ("_idle", "_wait", once), the first call moves in to 1 ("_wait"). The
         * second wraps in to 0, and times reaches 1, so out becomes 1, equal to the length, and
         * the pair ends.
         */
        void next() {
            if (ended) return;
            in++;
            if (endings[out].names.length == in) {
                in = 0;
                times++;
                if (times == endings[out].times) {
                    times = 0;
                    out++;
                    if (out == endings.length) {
                        ended = true;
                    }
                }
            }
        }

        void start() {
            out = 0;
            in = 0;
            times = 0;
            ended = false;
        }

    }

    static class Ending {

        /**
         * Full passes through names played before the next Ending begins.
         */
        int times;

        String[] names;

        Ending(int times, String... names) {
            this.names = names;
            this.times = times;
        }

        Ending(String... names) {
            this.names = names;
            this.times = 1;
        }

        public String name(int index) {
            return names[index];
        }
    }

    enum Actor {BUG, KID, FRUIT}

}
