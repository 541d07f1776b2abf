/*
 * Shows a small clickable scene in a fixed-size window and animates it from a background loop
 * thread. The loop calls GamePanel.update about 60 times a second and then asks Swing to repaint,
 * so game state changes on the loop thread while paintComponent reads it on the event thread.
 * Mouse presses on the cloud, rock, tree, flower or bush set timers, frame indices and flags, and
 * can call the shared routines object to start leaf or rock-piece movement. update then counts
 * those timers down one tick at a time. Each tick advances frames or moves pieces, and the state
 * returns to rest when the timers run out.
 */
package program;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class gamemodes extends JFrame {

    private GamePanel gamePanel = new GamePanel();
    /**
     * Written by the loop thread once per second and read by paintComponent on the event thread,
     * so it is volatile to keep the displayed value current across the two threads.
     */
    private volatile int fps = 60;
    /**
     * Counts paints. paintComponent increments it on the event thread, and the loop thread reads
     * and zeroes it in one getAndSet, so no paint between the read and the reset is lost.
     */
    private final AtomicInteger frameCount = new AtomicInteger();

    /**
     * Frame indices are kept in the outer class but are only read and written by GamePanel code;
     * each one selects a row of the matching sprite sheet.
     */
    int cloudframeindex = 0;
    int flowerframeindex = 0;
    int rockframeindex = 0;
    int rockpieceframeindex = 0;

    public static void main(String[] args) {
        gamemodes game = new gamemodes();
        game.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        game.setVisible(true);
    }

    public gamemodes() {
        super("Point And Click Demo");

        Container cp = getContentPane();
        cp.setLayout(new BorderLayout());

        JPanel p = new JPanel();
        p.setLayout(new GridLayout(2, 2));

        cp.add(gamePanel, BorderLayout.CENTER);
        cp.add(p, BorderLayout.SOUTH);

        setResizable(false);
        setSize(271, 261);

        // Starts the loop thread while the frame is still being built, so updates may run before
        // setVisible in main.
        startLoop();
    }

    /**
     * Starts the game loop on its own thread.
     */
    public void startLoop() {
        Thread loop = new Thread() {

            public void run() {
                gameLoop();
            }
        };
        loop.start();
    }

    private void gameLoop() {
        // Fixed-step loop: updates at GAME_HERTZ, renders, then waits for the next step. This loop is the actual game loop.
        double GAME_HERTZ = 60.0;
        // One update step is 1e9/60, about 16,666,667 nanoseconds; times are kept as doubles taken
        // from nanoTime.
        double TIME_BETWEEN_UPDATES = 1000000000 / GAME_HERTZ;
        // Caps catch-up work, so a long stall can't make the loop run updates without ever
        // rendering.
        int MAX_UPDATES_BEFORE_RENDER = 5;
        double lastUpdateTime = System.nanoTime();
        double lastRenderTime = System.nanoTime();

        double TARGET_FPS = 60;
        double TARGET_TIME_BETWEEN_RENDERS = 1000000000 / TARGET_FPS;
        // Whole-second counter used to publish fps once per second.
        int lastSecondTime = (int) (lastUpdateTime / 1000000000);

        while (true) {
            double now = System.nanoTime();
            int updateCount = 0;

            // Runs one update for each full step that has elapsed, up to five. Example: 50 ms
            // behind gives three updates, and lastUpdateTime moves forward about 50 ms.
            while (((now - lastUpdateTime) > TIME_BETWEEN_UPDATES) && (updateCount < MAX_UPDATES_BEFORE_RENDER)) {
                updateGame();
                lastUpdateTime += TIME_BETWEEN_UPDATES;
                updateCount++;
            }

            // Still behind after five updates, so the backlog is dropped and the clock is pulled
            // to one step before now. After a 200 ms stall only five updates run instead of
            // twelve.
            if (now - lastUpdateTime > TIME_BETWEEN_UPDATES) {
                lastUpdateTime = now - TIME_BETWEEN_UPDATES;
            }

            // Fraction of the next step already elapsed, capped at 1. Example: 8.3 ms after the
            // last update gives about 0.5.
            float interpolation = Math.min(1.0f, (float) ((now - lastUpdateTime) / TIME_BETWEEN_UPDATES));
            drawGame(interpolation);
            lastRenderTime = now;

            // Based on lastUpdateTime, so fps changes only when update time crosses a second
            // boundary, and it then holds the number of paints counted since the last change.
            int thisSecond = (int) (lastUpdateTime / 1000000000);
            if (thisSecond > lastSecondTime) {
                fps = frameCount.getAndSet(0);
                lastSecondTime = thisSecond;
            }

            // Because lastRenderTime was just set to now, this waits in 1 ms sleeps until the next
            // update step is due. An interrupted sleep is caught and the wait simply continues.
            while (now - lastRenderTime < TARGET_TIME_BETWEEN_RENDERS && now - lastUpdateTime < TIME_BETWEEN_UPDATES) {
                Thread.yield();

                try {
                    Thread.sleep(1);
                } catch (Exception e) {
                }

                now = System.nanoTime();
            }
        }
    }

    private void updateGame() {
        // This method gets called for every update from the game loop.
        gamePanel.update();
    }

    private void drawGame(float interpolation) {
        // This method gets called for every render from the game loop.
        gamePanel.setInterpolation(interpolation);
        // repaint only queues a paint on the event thread, so the panel may be drawn after further
        // updates or have several requests merged into one paint.
        gamePanel.repaint();
    }

    /**
     * Holds the scene images, positions and animation timers; update advances them once per loop
     * tick, and the mouse listener starts the animations.
     */
    public class GamePanel extends JPanel {

        float interpolation;
        int lastDrawX;
        int lastDrawY;

        private BufferedImage sky;
        private BufferedImage ground;
        private BufferedImage cloud;
        BufferedImage[] cloudframes;
        private BufferedImage rock;
        private BufferedImage tree;
        private BufferedImage flower;
        BufferedImage[] flowerframes;
        private BufferedImage bush;

        private Point cloudposition;
        private Point rockposition;
        BufferedImage[] rockframes;
        private Point treeposition;
        private Point flowerposition;
        private Point bushposition;

        /**
         * Timers count loop ticks, so at 60 updates a second a value of 60 lasts about one second.
         */
        int cloudtimer;
        int flowertimer;
        int shattertimer;
        int rockpiecetimer;

        public BufferedImage rockpiece;
        BufferedImage[] rockpieceframes;
        public BufferedImage leaf;
        BufferedImage[] leafpieceframes;

        /**
         * Shared holder for the leaf and rock-piece slots, positions and timers; its arrays exist
         * only if leaf.png or rockpiece.png loaded.
         */
        sharedobjectroutines routines = new sharedobjectroutines();

        /**
         * The shake flags block a new bush or tree shake until update finds a leaf timer for that
         * object at zero.
         */
        boolean spinflag = false;
        boolean bushshakeflag = false;
        boolean treeshakeflag = false;

        public GamePanel() {
            try {
                sky = ImageIO.read(this.getClass().getResource("sky.png"));
            } catch (IOException ex) {
                sky = null;
            }
            try {
                ground = ImageIO.read(this.getClass().getResource("ground.png"));
            } catch (IOException ex) {
                ground = null;
            }
            try {
                cloud = ImageIO.read(this.getClass().getResource("tcloud.png"));
                int cloudwidth = cloud.getWidth();
                int cloudheight = 99;
                int cloudrow = 2;
                int cloudcol = 1;
                // Cuts the sheet into two full-width rows 99 pixels high at y 0 and 99, so the
                // image must be at least 198 pixels tall or getSubimage throws an exception this
                // catch does not handle.
                cloudframes = new BufferedImage[cloudrow * cloudcol];
                for (int row = 0; row < cloudrow; row++) {
                    for (int col = 0; col < cloudcol; col++) {
                        cloudframes[(row * cloudcol) + col] = cloud.getSubimage(col * cloudwidth, row * cloudheight, cloudwidth, cloudheight);
                    }
                }
                // Positions are created only after loading succeeds; later code checks both the
                // image and the position before using either.
                cloudposition = new Point(80, 56);
            } catch (IOException ex) {
                cloud = null;
            }
            try {
                rock = ImageIO.read(this.getClass().getResource("rock.png"));
                int rockwidth = rock.getWidth();
                int rockheight = 16;
                int rockrow = 2;
                int rockcol = 1;
                rockframes = new BufferedImage[rockrow * rockcol];
                for (int row = 0; row < rockrow; row++) {
                    for (int col = 0; col < rockcol; col++) {
                        rockframes[(row * rockcol) + col] = rock.getSubimage(col * rockwidth, row * rockheight, rockwidth, rockheight);
                    }
                }
                rockposition = new Point(16, 160);
            } catch (IOException ex) {
                rock = null;
            }
            try {
                rockpiece = ImageIO.read(this.getClass().getResource("rockpiece.png"));
                int rockpiecewidth = rockpiece.getWidth();
                int rockpieceheight = 8;
                // Six rows of 8 pixels give the six rock-piece frames, from y 0 to y 40.
                int rockpiecerow = 6;
                int rockpiececol = 1;
                rockpieceframes = new BufferedImage[rockpiecerow * rockpiececol];
                for (int row = 0; row < rockpiecerow; row++) {
                    for (int col = 0; col < rockpiececol; col++) {
                        rockpieceframes[(row * rockpiececol) + col] = rockpiece.getSubimage(col * rockpiecewidth, row * rockpieceheight, rockpiecewidth, rockpieceheight);
                    }
                }
                // Four slots and four points, one for each quarter of the rock; update writes the
                // points and paintComponent fills the slots.
                routines.rockslots = new BufferedImage[4];
                routines.rockpieceposition = new Point[routines.rockslots.length];
                for (int slot = 0; slot < routines.rockslots.length; slot++) {
                    routines.rockpieceposition[slot] = new Point();
                }
            } catch (IOException ex) {
                rockpiece = null;
            }
            try {
                leaf = ImageIO.read(this.getClass().getResource("leaf.png"));
                int leafwidth = leaf.getWidth();
                int leafheight = 8;
                int leafrow = 2;
                int leafcol = 1;
                leafpieceframes = new BufferedImage[leafrow * leafcol];
                for (int row = 0; row < leafrow; row++) {
                    for (int col = 0; col < leafcol; col++) {
                        leafpieceframes[(row * leafcol) + col] = leaf.getSubimage(col * leafwidth, row * leafheight, leafwidth, leafheight);
                    }
                }
                // If leaf.png fails these arrays stay unset, which is why update and
                // paintComponent test leaf before indexing them.
                routines.leafslots = new BufferedImage[4];
                routines.leaftimer = new int[routines.leafslots.length];
                routines.leafposition = new Point[routines.leafslots.length];
                for (int slot = 0; slot < routines.leafslots.length; slot++) {
                    routines.leafposition[slot] = new Point();
                }
            } catch (IOException ex) {
                leaf = null;
            }
            try {
                tree = ImageIO.read(this.getClass().getResource("tree.png"));
                treeposition = new Point(128, 112);
            } catch (IOException ex) {
                tree = null;
            }
            try {
                flower = ImageIO.read(this.getClass().getResource("flower.png"));
                int flowerwidth = flower.getWidth();
                int flowerheight = 16;
                int flowerrow = 8;
                int flowercol = 1;
                flowerframes = new BufferedImage[flowerrow * flowercol];
                for (int row = 0; row < flowerrow; row++) {
                    for (int col = 0; col < flowercol; col++) {
                        flowerframes[(row * flowercol) + col] = flower.getSubimage(col * flowerwidth, row * flowerheight, flowerwidth, flowerheight);
                    }
                }
                flowerposition = new Point(176, 176);
            } catch (IOException ex) {
                flower = null;
            }
            try {
                bush = ImageIO.read(this.getClass().getResource("bush.png"));
                bushposition = new Point(48, 176);
            } catch (IOException ex) {
                bush = null;
            }

            addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    // update() runs on the loop thread and holds the same lock, so a press never
                    // lands halfway through an update.
                    synchronized (GamePanel.this) {
                        if (cloud != null && cloudposition != null) {
                            // Only the top 16 pixels of the cloud react. cloud holds the current
                            // frame after a paint, but its width equals the sheet width either
                            // way.
                            Rectangle cloudcollision = new Rectangle(cloudposition,
                            new Dimension(cloud.getWidth(), 16));
                            if (cloudcollision.contains(e.getPoint())) {
                                cloudframeindex = 1;
                                cloudtimer = 60;
                            }
                        }
                        if (rock != null && rockposition != null) {
                            // paintComponent replaces rock with a single frame, so after the first
                            // paint the box is one 16-pixel-high frame rather than the whole
                            // sheet.
                            Rectangle rockcollision = new Rectangle(rockposition, 
                            new Dimension(rock.getWidth(), rock.getHeight()));
                            // A press is ignored while a shatter is still running (shattertimer
                            // above zero), so the animation can't be restarted halfway through.
                            if (rockcollision.contains(e.getPoint()) && shattertimer == 0) {
                                rockframeindex = 1;
                                 rockpiecetimer = 3;
                                 rockpieceframeindex = 0;
                                shattertimer = 60;
                                routines.createrocks();
                            }
                        }
                        if (tree != null && treeposition != null && leaf != null) {
                            Rectangle treecollision = new Rectangle(treeposition,
                            new Dimension(tree.getWidth(), tree.getHeight()));
                            // treeshakeflag blocks repeated shakes until update() finds a tree leaf timer
                            // at zero again.
                            if (treecollision.contains(e.getPoint()) && treeshakeflag == false) {
                                routines.createtreeleaves();
                                treeshakeflag = true;
                            }
                        }
                        if (flower != null && flowerposition != null) {
                            Rectangle flowercollision = new Rectangle(flowerposition,
                            new Dimension(flower.getWidth(), flower.getHeight()));
                            // A press during a spin only resets the 3-tick delay; the spin
                            // continues from its current frame and does not restart at frame 0.
                            if (flowercollision.contains(e.getPoint())) {
                                flowertimer = 3;
                                spinflag = true;
                            }
                        }
                        if (bush != null && bushposition != null && leaf != null) {
                            Rectangle bushcollision = new Rectangle(bushposition,
                            new Dimension(bush.getWidth(), bush.getHeight()));
                            if (bushcollision.contains(e.getPoint()) && bushshakeflag == false) {
                                routines.createbushleaves();
                                bushshakeflag = true;
                            }
                        }
                    }
                }
            });
        }

        public void setInterpolation(float interp) {
            // This method gets called during render to set where between two gameloop updates the drawing currently is.
            this.interpolation = interp;
        }

        /**
         * Synchronized on the panel, like the mouse handler, so one press and one tick never
         * interleave. paintComponent reads the same fields without this lock.
         */
        public synchronized void update() {
            // The pressed cloud frame shows for 60 ticks and then returns to frame 0.
            if (cloudtimer > 0) {
                cloudtimer--;
            } else {
                cloudframeindex = 0;
            }
            // Each flower frame lasts four ticks: three countdown ticks, then the advance. From a
            // press at frame 0, frame 7 is reached on tick 28, and tick 32 resets to frame 0 and
            // clears spinflag.
            if (flowertimer > 0) {
                flowertimer--;
            } else if (flowerframeindex >= 7) {
                flowerframeindex = 0;
                spinflag = false;
            } else if (spinflag == true){
                flowerframeindex++;
                flowertimer = 3;
            }
            // For 60 ticks the pieces cycle through frames 0 to 5, four ticks each, wrapping back
            // to 0 after frame 5; then the rock shows its whole frame again. rockpieceframeindex
            // is reset only by a press.
            if (shattertimer > 0) {
                shattertimer--;
                if (rockpiecetimer > 0) {
                    rockpiecetimer--;
                } else if (rockpieceframeindex >= 5) {
                    rockpieceframeindex = 0;
                    rockpiecetimer = 3;
                } else {
                    rockpieceframeindex++;
                    rockpiecetimer = 3;
                }
            } else {
                rockframeindex = 0;
            }
            if (rockpiece != null && rockposition != null) {
                // routines.rockpiecetimer is a separate field from this panel's rockpiecetimer.
                // While it is positive, each piece moves one pixel diagonally per tick: 0 up-left,
                // 1 down-left, 2 up-right, 3 down-right.
                if (routines.rockpiecetimer > 0) {
                    routines.rockpiecetimer--;
                        routines.rockpieceposition[0].x--;
                        routines.rockpieceposition[1].x--;
                        routines.rockpieceposition[2].x++;
                        routines.rockpieceposition[3].x++;
                        routines.rockpieceposition[0].y--;
                        routines.rockpieceposition[1].y++;
                        routines.rockpieceposition[2].y--;
                        routines.rockpieceposition[3].y++;
                } else {
                    // At rest, the pieces sit on the rock's four 8-pixel quarters. With the rock
                    // at (16,160) they are at (16,160), (16,168), (24,160) and (24,168).
                    routines.rockpieceposition[0].x = rockposition.x;
                    routines.rockpieceposition[0].y = rockposition.y;
                    routines.rockpieceposition[1].x = rockposition.x;
                    routines.rockpieceposition[1].y = rockposition.y + 8;
                    routines.rockpieceposition[2].x = rockposition.x + 8;
                    routines.rockpieceposition[2].y = rockposition.y;
                    routines.rockpieceposition[3].x = rockposition.x + 8;
                    routines.rockpieceposition[3].y = rockposition.y + 8;
                }
            }
            if (leaf != null && bushposition != null) {
                // A bush leaf falls one pixel per tick only while its timer is above 80, then
                // stays put until the timer ends. Example: a timer of 100 falls 20 pixels, then
                // rests 80 ticks.
                if (routines.leaftimer[0] > 0) {
                    routines.leaftimer[0]--;
                        if (routines.leaftimer[0] > 80) {
                            routines.leafposition[0].y++;
                        }
                } else {
                    // Returns the leaf to its bush start point and re-arms the bush; either bush
                    // leaf reaching zero clears the flag.
                    routines.leafposition[0].x = bushposition.x;
                    routines.leafposition[0].y = bushposition.y;
                    bushshakeflag = false;
                }
                if (routines.leaftimer[1] > 0) {
                    routines.leaftimer[1]--;
                        if (routines.leaftimer[1] > 80) {
                            routines.leafposition[1].y++;
                        }
                } else {
                    routines.leafposition[1].x = bushposition.x + 40;
                    routines.leafposition[1].y = bushposition.y;
                    bushshakeflag = false;
                }
            }
            if (leaf != null && treeposition != null) {
                // Tree leaves use a lower threshold of 32, so a timer of 100 falls 68 pixels
                // before resting.
                if (routines.leaftimer[2] > 0) {
                    routines.leaftimer[2]--;
                        if (routines.leaftimer[2] > 32) {
                            routines.leafposition[2].y++;
                        }
                } else {
                    routines.leafposition[2].x = treeposition.x + 8;
                    routines.leafposition[2].y = treeposition.y;
                    treeshakeflag = false;
                }
                if (routines.leaftimer[3] > 0) {
                    routines.leaftimer[3]--;
                        if (routines.leaftimer[3] > 32) {
                            routines.leafposition[3].y++;
                        }
                } else {
                    routines.leafposition[3].x = treeposition.x + 16;
                    routines.leafposition[3].y = treeposition.y;
                    treeshakeflag = false;
                }
            }
        }

        @Override
        public void paintComponent(Graphics g) {
            // Draw order sets the layering: sky, cloud and ground first, then objects, and leaves
            // and rock pieces last so they appear in front.
            g.drawImage(sky, 0, 0, this);
            if (cloud != null && cloudposition != null) {
                // Replaces the cloud field with the current frame, and the mouse handler later
                // measures this frame.
                cloud = cloudframes[cloudframeindex];
                g.drawImage(cloud, cloudposition.x, cloudposition.y, this);
            }
            g.drawImage(ground, 0, 144, this);  
            if (rock != null && rockposition != null) {
                rock = rockframes[rockframeindex];
                g.drawImage(rock, rockposition.x, rockposition.y, this);
            }
            if (tree != null && treeposition != null) {
                g.drawImage(tree, treeposition.x, treeposition.y, this);
            }
            if (flower != null && flowerposition != null) {
                flower = flowerframes[flowerframeindex];
                g.drawImage(flower, flowerposition.x, flowerposition.y, this);
            }
            if (bush != null && bushposition != null) {
                g.drawImage(bush, bushposition.x, bushposition.y, this);
            }
            
            // Slots 0 and 2 use leaf frame 0 and slots 1 and 3 use frame 1; a slot whose timer is
            // zero is set to null.
            if (leaf != null) {
                if (routines.leaftimer[0] > 0) {
                    routines.leafslots[0] = leafpieceframes[0];
                } else {
                    routines.leafslots[0] = null;
                }
                if (routines.leaftimer[1] > 0) {
                    routines.leafslots[1] = leafpieceframes[1];
                } else {
                    routines.leafslots[1] = null;
                }
                if (routines.leaftimer[2] > 0) {
                    routines.leafslots[2] = leafpieceframes[0];
                } else {
                    routines.leafslots[2] = null;
                }
                if (routines.leaftimer[3] > 0) {
                    routines.leafslots[3] = leafpieceframes[1];
                } else {
                    routines.leafslots[3] = null;
                }
                g.drawImage(routines.leafslots[0], routines.leafposition[0].x, routines.leafposition[0].y, this);
                g.drawImage(routines.leafslots[1], routines.leafposition[1].x, routines.leafposition[1].y, this);
                g.drawImage(routines.leafslots[2], routines.leafposition[2].x, routines.leafposition[2].y, this);
                g.drawImage(routines.leafslots[3], routines.leafposition[3].x, routines.leafposition[3].y, this);
            }

            if (rockpiece != null) {
                rockpiece = rockpieceframes[rockpieceframeindex];
                // All four pieces share the current rock-piece frame and are drawn only while the
                // shared piece timer runs; otherwise the slots are cleared.
                if (routines.rockpiecetimer > 0) {
                    for (int slot = 0; slot < routines.rockslots.length; slot++) {
                        routines.rockslots[slot] = rockpiece;
                        g.drawImage(routines.rockslots[slot], routines.rockpieceposition[slot].x, routines.rockpieceposition[slot].y, this);
                    }
                } else {
                    for (int slot = 0; slot < routines.rockslots.length; slot++) {
                        routines.rockslots[slot] = null;
                    }
                }
            }
            g.setColor(Color.BLACK);
            // Shows the count published once per second by the loop, then counts this paint toward
            // the next second.
            g.drawString("FPS: " + fps, 5, 10);
            frameCount.incrementAndGet();
        }
    }
}
