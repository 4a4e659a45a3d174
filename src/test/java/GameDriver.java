import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertNotNull;

/**
 * Starts the MIDlet in MicroEmulator's headless host, where the licence check refuses, and then
 * creates the game behind that check the way GloftKBPB does once it has passed. The game's classes
 * are the ones MicroEmulator loaded for the MIDlet (so that its resources are found as on a phone),
 * which the test reaches by name. The test thread draws the frames itself, so every run is the same.
 */
final class GameDriver {

  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

  final MIDlet midlet;
  final Class<?> canvasClass;
  final Object game;
  final Image screen;
  final Graphics graphics;

  /**
   * hostArgs go to MicroEmulator after the MIDlet's class name (e.g. "--propertiesjad", file); they
   * count only for the first start in a JVM.
   */
  GameDriver(String... hostArgs) throws Exception {
    if (MIDletBridge.getCurrentMIDlet() == null) {
      String[] args = new String[hostArgs.length + 1];
      args[0] = "GloftKBPB";
      System.arraycopy(hostArgs, 0, args, 1, hostArgs.length);
      Headless.main(args);
      for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
        Thread.sleep(20);
      }
    }
    midlet = MIDletBridge.getCurrentMIDlet();
    canvasClass = midlet.getClass().getClassLoader().loadClass("GameCanvas");
    set("midlet", midlet);
    set("display", Display.getDisplay(midlet));
    game = canvasClass.getDeclaredConstructor().newInstance();
    screen = Image.createImage(320, 240);
    graphics = screen.getGraphics();
  }

  /** A class of the game as the MIDlet sees it. */
  Class<?> gameClass(String name) throws ClassNotFoundException {
    return midlet.getClass().getClassLoader().loadClass(name);
  }

  /** A static field of a game class. */
  Object staticOf(String owner, String name) throws Exception {
    return field(gameClass(owner), name).get(null);
  }

  private Field field(Class<?> owner, String name) throws NoSuchFieldException {
    for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(name);
  }

  Object get(String name) throws Exception {
    return field(canvasClass, name).get(null);
  }

  int i(String name) throws Exception {
    return ((Number) get(name)).intValue();
  }

  void set(String name, Object value) throws Exception {
    field(canvasClass, name).set(null, value);
  }

  Object get(Object owner, String name) throws Exception {
    return field(owner.getClass(), name).get(owner);
  }

  void set(Object owner, String name, Object value) throws Exception {
    field(owner.getClass(), name).set(owner, value);
  }

  /**
   * Every module that the given frames of sprites[sheet], and the frames of the given animations,
   * draw is loaded.
   */
  void assertModulesLoaded(int sheet, List<Integer> frames, int... anims) throws Exception {
    Object sprite = ((Object[]) get("sprites"))[sheet];
    Object[] cells = (Object[]) get(sprite, "cells");
    int[][] parts = (int[][]) get(sprite, "frameParts");
    List<Integer> all = new ArrayList<>(frames);
    for (int anim : anims) {
      for (int f : ((int[][]) get(sprite, "animFrames"))[anim]) {
        all.add(f);
      }
    }
    for (int f : all) {
      for (int k = 0; k < parts[f].length; k += 4) {
        assertNotNull("frame " + f + " module " + parts[f][k], cells[parts[f][k]]);
      }
    }
  }

  /** Calls a method of the canvas (static or not) by name and arity. */
  Object call(String name, Object... args) throws Exception {
    for (Class<?> c = canvasClass; c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
          m.setAccessible(true);
          try {
            return m.invoke(game, args);
          } catch (java.lang.reflect.InvocationTargetException e) {
            throw (Exception) (e.getCause() instanceof Exception ? e.getCause() : new RuntimeException(e.getCause()));
          }
        }
      }
    }
    throw new NoSuchMethodException(name);
  }

  void frames(int count) throws Exception {
    for (int k = 0; k < count; k++) {
      paint();
    }
  }

  /**
   * Milliseconds of match clock that each frame counts, as the phone's 50 ms frames do; 0 (the
   * default) leaves the match clock on wall time. Set, a match runs the same whatever the host's
   * speed and needs no sleeping.
   */
  long frameMillis;

  /** Seeds the game's random numbers (MathUtil's and GameCanvas.random), so a run repeats. */
  void seed(long seed) throws Exception {
    ((java.util.Random) staticOf("MathUtil", "rng")).setSeed(seed);
    Object random = get("random");
    if (random != null) {
      ((java.util.Random) random).setSeed(seed);
    }
  }

  private void paint() throws Exception {
    if (frameMillis > 0) {
      // paint() takes the frame's time first thing: start it on a fresh millisecond, so that it
      // is the one lastClock is set back from.
      long now = System.currentTimeMillis();
      long start;
      do {
        start = System.currentTimeMillis();
      } while (start == now);
      set("lastClock", start - frameMillis);
    }
    call("paint", graphics);
  }

  /** Draws frames until the screen state is reached; false after the limit. */
  boolean until(int state, int limit) throws Exception {
    for (int k = 0; k < limit && i("screenState") != state; k++) {
      paint();
    }
    return i("screenState") == state;
  }

  /** Presses fire every gap frames while the screen state holds, at most limit times. */
  void fireWhile(int state, int limit, int gap) throws Exception {
    for (int k = 0; k < limit && i("screenState") == state; k++) {
      frames(gap);
      press(FIRE);
    }
  }

  void press(int keyCode) throws Exception {
    call("keyPressed", keyCode);
    paint();
    call("keyReleased", keyCode);
    paint();
  }

  /** Boots and answers the sound question: ends on the main menu. */
  void toMainMenu() throws Exception {
    until(2, 200);
    frames(10);
    press(FIRE);
    until(29, 50);
    frames(5);
    press(FIRE);
    until(3, 50);
    frames(10);
  }
}
