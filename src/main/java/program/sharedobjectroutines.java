package program;

import java.awt.Point;
import java.awt.image.BufferedImage;

/**
 * The rock pieces and leaves that GamePanel moves in update() and draws in paintComponent. GamePanel
 * creates the arrays; the methods here start each animation by setting its timers.
 */
public class sharedobjectroutines {

    BufferedImage[] rockslots;
    Point[] rockpieceposition;
    int rockpiecetimer;

    // Slots 0 and 1 are the bush's leaves, slots 2 and 3 the tree's.
    BufferedImage[] leafslots;
    int[] leaftimer;
    Point[] leafposition;

    public void createrocks() {
        // The pieces fly for as long as the shatter that the same click starts: 60 updates.
        rockpiecetimer = 60;
    }

    public void createbushleaves() {
        // A bush leaf falls while its timer is above 80, about 24 px to the foot of the bush, then
        // rests for 80 updates.
        leaftimer[0] = 104;
        leaftimer[1] = 104;
    }

    public void createtreeleaves() {
        // A tree leaf falls while its timer is above 32, about 56 px to the foot of the tree, then
        // rests for 32 updates.
        leaftimer[2] = 88;
        leaftimer[3] = 88;
    }
}
