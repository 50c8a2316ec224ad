/*
 * Each constant scripts one interaction: for each actor, a Pair walks through its Endings in
 * order. It plays each Ending's suffixes in sequence and repeats that sequence times times.
 * Pair.next moves the cursor and start rewinds it. After the last Ending completes, the pair is
 * marked ended and reports _idle. The cursors live in the constants themselves, so they are shared
 * by everything that uses the enum.
 */
package com.zalvatra.games.animation;

public enum Interact {

    IDLE(
            new Pair(Actor.KID,  new Ending(End.IDLE, End.BLINK)),
            new Pair(Actor.BUG,  new Ending(End.IDLE)),
            new Pair(Actor.FRUIT,new Ending(End.IDLE))
    ),

    FINAL(
            new Pair(Actor.KID,  new Ending(End.FINAL), new Ending(End.IDLE)),
            new Pair(Actor.BUG,  new Ending(End.OUT)),
            new Pair(Actor.FRUIT,new Ending(End.OUT))
    ),

    NO(
            new Pair(Actor.KID,  new Ending(1, End.NO)),
            new Pair(Actor.BUG,  new Ending(1, End.NO))
    ),

    /**
     * With 999 repeats, YES keeps going until another script starts or an actor's next is called
     * 999 times, while the bug keeps replaying its walk clip.
     */
    YES(
            new Pair(Actor.KID,  new Ending(999, End.YES)),
            new Pair(Actor.BUG,  new Ending(999, End.APPEAR))
    ),

    ATTENTION(
            new Pair(Actor.KID,  new Ending(End.ATTENTION)),
            new Pair(Actor.BUG,  new Ending(End.IDLE)),
            new Pair(Actor.FRUIT,new Ending(End.IDLE))
    ),

    APPEAR(
            new Pair(Actor.KID,  new Ending(End.APPEAR)),
            new Pair(Actor.BUG,  new Ending(End.IN)),
            new Pair(Actor.FRUIT,new Ending(End.IN))
    ),

    IN(
            new Pair(Actor.BUG,  new Ending(End.IN)),
            new Pair(Actor.FRUIT,new Ending(End.IN))
    ),

    OUT(
            new Pair(Actor.BUG,  new Ending(End.OUT)),
            new Pair(Actor.FRUIT,new Ending(End.OUT))
    ),

    WAIT(
            new Pair(Actor.BUG,  new Ending(End.WAIT)),
            new Pair(Actor.FRUIT,new Ending(End.WAIT))
    ),

    JUMP(
            new Pair(Actor.BUG, new Ending(End.JUMP))
    ),

    /**
     * The bug plays _pressure1, _pressure2, _pressure_in, _pressure3, _pressure_out, then _idle
     * five times, so ten next calls end it; as the only pair, that ends the script.
     */
    PRESSURE(
            new Pair(Actor.BUG,
                new Ending(1, End.PRESSURE_1), new Ending(1, End.PRESSURE_2), new Ending(End.PRESSURE_IN),
                new Ending(1, End.PRESSURE_3), new Ending(End.PRESSURE_OUT), new Ending(5, End.IDLE)
            )
    )

    ;

    public final Pair[] pairs;

    Interact(Pair ... pairs) {
        this.pairs = pairs;
    }

    enum Actor { BUG, KID, FRUIT }

    static class Ending {
        String[] names;
        int times;
        Ending(int times, String ...names) {
            this.names = names;
            this.times = times;
        }
        Ending(String ...names) {
            this.names = names;
            this.times = 1;
        }
        public String name(int index){
            return names[index];
        }
    }

    static class Pair {
        /**
         * Cursor: out indexes the current Ending, in the suffix inside it, and times the finished
         * passes over that Ending.
         */
        int out = 0;
        int in = 0;
        int times = 0;
        boolean ended = false;
        Actor actor;
        Ending[] endings;
        Pair (Actor actor, Ending ... endings){
            this.actor = actor;
            this.endings = endings;
        }
        String ending(){
            return ended ? End.IDLE : endings[out].name(in);
        }

        /**
         * Trace for the IDLE kid's Ending(_idle, _wait): in becomes 1 (_wait). On the next call in
         * reaches 2, the name count, so it wraps to 0 and times reaches 1. out then moves to 1,
         * equal to the Ending count, and the pair ends.
         */
        void next(){
            if(ended) return;
            in++;
            if(endings[out].names.length == in){
                in = 0;
                times++;
                if(times == endings[out].times){
                    times = 0;
                    out++;
                    if(out == endings.length){
                        ended = true;
                    }
                }
            }
        }

        void start(){
            out = 0;
            in = 0;
            times = 0;
            ended = false;
        }

    }

}
