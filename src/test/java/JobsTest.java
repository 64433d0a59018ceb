/*
 * Plays EMidlet end to end through Game, each test starting a fresh emulator and leaving game and
 * next for GameTestCase to stop. The tests read GameScreen's private fields by name, so a renamed
 * field or a changed state number fails here. The states seen are 12 for the language menu, 8 and
 * 9 on the way to the menu, 10 for the menu, 2 for play and 3 for help. menuSelection runs 1
 * Continue, 2 New Game, 3 Help, 4 sound, 5 high scores, 6 about and 7 exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test for each job of jobs.md, with EMidlet started by MicroEmulator.
 */
public class JobsTest extends GameTestCase {

    @Test
    public void startShowsLanguageMenuLogoSplashThenMenuWithMusic() {
        game = Game.start();
        game.waitFor("gameState", 12);
        String languages = game.texts();
        assertTrue(languages, shows(languages, "English") && shows(languages, "Fran\u00e7ais"));
        game.key(Canvas.FIRE);
        // FIRE on the language menu moves straight to state 8, and the waits then see it pass 9
        // before reaching the menu, 10.
        assertEquals(8, game.num("gameState"));
        game.waitFor("gameState", 9);
        game.waitFor("gameState", 10);
        game.paint();
        assertNotNull(game.get("menuMusic"));
    }

    @Test
    public void chosenLanguageGivesTheMenuItsStrings() {
        game = Game.start().toMenu(1);
        String menu = game.texts();
        assertTrue(menu, shows(menu, "Neues Spiel") && shows(menu, "Beenden"));
    }

    @Test
    public void menuCursorMovesAndFireOpensTheEntry() {
        game = Game.start().toMenu(0);
        String menu = game.texts();
        // texts() puts each string's colour first, so ff0000 marks the entry under the cursor.
        // Continue is absent until a game has been left for the menu.
        assertTrue(menu, shows(menu, "ff0000 New Game"));
        assertFalse(menu, shows(menu, "Continue"));
        game.key(Canvas.DOWN);
        assertTrue(shows(game.texts(), "ff0000 Help"));
        // KEY_NUM5 acts like FIRE on the menu and opens Help, state 3.
        game.press(Canvas.KEY_NUM5);
        assertEquals(3, game.num("gameState"));
    }

    @Test
    public void newGameStartsLevelOneBehindItsIntroCard() {
        game = Game.start().toMenu(0);
        game.paint();
        game.newGame();
        assertEquals(2, game.num("gameState"));
        assertEquals(1, game.screen.level);
        assertEquals(15, game.num("lives"));
        assertEquals(0, game.num("score"));
        assertTrue(shows(game.texts(), "Press FIRE or 5"));
        // The intro card keeps the timer null until FIRE or 5, yet the menu music has already
        // given way to the level's.
        assertNull(game.get("timer"));
        assertNull(game.get("menuMusic"));
        assertNotNull(game.get("bgMusic"));
        game.press(Canvas.KEY_NUM5);
        assertFalse(game.flag("levelIntro"));
        assertNotNull(game.get("timer"));
    }

    @Test
    public void playScrollsAndUpFliesToTheTopLaneAsTheButterfly() {
        game = Game.start().toMenu(0).newGame();
        Sprite item = game.item("upperTargets", 0);
        int itemX = item.getX();
        // The first FIRE only dismisses the intro card and starts the timer. UP then begins a lane
        // change, and the player stays hidden while it runs.
        game.key(Canvas.FIRE);
        game.key(Canvas.UP);
        Sprite player = game.sprite("player");
        assertFalse(player.isVisible());
        game.waitForVisible(player, true);
        // Once visible again the player is in the top lane at y 40, and the item having moved left
        // shows that the timer's scroll ran.
        assertEquals(40, player.getY());
        assertEquals(0xF07800, Game.pixel(game.paint(), player.getX() + 2, player.getY() + 2));
        assertTrue(item.getX() < itemX);
    }

    @Test
    public void pickingUpAnItemScores() {
        game = Game.start().toMenu(0).newGame();
        Sprite item = game.item("upperTargets", 0);
        // A frame-4 item adds 30 to a score of 0. pickUp runs two logic passes: the first finds
        // the touch, the second runs after the item is hidden.
        assertEquals(30, game.pickUp(item, 4));
        assertFalse(item.isVisible());
    }

    @Test
    public void hittingAnObstacleCostsALifeAndRebuildsTheLevel() {
        game = Game.start().toMenu(0).newGame();
        game.pickUp(game.item("upperTargets", 0), 2);
        Sprite player = game.sprite("player");
        // The frame-2 pickup leaves 20 points, so a score of 0 after the rebuild shows that level
        // one's start score is restored. Setting frameTicks asks for the pass that finds the hit.
        game.onPlayer(game.item("lowerObstacles", 0));
        game.screen.frameTicks = 1;
        game.waitFor("lives", 14);
        assertTrue(shows(game.texts(), "You lost a life!"));
        game.waitFor("showingHitCard", false);
        game.tick();
        assertEquals(0, game.num("score"));
        // A new player sprite shows that the level was built again, not resumed.
        assertNotSame(player, game.sprite("player"));
    }

    @Test
    public void losingTheLastLifeRecordsTheScoreAndReturnsToTheMenu() {
        game = Game.start().toMenu(0).newGame();
        game.pickUp(game.item("upperTargets", 0), 2);
        // With one life left the hit ends the game. The score of 20 is stored padded to four
        // digits, and the cursor returns to New Game, 2.
        game.set("lives", new Integer(1));
        game.onPlayer(game.item("upperObstacles", 0));
        game.screen.frameTicks = 1;
        game.waitFor("lives", 0);
        assertTrue(shows(game.texts(), "Game over!"));
        game.waitFor("gameState", 10);
        assertEquals(2, game.num("menuSelection"));
        assertEquals("[0020]", records("HighScore").toString());
    }

    @Test
    public void finishingALevelShowsItsCardThenTheNextLevel() {
        game = Game.start().toMenu(0).newGame();
        // endLevel sets the scroll count one short of levelGoal and wraps the first ground, so one
        // pass ends the level. The next level starts behind its intro card with screensScrolled
        // back at 0.
        game.endLevel();
        game.waitFor("showingLevelComplete", true);
        assertTrue(shows(game.texts(), "Level complete!"));
        game.waitFor("level", 2);
        assertTrue(game.flag("levelIntro"));
        assertEquals(0, game.num("screensScrolled"));
    }

    @Test
    public void aPowerPickedUpOnLevelSixBreaksTheObstacleOfItsLane() {
        game = Game.start().toMenu(0).newGame();
        game.screen.level = 5;
        // finishLevel from 5 builds level 6. There a frame-10 item gives one middle-lane power,
        // shown as pow1Sprite frame 1.
        game.finishLevel();
        assertEquals(6, game.screen.level);
        game.pickUp(game.item("upperTargets", 0), 10);
        assertEquals(1, game.num("pow1Count"));
        assertEquals(1, game.sprite("pow1Sprite").getFrame());
        // The first FIRE dismisses the intro card and the second spends the power. The player
        // rises to 72, four above the middle lane's 76, while grabMiddle holds.
        game.key(Canvas.FIRE);
        game.key(Canvas.FIRE);
        assertTrue(game.flag("grabMiddle"));
        assertEquals(0, game.num("pow1Count"));
        Sprite player = game.sprite("player");
        game.waitUntilY(player, 72);
        assertEquals(0x828296, Game.pixel(game.paint(), player.getX() + 2, player.getY() + 2));
        Sprite obstacle = game.item("upperObstacles", 1);
        // An upper obstacle at the player's x breaks, adding to the score. Only that obstacle is
        // hidden; the others stay visible.
        obstacle.setPosition(player.getX(), 90);
        game.waitFor("score", 50);
        game.waitForVisible(obstacle, false);
        assertFalse(obstacle.isVisible());
        assertTrue(game.item("upperObstacles", 0).isVisible() && game.item("lowerObstacles", 1).isVisible());
        game.clearWay();
        game.key(Canvas.UP);
        game.waitUntilY(player, 40);
        // The top lane's power is set by hand. grabTop lifts the player to 36, and zeroing
        // grabTimer, which each tick counts down, ends the grab and brings the player back to 40.
        game.set("pow0Count", new Integer(1));
        game.key(Canvas.FIRE);
        assertTrue(game.flag("grabTop"));
        game.waitUntilY(player, 36);
        game.screen.grabTimer = 0;
        game.waitUntilY(player, 40);
        assertFalse(game.flag("grabbing"));
    }

    @Test
    public void starShowsHelpAndStopsPlayUntilPressedAgain() {
        game = Game.start().toMenu(0).newGame();
        game.key(Canvas.FIRE);
        // Star during play opens help and stops the timer and the level music; a second star
        // restores both.
        game.press(Canvas.KEY_STAR);
        assertTrue(shows(game.texts(), "UP/DOWN: change lane"));
        assertNull(game.get("timer"));
        assertNull(game.get("bgMusic"));
        game.press(Canvas.KEY_STAR);
        assertFalse(game.flag("showHelp"));
        assertNotNull(game.get("timer"));
        assertNotNull(game.get("bgMusic"));
    }

    @Test
    public void poundLeavesToTheMenuAndContinueResumesTheLevel() {
        game = Game.start().toMenu(0).newGame();
        game.key(Canvas.FIRE);
        Sprite player = game.sprite("player");
        // Pound leaves play for the menu with the timer stopped. Continue is drawn in black, not
        // under the cursor, and one UP reaches it. The same player sprite afterwards shows the
        // level was resumed.
        game.press(Canvas.KEY_POUND);
        assertEquals(10, game.num("gameState"));
        assertNull(game.get("timer"));
        assertTrue(shows(game.texts(), "0 Continue"));
        game.key(Canvas.UP);
        game.key(Canvas.FIRE);
        game.paint();
        assertEquals(2, game.num("gameState"));
        assertSame(player, game.sprite("player"));
        assertNotNull(game.get("timer"));
        assertNull(game.get("menuMusic"));
        assertNotNull(game.get("bgMusic"));
    }

    @Test
    public void hidingTheCanvasPausesAndSavesUntilPoundResumes() {
        game = Game.start().toMenu(0).newGame();
        game.key(Canvas.FIRE);
        game.screen.level = 2;
        // Hiding on level 2 pauses play and saves level, lives and score. Pound resumes and
        // empties the store. Star while paused ends the MIDlet and writes the save again.
        game.hide();
        assertTrue(game.flag("paused"));
        assertNull(game.get("timer"));
        assertEquals("[2, 15, 0]", records("GameName").toString());
        assertTrue(shows(game.texts(), "Game paused"));
        game.press(Canvas.KEY_POUND);
        assertFalse(game.flag("paused"));
        assertNotNull(game.get("timer"));
        assertEquals(0, records("GameName").size());
        game.hide();
        game.press(Canvas.KEY_STAR);
        Game.waitForEnd("GameName", "[2, 15, 0]");
        assertEquals("[2, 15, 0]", records("GameName").toString());
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof EMidlet);
    }

    @Test
    public void exitPastLevelOneSavesAndTheNextStartContinuesThere() {
        game = Game.start().toMenu(0).newGame();
        game.pickUp(game.item("upperTargets", 0), 4);
        game.finishLevel();
        // FIRE dismisses level 2's intro card and pound opens the menu. Two UPs go from New Game
        // past Continue to exit, which saves level 2, 15 lives and the 30 points.
        game.key(Canvas.FIRE);
        game.press(Canvas.KEY_POUND);
        game.key(Canvas.UP);
        game.key(Canvas.UP);
        game.key(Canvas.FIRE);
        Game.waitForEnd("GameName", "[2, 15, 30]");
        assertEquals("[2, 15, 30]", records("GameName").toString());
        // The restart reads the save, empties the store and puts the cursor on Continue. FIRE then
        // resumes at the saved level, lives and score.
        next = Game.restart().toMenu(0);
        assertEquals(0, records("GameName").size());
        assertEquals(1, next.num("menuSelection"));
        next.key(Canvas.FIRE);
        next.paint();
        assertEquals(2, next.screen.level);
        assertEquals(15, next.num("lives"));
        assertEquals(30, next.num("score"));
    }

    @Test
    public void helpScreenShowsItsTextUntilPound() {
        game = Game.start().toMenu(0);
        game.key(Canvas.DOWN);
        game.key(Canvas.FIRE);
        String help = game.texts();
        assertTrue(help, shows(help, "0 Help") && shows(help, "Collect items"));
        game.press(Canvas.KEY_POUND);
        assertEquals(10, game.num("gameState"));
    }

    @Test
    public void soundScreenSetsTheVolumeBar() {
        game = Game.start().toMenu(0);
        game.key(Canvas.DOWN);
        game.key(Canvas.DOWN);
        game.key(Canvas.FIRE);
        // The volume bar's clip width is ten times the volume: 50 at first, 40 after LEFT. RIGHT
        // brings the volume back to 5.
        assertTrue(shows(game.texts(), "clip 50"));
        game.key(Canvas.LEFT);
        assertTrue(shows(game.texts(), "clip 40"));
        game.key(Canvas.RIGHT);
        assertEquals(5, game.num("volume"));
        game.key(Canvas.FIRE);
        assertEquals(10, game.num("gameState"));
    }

    @Test
    public void highScoreScreenShowsTheHighestRecord() {
        game = Game.start().toMenu(0);
        // Three UPs from New Game wrap through 7 and 6 to high scores, 5. Records written while
        // the screen is open show on the next paint, and only the highest is drawn.
        game.key(Canvas.UP);
        game.key(Canvas.UP);
        game.key(Canvas.UP);
        game.key(Canvas.FIRE);
        assertTrue(shows(game.texts(), "No Records"));
        ScoreStore scores = new ScoreStore();
        scores.open("HighScore");
        scores.addRecord("0040");
        scores.addRecord("0350");
        scores.close();
        String screen = game.texts();
        assertTrue(screen, shows(screen, "0350") && !shows(screen, "0040"));
        game.press(Canvas.KEY_NUM5);
        assertEquals(10, game.num("gameState"));
    }

    @Test
    public void aboutScreenShowsItsText() {
        game = Game.start().toMenu(0);
        // Two UPs from New Game reach about, 6, and FIRE leaves it.
        game.key(Canvas.UP);
        game.key(Canvas.UP);
        game.key(Canvas.FIRE);
        String about = game.texts();
        assertTrue(about, shows(about, "0 About") && shows(about, "A small phone game."));
        game.key(Canvas.FIRE);
        assertEquals(10, game.num("gameState"));
    }

    @Test
    public void exitStopsTheMusicAndEndsTheMidlet() {
        game = Game.start().toMenu(0);
        game.paint();
        // UP from New Game wraps to exit. Ending on level one leaves the save store empty and
        // stops the menu music.
        game.key(Canvas.UP);
        game.key(Canvas.FIRE);
        Game.waitForEnd("GameName", "[]");
        assertNull(game.get("menuMusic"));
        assertEquals(0, records("GameName").size());
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof EMidlet);
    }

    @Test
    public void musicPlayersAreMadeAndVolumeZeroTurnsSoundOff() {
        game = Game.start().toMenu(0);
        game.paint();
        assertNotNull(game.get("menuMusic"));
        game.key(Canvas.DOWN);
        game.key(Canvas.DOWN);
        game.key(Canvas.FIRE);
        // Five LEFTs from 5 reach 0 and the sixth stays there. Volume 0 clears soundEnabled, yet
        // starting a game still makes bgMusic.
        for (int n = 0; n < 6; n++) {
            game.key(Canvas.LEFT);
        }
        assertEquals(0, game.num("volume"));
        assertFalse(game.flag("soundEnabled"));
        game.key(Canvas.FIRE);
        game.key(Canvas.UP);
        game.key(Canvas.UP);
        game.key(Canvas.FIRE);
        assertNotNull(game.get("bgMusic"));
    }
}
