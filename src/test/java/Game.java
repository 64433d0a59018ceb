import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts EMidlet as the host does, in MicroEmulator's Headless mode with in-memory record stores,
 * and drives its GameScreen with keys and paints as a player would.
 */
class Game {

    final GameScreen screen;
    private final MIDlet midlet;

    private Game(MIDlet midlet) {
        this.midlet = midlet;
        screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
    }

    /**
     * A new emulator with empty record stores, starting EMidlet.
     */
    static Game start() {
        Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", "--appclassloader", "system", "EMidlet"});
        return current();
    }

    /**
     * Starts EMidlet again in the same emulator and record stores, as its launcher does.
     */
    static Game restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return current();
    }

    private static Game current() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        for (int n = 0; n < 1000 && Display.getDisplay(midlet).getCurrent() == null; n++) {
            sleep(10);
        }
        return new Game(midlet);
    }

    /**
     * Ends this screen's loop and timer and takes its store, so that the next test's game runs
     * alone.
     */
    void stop() throws Exception {
        set("running", Boolean.FALSE);
        set("store", null);
        Method stopTimer = GameScreen.class.getDeclaredMethod("stopTimer", new Class[0]);
        stopTimer.setAccessible(true);
        stopTimer.invoke(screen, new Object[0]);
    }

    /**
     * Chooses the language in the given row and waits for the main menu.
     */
    Game toMenu(int language) {
        waitFor("gameState", 12);
        for (int n = 0; n < language; n++) {
            key(Canvas.DOWN);
        }
        key(Canvas.FIRE);
        waitFor("gameState", 10);
        return this;
    }

    /**
     * From the main menu, starts a new game; its level intro card holds the timer back.
     */
    Game newGame() {
        key(Canvas.FIRE);
        return this;
    }

    void key(int gameAction) {
        press(screen.getKeyCode(gameAction));
    }

    void press(final int keyCode) {
        onHost(new Runnable() {
            public void run() {
                screen.keyPressed(keyCode);
            }
        });
    }

    void hide() {
        onHost(new Runnable() {
            public void run() {
                screen.hideNotify();
            }
        });
    }

    /**
     * Paints the screen into a 240x320 image, as the host's display would.
     */
    Image paint() {
        Image image = Image.createImage(240, 320);
        paint(image.getGraphics());
        return image;
    }

    private void paint(final Graphics g) {
        onHost(new Runnable() {
            public void run() {
                screen.paint(g);
            }
        });
    }

    /**
     * Runs a key or paint on the host's event thread, in turn with its own paints, and waits for
     * it.
     */
    private void onHost(final Runnable call) {
        final boolean[] done = {false};
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    call.run();
                } finally {
                    done[0] = true;
                }
            }
        });
        for (int n = 0; n < 1000 && !done[0]; n++) {
            sleep(10);
        }
    }

    static int pixel(Image image, int x, int y) {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0] & 0xFFFFFF;
    }

    /**
     * Paints the screen and returns each string drawn as "colour text", one a line.
     */
    String texts() {
        final StringBuffer out = new StringBuffer();
        paint(new Graphics() {
            private int color;

            public void setColor(int rgb) {
                color = rgb;
            }

            public void setColor(int red, int green, int blue) {
                color = (red << 16) | (green << 8) | blue;
            }

            public void drawString(String text, int x, int y, int anchor) {
                out.append(Integer.toHexString(color)).append(' ').append(text).append('\n');
            }

            public void setClip(int x, int y, int width, int height) {
                out.append("clip ").append(width).append('\n');
            }

            public void setFont(Font font) {
            }

            public void drawImage(Image image, int x, int y, int anchor) {
            }

            public void drawRegion(Image image, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {
            }

            public void fillRect(int x, int y, int width, int height) {
            }

            public void drawRect(int x, int y, int width, int height) {
            }
        });
        return out.toString();
    }

    /**
     * Requests one logic pass of run() and waits until it is done.
     */
    void tick() {
        screen.frameTicks = 1;
        for (int n = 0; n < 1000 && screen.frameTicks > 0; n++) {
            sleep(10);
        }
        if (screen.frameTicks > 0) {
            throw new AssertionError("no logic pass ran");
        }
    }

    /**
     * Ends the running level and waits until the next one is built.
     */
    void finishLevel() {
        int next = screen.level + 1;
        endLevel();
        waitFor("level", next);
        waitFor("updatesEnabled", true);
    }

    /**
     * Requests the logic pass that makes the level's last ground wrap, without waiting for it.
     */
    void endLevel() {
        set("screensScrolled", new Integer(num("levelGoal") - 1));
        sprite("groundSprite1").setPosition(-250, 0);
        screen.frameTicks = 1;
    }

    /**
     * Moves every obstacle far to the right, out of the player's way until its row is placed
     * again.
     */
    void clearWay() {
        for (int n = 0; n < ((Vector) get("upperObstacles")).size(); n++) {
            item("upperObstacles", n).setPosition(2000, item("upperObstacles", n).getY());
            item("lowerObstacles", n).setPosition(2000, item("lowerObstacles", n).getY());
        }
    }

    /**
     * Picks up the item with the given frame and returns the score after the logic pass.
     */
    int pickUp(Sprite item, int frame) {
        item.setFrame(frame);
        onPlayer(item);
        tick();
        waitForVisible(item, false);
        tick();
        return num("score");
    }

    /**
     * Puts a sprite where the player is, so the next logic pass finds them touching.
     */
    void onPlayer(Sprite sprite) {
        Sprite player = sprite("player");
        sprite.setPosition(player.getX(), player.getY());
    }

    void waitForVisible(Sprite sprite, boolean visible) {
        for (int n = 0; n < 1000 && sprite.isVisible() != visible; n++) {
            sleep(10);
        }
        sleep(50);
    }

    /**
     * Waits until the host has ended EMidlet and the store holds these records.
     */
    static void waitForEnd(String store, String records) {
        for (int n = 0; n < 1000 && (MIDletBridge.getCurrentMIDlet() instanceof EMidlet || !records.equals(GameTestCase.records(store).toString())); n++) {
            sleep(10);
        }
    }

    void waitUntilY(Sprite sprite, int y) {
        for (int n = 0; n < 1000 && sprite.getY() != y; n++) {
            sleep(10);
        }
        if (sprite.getY() != y) {
            throw new AssertionError("y is " + sprite.getY() + ", not " + y);
        }
    }

    Sprite item(String list, int n) {
        return (Sprite) ((Vector) get(list)).elementAt(n);
    }

    Sprite sprite(String name) {
        return (Sprite) get(name);
    }

    int num(String name) {
        return ((Integer) get(name)).intValue();
    }

    boolean flag(String name) {
        return ((Boolean) get(name)).booleanValue();
    }

    Object get(String name) {
        try {
            return field(name).get(screen);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    void set(String name, Object value) {
        try {
            field(name).set(screen, value);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private static Field field(String name) throws Exception {
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Waits up to ten seconds for a field to hold the value.
     */
    void waitFor(String name, Object value) {
        for (int n = 0; n < 1000 && !value.equals(get(name)); n++) {
            sleep(10);
        }
        if (!value.equals(get(name))) {
            throw new AssertionError(name + " is " + get(name) + ", not " + value);
        }
    }

    void waitFor(String name, int value) {
        waitFor(name, new Integer(value));
    }

    void waitFor(String name, boolean value) {
        waitFor(name, Boolean.valueOf(value));
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }
}
