/*
 * Runs each feature end to end: open builds the window through the gamemodes constructor, takes
 * its GamePanel as the content pane's first child and waits for one update; each test then presses
 * at chosen points and polls panel, routines or frame fields until the loop reaches the expected
 * state. Assertions compare against values read just before a press, so loop ticks between reads
 * cannot make them fail. close disposes the window after every test.
 */
package program;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each feature through the real program: a window made as main makes it, presses sent to its panel, and
 * a wait for the state that the game loop must reach. No exact timing is asserted.
 */
public class gamemodesTest {

    private gamemodes game;
    private gamemodes.GamePanel panel;

    /**
     * Lets waitFor poll checks that may throw, such as reflective field reads.
     */
    interface condition {
        boolean holds() throws Exception;
    }

    @Before
    public void open() throws Exception {
        game = new gamemodes();
        game.setVisible(true);
        panel = (gamemodes.GamePanel) game.getContentPane().getComponent(0);
        // Before the first update the rock pieces and leaves stand at (0,0); update() puts them
        // on their objects. A user's first press comes later than that.
        waitFor("an update", () -> panel.routines.rockpieceposition[3].x == 24 && panel.routines.leafposition[3].x == 144);
    }

    @After
    public void close() {
        game.dispose();
    }

    /**
     * invokeAndWait dispatches on the event thread and returns only after the panel's listener has
     * run, so a test may assert on state right after pressing.
     */
    private void press(int x, int y) throws Exception {
        SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED,
                System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1)));
    }

    /**
     * Polls every millisecond for up to 8 seconds; the condition is tested before the deadline, so
     * one that holds on the last poll still passes.
     */
    private void waitFor(String what, condition c) throws Exception {
        long deadline = System.currentTimeMillis() + 8000;
        while (!c.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(1);
        }
    }

    @Test
    public void startUpdatesAndCountsPaintedFrames() throws Exception {
        Field fps = gamemodes.class.getDeclaredField("fps");
        fps.setAccessible(true);
        // Zeroing the count first means only frames painted after this point can satisfy the wait.
        fps.setInt(game, 0);
        waitFor("painted frames counted", () -> fps.getInt(game) > 0);
    }

    @Test
    public void startGoesOnWhenASpriteCannotBeRead() throws Exception {
        // The program's own classes, loaded anew so that reading rockpiece.png fails with an
        // IOException; the other images load as usual.
        URL classes = gamemodes.class.getProtectionDomain().getCodeSource().getLocation();
        // Returned in place of the real sprite, so reading rockpiece.png fails.
        URL missing = new URL(classes, "missing/rockpiece.png");
        // With the platform loader as parent, the program classes are defined by this loader
        // instead of being delegated, so their resource lookups reach the override below.
        ClassLoader loader = new URLClassLoader(new URL[] {classes}, ClassLoader.getPlatformClassLoader()) {
            @Override
            public URL getResource(String name) {
                return name.endsWith("rockpiece.png") ? missing : super.getResource(name);
            }
        };
        Class<?> type = loader.loadClass("program.gamemodes");
        // Reached by reflection because this class is not the gamemodes imported by the test.
        JFrame frame = (JFrame) type.getConstructor().newInstance();
        Field fps = type.getDeclaredField("fps");
        fps.setAccessible(true);
        // This frame is not the one close() disposes, so it is disposed here even when the wait
        // fails.
        try {
            frame.setVisible(true);
            fps.setInt(frame, 0);
            waitFor("painted frames counted", () -> fps.getInt(frame) > 0);
        } finally {
            frame.dispose();
        }
    }

    @Test
    public void cloudShowsSecondFrameThenFirst() throws Exception {
        press(100, 60);
        assertEquals(1, game.cloudframeindex);
        waitFor("the first cloud frame", () -> game.cloudframeindex == 0);
    }

    @Test
    public void rockShattersThenIsWhole() throws Exception {
        press(20, 165);
        assertEquals(1, game.rockframeindex);
        // At rest piece 0 sits at x 16 and piece 3 at x 24; these bounds need piece 0 to have
        // moved up and left and piece 3 down and right.
        waitFor("pieces flying out", () -> panel.routines.rockpieceposition[0].x < 8 && panel.routines.rockpieceposition[0].y < 152
                && panel.routines.rockpieceposition[3].x > 32 && panel.routines.rockpieceposition[3].y > 176);
        waitFor("an animated piece", () -> game.rockpieceframeindex > 0);
        // Whole again means the flight timer ran out, piece 0 is back at x 16 and its slot
        // emptied.
        waitFor("a whole rock", () -> game.rockframeindex == 0 && panel.routines.rockpiecetimer == 0
                && panel.routines.rockpieceposition[0].x == 16 && panel.routines.rockslots[0] == null);
    }

    @Test
    public void flowerSpinsThroughItsFramesBackToFirst() throws Exception {
        press(180, 180);
        waitFor("the last flower frame", () -> game.flowerframeindex == 7);
        waitFor("the first flower frame", () -> game.flowerframeindex == 0 && !panel.spinflag);
    }

    @Test
    public void bushLeavesFallRestAndVanish() throws Exception {
        press(60, 185);
        leavesFallRestAndVanish(0, 176);
        waitFor("the bush free again", () -> !panel.bushshakeflag);
    }

    @Test
    public void treeLeavesFallRestAndVanish() throws Exception {
        press(140, 120);
        leavesFallRestAndVanish(2, 112);
        waitFor("the tree free again", () -> !panel.treeshakeflag);
    }

    private void leavesFallRestAndVanish(int slot, int top) throws Exception {
        sharedobjectroutines r = panel.routines;
        waitFor("a painted leaf", () -> r.leafslots[slot] != null && r.leafslots[slot + 1] != null);
        // Below 30 is the rest phase for both: bush leaves fall while above 80, tree leaves while
        // above 32.
        waitFor("a resting leaf", () -> r.leaftimer[slot] > 0 && r.leaftimer[slot] < 30);
        // A drop of more than 16 px; bush leaves fall about 24, tree leaves about 56.
        assertTrue(r.leafposition[slot].y > top + 16);
        assertEquals(r.leafposition[slot].y, r.leafposition[slot + 1].y);
        waitFor("the leaves gone and back", () -> r.leaftimer[slot] == 0 && r.leafslots[slot] == null
                && r.leafslots[slot + 1] == null && r.leafposition[slot].y == top);
    }

    @Test
    public void pressDuringShatterIsIgnored() throws Exception {
        press(20, 165);
        // Below 50 shows updates have run since the press.
        waitFor("a shatter under way", () -> panel.shattertimer < 50);
        int shatter = panel.shattertimer;
        int flight = panel.routines.rockpiecetimer;
        press(20, 165);
        // A second shatter would reset the timers upward; without one they only stay or count
        // down.
        assertTrue(panel.shattertimer <= shatter && panel.routines.rockpiecetimer <= flight);
    }

    @Test
    public void pressWhileLeavesAreDownStartsNothing() throws Exception {
        press(60, 185);
        press(140, 120);
        // Bush timers start at 104 and tree timers at 88, so these bounds show both have counted
        // down and a restart would show as a rise.
        waitFor("leaves down", () -> panel.routines.leaftimer[0] > 0 && panel.routines.leaftimer[0] < 90
                && panel.routines.leaftimer[2] > 0 && panel.routines.leaftimer[2] < 80);
        int bush = panel.routines.leaftimer[0];
        int tree = panel.routines.leaftimer[2];
        press(60, 185);
        press(140, 120);
        assertTrue(panel.routines.leaftimer[0] <= bush && panel.routines.leaftimer[2] <= tree);
    }

    @Test
    public void pressOnEmptySkyOrBelowCloudTopStartsNothing() throws Exception {
        // Both points miss every object; (100,100) has the cloud press's x but lies lower.
        press(250, 20);
        press(100, 100);
        assertEquals(0, game.cloudframeindex);
        assertEquals(0, panel.shattertimer);
        assertFalse(panel.spinflag || panel.bushshakeflag || panel.treeshakeflag);
    }
}
