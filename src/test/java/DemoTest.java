/*
 * Runs the real Processing sketch in its own window and drives it with synthetic mouse and key
 * events, then checks pixels, counters, positions and audio players. State changes reach the
 * sketch thread through the shared volatile task, which the registered "pre" hook runs and clears.
 * The test thread polls until the task is null and then waits two more frames. Before each test
 * the state is reset and all three players are waited out and rewound, so played() only sees
 * sounds started by the current test.
 */
import static java.awt.event.MouseEvent.*;
import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import ddf.minim.AudioPlayer;
import processing.core.PApplet;

// Avvia lo sketch vero, con i suoi file, e lo guida con mouse e tastiera come un utente
public class DemoTest {
  // colori dei file segnaposto in src/main/resources/data
  static final int START = 0xff3060a0, MAP = 0xffe8e0c8, A = 0xff2080e0, B = 0xff20a0a0, SILVIA = 0xffe02080,
      ERIKA = 0xff8020e0, PHONE = 0xff202020, LIGHT = 0xff20e020, DAY = 0xffffd040, NIGHT = 0xff202050;

  /**
   * One sketch instance, started once and shared by every test.
   */
  static Demo demo;
  /**
   * Holds at most one pending job. It is volatile so the test thread sees the null written by the
   * hook, and onSketch waits for that null before returning, so jobs never overlap.
   */
  static volatile Runnable task;

  // esegue task nel thread dello sketch, prima del frame
  public static class Hook {
    public void pre() {
      if (task != null) task.run();
      // Clearing after the run is the signal onSketch polls for; clearing first would let the test
      // thread go on before the job has finished.
      task = null;
    }
  }

  @BeforeClass
  public static void startSketch() {
    demo = new Demo();
    PApplet.runSketch(new String[] { "Demo" }, demo);
    // Waits for the first frame so the sketch's fields exist before the hook is registered and any
    // test resets them.
    waitFor(() -> demo.frameCount > 0);
    demo.registerMethod("pre", new Hook());
  }

  // lo stato di setup(), sulla cartina
  @Before
  public void reset() {
    onSketch(() -> {
      demo.play = demo.checkPhone = true;
      demo.ora = false;
      demo.numIn = demo.numOut = demo.indexPath = 0;
      demo.silvia.x = 160;
      demo.erika.x = 130;
      demo.silvia.y = demo.erika.y = 484;
    });
    // Without this, a sound still playing from the previous test, or one left at a nonzero
    // position, would make played() true.
    silence();
  }

  // attende la fine dei suoni e li riporta all'inizio
  static void silence() {
    for (AudioPlayer p : new AudioPlayer[] { demo.telephone, demo.audioguida, demo.busyPhone }) {
      waitFor(() -> !p.isPlaying());
      p.rewind();
    }
  }

  static boolean played(AudioPlayer p) {
    // A nonzero position also catches a short sound that already ended before the check, since it
    // is only rewound by silence().
    return p.isPlaying() || p.position() > 0;
  }

  // notte o giorno, e quante persone sono dentro
  static void state(boolean night, int inside) {
    onSketch(() -> {
      demo.ora = night;
      demo.numIn = inside;
    });
  }

  static void assertAt(Demo.Person p, float x, float y) {
    assertEquals(x, p.x, 0);
    assertEquals(y, p.y, 0);
  }

  static void waitFor(BooleanSupplier done) {
    // Every wait is capped at ten seconds, so a stuck sketch fails the test with a message instead
    // of hanging it.
    long end = System.currentTimeMillis() + 10000;
    while (!done.getAsBoolean()) {
      assertTrue("lo sketch non va avanti", System.currentTimeMillis() < end);
      LockSupport.parkNanos(1000000);
    }
  }

  // attende due frame: il secondo gestisce ciò che è arrivato prima
  static void frames() {
    // The target is fixed before waiting: at frameCount 40 this waits until frame 42.
    int end = demo.frameCount + 2;
    waitFor(() -> demo.frameCount >= end);
  }

  static void onSketch(Runnable r) {
    task = r;
    waitFor(() -> task == null);
    frames();
  }

  static int pixel(int x, int y) {
    int[] c = new int[1];
    // The pixel is read inside the hook, and the one-element array carries the value out of the
    // lambda.
    onSketch(() -> c[0] = demo.get(x, y));
    return c[0];
  }

  static void mouse(int id, float x, float y) {
    // Each event has button 1 held and a click count of 1, and its coordinates are truncated to
    // int.
    demo.dispatchEvent(new MouseEvent(demo, id, 0, BUTTON1_DOWN_MASK, (int) x, (int) y, 1, false, BUTTON1));
    frames();
  }

  static void click(float x, float y) {
    mouse(MOUSE_PRESSED, x, y);
    mouse(MOUSE_RELEASED, x, y);
  }

  // preme in (x, y) e trascina a passi di 8 px per le tappe date
  static void drag(float x, float y, float... stops) {
    mouse(MOUSE_PRESSED, x, y);
    // Stops are read as x,y pairs, and after each pair the start moves to the stop just reached.
    for (int i = 0; i < stops.length; x = stops[i++], y = stops[i++]) {
      float dx = stops[i] - x, dy = stops[i + 1] - y;
      // The longer axis sets the step count. For example, 160,484 to 200,420 gives dx 40 and dy
      // -64, so n is ceil(64/8) = 8 drag events, the last one exactly at 200,420.
      int n = (int) Math.ceil(Math.max(Math.abs(dx), Math.abs(dy)) / 8);
      for (int s = 1; s <= n; s++) mouse(MOUSE_DRAGGED, x + dx * s / n, y + dy * s / n);
    }
    // Here x and y are the last stop, or the press point if no stops were given.
    mouse(MOUSE_RELEASED, x, y);
  }

  static void key() {
    demo.dispatchEvent(new KeyEvent(demo, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_G, 'g'));
    frames();
  }

  @Test
  public void pressLeavesTheStartScreenForTheMap() {
    onSketch(() -> demo.play = false);
    // The fixed pixel positions below depend on this window size.
    assertEquals("655x780", demo.width + "x" + demo.height);
    assertEquals(START, pixel(100, 100));
    click(100, 100);
    assertTrue(demo.play);
    // Each row holds x, y and the colour expected there.
    int[][] shown = { { 100, 100, MAP }, { 300, 450, A }, { 320, 450, B }, { 510, 150, B }, { 530, 150, A },
        { 160, 484, SILVIA }, { 130, 484, ERIKA }, { 336, 320, PHONE }, { 575, 50, DAY } };
    for (int[] s : shown) assertEquals(s[2], pixel(s[0], s[1]));
  }

  @Test
  public void dragMovesOnlyThePersonPressedOn() {
    drag(160, 484, 200, 420);
    assertAt(demo.silvia, 200, 420);
    assertAt(demo.erika, 130, 484);
  }

  @Test
  public void dragAwayFromBothMovesNobodyAndTheSameSpotPushesErikaAway() {
    drag(145, 520, 145, 600);
    assertAt(demo.silvia, 160, 484);
    assertAt(demo.erika, 130, 484);
    drag(130, 484, 160, 484);
    // Dropping Erika onto Silvia's spot should leave her 15 px to the right of and below Silvia.
    assertAt(demo.erika, demo.silvia.x + 15, demo.silvia.y + 15);
  }

  @Test
  public void sensorAThenBLightsAndCountsAnEntry() {
    drag(160, 484, 300, 495, 305, 505);
    assertEquals(LIGHT, pixel(300, 482));
    drag(305, 505, 320, 495);
    // Only the first indexPath entries of path are the recorded route.
    assertArrayEquals(new String[] { "A", "B" }, Arrays.copyOf(demo.path, demo.indexPath));
    assertEquals(1, demo.numIn);
    assertEquals(0, demo.numOut);
    // dopo mille passaggi conta ancora
    onSketch(() -> demo.indexPath = 1000);
    drag(320, 495, 305, 495, 318, 495);
    assertEquals(2, demo.numIn);
  }

  @Test
  public void doorTwoCountsAnEntryFromDToCAndAnExitFromCToD() {
    drag(160, 484, 560, 300, 560, 175, 530, 175, 510, 175, 480, 175);
    assertEquals(1, demo.numIn);
    drag(480, 175, 510, 175, 530, 175);
    assertEquals(4, demo.indexPath);
    assertEquals(1, demo.numOut);
  }

  @Test
  public void iconSwitchesNightAndDayAndClicksElsewhereChangeNothing() {
    click(demo.width - 50, 50);
    assertEquals(NIGHT, pixel(demo.width - 80, 50));
    // The test expects this click, just beside the icon, and the one on the map to leave night on.
    click(demo.width - 75, 50);
    click(300, 600);
    assertTrue(demo.ora);
    click(demo.width - 105, 50);
    assertFalse(demo.ora);
    assertEquals(DAY, pixel(demo.width - 80, 50));
  }

  @Test
  public void phoneRingsAtNightWithOneInsideOncePerApproach() {
    click(demo.width - 50, 50);
    drag(160, 484, 300, 495, 320, 495, 380, 320);
    assertTrue(played(demo.telephone));
    silence();
    // A small move that stays near the phone must not ring it again.
    drag(380, 320, 390, 330);
    assertFalse(played(demo.telephone));
    // Leaving the phone and coming back counts as a new approach and rings again.
    drag(390, 330, 380, 400, 380, 320);
    assertTrue(played(demo.telephone));
  }

  @Test
  public void phoneStaysSilentByDayAndWithNoneOrTwoInside() {
    drag(160, 484, 380, 320);
    // Each pair is a night flag and the number inside: day with one, night with none, night with
    // two.
    for (int[] c : new int[][] { { 0, 1 }, { 1, 0 }, { 1, 2 } }) {
      state(c[0] == 1, c[1]);
      drag(380, 320, 380, 400, 380, 320);
    }
    assertFalse(played(demo.telephone));
  }

  @Test
  public void keyNearThePhonePlaysTheGuide() {
    drag(160, 484, 380, 320);
    key();
    assertTrue(played(demo.audioguida));
    assertFalse(played(demo.busyPhone));
  }

  @Test
  public void keyPlaysNothingAwayFromThePhoneAndTheBusyToneAtNightWithOneInside() {
    // These are key presses away from the phone, in day and night and with zero or one inside.
    for (int[] c : new int[][] { { 0, 0 }, { 1, 0 }, { 1, 1 } }) {
      state(c[0] == 1, c[1]);
      key();
    }
    assertFalse(played(demo.audioguida) || played(demo.busyPhone));
    drag(160, 484, 380, 320);
    key();
    assertTrue(played(demo.busyPhone));
    assertFalse(played(demo.audioguida));
    // With nobody inside, the same night press near the phone plays the guide instead.
    state(true, 0);
    key();
    assertTrue(played(demo.audioguida));
  }
}
