/*
 * Runs a three-lane side-scrolling game for a MIDP phone, with language choice, splash screens, a
 * main menu, sound and volume, help and about pages, a high-score list and a saved game. The
 * player changes lanes in different forms, collects items and avoids obstacles over ten levels,
 * and above level 5 can spend collected powers to destroy obstacles. A game thread in run() steps
 * a state machine kept in gameState; in the playing state it applies lane changes, row refills,
 * collisions and level progress each time frameTicks is positive. paint() draws the current state
 * and, when scrollPending is positive, also moves the whole scene one scroll step. keyPressed()
 * steers menus and play by changing the same shared fields, and startLevel() rebuilds every sprite
 * for the current level. hideNotify() and exitGame() write progress to the "GameName" store, which
 * the constructor reads back once and then deletes.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * gameState values used below: 12 language list, 8 logo, 9 splash, 10 main menu, 1 continue, 2
 * play, 3 help, 4 sound, 5 high score, 6 about and 7 exit. Main-menu entries 1 to 7 share their
 * numbers with these states. run() switches on this field on the game thread, while paint() and
 * keyPressed() read and change it on the UI thread.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    /**
     * startLevel loads the six player-form images once, guarded by assetsLoaded. popupImage backs
     * every in-game card. menuBackgroundImage fills the menu, help, sound, score, about and win
     * screens.
     */
    private Image manImage, fishImage, butterflyImage, elephantImage, frogImage, birdImage, popupImage, menuBackgroundImage;
    /**
     * Set to 1 after the menu paint starts its music, and back to 0 when play takes the music
     * over.
     */
    private int musicStarted = 0;
    /**
     * Placeholder texts, replaced from strings on every menu paint. Entry k is drawn for
     * menuSelection k + 1, and slots 3 and 4 take strings[4] and strings[3] in that swapped order.
     */
    private String[] menuItems = {"Continue", "New Game", "Help", "Sound", "High Score", "About", "Exit"};
    private EMidlet midlet;
    private Thread gameThread;
    private boolean running;
    /**
     * While false, run() skips all play updates and paint() neither draws nor scrolls the scene.
     * The continue state also reads it: false marks a game left with '#', which resumes as it
     * stands, while true loads the saved records.
     */
    private boolean updatesEnabled;
    /**
     * Together with an empty savedData, it hides the Continue entry and limits menu selection to
     * 2..7. '#' during play clears it, so the running game can be continued.
     */
    private boolean showNewGameMenu;
    /**
     * Cleared when the volume reaches 0 or when menu music raises a MediaException in hideNotify.
     * Music is started or stopped only while it is true.
     */
    private boolean soundEnabled;
    private boolean showHelp;
    /**
     * Set by hideNotify. In play, it draws the pause card with two key labels; '*' then exits and
     * '#' resumes.
     */
    private boolean paused;
    private boolean assetsLoaded;
    /**
     * The top of menu entry 0. Entry n is drawn at menuTopY + menuLineSpacing * n, so a 208 px
     * screen puts Continue at 69 and New Game at 85.
     */
    private int menuTopY;
    private int menuLineSpacing;
    /**
     * Ranges 1..7 and names the highlighted menu entry. FIRE copies it straight into gameState.
     */
    private int menuSelection;
    private int gameState;
    /**
     * A positive value lets the next play paint move the scene one step; paint then clears it.
     * stopTimer also clears it so no step is left queued. This class only ever sets it to 0.
     */
    int scrollPending = 0;
    /**
     * Ranges 1..10. It picks the layout arrays, obstacle images, item frames, rules for powers,
     * rain and the intro card.
     */
    int level = 1;
    /**
     * One flag per obstacle index, so the two entries cover obstacleCount up to 2. A flag is set
     * on the first unpowered hit so a lasting overlap costs only once, and it is cleared when that
     * row is refilled.
     */
    private boolean[] upperObstacleHit = {false, false};
    private boolean[] lowerObstacleHit = {false, false};
    /**
     * The number of ground-tile wraps needed to finish the level. startLevel sets it to 25 on
     * levels 3, 5, 7, 8 and 10, and to 20 otherwise.
     */
    private int levelGoal = 5;
    /**
     * Volume in steps 0..5. VolumeControl receives volume * 20, so 5 gives 100, the top of its
     * 0..100 range.
     */
    private int volume = 5;
    /**
     * A positive value lets run() perform one play update, after which it is reset to 0. This
     * class never raises it.
     */
    int frameTicks = 0;
    private int screenWidth;
    private int screenHeight;
    /**
     * Exists only while play is being paced. startTimer creates it and stopTimer cancels and drops
     * it.
     */
    private Timer timer;
    private TimerTask timerTask;
    /**
     * The looping MIDI players for play and menu. Each is created lazily and set to null when
     * stopped, so the next start builds a fresh one.
     */
    private Player bgMusic;
    private Player menuMusic;
    private ScoreStore store;
    /**
     * Records read at start-up in this order: level, lives and levelStartScore, then pow1Count,
     * pow0Count and pow2Count when the save was made above level 5. It is emptied once it has been
     * used or when a game ends.
     */
    private Vector savedData;
    private Vector highScores;
    /**
     * Two one-screen ground tiles placed side by side. run() moves whichever has left the screen
     * to the right of the other, and each such wrap also refills one row of items.
     */
    private Sprite groundSprite1;
    private Sprite groundSprite2;
    /**
     * Scratch references to the sprites startLevel built last; the lists hold all of them. paint
     * still animates lowerObstacle on level 2, where it is the only lower obstacle.
     */
    private Sprite upperTarget;
    private Sprite upperObstacle;
    private Sprite lowerTarget;
    private Sprite lowerObstacle;
    /**
     * The power icons shown above level 5. Frame 1 shows a power that can be used and frame 0 an
     * empty one. They are null on lower levels.
     */
    private Sprite pow0Sprite;
    private Sprite pow1Sprite;
    private Sprite pow2Sprite;
    private Sprite player;
    /**
     * Stands in for the player during a lane change while the player is hidden. Its four frames
     * are stepped until frame 3 ends the move.
     */
    private Sprite flapEffect;
    private Sprite rainSprite2;
    private Sprite rainSprite1;
    private Sprite upperTargetAlt;
    private Sprite lowerTargetAlt;
    private Sprite cloudSprite1;
    private Sprite cloudSprite2;
    /**
     * These counts must match the layout arrays. Levels 1 and 2 use the five-item and one-obstacle
     * arrays; from level 3 the row arrays hold seven items and two obstacles. Both counts are set
     * in startLevel.
     */
    private int itemCount = 5;
    private int obstacleCount = 2;
    /**
     * The X each player form is placed at when it lands in its lane.
     */
    private int butterflyX = 10;
    private int manX = 10;
    private int fishX = 10;
    /**
     * The three lane Ys. Lane tests compare the player's Y with these exactly, so a form raised by
     * jumpStep no longer counts as being in its lane.
     */
    private int topLaneY = 40;
    private int middleLaneY = 76;
    private int bottomLaneY = 128;
    /**
     * Raises a power form above its lane, for example 76 to 72. run() uses that offset to know
     * which form to swap back.
     */
    private int jumpStep = 4;
    /**
     * Pixels the flap effect moves per step. Three steps take it 30 px.
     */
    private int flySpeed = 10;
    /**
     * From level 3, rowBottomY[0] becomes topLaneY - platformOffset = 25, except on level 3
     * itself, where it is 0.
     */
    private int platformOffset = 15;
    /**
     * Pixels the ground, items and obstacles move per scroll step. Clouds respawn at the screen
     * width minus this.
     */
    private int scrollSpeed = 10;
    private int score = 0;
    /**
     * The score when the current level began. It comes back after a lost life above level 1 and is
     * what gets saved. On a win it also collects the final score.
     */
    private int levelStartScore = 0;
    private int lives = 15;
    /**
     * Counts ground-tile wraps since the level started. Rows are refilled from the second wrap,
     * and the level ends when the count reaches levelGoal.
     */
    private int screensScrolled = 0;
    /**
     * Set to 20 when a power fires. run() ends every grab once it is at or below 0.
     */
    int grabTimer = 0;
    /**
     * Collected powers. pow0 is used in the top lane and comes from frame-9 items, pow1 in the
     * middle lane from frame 10, and pow2 in the bottom lane from frame 11. run() clamps them at
     * 0.
     */
    private int pow1Count, pow0Count, pow2Count;
    private int randomRoll;
    /**
     * Either 0 or 1, so pass n of the row randomizers writes item indexes n + rowOffset and n + 1
     * + rowOffset, that is 0,1 on the first pass and 2,3 on the second.
     */
    private int rowOffset;
    /**
     * firstRowPattern is the pattern the last row call started with, which limits the next call's
     * first choice. lastRowPattern is the pattern the current pass used.
     */
    private int lastRowPattern, firstRowPattern;
    /**
     * A positive value lets run() move the flap effect one step, after which it is cleared.
     * keyPressed also clears it when a move begins.
     */
    int flapPending;
    /**
     * The random range for item frames, 8 or 9. It is kept between calls only as scratch.
     */
    private int frameCount;
    /**
     * Frames chosen by randomizeFrames for the upper lists (topFrame) and the lower lists
     * (bottomFrame).
     */
    private int topFrame;
    private int bottomFrame;
    /**
     * Below 6, drawScene paints the primary item lists; from 6 it paints the Alt lists. It is
     * wrapped to 0 at 10.
     */
    int drawPhase = 0;
    /**
     * Slot X values taken from the canvas width. The upper row uses W, 1.5W and 2W-50, and the
     * lower row 2W, 2.5W and 3W-50; W = 176 gives 176, 264, 302, 352, 440 and 478. The lane Ys
     * give item rows at 40, 76 and 128, obstacle Ys at 0, 90 and 128, and yLaneBelow at 76 + 14 =
     * 90.
     */
    private int xSlot0, xSlot1, xSlot2, xSlot3, xSlot4, xSlot5, yLane0, yLane1, yLane2, yLaneB0, yLaneB1, yLaneB2, zeroY, yLaneBelow, yLaneBottom;
    /**
     * Level 1 uses the Y arrays and level 2 the YB arrays. Items 0 and 1 share one lane and items
     * 2 to 4 the next lane down. The X arrays are rewritten by each row randomization.
     */
    private int[] upperItemX, upperItemY, upperItemYB, lowerItemX, lowerItemY, lowerItemYB;
    /**
     * One obstacle per row for levels 1 and 2. On level 1 the upper one sits at Y 0 and the lower
     * at 90; on level 2 at 86 and 128.
     */
    private int[] topObstacleX, topObstacleY, topObstacleYB, bottomObstacleX, bottomObstacleY, bottomObstacleYB;
    /**
     * Seven items per row from level 3, placed as pairs in lanes 0 and 1 and three more further
     * down.
     */
    private int[] rowUpperItemX, rowUpperItemY, rowLowerItemX, rowLowerItemY;
    /**
     * Two obstacles per row from level 3. The upper ones sit at Y 0 and 90, the lower ones at 25
     * (0 on level 3) and 128.
     */
    private int[] rowTopX, rowTopY, rowBottomX, rowBottomY;
    /**
     * rowPattern and bottomPattern (0..2) name the slot that holds the obstacle. animCounter only
     * drives player animation in paint.
     */
    private int rowPattern, bottomPattern, animCounter;
    /**
     * Parallel lists sharing one index. Each upper item has an Alt twin with the same frame and
     * position, and likewise each lower item; the obstacle lists have obstacleCount entries each.
     */
    private Vector upperTargets, upperObstacles, lowerTargets, lowerObstacles, upperTargetsAlt, lowerTargetsAlt;
    /**
     * Play flags. flyingUp, flyingDown and diving mark a lane change in progress, and at most one
     * is started at a time. grabMiddle, grabTop and grabBottom say which lane's power is active.
     * playerActive gates play keys.
     */
    private boolean grabbing, levelIntro, showingHitCard, showingLevelComplete, flyingUp, flyingDown, diving, playerActive, grabMiddle, showingWin, grabBottom, grabTop;
    private Random random;
    private Font boldFont, textFont;
    /**
     * The lines of the last text wrapped by drawWrappedText.
     */
    private String[] wrappedLines;
    /**
     * The order here matches the names in drawLanguageMenu, so an index into this array also picks
     * the display name.
     */
    private static String[] languageFiles = {
        "/lan/lang.en", "/lan/lang.de", "/lan/lang.es", "/lan/lang.it", "/lan/lang.fr"
    };
    /**
     * Filled from the front with the indexes of language files that could be read, up to
     * languageCount entries. Unused slots stay -1.
     */
    private int[] availableLanguages = {-1, -1, -1, -1, -1};
    private int languageCount = 0;
    /**
     * Index into availableLanguages, ranging 0..languageCount-1.
     */
    private int languageSelection;
    /**
     * All on-screen text, 24 entries read from one language file. Indexes 0 to 6 feed the menu and
     * the others the cards and pages.
     */
    private static String[] strings = new String[24];

    public GameScreen(EMidlet midlet) {
        // false keeps key events flowing to keyPressed instead of suppressing them for polling.
        super(false);
        // The slot Xs are read before setFullScreenMode, whereas screenWidth and screenHeight
        // below are read after it. Where full-screen mode changes the canvas size, the two can
        // differ.
        xSlot0 = getWidth();
        xSlot1 = 3 * getWidth() / 2;
        xSlot2 = 2 * getWidth() - 50;
        xSlot3 = 2 * getWidth();
        xSlot4 = 5 * getWidth() / 2;
        xSlot5 = 3 * getWidth() - 50;
        yLane0 = topLaneY;
        yLane1 = middleLaneY;
        yLane2 = bottomLaneY;
        yLaneB0 = topLaneY;
        yLaneB1 = middleLaneY;
        yLaneB2 = bottomLaneY;
        zeroY = 0;
        yLaneBelow = middleLaneY + 14;
        yLaneBottom = bottomLaneY;
        // Indexes 0 and 1 start in the upper lane of each layout and 2 to 4 in the lane below. The
        // randomizers later overwrite the X entries.
        upperItemX = new int[]{xSlot0, xSlot1, xSlot2, xSlot0, xSlot0};
        upperItemY = new int[]{yLane0, yLane0, yLane1, yLane1, yLane1};
        upperItemYB = new int[]{yLane1, yLane1, yLane2, yLane2, yLane2};
        lowerItemX = new int[]{xSlot3, xSlot4, xSlot5, xSlot3, xSlot3};
        lowerItemY = new int[]{yLaneB1, yLaneB1, yLaneB0, yLaneB0, yLaneB0};
        lowerItemYB = new int[]{yLaneB2, yLaneB2, yLaneB1, yLaneB1, yLaneB1};
        topObstacleX = new int[]{xSlot0};
        topObstacleY = new int[]{0};
        topObstacleYB = new int[]{middleLaneY + 10};
        bottomObstacleX = new int[]{xSlot3};
        bottomObstacleY = new int[]{middleLaneY + 14};
        bottomObstacleYB = new int[]{bottomLaneY};
        // Row items for level 3 on: 0 and 1 in lane 0, 2 and 3 in lane 1, and 4 to 6 at the bottom
        // lane Y. The lower row uses lane 1 for index 4 instead.
        rowUpperItemX = new int[]{xSlot0, xSlot1, xSlot2, xSlot0, xSlot0, xSlot1, xSlot2};
        rowUpperItemY = new int[]{yLane0, yLane0, yLane1, yLane1, yLane2, yLane2, yLane2};
        rowLowerItemX = new int[]{xSlot0, xSlot1, xSlot2, xSlot0, xSlot0, xSlot0, xSlot0};
        rowLowerItemY = new int[]{yLane0, yLane0, yLane1, yLane1, yLane1, yLane2, yLane2};
        rowTopX = new int[]{xSlot0, xSlot1};
        rowTopY = new int[]{zeroY, yLaneBelow};
        rowBottomX = new int[]{xSlot0, xSlot1};
        // rowBottomY[0] starts at 25 here and is reset per level in startLevel.
        rowBottomY = new int[]{topLaneY - platformOffset, yLaneBottom};
        animCounter = 0;
        boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.midlet = midlet;

        // Switches the canvas to full screen before the menu and screen sizes below are read.
        setFullScreenMode(true);
        store = new ScoreStore();
        highScores = new Vector();
        running = true;
        showNewGameMenu = true;
        updatesEnabled = true;
        soundEnabled = true;
        showHelp = false;
        paused = false;
        grabbing = false;
        showingHitCard = false;
        showingLevelComplete = false;
        flyingUp = false;
        showingWin = false;
        flyingDown = false;
        grabMiddle = false;
        grabBottom = false;
        grabTop = false;
        playerActive = true;
        levelIntro = false;
        // Must run before run() chooses its first state, because languageCount decides whether the
        // language list is shown.
        detectLanguages();
        gameState = 8;
        menuTopY = getHeight() / 3;
        menuLineSpacing = 16;
        screenWidth = getWidth();
        screenHeight = getHeight();
        try {
            menuBackgroundImage = Image.createImage("/menubg.png");
            popupImage = Image.createImage("/popup.png");
            // A saved game is read and its store deleted at once, so each save is used a single
            // time. hideNotify and exitGame write a new one.
            store.open("GameName");
            savedData = store.readAllRecords();
            store.close();
            ScoreStore.deleteStore("GameName");
            if (savedData != null && savedData.size() > 0) {
                // The parse order matches the write order in hideNotify and exitGame: level,
                // lives, then levelStartScore.
                level = Integer.parseInt(String.valueOf(savedData.elementAt(0)));
                lives = Integer.parseInt(String.valueOf(savedData.elementAt(1)));
                levelStartScore = Integer.parseInt(String.valueOf(savedData.elementAt(2)));
            }
            // With a save, the menu opens on Continue (1); otherwise on New Game (2).
            if (savedData.size() > 0) {
                menuSelection = 1;
            } else {
                menuSelection = 2;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the current level from nothing. It stops the timer and drops old sprites, resets
     * per-level flags and counters, lays out randomized rows, and creates ground, clouds, rain,
     * obstacles, items and power icons for this level. Play is paced again only if no intro card
     * is waiting. Callers set level and levelIntro first, and the exception handler leaves a
     * half-built level if an image fails to load.
     */
    private void startLevel() {
        try {
            // Stops the timer as well, so no scroll step runs against the lists while they are
            // replaced.
            clearSprites();
            Image pinkImage = Image.createImage("/pink.png");
            Image bigImage = Image.createImage("/big.png");
            Image smallImage = Image.createImage("/small.png");
            Image bg11Image = Image.createImage("/bg11.png");
            Image bg12Image = Image.createImage("/bg12.png");
            showingHitCard = false;
            flyingUp = false;
            diving = false;
            flyingDown = false;
            paused = false;
            showingLevelComplete = false;
            // On level 3 the first lower obstacle moves to Y 0; other levels from 3 on keep it at
            // 25.
            if (level == 3) {
                rowBottomY[0] = 0;
            } else {
                rowBottomY[0] = topLaneY - platformOffset;
            }
            playerActive = true;
            screensScrolled = 0;
            grabbing = false;
            showHelp = false;
            pow1Count = 0;
            pow0Count = 0;
            pow2Count = 0;
            drawPhase = 0;
            flapPending = 0;
            animCounter = 0;
            scrollPending = 0;
            // The player-form images are kept across levels and games once loaded.
            if (!assetsLoaded) {
                try {
                    manImage = Image.createImage("/man.png");
                    fishImage = Image.createImage("/fish.png");
                    butterflyImage = Image.createImage("/butterfly.png");
                    birdImage = Image.createImage("/bird.png");
                    elephantImage = Image.createImage("/elephant.png");
                    frogImage = Image.createImage("/frog.png");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                assetsLoaded = true;
            }
            screensScrolled = 0;
            upperTargets = new Vector();
            upperObstacles = new Vector();
            lowerTargets = new Vector();
            lowerObstacles = new Vector();
            upperTargetsAlt = new Vector();
            lowerTargetsAlt = new Vector();
            random = new Random();
            // Top first: on levels 1 and 2 the bottom row reads rowPattern to avoid one pairing,
            // so the order matters.
            randomizeTopRow();
            randomizeBottomRow();
            scrollSpeed = 10;
            // Levels 1 and 2 need counts 5 and 1 to fit their five-item and one-obstacle arrays;
            // from level 3 the row arrays need 7 and 2.
            if (level < 3) {
                obstacleCount = 1;
                itemCount = 5;
            } else if (level >= 3) {
                obstacleCount = 2;
                itemCount = 7;
            }
            // Tiles start at 0 and at one screen width, so together they cover two screens.
            groundSprite1 = new Sprite(bg12Image);
            groundSprite2 = new Sprite(bg12Image);
            groundSprite1.setPosition(0, 0);
            groundSprite2.setPosition(getWidth(), 0);
            // The man image holds eight frames; paint advances it one frame per scroll step.
            player = new Sprite(manImage, manImage.getWidth() / 8, manImage.getHeight());
            player.setPosition(manX, middleLaneY);
            flapEffect = new Sprite(pinkImage, pinkImage.getWidth() / 4, pinkImage.getHeight());
            flapEffect.setVisible(false);
            cloudSprite1 = new Sprite(bg11Image);
            cloudSprite2 = new Sprite(bg11Image);
            cloudSprite1.setPosition(0, 0);
            cloudSprite1.setPosition(getWidth(), 0);
            // Rain exists only on levels 4, 7 and 10, and paint and drawScene touch it only on
            // those levels.
            if (level == 4 || level == 7 || level == 10) {
                rainSprite1 = new Sprite(Image.createImage("/rain.png"));
                rainSprite2 = new Sprite(Image.createImage("/rain.png"));
                rainSprite1.setPosition(0, 0);
                rainSprite2.setPosition(getWidth(), 0);
            }
            for (int n = 0; n < obstacleCount; n++) {
                upperObstacleHit[n] = false;
                lowerObstacleHit[n] = false;
                // Images per level and index, frame counts in brackets. Level 1 uses obs0 (3)
                // above and obs1 (1) below. Level 2 uses obs3 (3) and obs2 (2).
                if (level == 1) {
                    Image obstacleImageA = Image.createImage("/obs/obs0.png");
                    Image obstacleImageB = Image.createImage("/obs/obs1.png");
                    upperObstacle = new Sprite(obstacleImageA, obstacleImageA.getWidth() / 3, obstacleImageA.getHeight());
                    lowerObstacle = new Sprite(obstacleImageB, obstacleImageB.getWidth(), obstacleImageB.getHeight());
                }
                if (level == 2) {
                    Image obstacleImageC = Image.createImage("/obs/obs3.png");
                    Image obstacleImageD = Image.createImage("/obs/obs2.png");
                    upperObstacle = new Sprite(obstacleImageC, obstacleImageC.getWidth() / 3, obstacleImageC.getHeight());
                    lowerObstacle = new Sprite(obstacleImageD, obstacleImageD.getWidth() / 2, obstacleImageD.getHeight());
                }
                if (level == 3) {
                    // On level 3 the names come from n: n = 0 loads obs0 for both rows, and n = 1
                    // loads obs1 above and obs2 below.
                    Image obstacleImageE = Image.createImage("/obs/obs" + n + ".png");
                    Image obstacleImageF = Image.createImage("/obs/obs" + (n + n) + ".png");
                    if (n == 0) {
                        upperObstacle = new Sprite(obstacleImageE, obstacleImageE.getWidth() / 3, obstacleImageE.getHeight());
                    } else {
                        upperObstacle = new Sprite(obstacleImageE, obstacleImageE.getWidth(), obstacleImageE.getHeight());
                    }

                    if (n == 0) 
                    {
                        lowerObstacle = new Sprite(obstacleImageF, obstacleImageF.getWidth() / 3, obstacleImageF.getHeight());
                    } else {
                        lowerObstacle = new Sprite(obstacleImageF, obstacleImageF.getWidth() / 2, obstacleImageF.getHeight());
                    }
                }

                // Level 4 uses obs0 (3) and obs4 (3) for n = 0, and obs1 (1) and obs2 (2) for n =
                // 1.
                if (level == 4) {
                    if (n == 1) {
                        Image obstacleImageG = Image.createImage("/obs/obs" + n + ".png");
                        Image obstacleImageH = Image.createImage("/obs/obs" + (n + n) + ".png");
                        upperObstacle = new Sprite(obstacleImageG, obstacleImageG.getWidth(), obstacleImageG.getHeight());
                        lowerObstacle = new Sprite(obstacleImageH, obstacleImageH.getWidth() / 2, obstacleImageH.getHeight());
                    } else {
                        Image obstacleImageG = Image.createImage("/obs/obs" + n + ".png");
                        Image obstacleImageH = Image.createImage("/obs/obs" + (n + 4) + ".png");
                        upperObstacle = new Sprite(obstacleImageG, obstacleImageG.getWidth() / 3, obstacleImageG.getHeight());
                        lowerObstacle = new Sprite(obstacleImageH, obstacleImageH.getWidth() / 3, obstacleImageH.getHeight());
                    }
                }
                // Above level 4, n = 0 uses obs0 and obs4 and n = 1 uses obs3 and obs5, all cut
                // into three frames. Frames 1 and 2 play when a power destroys an obstacle.
                if (level > 4) {
                    if (n == 1) {
                        Image obstacleImageI = Image.createImage("/obs/obs" + (n + 2) + ".png");
                        Image obstacleImageJ = Image.createImage("/obs/obs" + (n + 4) + ".png");
                        upperObstacle = new Sprite(obstacleImageI, obstacleImageI.getWidth() / 3, obstacleImageI.getHeight());
                        lowerObstacle = new Sprite(obstacleImageJ, obstacleImageJ.getWidth() / 3, obstacleImageJ.getHeight());
                    } else {
                        Image obstacleImageK = Image.createImage("/obs/obs" + n + ".png");
                        Image obstacleImageL = Image.createImage("/obs/obs" + (n + 4) + ".png");
                        upperObstacle = new Sprite(obstacleImageK, obstacleImageK.getWidth() / 3, obstacleImageK.getHeight());
                        lowerObstacle = new Sprite(obstacleImageL, obstacleImageL.getWidth() / 3, obstacleImageL.getHeight());
                    }
                }
                // The obstacle Y comes from the level's layout array at the same index. Lower
                // obstacles start one screen further right than upper ones.
                if (level == 1) {
                    upperObstacle.setPosition(topObstacleX[n], topObstacleY[n]);
                    lowerObstacle.setPosition(bottomObstacleX[n], bottomObstacleY[n]);
                }
                if (level == 2) {
                    upperObstacle.setPosition(topObstacleX[n], topObstacleYB[n]);
                    lowerObstacle.setPosition(bottomObstacleX[n], bottomObstacleYB[n]);
                }
                if (level >= 3) {
                    upperObstacle.setPosition(rowTopX[n], rowTopY[n]);
                    lowerObstacle.setPosition(rowBottomX[n], rowBottomY[n]);
                }
                upperObstacles.addElement(upperObstacle);
                lowerObstacles.addElement(lowerObstacle);
            }
            for (int n = 0; n < itemCount; n++) {
                // The item strip is cut into 13 frames, 0–12, which is the full range
                // randomizeFrames can pick. The small sprites use the same frame size.
                upperTarget = new Sprite(bigImage, bigImage.getWidth() / 13, bigImage.getHeight());
                lowerTarget = new Sprite(smallImage, bigImage.getWidth() / 13, bigImage.getHeight());
                upperTargetAlt = new Sprite(smallImage, bigImage.getWidth() / 13, bigImage.getHeight());
                lowerTargetAlt = new Sprite(bigImage, bigImage.getWidth() / 13, bigImage.getHeight());
                // Sets topFrame and bottomFrame for index n. The four sprites below take those
                // frames, so each item and its Alt twin always match.
                randomizeFrames(n);
                upperTarget.setFrame(topFrame);
                lowerTarget.setFrame(bottomFrame);
                upperTargetAlt.setFrame(topFrame);
                lowerTargetAlt.setFrame(bottomFrame);
                if (level == 1) {
                    upperTarget.setPosition(upperItemX[n], upperItemY[n]);
                    lowerTarget.setPosition(lowerItemX[n], lowerItemY[n]);
                    upperTargetAlt.setPosition(upperItemX[n], upperItemY[n]);
                    lowerTargetAlt.setPosition(lowerItemX[n], lowerItemY[n]);
                }
                if (level == 2) {
                    upperTarget.setPosition(upperItemX[n], upperItemYB[n]);
                    lowerTarget.setPosition(lowerItemX[n], lowerItemYB[n]);
                    upperTargetAlt.setPosition(upperItemX[n], upperItemYB[n]);
                    lowerTargetAlt.setPosition(lowerItemX[n], lowerItemYB[n]);
                }
                if (level >= 3) {
                    upperTarget.setPosition(rowUpperItemX[n], rowUpperItemY[n]);
                    lowerTarget.setPosition(rowLowerItemX[n], rowLowerItemY[n]);
                    upperTargetAlt.setPosition(rowUpperItemX[n], rowUpperItemY[n]);
                    lowerTargetAlt.setPosition(rowLowerItemX[n], rowLowerItemY[n]);
                }
                // Both upper lists carry topFrame with row-A positions, and both lower lists carry
                // bottomFrame with row-B positions. The scroll wrap in run() refills them on that
                // basis.
                upperTargets.addElement(upperTarget);
                lowerTargets.addElement(lowerTarget);
                upperTargetsAlt.addElement(upperTargetAlt);
                lowerTargetsAlt.addElement(lowerTargetAlt);
            }

            // Above level 5 the three power icons are built. Each strip has two frames, dark and
            // lit.
            if (level > 5) {
                Image pow0 = Image.createImage("/pow0.png");
                Image pow1 = Image.createImage("/pow1.png");
                Image pow2 = Image.createImage("/pow2.png");
                pow0Sprite = new Sprite(pow0, pow0.getWidth() / 2, pow0.getHeight());
                pow1Sprite = new Sprite(pow1, pow1.getWidth() / 2, pow1.getHeight());
                pow2Sprite = new Sprite(pow2, pow2.getWidth() / 2, pow2.getHeight());	//set sprites in position
                // The icons sit on the bottom edge with left edges at w/2, 3w/2 and 5w/2 for frame
                // width w, so they touch; w = 16 gives 8, 24 and 40.
                pow0Sprite.setPosition(pow0Sprite.getWidth() / 2, getHeight() - pow0Sprite.getHeight());
                pow1Sprite.setPosition((3 * pow0Sprite.getWidth()) / 2, getHeight() - pow0Sprite.getHeight());
                pow2Sprite.setPosition((5 * pow0Sprite.getWidth()) / 2, getHeight() - pow0Sprite.getHeight());

                pow0Sprite.setFrame(0);
                pow0Sprite.setFrame(0);
                pow0Sprite.setFrame(0);
            }


            // levelGoal counts ground wraps. With roughly one wrap per screen width, level 3 ends
            // after about 25 screens of scrolling.
            if (level == 3 || level == 5 || level == 7 || level == 8 || level == 10) {
                levelGoal = 25;
            } else {
                levelGoal = 20;
            }
            // With an intro card pending, the timer starts only when FIRE dismisses the card in
            // keyPressed.
            if (!levelIntro) {
                startTimer();
            }
            // startLevel already cleared and rebuilt everything, so updates may resume at once.
            updatesEnabled = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Picks topFrame and bottomFrame for the given item. Frames index the 13-frame item strip: 0–8
     * are ordinary items, 9–12 power items. Math.abs(nextInt() % n) always lands in 0..n-1,
     * because the remainder lies between -(n-1) and n-1, which keeps even Integer.MIN_VALUE safe.
     */
    private void randomizeFrames(int item) {
        Math.abs(random.nextInt() % 2);
        try {
            // Below level 5 frames 0..7 are used, which excludes frame 8 (-10 points) and the
            // power frames.
            if (level < 5) {
                frameCount = 8;
                topFrame = Math.abs(random.nextInt() % frameCount);
                bottomFrame = Math.abs(random.nextInt() % frameCount);
            } else if (level == 5) {
                // On level 5, items 0, 3 and 6 may also draw frame 8.
                if (item % 3 == 0) {
                    frameCount = 9;
                } else {
                    frameCount = 8;
                }
                topFrame = Math.abs(random.nextInt() % frameCount);
                bottomFrame = Math.abs(random.nextInt() % frameCount);
            } else if (level > 5) {
                frameCount = 9;
                int level7ResetItem = Math.abs(random.nextInt() % itemCount);
                int level10ResetItem = Math.abs(random.nextInt() % itemCount);
                if (item == 5 || item == 2) {
                    topFrame = Math.abs(random.nextInt() % 4) + 9;
                    bottomFrame = Math.abs(random.nextInt() % frameCount);
                    // frame 12 is only kept on levels 7 and 10
                    if (topFrame == 12 && (level != 7 && level != 10)) {
                        topFrame--;
                    }
                } else if (item == level7ResetItem && level == 7) {
                    // On level 7, one random index level7ResetItem (0..itemCount-1) may get the reset
                    // frame 12. Items 2 and 5 are handled first, so this never overrides them.
                    topFrame = 12;
                    bottomFrame = Math.abs(random.nextInt() % frameCount);
                } else if (item == level10ResetItem && level == 10) {
                    topFrame = 12;
                    bottomFrame = Math.abs(random.nextInt() % frameCount);
                } else {
                    frameCount = 9;
                    topFrame = Math.abs(random.nextInt() % frameCount);
                    bottomFrame = Math.abs(random.nextInt() % frameCount);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lays out the upper row for its next pass and chooses which slot each obstacle takes. Pattern
     * 0 puts the obstacle at xSlot0, 1 at xSlot1 and 2 at xSlot2, with the row's items filling the
     * other two slots. On levels 1 and 2 one obstacle shares the top lane with items 0 and 1. From
     * level 3 two passes place obstacles in two lanes, and the results are written into the X
     * arrays that run() reads when it refills the row.
     */
    private void randomizeTopRow() {
        if (level < 3) {
            // After a bottom pattern of 2, this row's pattern is drawn from 1..2 instead of 0..2.
            if (bottomPattern == 2) {
                rowPattern = Math.abs(random.nextInt() % 2) + 1;
            } else {
                rowPattern = Math.abs(random.nextInt() % 3);
            }
            // Items 2 to 4 always take all three slots in the lower lane of the pair; only 0, 1
            // and the obstacle move.
            upperItemX[2] = xSlot0;
            upperItemX[3] = xSlot1;
            upperItemX[4] = xSlot2;
            // For example, pattern 0 gives obstacle X = W, item 0 at 1.5W and item 1 at 2W-50.
            if (rowPattern == 0) {
                topObstacleX[rowPattern] = xSlot0;
                upperItemX[rowPattern] = xSlot1;
                upperItemX[rowPattern + 1] = xSlot2;
                return;
            } else if (rowPattern == 1) {
                topObstacleX[rowPattern - 1] = xSlot1;
                upperItemX[rowPattern] = xSlot2;
                upperItemX[rowPattern - 1] = xSlot0;
                return;
            } else if (rowPattern == 2) {
                topObstacleX[rowPattern - 2] = xSlot2;
                upperItemX[rowPattern - 2] = xSlot0;
                upperItemX[rowPattern - 1] = xSlot1;
                return;
            }
        } else if (level >= 3) {
            if (firstRowPattern == 2) {
                rowPattern = Math.abs(random.nextInt() % 2) + 1;
            } else {
                rowPattern = Math.abs(random.nextInt() % 3);
            }
            // Items 4 to 6 always take all three slots in their lane. The two passes below fill
            // indexes 0,1 and 2,3.
            rowUpperItemX[0 + 4] = xSlot0;
            rowUpperItemX[1 + 4] = xSlot1;
            rowUpperItemX[2 + 4] = xSlot2;
            for (int n = 0; n < 2; n++) {
                if (n == 0) {
                    rowOffset = 0;
                    firstRowPattern = rowPattern;
                } else {
                    rowOffset = 1;
                    // At n == 1, lastRowPattern still holds this call's first pattern, so this
                    // test always holds and the second obstacle takes another slot. Pattern 0
                    // turns into 1 or 2; 1 turns into 0 if bottomPattern is 0 and into 2
                    // otherwise; 2 turns into 0 or 1.
                    if (rowPattern == lastRowPattern) {
                        if (rowPattern == 0) {
                            rowPattern = Math.abs(random.nextInt() % 2) + 1;
                        } else if (rowPattern == 1) {
                            if (bottomPattern == 0) {
                                rowPattern -= 1;
                            } else {
                                rowPattern += 1;
                            }
                        } else {
                            rowPattern = Math.abs(random.nextInt() % 2);
                        }
                    }
                }
                lastRowPattern = rowPattern;
                int firstIndex = n + rowOffset;
                int secondIndex = n + 1 + rowOffset;
                if (rowPattern == 0) {
                    rowUpperItemX[firstIndex] = xSlot1;
                    rowUpperItemX[secondIndex] = xSlot2;
                    rowTopX[n] = xSlot0;
                } else if (rowPattern == 1) {
                    rowUpperItemX[firstIndex] = xSlot0;
                    rowUpperItemX[secondIndex] = xSlot2;
                    rowTopX[n] = xSlot1;
                } else if (rowPattern == 2) {
                    rowUpperItemX[firstIndex] = xSlot1;
                    rowUpperItemX[secondIndex] = xSlot0;
                    rowTopX[n] = xSlot2;
                }
            }
        }
    }

    /**
     * Mirrors randomizeTopRow for the lower row, using xSlot3..5 and the lower arrays. On levels 1
     * and 2 it keeps its own bottomPattern. From level 3 it works on the same rowPattern,
     * firstRowPattern and lastRowPattern fields as the top row, so each call's first choice
     * depends on the pattern the previous call, top or bottom, started with.
     */
    private void randomizeBottomRow() {
        if (level < 3) {
            // After a top pattern of 2, the bottom pattern is drawn from 1..2.
            if (rowPattern == 2) {
                bottomPattern = Math.abs(random.nextInt() % 2) + 1;
            } else {
                bottomPattern = Math.abs(random.nextInt() % 3);
            }
            lowerItemX[0 + 2] = xSlot3;
            lowerItemX[1 + 2] = xSlot4;
            lowerItemX[2 + 2] = xSlot5;
            if (bottomPattern == 0) {
                bottomObstacleX[bottomPattern] = xSlot3;
                lowerItemX[bottomPattern] = xSlot4;
                lowerItemX[bottomPattern + 1] = xSlot5;
                return;
            } else if (bottomPattern == 1) {
                // Pattern 1 puts the obstacle at xSlot4, item 1 at xSlot3 and item 0 at xSlot5.
                // Items 2 to 4 stay at the three slots set above.
                bottomObstacleX[bottomPattern - 1] = xSlot4;
                lowerItemX[bottomPattern] = xSlot3;
                lowerItemX[bottomPattern - 1] = xSlot5;
                return;
            } else if (bottomPattern == 2) {
                bottomObstacleX[bottomPattern - 2] = xSlot5;
                lowerItemX[bottomPattern - 2] = xSlot3;
                lowerItemX[bottomPattern - 1] = xSlot4;
                return;
            }
        } else if (level >= 3) {
            if (firstRowPattern == 2) {
                rowPattern = Math.abs(random.nextInt() % 2) + 1;
            } else {
                rowPattern = Math.abs(random.nextInt() % 3);
            }
            rowLowerItemX[0 + 4] = xSlot3;
            rowLowerItemX[1 + 4] = xSlot4;
            rowLowerItemX[2 + 4] = xSlot5;
            for (int n = 0; n < 2; n++) {
                if (n == 0) {
                    rowOffset = 0;
                    firstRowPattern = rowPattern;
                } else {
                    rowOffset = 1;
                    if (rowPattern == lastRowPattern) {
                        if (rowPattern == 0) {
                            rowPattern = Math.abs(random.nextInt() % 2) + 1;
                        } else if (rowPattern == 1) {
                            if (bottomPattern == 0) {
                                rowPattern -= 1;
                            } else {
                                rowPattern += 1;
                            }
                        } else {
                            rowPattern = Math.abs(random.nextInt() % 2);
                        }
                    }
                }
                lastRowPattern = rowPattern;
                int firstIndex = n + rowOffset;
                int secondIndex = n + 1 + rowOffset;
                if (rowPattern == 0) {
                    rowLowerItemX[firstIndex] = xSlot4;
                    rowLowerItemX[secondIndex] = xSlot5;
                    rowBottomX[n] = xSlot3;
                } else if (rowPattern == 1) {
                    rowLowerItemX[firstIndex] = xSlot3;
                    rowLowerItemX[secondIndex] = xSlot5;
                    rowBottomX[n] = xSlot4;
                } else if (rowPattern == 2) {
                    rowLowerItemX[firstIndex] = xSlot4;
                    rowLowerItemX[secondIndex] = xSlot3;
                    rowBottomX[n] = xSlot5;
                }
            }
        }
    }

    /**
     * Builds the game music player once and sets it to loop without end (-1). It starts playback
     * only while the game runs and sound is on.
     */
    private void startBgMusic() {
        try {
            if (bgMusic == null) {
                // If creation fails the failure is swallowed, bgMusic stays null and the start
                // below is skipped.
                bgMusic = Manager.createPlayer(getClass().getResourceAsStream("/sound/bg.mid"), "audio/midi");
                bgMusic.realize();
                bgMusic.setLoopCount(-1);
            }
        } catch (Exception ex) {
        }
        if (running && soundEnabled == true) {
            try {
                if (bgMusic != null) {
                    bgMusic.start();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Stopping also deallocates and drops the player, so startMenuMusic builds a new one next
     * time. With sound off the player is left as it is.
     */
    private void stopMenuMusic() {
        if (running && soundEnabled == true) {
            try {
                if (menuMusic != null) {
                    menuMusic.stop();
                    menuMusic.deallocate();
                    menuMusic = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void stopBgMusic() {
        if (running && soundEnabled == true) {
            try {
                if (bgMusic != null) {
                    bgMusic.stop();
                    bgMusic.deallocate();
                    bgMusic = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The game thread. It leaves the start-up states 12, 8 and 9 on timed sleeps and refreshes the
     * menu every 100 ms. In play it performs one update per positive frameTicks: lane-change
     * steps, background wraps and row refills, collisions, power-form swaps, clamping and level
     * completion. It repaints after every pass and swallows exceptions, so one failing pass does
     * not end the loop.
     */
    public final void run() {
        // The language list is shown only when more than one language file was found; with exactly
        // one, strings are already loaded.
        if (languageCount == 1) {
            gameState = 8;
        } else {
            gameState = 12;
        }
        while (running == true) {
            try {
                switch (gameState) {
                    case 11:
                        showingHitCard = false;
                        break;
                    // Logo for one second, then the splash for one second, then the menu. Leaving
                    // the language list also goes through state 8.
                    case 8:
                        Thread.sleep(1000);
                        gameState = 9;
                        break;
                    case 9:
                        Thread.sleep(1000);
                        gameState = 10;
                        break;
                    // The menu needs no update work; this only paces its repaints.
                    case 10:
                        pause(100);
                        repaint();
                        break;
                    case 2:

                        // Without a positive frameTicks this state just repaints, so the update
                        // speed follows whatever raises frameTicks.
                        if (frameTicks > 0) {
                            if (updatesEnabled) {
                                // Rain tiles leapfrog: a tile that has gone a full screen past the
                                // left edge is placed one width right of the other tile.
                                if (level == 4 || level == 7 || level == 10) {
                                    if (rainSprite1 != null) {
                                        if (rainSprite1.getX() < -getWidth()) {
                                            rainSprite1.setPosition(rainSprite2.getX() + getWidth(), rainSprite1.getY());
                                        }
                                    }
                                    if (rainSprite1 != null) {
                                        if (rainSprite2.getX() < -getWidth()) {
                                            rainSprite2.setPosition(rainSprite1.getX() + getWidth(), rainSprite2.getY());
                                        }
                                    }
                                }

                                // Each flap step moves the effect 10 px up and on one frame. After
                                // frames 1, 2 and 3 it hides, and the player reappears as the
                                // butterfly in the top lane, or on level 2 as the man in the
                                // middle lane.
                                if (flyingUp) {
                                    if (flapPending > 0) {
                                        flapEffect.move(0, -flySpeed);
                                        flapEffect.nextFrame();
                                        flapPending = 0;
                                        if (flapEffect.getFrame() == 3) {
                                            flyingUp = false;
                                            flapEffect.setVisible(false);
                                        }
                                    }

                                    if (level != 2) {
                                        if (!flapEffect.isVisible() && !flyingUp) {
                                            player.setImage(butterflyImage, butterflyImage.getWidth() / 2, butterflyImage.getHeight());
                                            player.setPosition(butterflyX, topLaneY);
                                            player.setVisible(true);
                                        }
                                    } else {
                                        if (!flapEffect.isVisible() && !flyingUp) {
                                            player.setImage(manImage, manImage.getWidth() / 8, manImage.getHeight());
                                            player.setPosition(manX, middleLaneY);
                                            player.setVisible(true);
                                        }
                                    }
                                } else if (flyingDown) {
                                    if (flapPending > 0) {
                                        flapEffect.move(0, +flySpeed);
                                        flapEffect.nextFrame();
                                        flapPending = 0;
                                        if (flapEffect.getFrame() == 3) {
                                            flyingDown = false;
                                            flapEffect.setVisible(false);
                                        }
                                    }

                                    if (level > 1) {
                                        if (!flapEffect.isVisible() && !flyingDown) {
                                            player.setImage(fishImage, fishImage.getWidth() / 4, fishImage.getHeight());
                                            player.setPosition(fishX, bottomLaneY);
                                            player.setVisible(true);
                                        }
                                    } else {
                                        if (!flapEffect.isVisible() && !flyingDown) {
                                            player.setImage(manImage, manImage.getWidth() / 8, manImage.getHeight());
                                            player.setPosition(manX, middleLaneY);
                                            player.setVisible(true);
                                        }
                                    }
                                } else if (diving) {
                                    if (flapPending > 0) {
                                        if (player.getY() > middleLaneY) {
                                            flapEffect.move(0, -flySpeed);
                                        } else {
                                            flapEffect.move(0, +flySpeed);
                                        }
                                        flapEffect.nextFrame();
                                        flapPending = 0;
                                        if (flapEffect.getFrame() == 3) {
                                            diving = false;
                                            flapEffect.setVisible(false);
                                        }
                                    }

                                    if (level > 2) {
                                        if (!flapEffect.isVisible() && !diving) {
                                            player.setImage(manImage, manImage.getWidth() / 8, manImage.getHeight());
                                            player.setPosition(manX, middleLaneY);
                                            player.setVisible(true);
                                        }
                                    }
                                }
                                // Clouds respawn just inside the right edge after drifting a full
                                // screen left.
                                if (cloudSprite1.getX() < -getWidth()) {
                                    cloudSprite1.setPosition(getWidth() - scrollSpeed, 0);
                                }
                                if (cloudSprite2.getX() < -getWidth()) {
                                    cloudSprite2.setPosition(getWidth() - scrollSpeed, 0);
                                }
                                // Place ground tile 1 right after tile 2. With W = 176 and steps
                                // of 10, tile 1 wraps at -180, when tile 2 is at -4, so it goes to
                                // 172. Every wrap counts as one screen; from the second wrap on, a
                                // tile-1 wrap refills the lower row.
                                if (groundSprite1.getX() < -getWidth()) {
                                    groundSprite1.setPosition(groundSprite2.getX() + getWidth(), 0);
                                    screensScrolled++;
                                    // The first wrap is skipped because the initial rows, placed
                                    // one and two screens right, are still arriving.
                                    if (screensScrolled > 1) {
                                        randomizeBottomRow();
                                        // Subtracting W brings the lower slots (2W, 2.5W, 3W-50)
                                        // onto the W, 1.5W and 2W-50 the upper row uses, so each
                                        // refill enters just past the right edge.
                                        for (int obst = 0; obst < upperObstacles.size(); obst++) {
                                            lowerObstacleHit[obst] = false;
                                            ((Sprite) lowerObstacles.elementAt(obst)).setFrame(0);
                                            ((Sprite) lowerObstacles.elementAt(obst)).setVisible(true);
                                            if (level == 1) {
                                                ((Sprite) lowerObstacles.elementAt(obst)).setPosition(bottomObstacleX[obst] - getWidth(), bottomObstacleY[obst]);
                                            }
                                            if (level == 2) {
                                                ((Sprite) lowerObstacles.elementAt(obst)).setPosition(bottomObstacleX[obst] - getWidth(), bottomObstacleYB[obst]);
                                            }
                                            if (level >= 3) {
                                                ((Sprite) lowerObstacles.elementAt(obst)).setPosition(rowBottomX[obst] - getWidth(), rowBottomY[obst]);
                                            }
                                        }
                                        // Each lower item gets a fresh bottomFrame and is shown
                                        // again. The topFrame computed alongside is not used here.
                                        for (int obj = 0; obj < upperTargets.size(); obj++) {
                                            randomizeFrames(obj);
                                            ((Sprite) lowerTargets.elementAt(obj)).setVisible(true);
                                            ((Sprite) lowerTargets.elementAt(obj)).setFrame(bottomFrame);
                                            ((Sprite) lowerTargetsAlt.elementAt(obj)).setVisible(true);
                                            ((Sprite) lowerTargetsAlt.elementAt(obj)).setFrame(bottomFrame);
                                            if (level == 1) {
                                                ((Sprite) lowerTargets.elementAt(obj)).setPosition(lowerItemX[obj] - getWidth(), lowerItemY[obj]);
                                                ((Sprite) lowerTargetsAlt.elementAt(obj)).setPosition(lowerItemX[obj] - getWidth(), lowerItemY[obj]);
                                            }
                                            if (level == 2) {
                                                ((Sprite) lowerTargets.elementAt(obj)).setPosition(lowerItemX[obj] - getWidth(), lowerItemYB[obj]);
                                                ((Sprite) lowerTargetsAlt.elementAt(obj)).setPosition(lowerItemX[obj] - getWidth(), lowerItemYB[obj]);
                                            }
                                            if (level >= 3) {
                                                ((Sprite) lowerTargets.elementAt(obj)).setPosition(rowLowerItemX[obj] - getWidth(), rowLowerItemY[obj]);
                                                ((Sprite) lowerTargetsAlt.elementAt(obj)).setPosition(rowLowerItemX[obj] - getWidth(), rowLowerItemY[obj]);
                                            }
                                        }
                                    }
                                }
                                // Tile 2 wraps alternate with tile 1 wraps, and each refills the
                                // upper row at its own slots. Upper and lower rows therefore enter
                                // in turn, one screen apart.
                                if (groundSprite2.getX() < -getWidth()) {
                                    groundSprite2.setPosition(groundSprite1.getX() + getWidth(), 0);
                                    screensScrolled++;
                                    if (screensScrolled > 1) {
                                        randomizeTopRow();
                                        for (int obst = 0; obst < upperObstacles.size(); obst++) {
                                            // The obstacle shows again on frame 0 with its hit
                                            // flag cleared, ready to cost a life or be destroyed
                                            // once more.
                                            upperObstacleHit[obst] = false;
                                            ((Sprite) upperObstacles.elementAt(obst)).setVisible(true);
                                            ((Sprite) upperObstacles.elementAt(obst)).setFrame(0);
                                            if (level == 1) {
                                                ((Sprite) upperObstacles.elementAt(obst)).setPosition(topObstacleX[obst], topObstacleY[obst]);
                                            }
                                            if (level == 2) {
                                                ((Sprite) upperObstacles.elementAt(obst)).setPosition(topObstacleX[obst], topObstacleYB[obst]);
                                            }
                                            if (level >= 3) {
                                                ((Sprite) upperObstacles.elementAt(obst)).setPosition(rowTopX[obst], rowTopY[obst]);
                                            }
                                        }
                                        for (int obj = 0; obj < upperTargets.size(); obj++) {
                                            randomizeFrames(obj);
                                            ((Sprite) upperTargets.elementAt(obj)).setVisible(true);
                                            ((Sprite) upperTargets.elementAt(obj)).setFrame(topFrame);
                                            ((Sprite) upperTargetsAlt.elementAt(obj)).setVisible(true);
                                            ((Sprite) upperTargetsAlt.elementAt(obj)).setFrame(topFrame);
                                            if (level == 1) {
                                                ((Sprite) upperTargets.elementAt(obj)).setPosition(upperItemX[obj], upperItemY[obj]);
                                                ((Sprite) upperTargetsAlt.elementAt(obj)).setPosition(upperItemX[obj], upperItemY[obj]);
                                            }
                                            if (level == 2) {
                                                ((Sprite) upperTargets.elementAt(obj)).setPosition(upperItemX[obj], upperItemYB[obj]);
                                                ((Sprite) upperTargetsAlt.elementAt(obj)).setPosition(upperItemX[obj], upperItemYB[obj]);
                                            }
                                            if (level >= 3) {
                                                ((Sprite) upperTargets.elementAt(obj)).setPosition(rowUpperItemX[obj], rowUpperItemY[obj]);
                                                ((Sprite) upperTargetsAlt.elementAt(obj)).setPosition(rowUpperItemX[obj], rowUpperItemY[obj]);
                                            }
                                        }
                                    }
                                }
                                // Pixel-level tests, which MIDP counts only between visible
                                // sprites. A hidden player during a lane change, or a hidden
                                // obstacle, therefore never collides.
                                for (int obst = 0; obst < upperObstacles.size(); obst++) {
                                    if (((Sprite) upperObstacles.elementAt(obst)).collidesWith(player, true)) {
                                        // A power only counts against the obstacle at its own
                                        // height. grabMiddle (fired from the middle lane) takes the
                                        // one at yLaneBelow (90), grabTop (top lane) the one at
                                        // y 0, and grabBottom (bottom lane) the one at yLaneBottom
                                        // (128). These Ys are the rowTopY/rowBottomY values used
                                        // from level 3.
                                        if (grabMiddle && ((Sprite) upperObstacles.elementAt(obst)).getY() == yLaneBelow) {
                                            onObstacleHit(obst, true);
                                            grabMiddle = false;
                                        } else if (grabTop && ((Sprite) upperObstacles.elementAt(obst)).getY() == zeroY) {
                                            onObstacleHit(obst, true);
                                            grabTop = false;
                                        } else if (grabBottom && ((Sprite) upperObstacles.elementAt(obst)).getY() == yLaneBottom) {
                                            onObstacleHit(obst, true);
                                            grabBottom = false;
                                        } else if (upperObstacleHit[obst] != true) {
                                            upperObstacleHit[obst] = true;
                                            onObstacleHit(obst, true);
                                            break;
                                        }
                                    }
                                    if (((Sprite) lowerObstacles.elementAt(obst)).collidesWith(player, true)) {
                                        if (grabMiddle && ((Sprite) lowerObstacles.elementAt(obst)).getY() == yLaneBelow) {
                                            onObstacleHit(obst, false);
                                            grabMiddle = false;
                                        } else if (grabTop && ((Sprite) lowerObstacles.elementAt(obst)).getY() == zeroY) {
                                            onObstacleHit(obst, false);
                                            grabTop = false;
                                        } else if (grabBottom && ((Sprite) lowerObstacles.elementAt(obst)).getY() == yLaneBottom) {
                                            onObstacleHit(obst, false);
                                            grabBottom = false;
                                        } else if (lowerObstacleHit[obst] != true) {
                                            lowerObstacleHit[obst] = true;
                                            onObstacleHit(obst, true);
                                            break;
                                        }
                                    }
                                }
                                // A touch on either twin collects the item. applyItemEffect hides
                                // both twins, so an item scores once until its row is refilled.
                                for (int obj = 0; obj < upperTargets.size(); obj++) {
                                    if (((Sprite) upperTargets.elementAt(obj)).collidesWith(player, true) || ((Sprite) upperTargetsAlt.elementAt(obj)).collidesWith(player, true)) {
                                        applyItemEffect(obj, true);
                                    }
                                    if (((Sprite) lowerTargets.elementAt(obj)).collidesWith(player, true) || ((Sprite) lowerTargetsAlt.elementAt(obj)).collidesWith(player, true)) {
                                        applyItemEffect(obj, false);
                                    }
                                }
                                // Above level 5 an active grab swaps in the power's form. Each
                                // form is lifted by jumpStep (4 px, e.g. 76 → 72), so its Y no
                                // longer equals a lane and the swap runs only once.
                                if (level > 5) {
                                    if (grabbing) {
                                        if (player.getY() == middleLaneY && grabMiddle) {
                                            player.setImage(elephantImage, elephantImage.getWidth() / 7, elephantImage.getHeight());
                                            player.setPosition(player.getX(), player.getY() - jumpStep);
                                            repaint();
                                            break;
                                        }
                                        if (player.getY() == topLaneY && grabTop) {
                                            player.setImage(birdImage, birdImage.getWidth() / 3, birdImage.getHeight());
                                            player.setPosition(player.getX(), player.getY() - jumpStep);
                                            repaint();
                                            break;
                                        }
                                        if (player.getY() == bottomLaneY && grabBottom) {
                                            player.setImage(frogImage, frogImage.getWidth() / 3, frogImage.getHeight());
                                            player.setPosition(player.getX(), player.getY() - jumpStep);
                                            repaint();
                                            break;
                                        }
                                    } else {
                                        if (player.getY() == middleLaneY - jumpStep) {
                                            player.setImage(manImage, manImage.getWidth() / 8, manImage.getHeight());
                                            player.setPosition(player.getX(), player.getY() + jumpStep);
                                        } else if (player.getY() == topLaneY - jumpStep) {
                                            player.setImage(butterflyImage, butterflyImage.getWidth() / 2, butterflyImage.getHeight());
                                            player.setPosition(player.getX(), player.getY() + jumpStep);
                                        } else if (player.getY() == bottomLaneY - jumpStep) {
                                            player.setImage(fishImage, fishImage.getWidth() / 4, fishImage.getHeight());
                                            player.setPosition(player.getX(), player.getY() + jumpStep);
                                        }
                                    }
                                }
                                // Scores and counts cannot go below 0. The item penalties and lane
                                // spends in keyPressed can push them under, and these clamps run
                                // after every update.
                                if (score <= 0) {
                                    score = 0;
                                }

                                if (pow1Count <= 0) {
                                    pow1Count = 0;
                                }
                                if (pow0Count <= 0) {
                                    pow0Count = 0;
                                }
                                if (pow2Count <= 0) {
                                    pow2Count = 0;
                                }
                                // Levels 1 to 9 end here. The update holds 1.5 s on this thread
                                // while the complete card shows, then moves to the next level. An
                                // intro card comes first on new levels 2, 3 and 6.
                                if (screensScrolled >= levelGoal && level < 10) {
                                    updatesEnabled = false;
                                    screensScrolled = 0;
                                    levelStartScore = score;
                                    playerActive = false;
                                    showingLevelComplete = true;
                                    repaint();
                                    pause(1500);
                                    level++;
                                    showingLevelComplete = false;
                                    clearSprites();
                                    if (level < 4 || level == 6) {
                                        levelIntro = true;
                                    }
                                    startLevel();
                                    updatesEnabled = true;
                                } else if (screensScrolled >= levelGoal && level >= 10) {
                                    screensScrolled = 0;
                                    playerActive = false;
                                    levelStartScore = levelStartScore + score;
                                    updatesEnabled = false;
                                    showingLevelComplete = true;
                                    repaint();
                                    pause(1500);
                                    showingLevelComplete = false;
                                    playerActive = true;
                                    showingWin = true;
                                    repaint();
                                    pause(3000);
                                    showingWin = false;
                                    updatesEnabled = true;
                                    menuSelection = 2;
                                    showNewGameMenu = true;
                                    // Scores are stored zero-padded: 5 becomes "005", 42 "0042",
                                    // 150 "0150" and 1500 stays "1500".
                                    store.open("HighScore");
                                    if (score < 100) {
                                        store.addRecord("00" + String.valueOf(score));
                                    } else if (score > 99 && score < 1000) {
                                        store.addRecord("0" + String.valueOf(score));
                                    } else {
                                        store.addRecord(String.valueOf(score));
                                    }

                                    store.close();
                                    showNewGameMenu = true;
                                    if (savedData != null) {
                                        savedData.removeAllElements();
                                    }
                                    repaint();
                                    clearSprites();
                                    gameState = 10;
                                }
                                // Icons go dark as soon as their count runs out.
                                if (level > 5) {
                                    if (pow0Count <= 0) {
                                        pow0Sprite.setFrame(0);
                                    }
                                    if (pow1Count <= 0) {
                                        pow1Sprite.setFrame(0);
                                    }
                                    if (pow2Count <= 0) {
                                        pow2Sprite.setFrame(0);
                                    }
                                }
                                // grabTimer at or below 0 ends every grab.
                                if (grabTimer <= 0) {
                                    grabbing = false;
                                    grabMiddle = false;
                                    grabBottom = false;
                                    grabTop = false;
                                }
                            }
                            // Consumes the tick so the next update waits for a new one.
                            frameTicks = 0;
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            repaint();
        }
    }

    /**
     * The player touched obstacle obj in the upper or lower list. Without a grab this costs a life
     * and restarts the level, or ends the game at 0 lives. With a grab it destroys the obstacle for
     * 50 points. It runs on the game thread, and its pause() calls hold the loop while the cards
     * show.
     */
    private void onObstacleHit(int obj, boolean upper) {
        if (grabbing == false) {
            showingHitCard = true;
            // Nudges the player 15 px right and shows the hit card before play stops.
            player.move(15, 0);
            repaint();
            // The 50 ms hold happens on the game thread, so no further update runs meanwhile.
            pause(50);
            updatesEnabled = false;
            playerActive = false;
            repaint();
            lives--;
            // With lives left, the card stays for one second and the whole level then restarts
            // from its start layout.
            if (lives > 0) {
                pause(1000);
                showingHitCard = false;
                if (upper) {
                    ((Sprite) upperObstacles.elementAt(obj)).setVisible(false);
                } else {
                    ((Sprite) lowerObstacles.elementAt(obj)).setVisible(false);
                }

                clearSprites();
                startLevel();
            }

            else {
                updatesEnabled = false;
                pause(1000);
                showingHitCard = false;
                showNewGameMenu = true;
                updatesEnabled = true;
                menuSelection = 2;
                // Game over: same zero padding as on a win, then back to the menu with New Game
                // selected and the saved game dropped.
                store.open("HighScore");
                if (score < 100) {
                    store.addRecord("00" + String.valueOf(score));
                } else if (score > 99 && score < 1000) {
                    store.addRecord("0" + String.valueOf(score));
                } else {
                    store.addRecord(String.valueOf(score));
                }

                store.close();
                showNewGameMenu = true;
                if (savedData != null) {
                    savedData.removeAllElements();
                }
                repaint();
                clearSprites();
                gameState = 10;
                playerActive = true;
                repaint();
            }
            // Level 1 restarts from 0 points, and higher levels from the score they began with.
            // This runs on both the restart and the game-over path.
            if (level == 1) {
                score = 0;
            } else {
                score = levelStartScore;
            }

        } else {
            // A powered hit destroys the obstacle for 50 points. Frames 1 and 2 play 100 ms apart,
            // then the obstacle hides until its row is refilled.
            score = score + 50;
            if (obj == 1 || obj == 0) {
                if (upper) {
                    ((Sprite) upperObstacles.elementAt(obj)).setFrame(1);
                    repaint();
                    pause(100);
                    ((Sprite) upperObstacles.elementAt(obj)).setFrame(2);
                    repaint();
                    pause(100);
                } else {
                    ((Sprite) lowerObstacles.elementAt(obj)).setFrame(1);
                    repaint();
                    pause(100);
                    ((Sprite) lowerObstacles.elementAt(obj)).setFrame(2);
                    repaint();
                    pause(100);
                }
            }
            if (upper) {
                ((Sprite) upperObstacles.elementAt(obj)).setVisible(false);
                ((Sprite) upperObstacles.elementAt(obj)).setFrame(0);
            } else {
                ((Sprite) lowerObstacles.elementAt(obj)).setVisible(false);
                ((Sprite) lowerObstacles.elementAt(obj)).setFrame(0);
            }
            pause(100);
            // One grab destroys at most one obstacle, because the next hit sees grabbing false.
            grabbing = false;
        }
    }

    /**
     * Applies the effect of the touched item at index item in the upper or lower lists. It hides
     * the item and its twin, then reads the frame. Frame 12 clears all powers on levels 7 and 10;
     * 11, 10 and 9 add pow2, pow1 and pow0 under level rules; 8 costs 10 points, 6 gains or loses
     * 10 at random, and 4, 2 and 0 give 30, 20 and 10. Odd frames 1, 3, 5 and 7 give nothing.
     */
    private void applyItemEffect(int item, boolean upper) {
        if (upper) {
            ((Sprite) this.upperTargets.elementAt(item)).setVisible(false);
            ((Sprite) this.upperTargetsAlt.elementAt(item)).setVisible(false);
            repaint();
            // Frames 9 to 12 occur only in the upper lists above level 5, where the power icons
            // exist, and frame 12 only on levels 7 and 10.
            if (((Sprite) this.upperTargets.elementAt(item)).getFrame() == 12 || ((Sprite) this.upperTargetsAlt.elementAt(item)).getFrame() == 12) {
                if (level == 7 || level == 10) {
                    pow2Count = 0;
                    pow1Count = 0;
                    pow0Count = 0;
                    pow0Sprite.setFrame(0);
                    pow1Sprite.setFrame(0);
                    pow2Sprite.setFrame(0);
                }
            } else if (((Sprite) this.upperTargets.elementAt(item)).getFrame() == 11 || ((Sprite) this.upperTargetsAlt.elementAt(item)).getFrame() == 11) {
                // Levels 6 and 7 collect without limit, and each item lights its icon.
                if (level < 8) {
                    pow2Count++;
                    pow2Sprite.setFrame(1);
                } else if (level != 8) {
                    if (pow2Count == 0) {
                        pow2Count = pow2Count + 1;
                    }
                    pow1Count = 0;
                    pow0Count = 0;
                    pow2Sprite.setFrame(1);
                    pow1Sprite.setFrame(0);
                    pow0Sprite.setFrame(0);
                } else {
                    if (pow2Count < 2) {
                        pow2Count = pow2Count + 1;
                        if (pow2Count == 2) {
                            pow2Sprite.setFrame(1);
                        }
                    }
                }
            } else if (((Sprite) this.upperTargets.elementAt(item)).getFrame() == 10 || ((Sprite) this.upperTargetsAlt.elementAt(item)).getFrame() == 10) {
                if (level < 8) {
                    pow1Count++;
                    pow1Sprite.setFrame(1);
                } else if (level != 8) {
                    pow2Count = 0;
                    if (pow1Count == 0) {
                        pow1Count = pow1Count + 1;
                    }
                    pow0Count = 0;
                    pow1Sprite.setFrame(1);
                    pow0Sprite.setFrame(0);
                    pow2Sprite.setFrame(0);
                } else {
                    if (pow1Count < 2) {
                        pow1Count = pow1Count + 1;
                        if (pow1Count == 2) {
                            pow1Sprite.setFrame(1);
                        }
                    }
                }
            } else if (((Sprite) this.upperTargets.elementAt(item)).getFrame() == 9 || ((Sprite) this.upperTargetsAlt.elementAt(item)).getFrame() == 9) {
                if (level < 8) {
                    pow0Count++;
                    pow0Sprite.setFrame(1);
                } else if (level != 8) {
                    pow2Count = 0;
                    pow1Count = 0;
                    if (pow0Count == 0) {
                        pow0Count = pow0Count + 1;
                    }
                    pow0Sprite.setFrame(1);
                    pow1Sprite.setFrame(0);
                    pow2Sprite.setFrame(0);
                } else {
                    if (pow0Count < 2) {
                        pow0Count = pow0Count + 1;
                        if (pow0Count == 2) {
                            pow0Sprite.setFrame(1);
                        }
                    }
                }
            } else if (((Sprite) this.upperTargets.elementAt(item)).getFrame() == 8) {
                score -= 10;
            } else if (((Sprite) this.upperTargets.elementAt(item)).getFrame() == 6) {
                // Even odds: 1 gives +10 and 0 gives -10.
                randomRoll = Math.abs(random.nextInt() % 2);
                if (randomRoll == 1) {
                    score += 10;
                } else if (randomRoll == 0) {
                    score -= 10;
                }
            } else if (((Sprite) this.upperTargets.elementAt(item)).getFrame() == 4) {
                score += 30;
            } else if (((Sprite) this.upperTargets.elementAt(item)).getFrame() == 2) {
                score += 20;
            } else if (((Sprite) this.upperTargets.elementAt(item)).getFrame() == 0) {
                score += 10;
            }
        } else {
            ((Sprite) lowerTargets.elementAt(item)).setVisible(false);
            ((Sprite) lowerTargetsAlt.elementAt(item)).setVisible(false);
            repaint();
            if (((Sprite) lowerTargets.elementAt(item)).getFrame() == 12 || ((Sprite) lowerTargetsAlt.elementAt(item)).getFrame() == 12) {
                if (level == 7 || level == 10) {
                    pow2Count = 0;
                    pow1Count = 0;
                    pow0Count = 0;
                    pow0Sprite.setFrame(0);
                    pow1Sprite.setFrame(0);
                    pow2Sprite.setFrame(0);
                }
            } else if (((Sprite) lowerTargets.elementAt(item)).getFrame() == 11 || ((Sprite) lowerTargetsAlt.elementAt(item)).getFrame() == 11) {
                if (level < 8) {
                    pow2Count++;
                    pow2Sprite.setFrame(1);
                } else if (level != 8) {
                    if (pow2Count == 0) {
                        pow2Count = pow2Count + 1;
                    }
                    pow1Count = 0;
                    pow0Count = 0;
                    pow2Sprite.setFrame(1);
                    pow1Sprite.setFrame(0);
                    pow0Sprite.setFrame(0);
                } else {
                    if (pow2Count < 2) {
                        pow2Count = pow2Count + 1;
                        if (pow2Count == 2) {
                            pow2Sprite.setFrame(1);
                        }
                    }
                }
            } else if (((Sprite) lowerTargets.elementAt(item)).getFrame() == 10 || ((Sprite) lowerTargetsAlt.elementAt(item)).getFrame() == 10) {
                if (level < 8) {
                    pow1Count++;
                    pow1Sprite.setFrame(1);
                } else if (level != 8) {
                    pow2Count = 0;
                    if (pow1Count == 0) {
                        pow1Count = pow1Count + 1;
                    }
                    pow0Count = 0;
                    pow1Sprite.setFrame(1);
                    pow0Sprite.setFrame(0);
                    pow2Sprite.setFrame(0);
                } else {
                    if (pow1Count < 2) {
                        pow1Count = pow1Count + 1;
                        if (pow1Count == 2) {
                            pow1Sprite.setFrame(1);
                        }
                    }
                }
            } else if (((Sprite) lowerTargets.elementAt(item)).getFrame() == 9 || ((Sprite) lowerTargetsAlt.elementAt(item)).getFrame() == 9) {
                if (level < 8) {
                    pow0Count++;
                    pow0Sprite.setFrame(1);
                } else if (level != 8) {
                    pow2Count = 0;
                    pow1Count = 0;
                    if (pow0Count == 0) {
                        pow0Count = pow0Count + 1;
                    }
                    pow0Sprite.setFrame(1);
                    pow1Sprite.setFrame(0);
                    pow2Sprite.setFrame(0);
                } else {
                    if (pow0Count < 2) {
                        pow0Count = pow0Count + 1;
                        if (pow0Count == 2) {
                            pow0Sprite.setFrame(1);
                        }
                    }
                }
            } else if (((Sprite) lowerTargets.elementAt(item)).getFrame() == 8) {
                score -= 10;
            } else if (((Sprite) lowerTargets.elementAt(item)).getFrame() == 6) {
                randomRoll = Math.abs(random.nextInt() % 2);
                if (randomRoll == 1) {
                    score += 10;
                } else if (randomRoll == 0) {
                    score -= 10;
                }
            } else if (((Sprite) lowerTargets.elementAt(item)).getFrame() == 4) {
                score += 30;
            } else if (((Sprite) lowerTargets.elementAt(item)).getFrame() == 2) {
                score += 20;
            } else if (((Sprite) lowerTargets.elementAt(item)).getFrame() == 0) {
                score += 10;
            }
        }
    }

    /**
     * Draws the current state and carries some state logic, since it runs on the UI thread. State
     * 1 starts or resumes a game, state 2 draws the scene, applies one scroll step and overlays
     * cards, and state 7 exits. It also refreshes the menu texts and starts the menu music.
     */
    public final void paint(Graphics g) {

        switch (gameState) {
            case 12:
                drawLanguageMenu(g);
                break;
            // Continue from the menu. If updatesEnabled is false, the game left with '#' simply
            // resumes. Otherwise the saved records rebuild their level, or a plain startLevel
            // runs.
            case 1:
                paused = false;
                showHelp = false;
                if (updatesEnabled == false) {
                    updatesEnabled = true;
                    gameState = 2;
                    startTimer();
                } else {
                    updatesEnabled = false;
                    if (savedData != null && savedData.size() > 0) {

                        level = Integer.parseInt(String.valueOf(savedData.elementAt(0)));
                        lives = Integer.parseInt(String.valueOf(savedData.elementAt(1)));
                        levelStartScore = Integer.parseInt(String.valueOf(savedData.elementAt(2)));
                        // startLevel zeroes the power counts, so the saved ones are read after it.
                        startLevel();
                        if (level > 5) {
                            pow1Count = Integer.parseInt(String.valueOf(savedData.elementAt(3)));
                            pow0Count = Integer.parseInt(String.valueOf(savedData.elementAt(4)));
                            pow2Count = Integer.parseInt(String.valueOf(savedData.elementAt(5)));
                        }
                        // Play resumes with the score the saved level began with.
                        score = levelStartScore;
                        // The save is used up, so Continue disappears from a fresh menu
                        // afterwards.
                        savedData.removeAllElements();
                    } else {
                        startLevel();
                    }
                    gameState = 2;
                    showHelp = false;
                    updatesEnabled = true;
                }
                // musicStarted is 1 while the menu has its music; the swap clears it, so the menu
                // starts its music again when it next shows.
                if (musicStarted == 1) {
                    stopMenuMusic();
                    startBgMusic();
                    musicStarted = 0;
                }
                break;
            case 2:
                try {
                    if (updatesEnabled == true) {
                        drawScene(g);
                        // The scene is drawn before it moves, so each step shows the positions
                        // from the step before.
                        if (scrollPending > 0) {
                            // Raised and then tested against 0, so the player advances one frame
                            // on every scroll step.
                            animCounter++;
                            groundSprite1.move(-scrollSpeed, 0);
                            groundSprite2.move(-scrollSpeed, 0);
                            // Multi-frame lower obstacles animate per step; Sprite.nextFrame wraps
                            // back to the first frame after the last.
                            if (level == 2) {
                                lowerObstacle.nextFrame();
                            }
                            if (level == 3) {
                                ((Sprite) lowerObstacles.elementAt(1)).nextFrame();
                            }
                            if (level > 4) {
                                ((Sprite) lowerObstacles.elementAt(1)).nextFrame();
                            }
                            // Clouds drift 1 px per step, slower than the ground, and stay still
                            // from level 9.
                            if (level < 9) {
                                cloudSprite1.move(-1, 0);
                                cloudSprite2.move(-1, 0);
                                repaint();
                            }
                            if (animCounter > 0) {
                                player.nextFrame();
                                repaint();
                                animCounter = 0;
                            }
                            if (level >= 4) {
                                ((Sprite) lowerObstacles.elementAt(0)).nextFrame();
                            }
                            for (int obj = 0; obj < upperTargets.size(); obj++) {
                                ((Sprite) upperTargets.elementAt(obj)).move(-scrollSpeed, 0);
                                ((Sprite) lowerTargets.elementAt(obj)).move(-scrollSpeed, 0);
                                ((Sprite) upperTargetsAlt.elementAt(obj)).move(-scrollSpeed, 0);
                                ((Sprite) lowerTargetsAlt.elementAt(obj)).move(-scrollSpeed, 0);
                            }
                            for (int obst = 0; obst < upperObstacles.size(); obst++) {
                                ((Sprite) upperObstacles.elementAt(obst)).move(-scrollSpeed, 0);
                                ((Sprite) lowerObstacles.elementAt(obst)).move(-scrollSpeed, 0);
                            }
                            scrollPending = 0;
                        }
                        // Rain moves 30 px on every play paint, whether or not a scroll step is
                        // pending.
                        if (level == 4 || level == 7 || level == 10) {
                            rainSprite1.move(-30, 0);
                            rainSprite2.move(-30, 0);
                        }
                    }
                    // Cards are drawn over the scene in this order: hit, intro, level complete,
                    // win, help and pause.
                    if (showingHitCard == true) {
                        try {
                            g.drawImage(popupImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                            if (lives > 0) {
                                drawWrappedText(g, strings[16], textFont, screenWidth / 2, screenHeight / 2, 1, 0xECE025, Graphics.HCENTER | Graphics.BASELINE);
                            } else {
                                drawWrappedText(g, strings[17], textFont, getWidth() / 2, getHeight() / 2, 1, 0xECE025, Graphics.HCENTER | Graphics.BASELINE);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // Intro images exist for levels 1, 2, 3 and 6. Level 6 adds strings[10] beside
                    // the p1 picture, with a key hint at the bottom.
                    if (levelIntro == true) {
                        try {
                            g.drawImage(popupImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                            g.setColor(0xECE025);
                            g.setFont(textFont);
                            g.drawString(strings[22], getWidth() / 2, getHeight() - 2, Graphics.HCENTER | Graphics.BOTTOM);
                            if (level == 1) {
                                Image level1 = Image.createImage("/lev1.png");
                                g.drawImage(level1, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                            } else if (level == 2) {
                                Image level2 = Image.createImage("/lev2.png");
                                g.drawImage(level2, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                            } else if (level == 3) {
                                Image level3 = Image.createImage("/lev3.png");
                                g.drawImage(level3, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                            } else if (level == 6) {
                                Image p1Image = Image.createImage("/p1.png");
                                g.drawImage(p1Image, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
                                drawWrappedText(g, strings[10], textFont, getWidth() / 2, getHeight() / 2, 1, 0xECE025, Graphics.RIGHT | Graphics.BASELINE);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (showingLevelComplete == true) {
                        g.drawImage(popupImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                        try {
                            // Levels 1 to 9 show strings[13]; the last level shows strings[19].
                            if (level < 10) {
                                drawWrappedText(g, strings[13], textFont, getWidth() / 2, getHeight() / 2, 1, 0xECE025, Graphics.HCENTER | Graphics.BASELINE);
                            } else {
                                drawWrappedText(g, strings[19], textFont, getWidth() / 2, getHeight() / 2, 1, 0xECE025, Graphics.HCENTER | Graphics.BASELINE);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (showingWin == true) {
                        try {
                            g.drawImage(menuBackgroundImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                            g.drawImage(popupImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                            drawWrappedText(g, strings[18], textFont, getWidth() / 2, getHeight() / 2, 1, 0xECE025, Graphics.HCENTER | Graphics.BASELINE);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (showHelp == true) {
                        g.drawImage(popupImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                        drawWrappedText(g, strings[12], textFont, getWidth() / 2, getHeight() / 2, 0, 0xECE025, Graphics.HCENTER | Graphics.BASELINE);
                    }
                    // The pause card shows over a freshly drawn scene, with key labels in the
                    // bottom corners.
                    if (paused == true) {
                        showHelp = false;
                        drawScene(g);
                        g.drawImage(popupImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                        drawWrappedText(g, strings[8], textFont, getWidth() / 2, getHeight() / 2, 1, 0xECE025, Graphics.HCENTER | Graphics.BASELINE);

                        g.setColor(0xECE025);
                        g.setFont(textFont);
                        g.drawString(strings[15], 2, getHeight() - 2, Graphics.LEFT | Graphics.BOTTOM);
                        g.drawString(strings[14], getWidth() - 2, getHeight() - 2, Graphics.RIGHT | Graphics.BOTTOM);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 10:
                // The menu music starts on the first menu paint after play and is then flagged so
                // it does not restart.
                if (musicStarted == 0) {
                    startMenuMusic();
                    musicStarted = 1;
                }
                try {
                    menuItems[0] = strings[0];
                    menuItems[1] = strings[1];
                    menuItems[2] = strings[2];
                    menuItems[3] = strings[4];
                    menuItems[4] = strings[3];
                    menuItems[5] = strings[5];
                    menuItems[6] = strings[6];
                    g.drawImage(menuBackgroundImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                    g.drawImage(Image.createImage("/menutitle.png"), getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
                    g.setFont(textFont);
                    g.setColor(0x000000);
                    // without a saved game the "Continue" entry is hidden
                    if (showNewGameMenu && savedData.size() <= 0) {
                        // Without Continue, entries keep their positions, so the first line stays
                        // empty and New Game is still drawn at menuTopY + 16.
                        for (int n = 1; n < menuItems.length; n++) {
                            g.drawString(menuItems[n], screenWidth / 2, menuTopY + (menuLineSpacing * n), Graphics.TOP | Graphics.HCENTER);
                        }
                    } else {
                        for (int n = 0; n < menuItems.length; n++) {
                            g.drawString(menuItems[n], screenWidth / 2, menuTopY + (menuLineSpacing * n), Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    g.setFont(textFont);
                    g.setColor(0xff0000);
                    // The selected entry is drawn again in red over its black text, at the same
                    // position.
                    drawWrappedText(g, menuItems[menuSelection - 1], textFont, screenWidth / 2, menuTopY + (menuLineSpacing * (menuSelection - 1)), 1, 0xff0000, Graphics.TOP | Graphics.HCENTER);
                    g.drawString(menuItems[menuSelection - 1], screenWidth / 2, menuTopY + (menuLineSpacing * (menuSelection - 1)), Graphics.TOP | Graphics.HCENTER);
                    // Requests another paint at once, so the menu keeps redrawing while it is
                    // shown.
                    repaint();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            // Help page: the body text at 1/8 height and the title from strings[2] at the top.
            case 3:
                try {
                    g.drawImage(menuBackgroundImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                    drawWrappedText(g, strings[21], textFont, 5, getHeight() / 8, 0, 0, Graphics.TOP | Graphics.LEFT);
                    drawWrappedText(g, strings[2], textFont, getWidth() / 2, 2, 0, 0, Graphics.TOP | Graphics.HCENTER);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 4:
                try {
                    g.drawImage(menuBackgroundImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                    drawWrappedText(g, strings[4], textFont, getWidth() / 2, 2, 1, 0, Graphics.TOP | Graphics.HCENTER);
                    Image vol0 = Image.createImage("/vol0.png");
                    g.drawImage(vol0, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                    // The clip limits the filled bar to 10 px per volume step: volume 3 shows vol1
                    // in a 30 by 40 px window starting at W/2-25, H/2-15, over the empty vol0.
                    g.setClip(getWidth() / 2 - 25, getHeight() / 2 - 15, 10 * volume, 40);
                    Image vol1 = Image.createImage("/vol1.png");
                    g.drawImage(vol1, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            // Reads the store on every paint and shows only its first record, or "No Records" when
            // it is empty.
            case 5:
                try {
                    g.drawImage(menuBackgroundImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                    drawWrappedText(g, strings[9], textFont, getWidth() / 2, 2, 1, 0, Graphics.TOP | Graphics.HCENTER);
                    store.open("HighScore");
                    highScores = store.readRecords();
                    store.close();
                    if (highScores.size() == 0) {
                        g.drawString("No Records", getWidth() / 2 - 55, getHeight() / 2, 0);
                    } else {
                        g.drawString(highScores.elementAt(0).toString(), (getWidth() / 2) - 10, (getHeight() / 2), Graphics.HCENTER | Graphics.TOP);
                    }
                    highScores.removeAllElements();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            // About page, laid out like help, with strings[20] as body and strings[5] as title.
            case 6:
                try {
                    g.drawImage(menuBackgroundImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                    drawWrappedText(g, strings[20], textFont, 5, getHeight() / 8, 0, 0, Graphics.TOP | Graphics.LEFT);
                    drawWrappedText(g, strings[5], textFont, getWidth() / 2, 2, 0, 0, Graphics.TOP | Graphics.HCENTER);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 8:
                try {
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    Image logo = Image.createImage("/logo.png");
                    g.drawImage(logo, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 9:
                try {
                    Image splash = Image.createImage("/splash.png");
                    g.drawImage(splash, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            // Reached by choosing Exit in the menu; exitGame saves and ends the MIDlet.
            case 7:
                exitGame();
                break;
            case 11:
                break;
            default:
                break;

        }
    }

    /**
     * Called when the screen is hidden. It replaces the saved game and pauses play, or lets a
     * running hit or level card finish. Menu music stops. The save is written above level 1 while
     * lives remain, in the order the constructor and the continue state read it.
     */
    protected final void hideNotify() {
        try {
            paused = true;
            if (store != null) {
                // Deletes the previous save so the records written below make up a complete, fresh
                // set.
                store.open("GameName");
                store.close();
                ScoreStore.deleteStore("GameName");
            }
            if (gameState == 10) {
                if (menuMusic != null && soundEnabled == true) {
                    menuMusic.stop();
                }
            }
            if (gameState == 2) {
                // While a card is running, the game thread is asleep inside that card sequence.
                // Here the pause is undone so play goes on after the card; otherwise timer and
                // music stop and the pause card shows.
                if (showingHitCard == true || showingLevelComplete == true) {
                    paused = false;
                    updatesEnabled = true;
                    showingLevelComplete = false;
                    drawScene(this.getGraphics());
                    repaint();
                } else {
                    paused = true;
                    updatesEnabled = false;
                    stopBgMusic();
                    showHelp = false;
                    stopTimer();
                }
            }
            if (level > 1 && lives > 0 && store != null) {
                store.open("GameName");
                store.addRecord(String.valueOf(level));
                store.addRecord(String.valueOf(lives));
                store.addRecord(String.valueOf(levelStartScore));
                if (level > 5) {
                    store.addRecord(String.valueOf(pow1Count));
                    store.addRecord(String.valueOf(pow0Count));
                    store.addRecord(String.valueOf(pow2Count));
                }
                store.close();
            }
        } catch (MediaException ex) {
            soundEnabled = false;
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sleeps the calling thread. In run() and onObstacleHit it holds the game loop while cards
     * show.
     */
    private static void pause(int time) {
        try {
            Thread.sleep(time);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Ends the MIDlet: stops the timer and both music players, replaces the save above level 1
     * whatever the lives count, then calls destroyApp and notifyDestroyed.
     */
    private void exitGame() {
        try {
            stopTimer();
            stopMenuMusic();
            stopBgMusic();
            store.open("GameName");
            store.close();
            ScoreStore.deleteStore("GameName");
            if (level > 1) {
                store.open("GameName");
                store.addRecord(String.valueOf(level));
                store.addRecord(String.valueOf(lives));
                store.addRecord(String.valueOf(levelStartScore));
                if (level > 5) {
                    store.addRecord(String.valueOf(pow1Count));
                    store.addRecord(String.valueOf(pow0Count));
                    store.addRecord(String.valueOf(pow2Count));
                }
                store.close();
            }
            midlet.destroyApp(false);
            midlet.notifyDestroyed();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Paints the scene from back to front: clouds, ground, flap effect, items, obstacles and
     * player, then the HUD, power icons and rain. Its HUD images are loaded on each call.
     */
    private void drawScene(Graphics g) {
        try {
            g.setFont(textFont);
            Image taskImage = Image.createImage("/task.png");
            Image scoreImage = Image.createImage("/score.png");
            Image lifeImage = Image.createImage("/life.png");
            cloudSprite1.paint(g);
            cloudSprite2.paint(g);
            groundSprite1.paint(g);
            groundSprite2.paint(g);
            flapEffect.paint(g);
            for (int obj = 0; obj < upperTargets.size(); obj++) {
                if (drawPhase < 6) {
                    ((Sprite) this.upperTargets.elementAt(obj)).paint(g);
                    this.repaint();
                    ((Sprite) this.lowerTargets.elementAt(obj)).paint(g);
                } else {
                    ((Sprite) this.upperTargetsAlt.elementAt(obj)).paint(g);
                    ((Sprite) this.lowerTargetsAlt.elementAt(obj)).paint(g);
                    if (drawPhase >= 10) {
                        drawPhase = 0;
                    }
                }
            }
            for (int obst = 0; obst < upperObstacles.size(); obst++) {
                ((Sprite) upperObstacles.elementAt(obst)).paint(g);
                ((Sprite) lowerObstacles.elementAt(obst)).paint(g);
            }
            player.paint(g);
            g.setColor(0xECE025);
            g.setFont(textFont);
            // HUD row at the top: level at the left, lives around the middle and score at W-34.
            g.drawImage(taskImage, 2, 1, Graphics.LEFT | Graphics.TOP);
            g.drawString(": " + level, 18, 1, Graphics.LEFT | Graphics.TOP);
            g.drawImage(lifeImage, (getWidth() / 2) - 23, 1, Graphics.LEFT | Graphics.TOP);
            g.drawString(": " + lives, (getWidth() / 2) - 10, 1, Graphics.LEFT | Graphics.TOP);
            g.drawImage(scoreImage, getWidth() - 50, 1, Graphics.LEFT | Graphics.TOP);
            g.drawString(": " + score, getWidth() - 34, 1, Graphics.LEFT | Graphics.TOP);
            // Each count is drawn at its own icon's top-left. Anchor 0 is read by MIDP as TOP |
            // LEFT.
            if (level > 5) {
                pow0Sprite.paint(g);
                g.drawString(String.valueOf(pow1Count), pow1Sprite.getX(), getHeight() - pow0Sprite.getHeight(), 0);
                pow1Sprite.paint(g);
                g.drawString(String.valueOf(pow2Count), pow2Sprite.getX(), getHeight() - pow0Sprite.getHeight(), 0);
                pow2Sprite.paint(g);
                g.drawString(String.valueOf(pow0Count), pow0Sprite.getX(), getHeight() - pow0Sprite.getHeight(), 0);
            }
            // Rain is painted last, so it also covers the HUD.
            if (level == 4 || level == 7 || level == 10) {
                rainSprite1.paint(g);
                rainSprite2.paint(g);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles keys for every state. The language list moves and picks with UP, DOWN and FIRE. In
     * play, FIRE or 5 dismisses the intro or fires a power, UP, DOWN and RIGHT or 6 start lane
     * changes, '*' toggles help or exits when paused, and '#' resumes or leaves for the menu. The
     * pages return to the menu, the sound page changes volume, and the menu moves the selection
     * and opens the chosen state.
     */
    protected final void keyPressed(int key) {

        int gameAction = getGameAction(key);
        try {
            if (gameState == 12) {
                if (gameAction == GameCanvas.DOWN) {
                    // Wraps both ways: with three languages, DOWN from 2 goes to 0 and UP from 0
                    // goes to 2.
                    if (languageSelection > languageCount - 2) {
                        languageSelection = 0;
                    } else {
                        languageSelection++;
                    }
                }

                if (gameAction == GameCanvas.UP) {
                    languageSelection--;
                    if (languageSelection < 0) {
                        languageSelection = languageCount - 1;
                    }
                }

                // The chosen file's strings load before the logo and splash, which then lead to
                // the menu.
                if (gameAction == GameCanvas.FIRE) {
                    loadStrings(languageFiles[availableLanguages[languageSelection]]);
                    gameState = 8;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        switch (gameState) {
            case 2:
                // Keys do nothing while a hit card shows or after a hit has stopped the player.
                if (playerActive && !showingHitCard) {
                    if (gameAction == GameCanvas.FIRE || key == Canvas.KEY_NUM5) {
                        // FIRE first closes the intro card and only then starts the timer that
                        // paces play.
                        if (levelIntro == true) {
                            levelIntro = false;
                            repaint();
                            startTimer();
                        } else {
                            // The power that fires depends on the player's lane: the middle lane
                            // spends pow1 (grabMiddle), the top lane pow0 (grabTop), the bottom
                            // lane pow2 (grabBottom). grabTimer = 20 keeps the grab alive until
                            // run() sees it at 0 or below.
                            if (level > 5 && level < 8) {
                                if (pow1Count > 0 && player.getY() == middleLaneY) {
                                    grabMiddle = true;
                                    grabTimer = 20;
                                    grabbing = true;
                                } else if (pow0Count > 0 && player.getY() == topLaneY) {
                                    grabTop = true;
                                    grabTimer = 20;
                                    grabbing = true;
                                } else if (pow2Count > 0 && player.getY() == bottomLaneY) {
                                    grabBottom = true;
                                    grabTimer = 20;
                                    grabbing = true;
                                }
                            } else if (level == 8) {
                                if (pow1Count == 2 && player.getY() == middleLaneY) {
                                    grabMiddle = true;
                                    grabTimer = 20;
                                    grabbing = true;
                                } else if (pow0Count == 2 && player.getY() == topLaneY) {
                                    grabTop = true;
                                    grabTimer = 20;
                                    grabbing = true;
                                } else if (pow2Count == 2 && player.getY() == bottomLaneY) {
                                    grabBottom = true;
                                    grabTimer = 20;
                                    grabbing = true;
                                }
                            } else {
                                if (pow1Count > 0 && player.getY() == middleLaneY) {
                                    grabMiddle = true;
                                    grabTimer = 20;
                                    grabbing = true;
                                } else if (pow0Count > 0 && player.getY() == topLaneY) {
                                    grabTop = true;
                                    grabTimer = 20;
                                    grabbing = true;
                                } else if (pow2Count > 0 && player.getY() == bottomLaneY) {
                                    grabBottom = true;
                                    grabTimer = 20;
                                    grabbing = true;
                                }
                            }
                            // Both tests come down to level != 8. Other levels spend one charge
                            // per press in that lane; the middle-lane count can dip below 0 and
                            // run() clamps it back. Level 8 spends both charges at once, for
                            // example 2 to 0.
                            if (middleLaneY > 0 && player.getY() == middleLaneY) {
                                if ((level > 5 && level < 8) || level != 8) {
                                    pow1Count--;
                                } else if (pow1Count == 2) {
                                    pow1Count = pow1Count - 2;
                                }
                            }

                            if (pow2Count > 0 && player.getY() == bottomLaneY) {
                                if ((level > 5 && level < 8) || level != 8) {
                                    pow2Count--;
                                } else if (pow2Count == 2) {
                                    pow2Count = pow2Count - 2;
                                }
                            }
                            if (pow0Count > 0 && player.getY() == topLaneY) {
                                if ((level > 5 && level < 8) || level != 8) {
                                    pow0Count--;
                                } else if (pow0Count == 2) {
                                    pow0Count = pow0Count - 2;
                                }
                            }
                        }
                    }
                    // A lane change starts only while the player is shown and no other change is
                    // running. The player hides and the flap effect takes over from its position;
                    // starting a move also ends any grab.
                    if (paused == false && levelIntro == false) {
                        if (gameAction == GameCanvas.UP) {
                            // Outside level 2, UP from the middle or bottom lane ends in the top
                            // lane as the butterfly. On level 2 it works only from below the
                            // middle lane.
                            if (level != 2) {
                                if (player.getY() > topLaneY && player.isVisible() && !flapEffect.isVisible() && flyingDown == false && flyingUp == false && diving == false) {
                                    grabbing = false;
                                    flapEffect.setPosition(player.getX(), player.getY());
                                    flapEffect.setFrame(0);
                                    player.setVisible(false);
                                    flapEffect.setVisible(true);
                                    flyingUp = true;
                                    flapPending = 0;
                                }

                            } else if (player.getY() > middleLaneY && player.isVisible() && !flapEffect.isVisible() && flyingDown == false && flyingUp == false && diving == false) {
                                grabbing = false;
                                flapEffect.setPosition(player.getX(), player.getY());
                                flapEffect.setFrame(0);
                                player.setVisible(false);
                                flapEffect.setVisible(true);
                                flyingUp = true;
                                flapPending = 0;
                            }
                        }
                        if (gameAction == GameCanvas.DOWN) {
                            // On level 1, DOWN works only from above the middle lane. Later levels
                            // allow it from any lane above the bottom.
                            if (level < 2) {
                                if (player.getY() < middleLaneY && player.isVisible() && !flapEffect.isVisible() && flyingDown == false && flyingUp == false && diving == false) {
                                    grabbing = false;
                                    flapEffect.setPosition(player.getX(), player.getY());
                                    flapEffect.setFrame(0);
                                    player.setVisible(false);
                                    flapEffect.setVisible(true);
                                    flyingDown = true;
                                    flapPending = 0;
                                }
                            } else if (player.getY() < bottomLaneY && player.isVisible() && !flapEffect.isVisible() && flyingDown == false && flyingUp == false && diving == false) {
                                grabbing = false;
                                flapEffect.setPosition(player.getX(), player.getY());
                                flapEffect.setFrame(0);
                                player.setVisible(false);
                                flapEffect.setVisible(true);
                                flyingDown = true;
                                flapPending = 0;
                            }
                        }
                        if (gameAction == GameCanvas.RIGHT || key == Canvas.KEY_NUM6) {
                            // From level 3, RIGHT or 6 outside the middle lane dives back to it as
                            // the man.
                            if (level > 2 && player.getY() != middleLaneY) {
                                if (player.isVisible() && !flapEffect.isVisible() && flyingDown == false && flyingUp == false && diving == false) {
                                    grabbing = false;
                                    flapEffect.setPosition(player.getX(), player.getY());
                                    flapEffect.setFrame(0);
                                    player.setVisible(false);
                                    flapEffect.setVisible(true);
                                    diving = true;
                                    flapPending = 0;
                                }
                            }

                        }
                    }
                    // While paused, '*' exits. Otherwise it toggles the help card, stopping and
                    // restarting music and timer with it.
                    if (key == Canvas.KEY_STAR) {
                        try {
                            if (paused == true) {
                                showHelp = false;
                                paused = false;
                                exitGame();
                            } else if (showHelp == false && paused == false && levelIntro == false) {
                                showHelp = true;
                                updatesEnabled = false;
                                stopBgMusic();
                                stopTimer();
                            } else if (showHelp == true && paused == false && levelIntro == false) {
                                showHelp = false;
                                updatesEnabled = true;
                                startBgMusic();
                                startTimer();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    if (key == Canvas.KEY_POUND) {
                        try {
                            // Resuming with '#' deletes the save hideNotify wrote, so that save is
                            // not used later.
                            if (paused == true) {
                                store.open("GameName");
                                store.close();
                                ScoreStore.deleteStore("GameName");
                                showHelp = false;
                                if (levelIntro == false) {
                                    startTimer();
                                }
                                startBgMusic();
                                paused = false;
                                updatesEnabled = true;
                            } else if (levelIntro == false) {
                                showNewGameMenu = false;
                                stopTimer();
                                updatesEnabled = false;
                                stopBgMusic();
                                gameState = 10;
                                repaint();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                break;
            case 3:
                if (gameAction == GameCanvas.FIRE || key == Canvas.KEY_NUM5 || key == Canvas.KEY_POUND) {
                    gameState = 10;
                }
                break;
            case 4:
                // The volume stays within 0..5. Reaching 0 switches sound off, and any step up
                // switches it back on.
                if (gameAction == GameCanvas.LEFT) {
                    if (volume > 0) {
                        volume--;
                        if (bgMusic != null) {
                            ((VolumeControl) bgMusic.getControl("VolumeControl")).setLevel(volume * 20);
                        }
                        if (menuMusic != null) {
                            ((VolumeControl) menuMusic.getControl("VolumeControl")).setLevel(volume * 20);
                        }
                    }
                    if (volume == 0) {
                        soundEnabled = false;
                    }
                    gameState = 4;
                    repaint();
                }
                if (gameAction == GameCanvas.RIGHT) {
                    if (volume < 5) {
                        soundEnabled = true;
                        volume++;
                        if (bgMusic != null) {
                            ((VolumeControl) bgMusic.getControl("VolumeControl")).setLevel(volume * 20);
                        }
                        if (menuMusic != null) {
                            ((VolumeControl) menuMusic.getControl("VolumeControl")).setLevel(volume * 20);
                        }
                    }
                    gameState = 4;
                    repaint();
                }
                if (gameAction == GameCanvas.FIRE) {
                    gameState = 10;
                }
                break;
            case 5:
                if (gameAction == GameCanvas.FIRE || key == Canvas.KEY_NUM5 || key == Canvas.KEY_POUND) {
                    gameState = 10;
                }
                break;
            case 6:
                if (gameAction == GameCanvas.FIRE || key == Canvas.KEY_NUM5 || key == Canvas.KEY_POUND) {
                    gameState = 10;
                }
                break;
            case 10:
                // Moving up wraps to Exit (7): below 2 without Continue, below 1 with it.
                if (gameAction == GameCanvas.UP || key == Canvas.KEY_NUM2) {
                    if (showNewGameMenu && savedData.size() <= 0) {
                        menuSelection--;
                        if (menuSelection < 2) {
                            menuSelection = 7;
                        }
                    } else {
                        menuSelection--;
                        if (menuSelection <= 0) {
                            menuSelection = 7;
                        }
                    }
                }
                // Moving down from Exit (7) wraps to New Game or Continue.
                if (gameAction == GameCanvas.DOWN || key == Canvas.KEY_NUM8) {
                    if (showNewGameMenu && savedData.size() <= 0) {
                        if (menuSelection > 6) {
                            menuSelection = 2;
                        } else {
                            menuSelection++;
                        }
                    } else {
                        if (menuSelection > 6) {
                            menuSelection = 1;
                        } else {
                            menuSelection++;
                        }
                    }
                }
                // Only FIRE or 5 opens the selected entry.
                if (gameAction != GameCanvas.FIRE && key != Canvas.KEY_NUM5) {
                    break;
                }
                // menu entries map directly onto screen states
                gameState = menuSelection;
                // New Game resets score, lives (15) and level, builds level 1 behind its intro
                // card and swaps menu music for game music.
                if (menuSelection == 2) {
                    showingHitCard = false;
                    showingLevelComplete = false;
                    updatesEnabled = true;
                    scrollPending = 0;
                    score = 0;
                    levelStartScore = 0;
                    lives = 15;
                    level = 1;
                    clearSprites();
                    levelIntro = true;
                    startLevel();
                    gameState = 2;
                    musicStarted = 0;
                    stopMenuMusic();
                    startBgMusic();
                }
                break;
            case 11:
                if (gameAction == GameCanvas.FIRE || key == Canvas.KEY_POUND) {
                    gameState = 10;
                }
                break;
            default:
                break;
        }
    }

    /**
     * At most one timer at a time. The task is built on this screen and runs every 100 ms from the
     * start.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
            timerTask = new GameTimerTask(this);
            timer.schedule(timerTask, 0, 100);
        }
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so the reference is dropped and
     * startTimer builds a new one.
     */
    private void stopTimer() {
        if (timer != null) {
            scrollPending = 0;
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Stops the timer and drops every level sprite and list, so nothing from the old level stays
     * behind until startLevel rebuilds them.
     */
    private void clearSprites() {
        stopTimer();

        if (groundSprite1 != null) {
            groundSprite1 = null;
        }
        if (groundSprite2 != null) {
            groundSprite2 = null;
        }
        if (cloudSprite1 != null) {
            cloudSprite1 = null;
        }
        if (cloudSprite2 != null) {
            cloudSprite2 = null;
        }
        if (player != null) {
            player = null;
        }
        if (upperTargets != null) {
            upperTargets.removeAllElements();
            upperTargets = null;
        }
        if (lowerTargets != null) {
            lowerTargets.removeAllElements();
            lowerTargets = null;
        }
        if (upperTargetsAlt != null) {
            upperTargetsAlt.removeAllElements();
            upperTargetsAlt = null;
        }
        if (lowerTargetsAlt != null) {
            lowerTargetsAlt.removeAllElements();
            lowerTargetsAlt = null;
        }
        if (upperObstacles != null) {
            upperObstacles.removeAllElements();
            upperObstacles = null;
        }
        if (lowerObstacles != null) {
            lowerObstacles.removeAllElements();
            lowerObstacles = null;
        }
        if (rainSprite1 != null) {
            rainSprite1 = null;
        }
        if (rainSprite2 != null) {
            rainSprite2 = null;
        }
        if (flapEffect != null) {
            flapEffect = null;
        }
        if (pow0Sprite != null) {
            pow0Sprite = null;
        }
        if (pow1Sprite != null) {
            pow1Sprite = null;
        }
        if (pow2Sprite != null) {
            pow2Sprite = null;
        }
    }

    /**
     * Runs run() on its own thread; it keeps looping while running is true.
     */
    public final void startGameThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    // Wraps text to the space right of x; '&' forces a line break, over-long words get hyphenated.
    private void drawWrappedText(Graphics g, String text, Font font, int x, int y, int bottomMargin, int color, int anchor) {
        try {
            // Lines may use the width from x to the right edge; x = 5 on a 176 px screen gives
            // 171.
            int width = screenWidth - x;
            int length = text.length();
            int capacity;
            // The initial line array: text width divided by the line width, times 3, and at least
            // 5. 900 px at width 171 gives 5 * 3 = 15 slots, and 300 px gives 3, which is raised
            // to 5.
            if ((capacity = font.stringWidth(text) / width * 3) < 5) {
                capacity = 5;
            }
            String[] lines = new String[capacity];
            int forceBreak = 0;
            int lineCount = 0;
            int lineStart = 0;
            int wordEnd = 0;
            int nextWordEnd = 0;
            // With no '&' left, breakIndex sits at the text's end, which makes the end act as a
            // final forced break. For "a b" that break emits the whole text as one line.
            int breakIndex = text.indexOf('&');
            if (-1 == breakIndex) {
                breakIndex = length;
            }
            do {
                // wordEnd moves to the next space. nextWordEnd looks one word further, cut short
                // by a '&' before it, to test whether the next word still fits.
                wordEnd = text.indexOf(' ', wordEnd + 1);
                if (-1 == wordEnd) {
                    wordEnd = length;
                } else {
                    nextWordEnd = text.indexOf(' ', wordEnd + 1);
                    if (-1 == nextWordEnd) {
                        nextWordEnd = length;
                    }
                    int nextBreak;
                    if (breakIndex != length && (nextBreak = text.indexOf('&', wordEnd + 1)) < nextWordEnd) {
                        nextWordEnd = nextBreak;
                    }
                }
                // A '&' at or before the current word end forces a break there, and the search
                // moves to the next '&'.
                if (breakIndex <= wordEnd) {
                    forceBreak = 1;
                    wordEnd = breakIndex;
                    breakIndex = text.indexOf('&', breakIndex + 1);
                    if (-1 == breakIndex) {
                        breakIndex = length;
                    }
                }
                if (1 == forceBreak || width < font.substringWidth(text, lineStart, nextWordEnd - lineStart)) {
                    forceBreak = 0;
                    // A piece wider than the line is trimmed a character at a time until it fits
                    // within width - 10, then gets "-". At width 171 it is cut to 161 px or less.
                    if (width < font.substringWidth(text, lineStart, wordEnd - lineStart)) {
                        do {
                            wordEnd--;
                        } while (width - 10 < font.substringWidth(text, lineStart, wordEnd - lineStart));
                        lines[lineCount] = text.substring(lineStart, wordEnd) + "-";
                        // Stepping back one here means the increment below starts the next line at
                        // the first character that was cut off.
                        wordEnd--;
                    } else {
                        lines[lineCount] = text.substring(lineStart, wordEnd);
                    }
                    // When the array is full it doubles, so any number of lines fits.
                    if (++lineCount >= capacity) {
                        String[] copy = new String[capacity];
                        System.arraycopy(lines, 0, copy, 0, capacity);
                        lines = new String[capacity <<= 1];
                        System.arraycopy(copy, 0, lines, 0, copy.length);
                    }
                    // Skips the space or '&' the line ended on.
                    wordEnd++;
                    lineStart = wordEnd;
                }
            } while (wordEnd < length);
            String[] result = new String[lineCount];
            System.arraycopy(lines, 0, result, 0, lineCount);
            this.wrappedLines = result;
            // The first line sits at y. Lines below screenHeight - bottomMargin aren't drawn.
            drawTextLines(g, y, screenHeight - bottomMargin, font, this.wrappedLines, color, x, y, anchor);
        } catch (Exception ex) {
        }
    }

    /**
     * Draws lines from y downward, font height plus 1 px apart, skipping those outside [top,
     * bottom). It returns the Y just below the last line.
     */
    private static int drawTextLines(Graphics g, int top, int bottom, Font font, String[] lines, int color, int x, int y, int anchor) {

        int lineHeight = font.getHeight() + 1;
        for (int ix = 0; ix < lines.length; ix++) {
            // A 12 px font gives 13 px steps; with bottom 207, a line that would start at 207 or
            // lower is skipped.
            if (top <= y && y < bottom) {
                g.setFont(font);
                g.setColor(color);
                g.drawString(lines[ix], x, y, anchor);
            }
            y = y + lineHeight;
        }
        return y;
    }

    /**
     * The menu counterpart of startBgMusic: it builds a looping menu player once and plays it only
     * with sound on.
     */
    private void startMenuMusic() {
        try {
            if (menuMusic == null) {
                menuMusic = Manager.createPlayer(getClass().getResourceAsStream("/sound/menu.mid"), "audio/midi");
                menuMusic.realize();
                menuMusic.setLoopCount(-1);
            }
        } catch (Exception ex) {
        }
        if (running && soundEnabled == true) {
            try {
                if (menuMusic != null) {
                    menuMusic.start();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reads the 24 texts with DataInputStream.readUTF, each a two-byte length followed by modified
     * UTF-8. A failure is swallowed, keeping the texts read so far.
     */
    private void loadStrings(String file) {
        try {
            InputStream is = getClass().getResourceAsStream(file);
            DataInputStream din = new DataInputStream(is);
            for (int n = 0; n < strings.length; n++) {
                strings[n] = din.readUTF();
            }
            din.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Probes each language file by reading one byte. A missing file makes getResourceAsStream
     * return null, so the read throws and the file is skipped. With only en and fr present,
     * availableLanguages becomes {0, 4, -1, -1, -1} and languageCount 2.
     */
    private void detectLanguages() {
        for (int n = 0; n < languageFiles.length; n++) {
            try {
                InputStream is = getClass().getResourceAsStream(languageFiles[n]);
                is.read();
                is.close();
            } catch (Exception ex) {
                continue;
            }
            availableLanguages[languageCount] = n;
            languageCount++;
        }
        // With a single language its strings load at once, and run() then skips the list.
        if (languageCount == 1) {
            loadStrings(languageFiles[availableLanguages[0]]);
        }
    }

    /**
     * Lists the found languages 20 px apart from a quarter of the height down, and frames the
     * selected one with a rectangle at the same 20 px step.
     */
    private void drawLanguageMenu(Graphics g) {
        String[] names = {"English", "Deutsch", "Espa\u00F1ol", "Italiano", "Fran\u00E7ais"};
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        g.setColor(0x000000);
        g.setFont(textFont);
        for (int n = 0; n < languageCount; n++) {
            g.drawString(names[availableLanguages[n]], screenWidth / 2, getHeight() / 4 + n * 20, Graphics.HCENTER | Graphics.TOP);
        }
        g.drawRect(screenWidth / 4, getHeight() / 4 + 20 * languageSelection, screenWidth / 2, boldFont.getHeight());
    }
}
