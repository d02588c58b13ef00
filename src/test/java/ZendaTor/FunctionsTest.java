/*
 * Loads one layout of keys on interfaces 1 and 4, three groups of eight relays on interfaces 2, 7
 * and 8, three dimmers and the F lines of many function kinds. Each test then drives one function
 * by pressing keys, feeding raw input or setting relays, and waits for the relay and function
 * states it should reach. Relays are reached as UnitRig.device(1, 1, n), with n numbered 1 to 24
 * across the three relay interfaces. Functions are reached by the kind and number of their F line.
 * All tests share the loaded layout, so several of them set relays back or work from the state
 * they find.
 */
package ZendaTor;

import static Main.UnitRig.KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import IxsaZa.GlobalMood;
import IxsaZa.MotorFnc;
import IxsaZa.TTDevice;

import Main.UnitRig;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The functions that local.ini's F lines make, driven by keys on the interfaces 1 and 4 and
 * switching relays on the interfaces 2, 7 and 8 and dimmers on interface 3.
 */
public class FunctionsTest {

    /**
     * Builds an I;101 block for one interface with relay lines at indexes 0 to 7, numbered first
     * to first + 7; relays(7, 9) gives relays 9 to 16 on interface 7. The trailing blank line ends
     * the block.
     */
    static String relays(int address, int first) {
        StringBuilder s = new StringBuilder("I;101;Relays " + address + ";1;1;" + address + "\n");
        for (int i = 0; i < 8; i++) {
            s.append("+;").append(i).append(";1;").append(first + i).append(";Relay ").append(first + i).append('\n');
        }
        return s.append('\n').toString();
    }

    /**
     * An output line naming kind 1, field 1 and the relay's number, the same triple relay(n) looks
     * up, so a function holding this line switches that relay.
     */
    static String on(int relay) {
        return "-;x;1;1;" + relay + ";5;-1;0;0\n";
    }

    @BeforeClass
    public static void load() throws Exception {
        // Each key line names the function it drives by kind, first field and number, and the key
        // at index i is pressed as UnitRig.key(interface, i + 1). The F;60 functions have no key
        // and follow relays 1 to 6 only. The Gate key points at number 300, above 255.
        UnitRig.load("I;2;Keys;1;1;1\n"
                + "+;0;52;1;Mood" + KEY + "-;k;8;0;1;1;-1;0;0\n"
                + "+;1;52;2;Sequence" + KEY + "-;k;9;0;1;1;-1;0;0\n"
                + "+;2;52;3;Global" + KEY + "-;k;10;1;1;1;-1;0;0\n"
                + "+;3;52;4;Process" + KEY + "-;k;3;0;1;1;-1;0;0\n"
                + "+;4;52;5;IfElse" + KEY + "-;k;4;0;1;1;-1;0;0\n"
                + "+;5;52;6;Staircase" + KEY + "-;k;5;0;1;1;-1;0;0\n"
                + "+;6;52;7;Trans" + KEY + "-;l;11;0;1;1;-1;0;0\n"
                + "+;7;52;8;Step" + KEY + "-;k;118;0;1;1;-1;0;0\n\n"
                + "I;2;Keys 2;1;1;4\n"
                + "+;0;52;9;Flag" + KEY + "-;k;15;0;1;1;-1;0;0\n"
                + "+;1;52;10;Fan" + KEY + "-;k;7;0;1;1;-1;0;0\n"
                + "+;2;52;11;Gate" + KEY + "-;k;6;1;300;6;100;0;0\n"
                + "+;3;52;12;RGB" + KEY + "-;k;-39;1;1;2;-1;0;0;255;127;0\n"
                + "+;4;52;13;Gates" + KEY + "-;k;8;0;2;1;-1;0;0\n\n"
                + relays(2, 1) + relays(7, 9) + relays(8, 17)
                + "I;251;Dimmers;1;1;3\n+;0;2;1;Red;0\n+;1;2;2;Green;0\n+;2;2;3;Blue;0\n\n"
                + "F;8;1;Mood;true\n" + on(1) + on(2) + "\n"
                + "F;9;1;Sequence;false\no;0;0;0;1\n" + on(3) + on(4) + "\n"
                + "F;10;1;Global;1;true\n" + on(5) + "\n"
                + "F;3;1;Process\no;0;0\n-;c;1;1;6;5;-1;0;0\n-;o;1;1;7;5;-1;0;0\n\n"
                + "F;3;2;Process without output\no;0;0\n-;c;1;1;6;5;-1;0;0\n\n"
                + "F;4;1;IfElse\n-;i;1;1;8;5;-1;0;0\n-;t;1;1;9;5;-1;0;0\n-;e;1;1;10;5;-1;0;0\n\n"
                + "F;4;2;IfElse without condition\n-;t;1;1;9;5;-1;0;0\n\n"
                + "F;5;1;Staircase\no;1\n" + on(11) + "\n"
                + "F;11;1;Trans\n" + on(12) + "\n"
                + "F;118;1;Step;true\n" + on(13) + on(14) + "\n"
                + "F;15;1;Flag;1\n\n"
                + "F;7;1;Fan\no;0;1\n-;l;1;1;15;5;-1;0;0\n-;f;1;1;16;5;-1;0;0\n\n"
                + "F;6;300;Gate;1\no;1\n-;d;1;1;17;5;-1;0;0\n-;p;1;1;18;5;-1;0;0\n\n"
                + "F;6;301;Gate 2;1\no;1\n-;d;1;1;19;5;-1;0;0\n-;p;1;1;20;5;-1;0;0\n\n"
                + "F;8;2;Gates;false\n-;x;6;1;300;6;100;0;0\n-;x;6;1;301;6;100;0;0\n\n"
                + "F;-39;1;RGB;1\n-;r;2;1;1;2;0;0;0\n-;g;2;1;2;2;0;0;0\n-;b;2;1;3;2;0;0;0\n\n"
                + "F;60;1;Either\no;0;0;0;0\n" + on(1) + on(2) + "\n"
                + "F;60;2;Both\no;0;1;0;0\n" + on(1) + on(2) + "\n"
                + "F;60;3;Six\no;0;0;0;0\n" + on(1) + on(2) + on(3) + on(4) + on(5) + on(6) + "\n", "", "");
        // states that other tests left in the backup RAM come back on load
        for (int r = 1; r <= 24; r++) {
            set(r, 0);
        }
    }

    static TTDevice relay(int n) {
        return UnitRig.device(1, 1, n);
    }

    /**
     * Command 255 puts the value straight on the relay, with no key or function in between.
     */
    static void set(int relay, int state) {
        relay(relay).Do(255, (byte) 0, (byte) state);
    }

    @Test
    public void moodTogglesItsOutputs() throws Exception {
        // The first press switches both outputs and the mood function itself on; the second press
        // switches the outputs off again.
        UnitRig.key(1, 1);
        UnitRig.state(relay(1), -1);
        UnitRig.state(relay(2), -1);
        UnitRig.state(UnitRig.device(0, 8, 1), -1);
        UnitRig.key(1, 1);
        UnitRig.state(relay(1), 0);
        UnitRig.state(relay(2), 0);
    }

    @Test
    public void sequenceWaitsItsDelays() throws Exception {
        // Right after relay 3 comes on, relay 4 is still off, since the sequence waits its delay
        // before the next output.
        UnitRig.key(1, 2);
        UnitRig.state(relay(3), -1);
        assertEquals(0, relay(4).toestand);
        UnitRig.state(relay(4), -1);
    }

    @Test
    public void globalMoodRunsItsProgram() throws Exception {
        // The F line of kind 10 yields a GlobalMood, and after the press number 1001 of kind 10 is
        // expected on along with relay 5.
        assertTrue(UnitRig.device(1, 10, 1) instanceof GlobalMood);
        UnitRig.key(1, 3);
        UnitRig.state(relay(5), -1);
        UnitRig.state(UnitRig.device(1, 10, 1001), -1);
    }

    @Test
    public void processFollowsItsCheck() throws Exception {
        // The key starts the process; relay 6 is its c line and relay 7 its o line, so relay 7
        // goes on and off with relay 6.
        UnitRig.key(1, 4);
        UnitRig.state(UnitRig.device(0, 3, 1), -1);
        set(6, -1);
        UnitRig.state(relay(7), -1);
        set(6, 0);
        UnitRig.state(relay(7), 0);
        // off without an output set is refused
        assertFalse(UnitRig.device(0, 3, 2).Do(0, (byte) 0, (byte) 0));
    }

    @Test
    public void ifElseTakesTheBranchOfItsCondition() throws Exception {
        set(8, 0);
        // With the condition relay 8 off, the press takes the e line, relay 10, and leaves the t
        // line, relay 9, off.
        UnitRig.key(1, 5);
        UnitRig.state(relay(10), -1);
        assertEquals(0, relay(9).toestand);
        set(8, -1);
        // relay 9 also tells the if-else that has no condition, which has nothing to take
        UnitRig.device(0, 4, 1).Do(255, (byte) 0, (byte) -1);
        assertEquals(-1, relay(9).toestand);
        // The pause gives the if-else without condition time to act on relay 9 before the log is
        // searched for its ChildChanged line.
        Thread.sleep(1000);
        assertFalse(UnitRig.logText().contains("ChildChanged (IfElse without condition)"));
    }

    @Test
    public void conditionCombinesOrAndAnd() throws Exception {
        // Either and Both differ only in the second field of their o line, 0 and 1: Either goes on
        // with relay 1 alone, while Both needs relays 1 and 2.
        TTDevice either = UnitRig.device(0, 60, 1);
        TTDevice both = UnitRig.device(0, 60, 2);
        set(1, 0);
        set(2, 0);
        UnitRig.state(either, 0);
        set(1, -1);
        UnitRig.state(either, -1);
        UnitRig.state(both, 0);
        // a sixth set is refused and the five others still count
        UnitRig.state(UnitRig.device(0, 60, 3), -1);
        set(2, -1);
        UnitRig.state(both, -1);
        set(1, 0);
        set(2, 0);
    }

    @Test
    public void staircaseSwitchesOffAfterItsDelay() throws Exception {
        UnitRig.key(1, 6);
        UnitRig.state(relay(11), -1);
        // The time is taken once the relay is seen on, so more than 500 ms must still pass before
        // it is seen off.
        long on = System.currentTimeMillis();
        UnitRig.state(relay(11), 0);
        assertTrue(System.currentTimeMillis() - on > 500);
    }

    @Test
    public void transFollowsPressAndRelease() throws Exception {
        // Two raw frames to interface 1 that differ only in the third value, 9 then 3, act as
        // press and release of the Trans key, and relay 12 follows them.
        UnitRig.input(255, 1, 9, 1, 7);
        UnitRig.state(relay(12), -1);
        UnitRig.input(255, 1, 3, 1, 7);
        UnitRig.state(relay(12), 0);
    }

    @Test
    public void stepSwitchesOneMorePerPressThenOff() throws Exception {
        // Each press brings one more output of the step on, relay 13 and then relay 14, and the
        // third press switches both off.
        UnitRig.key(1, 8);
        UnitRig.state(relay(13), -1);
        assertEquals(0, relay(14).toestand);
        UnitRig.key(1, 8);
        UnitRig.state(relay(14), -1);
        UnitRig.key(1, 8);
        UnitRig.state(relay(13), 0);
        UnitRig.state(relay(14), 0);
    }

    @Test
    public void flagToggles() throws Exception {
        TTDevice flag = UnitRig.device(0, 15, 1);
        // The flag toggles from whatever state it has, which the backup may bring back from an
        // earlier run, so the expected state is derived from it.
        int before = flag.toestand;
        UnitRig.key(4, 1);
        UnitRig.state(flag, before == 0 ? -1 : 0);
    }

    @Test
    public void fanRunsOnAfterTheLight() throws Exception {
        // The Fan function's l line is relay 15 and its f line relay 16. The first press lights
        // relay 15 only; the second switches 15 off and runs 16, which then goes off without
        // another press.
        UnitRig.key(4, 2);
        UnitRig.state(relay(15), -1);
        assertEquals(0, relay(16).toestand);
        UnitRig.key(4, 2);
        UnitRig.state(relay(15), 0);
        UnitRig.state(relay(16), -1);
        UnitRig.state(relay(16), 0);
    }

    @Test
    public void gateAbove255GetsItsLinesAndRuns() throws Exception {
        MotorFnc gate = (MotorFnc) UnitRig.device(1, 6, 300);
        assertNotNull(gate);
        // The direction is read before the press, since the key runs the gate the other way from
        // its last run.
        boolean up = gate.mUp;
        UnitRig.key(4, 3);
        UnitRig.waitFor(() -> gate.mOn && gate.mUp != up, 8000);
        // Relay 18 is the p line and is on while the gate runs; relay 17 is the d line and follows
        // the direction, -1 for up.
        UnitRig.state(relay(18), -1);
        // command 9 is not for a motor function and leaves the run alone
        assertFalse(gate.Do(9, (byte) 0, (byte) 50));
        UnitRig.state(relay(17), gate.mUp ? -1 : 0);
        UnitRig.state(relay(18), 0);
    }

    @Test
    public void gatesOfOneMoodGoTheSameWay() throws Exception {
        MotorFnc one = (MotorFnc) UnitRig.device(1, 6, 300);
        MotorFnc two = (MotorFnc) UnitRig.device(1, 6, 301);
        // Both gates are waited to a stop first, so the directions set next are the ones the press
        // starts from.
        UnitRig.waitFor(() -> !one.mOn && !two.mOn, 8000);
        one.mUp = true;
        two.mUp = false;
        // Key 5 of interface 4 runs the Gates mood, whose two x lines send command 6 with 100 to
        // numbers 300 and 301; both gates then run down, whatever direction each had.
        UnitRig.key(4, 5);
        UnitRig.waitFor(() -> one.mOn && two.mOn, 8000);
        assertFalse(one.mUp);
        assertFalse(two.mUp);
    }

    @Test
    public void rgbSetsItsThreeDimmers() throws Exception {
        // The key line carries 255, 127 and 0 for red, green and blue, which land on the dimmers
        // as 100, 50 and 0.
        UnitRig.key(4, 4);
        UnitRig.state(UnitRig.device(1, 2, 1), 100);
        UnitRig.state(UnitRig.device(1, 2, 2), 50);
        assertEquals(0, UnitRig.device(1, 2, 3).toestand);
        // The second press switches the RGB off, bringing red back to 0.
        UnitRig.key(4, 4);
        UnitRig.state(UnitRig.device(1, 2, 1), 0);
    }
}
