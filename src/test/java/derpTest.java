/*
 * Starts the derp sketch full screen from a temporary folder holding a sync file of constant
 * tracks, waits for it to draw frames, then checks its fields or pixels. `start` disposes any
 * earlier sketch before running a new one, and `@After` disposes the last. `waitFrames` keeps the
 * test thread in step with the sketch thread. `draw` fills `frame` only once a test registers this
 * object with the sketch.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.opengl.PGraphics2D;

/** Starts the real sketch with constant sync tracks, as derp.main does, and checks each job. */
public class derpTest {
    derp sketch;
    int[] frame;

    void start(float mode, float phase, float growth, float ta, float waterAssist, float scale0, float scale1) throws Exception {
        // The folder becomes the sketch path, so the sketch's relative load of `syncdata.rocket`
        // finds this file.
        Path dir = Files.createTempDirectory("derp");
        String[] names = { "mode", "phase", "growth", "ta", "waterAssist", "scale0", "scale1" };
        float[] values = { mode, phase, growth, ta, waterAssist, scale0, scale1 };
        String tracks = "";
        for (int i = 0; i < names.length; i++) {
            // Each track has a single key at row 0, so Moonlander's `getValue` returns that value
            // at every row, keeping all inputs constant for the whole run.
            tracks += "<track name=\"" + names[i] + "\"><key row=\"0\" value=\"" + values[i] + "\" interpolation=\"0\"/></track>";
        }
        Files.writeString(dir.resolve("syncdata.rocket"), "<sync rows=\"1\"><tracks>" + tracks + "</tracks></sync>");
        // The water test calls `start` twice, and the first sketch must stop before the second
        // begins.
        if (sketch != null) {
            sketch.dispose();
        }
        sketch = new derp();
        PApplet.runSketch(new String[] { "--present", "--window-color=#666666", "--hide-stop", "--sketch-path=" + dir, "derp" }, sketch);
        // Three frames give `setup` and the first draws time to read the tracks.
        waitFrames(3);
    }

    void waitFrames(int frames) throws InterruptedException {
        int end = sketch.frameCount + frames;
        // Polls at most 600 times at 50 ms, so it waits up to 30 seconds before the assertion
        // fails.
        for (int i = 0; i < 600 && sketch.frameCount < end; i++) {
            Thread.sleep(50);
        }
        assertTrue("frames drawn", sketch.frameCount >= end);
    }

    /** Called by the sketch after each draw(), while its frame is still current. */
    public void draw() {
        sketch.loadPixels();
        // The copy keeps this frame after the sketch reuses `pixels` for later frames.
        frame = sketch.pixels.clone();
    }

    @After
    public void stop() {
        sketch.dispose();
    }

    @Test
    public void startsAndKeepsDrawing() throws Exception {
        start(0, 0, 0, 0, 0, 0, 0);
        assertTrue(sketch.g instanceof PGraphics2D);
        assertEquals(1280, sketch.width);
        assertEquals(720, sketch.height);
        waitFrames(10);
    }

    @Test
    public void treeGrowsTowardTheNextPhase() throws Exception {
        start(0, 0, 0.5f, 0, 0, 0, 0);
        assertEquals(0.5f, sketch.tree.lifeLength, 1e-6);
        assertEquals(0.5f, sketch.tree.lifeAngles, 1e-6);
        assertEquals(sketch.tree.angles[1], sketch.tree.maxAngle, 1e-6);
        // Growth 0.5 from phase 0 should aim at phase 1's angle.
        assertEquals(1.5f, sketch.tree.scale.x, 1e-6);
    }

    @Test
    public void grownTreeMorphsBetweenPhases() throws Exception {
        start(0, 2, 1, 0.5f, 0, 0, 0);
        // With `ta` 0.5 at phase 2, the expected angle is midway between `angles[2]` and
        // `angles[0]`, so the phase after 2 is taken as 0.
        assertEquals((sketch.tree.angles[2] + sketch.tree.angles[0]) / 2, sketch.tree.maxAngle, 1e-6);
        assertEquals(1.5f, sketch.tree.scale.x, 1e-6);
        assertEquals(1, sketch.tree.lifeLength, 1e-6);
    }

    @Test
    public void waterGrowsInThenTakesItsScales() throws Exception {
        start(1, 0, 1, 0, 0.5f, 0.8f, 1);
        // With `waterAssist` 0.5, the scales are halved: 0.8 gives 0.4 and 1 gives 0.5.
        assertEquals(0.4f, sketch.planet.water.planetScale0, 1e-6);
        assertEquals(0.5f, sketch.planet.water.planetScale1, 1e-6);
        start(1, 0, 1, 0, 1, 0.8f, 1);
        assertEquals(0.8f, sketch.planet.water.planetScale0, 1e-6);
        assertEquals(1.0f, sketch.planet.water.planetScale1, 1e-6);
    }

    @Test
    public void greetingsScreenStays() throws Exception {
        start(-1, 0, 1, 0, 1, 0.5f, 1);
        // Processing then calls this object's `draw` after each sketch frame.
        sketch.registerMethod("draw", this);
        waitFrames(3);
        int[] first = frame;
        boolean text = false;
        for (int y = 0; y < 720; y++) {
            for (int x = 0; x < 1280; x++) {
                // The index `y * 1280 + x` assumes the pixel buffer is exactly 1280 pixels wide.
                int brightness = (int) sketch.brightness(first[y * 1280 + x]);
                if (x < 640 && y < 200) {
                    text |= brightness > 200;
                } else if (x >= 900 || y >= 220) {
                    assertEquals("black at " + x + "," + y, 0, brightness);
                }
            }
        }
        assertTrue("light text at the top left", text);
        waitFrames(10);
        // Ten frames later the pixels must match exactly, so the screen stays still.
        assertArrayEquals(first, frame);
    }

    @Test
    public void leftAndRightKeysResizeTheWater() throws Exception {
        start(1, 0, 1, 0, 1, 0.5f, 1);
        float scale = sketch.planet.water.scale.x;
        char[] keys = { PApplet.CODED, PApplet.CODED, 'a' };
        int[] keyCodes = { PApplet.LEFT, PApplet.RIGHT, 'a' };
        // LEFT adds 0.1, RIGHT takes 0.1 away, and `a` changes nothing, so the expected scale ends
        // where it began.
        float[] steps = { 0.1f, -0.1f, 0 };
        for (int i = 0; i < keyCodes.length; i++) {
            sketch.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, keys[i], keyCodes[i]));
            // The posted key is handled on a later frame, so the test waits before reading the
            // scale.
            waitFrames(2);
            scale += steps[i];
            assertEquals(scale, sketch.planet.water.scale.x, 1e-5);
            assertEquals(scale, sketch.planet.water.scale.y, 1e-5);
        }
    }
}
