/*
 * Checks the finer rules under the jobs through Game: menu wrapping, lane limits per level, item
 * scores, power counts and sprite frames, lives, the level goal and the save's layout. Many tests
 * jump ahead by assigning level and calling finishLevel, which builds the level after it. So
 * setting level 9 and finishing plays level 10.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

/**
 * The rules the jobs rest on: menus, lanes, items, powers, lives, levels and the save.
 */
public class RulesTest extends GameTestCase {

    /**
     * Dismisses the level's intro card, moves the obstacles away and returns the player.
     */
    private Sprite play() {
        // FIRE dismisses the intro card and starts the timer. Clearing the way keeps an obstacle
        // from costing a life mid-test.
        game.key(Canvas.FIRE);
        game.clearWay();
        return game.sprite("player");
    }

    /**
     * Presses the key and returns the lane the player is on once any lane change is over.
     */
    private int laneAfter(Sprite player, int gameAction) {
        game.key(gameAction);
        // The player is hidden while a lane change runs, so visibility marks its end. A refused
        // move returns at once with the same lane.
        game.waitForVisible(player, true);
        return player.getY();
    }

    /**
     * A new game raised to level 6 by finishing level 5, whose intro card holds the timer back.
     */
    private void levelSix() {
        game = Game.start().toMenu(0).newGame();
        game.screen.level = 5;
        game.finishLevel();
    }

    @Test
    public void languageMenuWrapsOverAllFiveLanguages() {
        game = Game.start();
        game.waitFor("gameState", 12);
        // UP from the first row wraps to row 4 and DOWN wraps back. Row 4 gives the French menu.
        game.key(Canvas.UP);
        assertEquals(4, game.num("languageSelection"));
        game.key(Canvas.DOWN);
        assertEquals(0, game.num("languageSelection"));
        game.key(Canvas.UP);
        game.key(Canvas.FIRE);
        game.waitFor("gameState", 10);
        assertTrue(shows(game.texts(), "Nouvelle partie"));
    }

    @Test
    public void menuCursorCyclesTwoToSevenWithoutContinueAndOneToSevenWithIt() {
        game = Game.start().toMenu(0);
        // Without Continue the cursor wraps between 2 and 7, and KEY_NUM8 moves down like DOWN.
        game.key(Canvas.UP);
        assertEquals(7, game.num("menuSelection"));
        game.press(Canvas.KEY_NUM8);
        assertEquals(2, game.num("menuSelection"));
        game.newGame();
        game.key(Canvas.FIRE);
        game.press(Canvas.KEY_POUND);
        // After pound leaves play the cursor sits on 2, and KEY_NUM2 moves up to Continue, 1. The
        // wrap then runs between 1 and 7.
        game.press(Canvas.KEY_NUM2);
        assertEquals(1, game.num("menuSelection"));
        game.key(Canvas.UP);
        assertEquals(7, game.num("menuSelection"));
        game.key(Canvas.DOWN);
        assertEquals(1, game.num("menuSelection"));
    }

    @Test
    public void laneChangesFollowEachLevelsRules() {
        game = Game.start().toMenu(0).newGame();
        Sprite player = play();
        // On level one, DOWN from the start reaches the middle lane, 76, and RIGHT changes
        // nothing. UP reaches 40 and a second UP stays there.
        assertEquals(76, laneAfter(player, Canvas.DOWN));
        assertEquals(76, laneAfter(player, Canvas.RIGHT));
        assertEquals(40, laneAfter(player, Canvas.UP));
        assertEquals(40, laneAfter(player, Canvas.UP));

        game.finishLevel();
        player = play();
        // Level two adds a bottom lane at 128: UP leaves the player at 76, DOWN reaches 128 and UP
        // comes back to 76.
        assertEquals(76, laneAfter(player, Canvas.UP));
        assertEquals(128, laneAfter(player, Canvas.DOWN));
        assertEquals(0x005AC8, Game.pixel(game.paint(), player.getX() + 2, player.getY() + 2));
        assertEquals(76, laneAfter(player, Canvas.UP));

        game.finishLevel();
        player = play();
        // On level three, RIGHT leaves the player at 76 and UP reaches 40. KEY_NUM6 then brings
        // the player down to 76.
        assertEquals(76, laneAfter(player, Canvas.RIGHT));
        assertEquals(40, laneAfter(player, Canvas.UP));
        game.press(Canvas.KEY_NUM6);
        game.waitForVisible(player, true);
        assertEquals(76, player.getY());
        assertEquals(0x1E1E1E, Game.pixel(game.paint(), player.getX() + 2, player.getY() + 2));
    }

    @Test
    public void itemFramesScoreAndTheScoreStaysAtZero() {
        game = Game.start().toMenu(0).newGame();
        // With Random seeded, frames 0, 2 and 4 add 10, 20 and 30 and frame 8 takes 10 away.
        // Frames 1, 3, 5 and 7 add nothing. Frame 6 adds nothing at seed 0 from a score of 0, but
        // 10 at seed 1.
        game.set("random", new Random(0));
        assertEquals(0, game.pickUp(game.item("upperTargets", 0), 6));
        assertEquals(10, game.pickUp(game.item("upperTargets", 1), 0));
        assertEquals(10, game.pickUp(game.item("upperTargets", 2), 1));
        assertEquals(30, game.pickUp(game.item("upperTargets", 3), 2));
        assertEquals(30, game.pickUp(game.item("upperTargets", 4), 3));
        assertEquals(60, game.pickUp(game.item("lowerTargets", 0), 4));
        assertEquals(60, game.pickUp(game.item("lowerTargets", 1), 5));
        game.set("random", new Random(1));
        assertEquals(70, game.pickUp(game.item("lowerTargets", 2), 6));
        assertEquals(70, game.pickUp(game.item("lowerTargets", 3), 7));
        assertEquals(60, game.pickUp(game.item("lowerTargets", 4), 8));
    }

    @Test
    public void powersStackBelowEightPairOnEightAndStandAloneOnNineAndTen() {
        // On level 6, two frame-9 items and a frame-12 item leave pow0Count at 2, with pow0Sprite
        // on frame 1.
        levelSix();
        game.pickUp(game.item("upperTargets", 0), 9);
        game.pickUp(game.item("upperTargets", 1), 9);
        game.pickUp(game.item("upperTargets", 3), 12);
        assertEquals(2, game.num("pow0Count"));
        assertEquals(1, game.sprite("pow0Sprite").getFrame());

        // On level 8 a single frame-10 item shows pow1Sprite frame 0 and a pair shows frame 1. A
        // third item still leaves the count at 2.
        game.screen.level = 8;
        game.pickUp(game.item("upperTargets", 4), 10);
        assertEquals(1, game.num("pow1Count"));
        assertEquals(0, game.sprite("pow1Sprite").getFrame());
        game.pickUp(game.item("upperTargets", 6), 10);
        game.pickUp(game.item("lowerTargets", 0), 10);
        assertEquals(2, game.num("pow1Count"));
        assertEquals(1, game.sprite("pow1Sprite").getFrame());

        // On level 9 two frame-11 items leave pow2Count at 1 and clear the middle power and its
        // sprite frame.
        game.screen.level = 9;
        game.pickUp(game.item("lowerTargets", 1), 11);
        game.pickUp(game.item("lowerTargets", 2), 11);
        assertEquals(1, game.num("pow2Count"));
        assertEquals(0, game.num("pow1Count"));
        assertEquals(0, game.sprite("pow1Sprite").getFrame());

        // finishLevel from 6 builds level 7. There a frame-12 item after a frame-9 one takes
        // pow0Count back to 0 and its sprite to frame 0.
        game.screen.level = 6;
        game.finishLevel();
        game.clearWay();
        game.pickUp(game.item("lowerTargets", 0), 9);
        assertEquals(1, game.num("pow0Count"));
        game.pickUp(game.item("lowerTargets", 1), 12);
        assertEquals(0, game.num("pow0Count"));
        assertEquals(0, game.sprite("pow0Sprite").getFrame());

        // With level set to 10 and no rebuild, a frame-12 item after a frame-11 one leaves
        // pow2Count at 0.
        game.screen.level = 10;
        game.pickUp(game.item("lowerTargets", 2), 11);
        game.pickUp(game.item("lowerTargets", 3), 12);
        assertEquals(0, game.num("pow2Count"));
        assertEquals(0, game.sprite("pow2Sprite").getFrame());
    }

    @Test
    public void levelEightFiresOnlyWithAFullPairAndSpendsIt() {
        levelSix();
        game.screen.level = 8;
        game.pickUp(game.item("upperTargets", 0), 10);
        // The first FIRE dismisses the intro card. The second, with only one power, starts no grab
        // and keeps the count. After the running timer picks up a second power, FIRE starts
        // grabMiddle and spends both.
        game.key(Canvas.FIRE);
        game.clearWay();
        game.key(Canvas.FIRE);
        assertFalse(game.flag("grabbing"));
        assertEquals(1, game.num("pow1Count"));
        Sprite power = game.item("upperTargets", 1);
        power.setFrame(10);
        game.onPlayer(power);
        game.waitFor("pow1Count", 2);
        game.key(Canvas.FIRE);
        assertTrue(game.flag("grabMiddle"));
        assertEquals(0, game.num("pow1Count"));
    }

    @Test
    public void aLifeLostPastLevelOneRestartsAtTheLevelsStartScore() {
        game = Game.start().toMenu(0).newGame();
        // The 30 points made on level one become level two's levelStartScore. After a frame-2 item
        // raises the score to 50, a hit costs a life and restores 30 on the same level.
        game.pickUp(game.item("upperTargets", 0), 4);
        game.finishLevel();
        assertEquals(30, game.num("levelStartScore"));
        assertEquals(50, game.pickUp(game.item("upperTargets", 0), 2));
        game.onPlayer(game.item("upperObstacles", 0));
        game.tick();
        assertEquals(14, game.num("lives"));
        assertEquals(30, game.num("score"));
        assertEquals(2, game.screen.level);
    }

    @Test
    public void aLevelEndsOnlyWhenItsGroundHasWrappedLevelGoalTimes() {
        game = Game.start().toMenu(0).newGame();
        // Level one's goal is 20 ground wraps. From 18, wrapping the first ground makes 19 without
        // ending the level; wrapping the second makes 20 and ends it.
        assertEquals(20, game.num("levelGoal"));
        game.set("screensScrolled", new Integer(18));
        game.sprite("groundSprite1").setPosition(-250, 0);
        game.tick();
        assertEquals(19, game.num("screensScrolled"));
        assertEquals(1, game.screen.level);
        game.sprite("groundSprite2").setPosition(-250, 0);
        game.screen.frameTicks = 1;
        game.waitFor("level", 2);
    }

    @Test
    public void finishingLevelTenWinsAndRecordsThePaddedScore() {
        levelSix();
        // From 9, finishLevel builds level 10, which has rain sprites. Ending it with 350 points
        // shows the win card, records 0350 and returns the cursor to New Game.
        game.screen.level = 9;
        game.finishLevel();
        assertNotNull(game.get("rainSprite1"));
        game.clearWay();
        game.set("score", new Integer(350));
        game.endLevel();
        game.waitFor("showingWin", true);
        assertTrue(shows(game.texts(), "You won the game!"));
        game.waitFor("gameState", 10);
        assertEquals(2, game.num("menuSelection"));
        assertEquals("[0350]", records("HighScore").toString());
    }

    @Test
    public void theSaveIsWrittenPastLevelOneAndContinueReadsItsPowers() {
        game = Game.start().toMenu(0).newGame();
        // Hiding on level one writes no save. On level 6, two frame-10 items and one frame-9 item
        // give a save of level, lives and score, then pow1Count, pow0Count and pow2Count, which
        // Continue reads back after the restart.
        game.hide();
        assertEquals(0, records("GameName").size());
        game.press(Canvas.KEY_POUND);
        game.screen.level = 5;
        game.finishLevel();
        game.pickUp(game.item("upperTargets", 0), 10);
        game.pickUp(game.item("upperTargets", 1), 10);
        game.pickUp(game.item("upperTargets", 3), 9);
        game.hide();
        game.press(Canvas.KEY_STAR);
        Game.waitForEnd("GameName", "[6, 15, 0, 2, 1, 0]");
        assertEquals("[6, 15, 0, 2, 1, 0]", records("GameName").toString());
        next = Game.restart().toMenu(0);
        next.key(Canvas.FIRE);
        next.paint();
        assertEquals(6, next.screen.level);
        assertEquals(2, next.num("pow1Count"));
        assertEquals(1, next.num("pow0Count"));
        assertEquals(0, next.num("pow2Count"));
    }
}
