/*
 * Maps each interaction to actor-specific sequences of animation suffixes. A Pair steps through
 * its Endings with ending() and next(), and start() resets it. Pair cursors live inside enum
 * constants, so every user of a constant shares and advances the same state.
 */
package com.zalvatra.numbers.animation;

public enum Interact {

    /**
     * The kid plays "_idle" and then "_wait" within one Ending before the pair ends.
     */
    IDLE(new Pair(Actor.KID, new Ending(End.IDLE, End.BLINK)), new Pair(Actor.BUG, new Ending(End.IDLE)), new Pair(Actor.FRUIT, new Ending(End.IDLE))),
    FINAL(new Pair(Actor.KID, new Ending(End.FINAL), new Ending(End.IDLE)), new Pair(Actor.BUG, new Ending(End.OUT)), new Pair(Actor.FRUIT, new Ending(End.OUT))),
    NO(new Pair(Actor.KID, new Ending(1, End.NO)), new Pair(Actor.BUG, new Ending(1, End.NO))),
    /**
     * Each Ending here repeats its single name 999 times before the pair ends.
     */
    YES(new Pair(Actor.KID, new Ending(999, End.YES)), new Pair(Actor.BUG, new Ending(999, End.APPEAR))),
    ATTENTION(new Pair(Actor.KID, new Ending(End.ATTENTION)), new Pair(Actor.BUG, new Ending(End.IDLE)), new Pair(Actor.FRUIT, new Ending(End.IDLE))),
    APPEAR(new Pair(Actor.KID, new Ending(End.APPEAR)), new Pair(Actor.BUG, new Ending(End.IN)), new Pair(Actor.FRUIT, new Ending(End.IN))),
    IN(new Pair(Actor.BUG, new Ending(End.IN)), new Pair(Actor.FRUIT, new Ending(End.IN))),
    OUT(new Pair(Actor.BUG, new Ending(End.OUT)), new Pair(Actor.FRUIT, new Ending(End.OUT))),
    WAIT(new Pair(Actor.BUG, new Ending(End.BLINK)), new Pair(Actor.FRUIT, new Ending(End.BLINK))),
    JUMP(new Pair(Actor.BUG, new Ending(End.JUMP))),
    /**
     * The bug plays pressure1, pressure2, pressure_in, pressure3, pressure_out, then "_idle" five
     * times, and then reports idle as ended.
     */
    PRESSURE( new Pair(Actor.BUG, new Ending(1, End.PRESSURE_1), new Ending(1, End.PRESSURE_2), new Ending(End.PRESSURE_IN), new Ending(1, End.PRESSURE_3), new Ending(End.PRESSURE_OUT), new Ending(5, End.IDLE)));

    public final Pair[] pairs;

    Interact(Pair ... pairs) {
        this.pairs = pairs;
    }

    enum Actor {
        BUG, KID, FRUIT
    }
    /**
     * Holds a group of names played in order, with the whole group repeated times times.
     */
    static class Ending {
        int times;
        String[] names;


        Ending(int times, String ... names) {
            this.names = names;
            this.times = times;
        }

        Ending(String ... names) {
            this.names = names;
            this.times = 1;
        }

        public String name(int count) {
            // count must lie within names, or an ArrayIndexOutOfBoundsException is thrown.
            return names[count];
        }

    }

    static class Pair {

        Actor actor;
        Ending[] endings;
        int endingIndex = 0;
        int nameIndex = 0;
        int times = 0;
        boolean ended = false;

        Pair(Actor actor, Ending ... endings) {
            this.actor = actor;
            this.endings = endings;
        }

        String ending() {
            // Once ended, this yields the idle suffix no matter what endings holds.
            return  ended ? End.IDLE : endings[endingIndex].name(nameIndex);
        }

        void next() {

            if (ended) return;

            ++nameIndex;
            if (endings[endingIndex].names.length == nameIndex) {
                //ended
                nameIndex = 0;
                // For Ending(2, "a", "b") this gives a, b, a, b before moving to the next Ending.
                // times must be at least 1 for this equality to be reached.
                if (++times == endings[endingIndex].times){
                    times = 0;
                    ++endingIndex;
                    if (endingIndex == endings.length) {
                        ended = true;
                    }
                }

            }

        }

        void start() {
            endingIndex = 0;
            nameIndex = 0;
            times = 0;
            ended = false;
        }

    }


}
