/*
 * Renders an animated 2D demo whose parameters come from Moonlander tracks synced to a soundtrack.
 * setup builds a planet and a fractal tree and starts the soundtrack; setup must run first because
 * draw calls moonlander.update every frame. Each frame, draw reads the mode, phase, growth and ta
 * tracks, sets the tree's angle, scale and life factors, and draws the tree. In mode 1 it also
 * resizes and draws the planet's noise-shaped water ring. Once mode becomes -1, every later frame
 * shows only a static text screen.
 */
import moonlander.library.Moonlander;

import processing.core.PApplet;
import processing.core.PShape;
import processing.core.PVector;

public class derp extends PApplet {
    int CANVAS_WIDTH = 1280;
    int CANVAS_HEIGHT = 720;
    /**
     * 1280 / 720 gives about 1.778, which is the half-width of the view in world units after
     * draw's transform.
     */
    float ASPECT_RATIO = (float) CANVAS_WIDTH / CANVAS_HEIGHT;
    Moonlander moonlander;
    PShape shape;
    Planet planet;
    FractalTree tree;

    class Planet {
        Water water;
        Ground ground;
        PVector pos = new PVector(0, 0, 0);
        PVector scale = new PVector(1, 1);
        float rot = 0;

        /**
         * Only water is drawn by display, at 1.1 times the planet's scale. setup sets the planet
         * scale to 0.75, so a water radius of 1 spans 0.825 world units, or about 297 pixels.
         */
        Planet() {
            ground = new Ground();
            water = new Water();
            float waterScale = 1.1f;
            water.scale = new PVector(waterScale, waterScale);
            water.planetScale0 = 0.5f;
            ground.pos.x = 0;
            ground.pos.y = -0.075f;
        }

        public void display(float a) {
            pushMatrix();
            translate(pos.x, pos.y);
            scale(scale.x, scale.y);
            rotate(rot);

            water.display(a);

            popMatrix();
        }
    }

    class FractalTree {
        PVector pos;
        PVector scale;
        float rot;

        int branches = 6;
        float angles[] = new float[3];
        float maxAngle = 1.0461504f;
        float maxLength = 0.5f;

        float lifeLength = 0;
        float lifeAngles = 0;

        float lifeLengthMulti = 1.0f;
        float lifeAngleMulti = 1.0f;

        float lengthMulti = 1.0f;
        float angleMulti = 1.0f;

        FractalTree() {
            pos = new PVector(0, 0);
            scale = new PVector(1, 1);
            rot = 0;

            angles[0] = 2.094393f;
            angles[1] = HALF_PI;
            angles[2] = 1.0471965f;
        }

        public void display() {
            pushMatrix();
            translate(pos.x, pos.y);
            scale(scale.x, scale.y);
            rotate(rot);

            stroke(255);
            strokeWeight(0.01f);

            branch(0, lifeLength, lifeAngles, maxLength, maxAngle);

            popMatrix();
        }

        /**
         * Recurses to depth `branches`, drawing two segments per call. With 6 levels that is 2 + 4
         * + ... + 64 = 126 lines. Once the life factors exceed 1, the min() calls cap each segment at
         * the given angle and length. At life 0, every segment has zero length and zero angle.
         */
        public void branch(int n, float lifeLength, float lifeAngle, float length, float angle) {
            if (n < branches) {
                pushMatrix();
                // Rotate first, then translate along the rotated y axis, so the segment and the
                // child branches lean by the capped angle. The second half uses the negated angle
                // to mirror it.
                rotate(min(lifeAngle * angle, angle));
                line(0, 0, 0, 0, min(lifeLength * length, length), 0);
                // Moving to the segment's tip makes each child start where its parent ends.
                // popMatrix then restores the base, so the mirrored sibling starts from the same
                // point.
                translate(0, min(lifeLength * length, length));
                // The life factors compound per level. With lifeLengthMulti 0.9 and lifeLength 1,
                // level 3 gets 0.729 of its length, and the min() cap stops factors above 1 from
                // lengthening segments.
                branch(n + 1, lifeLength * lifeLengthMulti, lifeAngle * lifeAngleMulti, length * lengthMulti, angle * angleMulti);
                popMatrix();

                pushMatrix();
                rotate(-min(lifeAngle * angle, angle));
                line(0, 0, 0, 0, min(lifeLength * length, length), 0);
                translate(0, min(lifeLength * length, length));
                branch(n + 1, lifeLength * lifeLengthMulti, lifeAngle * lifeAngleMulti, length * lengthMulti, angle * angleMulti);
                popMatrix();
            }
        }

        public void branch2(int n, float lifeLength, float lifeAngle, float length, float angle) {
            if (n < branches) {
                pushMatrix();
                rotate(min(lifeAngle * angle, angle));
                line(0, 0, 0, 0, min(lifeLength * length, length), 0);
                translate(0, min(lifeLength * length, length));
                branch2(n + 1, lifeLength - lifeLengthMulti, lifeAngle - lifeAngleMulti, length * lengthMulti, angle * angleMulti);
                popMatrix();

                pushMatrix();
                rotate(-min(lifeAngle * angle, angle));
                line(0, 0, 0, 0, min(lifeLength * length, length), 0);
                translate(0, min(lifeLength * length, length));
                branch2(n + 1, lifeLength - lifeLengthMulti, lifeAngle - lifeAngleMulti, length * lengthMulti, angle * angleMulti);
                popMatrix();
            }
        }
    }

    class Water {
        int waterColor = color(50, 50, 255);

        float yoff = 0; // noise offset
        float planetScale0 = 0.85f;
        float planetScale1 = 1.0f;

        /**
         * With 100 points and 50 smoothing, the first loop emits vertices 0 to 48 and the second
         * emits 49 to 99, for 100 vertices around a full turn.
         */
        int points = 100;
        int smoothing = 50;

        PVector pos = new PVector(0, 0, 0);
        PVector scale = new PVector(1, 1);
        float rot = 0;

        Water() {
        }

        public void display(float a) {
            pushMatrix();
            translate(pos.x, pos.y);
            scale(scale.x, scale.y);
            rotate(rot);

            noStroke();

            beginShape();
            float xoff = 0;

            // The radius follows 1D Perlin noise along xoff and is mapped into [planetScale0,
            // planetScale1]. Each vertex steps xoff by 0.05.
            for (float pt = 0; pt < points - 1 - smoothing; pt += 1) { // fill main water part
                float rad = map(noise(xoff, yoff), 0, 1, planetScale0, planetScale1);
                float theta = pt * PI * 2 / points;

                // The blue channel drops by at most rad, when sin(theta) is 1. For example, rad 1
                // at theta = PI/2 gives 254.
                fill(50, 50, 255 - (1.0f * rad * (sin(theta) + 1) * 0.5f));
                vertex(rad * cos(theta), rad * sin(theta));

                xoff += 0.05f;
            }
            for (float pt = points - 1 - smoothing; pt <= points - 1; pt += 1) { // smooth loop
                float rad0 = map(noise(xoff, yoff), 0, 1, planetScale0, planetScale1);
                // rad1 samples noise at negative offsets just before the first vertex's xoff of 0.
                // At pt 99 it reads noise(-0.05, yoff), the neighbour of vertex 0, so the closing
                // edge meets the start without a jump.
                float rad1 = map(noise((pt - points) * 0.05f, yoff), 0, 1, planetScale0, planetScale1);

                // The radius blends linearly from the running noise (rad0) at pt 49 to the
                // wrap-around sample (rad1) at pt 99.
                float rad = map(pt, points - 1 - smoothing, points - 1, rad0, rad1);
                float theta = pt * PI * 2 / points;

                fill(50, 50, 255 - (1.0f * rad * (sin(theta) + 1) * 0.5f));
                vertex(rad * cos(theta), rad * sin(theta));

                xoff += 0.05f;
            }
            // Advancing yoff by 0.01 per call shifts the noise field, so the outline ripples over
            // time. At 60 fps it moves 0.6 per second.
            yoff += 0.01f;

            endShape(CLOSE);

            popMatrix();
        }
    }

    class Ground {
        PVector pos = new PVector(0, 0, 0);
        PVector scale = new PVector(1, 1);
        float rot = 0;

        public void display(float a) {
            pushMatrix();
            translate(pos.x, pos.y);
            scale(scale.x, scale.y);
            rotate(rot);

            fill(0, 255, 0);
            shape(shape, 0, 0, 2 * scale.x, 2 * scale.y);

            popMatrix();
        }
    }

    public void setupAudio() {
        moonlander = Moonlander.initWithSoundtrack(this, "DST-AngryRobotIII.mp3", 130, 16);
        moonlander.start();
    }

    public void settings() {
        // In Processing, size() with a renderer such as P2D has to be called from settings(), not
        // setup().
        size(CANVAS_WIDTH, CANVAS_HEIGHT, P2D);
    }

    public void setup() {
        frameRate(60);
        noStroke();
        fill(255);
        smooth();

        planet = new Planet();
        planet.rot = PI;
        planet.scale = new PVector(0.75f, 0.75f);

        tree = new FractalTree();
        tree.scale = new PVector(0.5f, 0.5f);
        tree.branches = 6;
        tree.maxLength = 0.5f;
        tree.lifeLength = 0.0f;
        tree.lifeAngles = 0.0f;
        tree.lifeLengthMulti = 1.0f;
        tree.lifeAngleMulti = 1.0f;
        tree.lengthMulti = 1.0f;
        tree.angleMulti = 1.0f;

        tree.angles[0] = 2.094393f;
        tree.angles[1] = HALF_PI;
        tree.angles[2] = 1.0471965f;

        // This is called last, so the tree and planet exist before the track starts driving them.
        setupAudio();
    }

    public void drawDemo(int i) {
        ellipse(0 + (0.01f * (i % 100)), 0, 1, 1);
    }

    public void drawAxes() {
        stroke(255);
        strokeWeight(0.004f);
        fill(255);
        // x
        line(-ASPECT_RATIO, 0, ASPECT_RATIO, 0);
        pushMatrix();
        resetMatrix();
        text(String.format("%.3f", -ASPECT_RATIO), 12, CANVAS_HEIGHT / 2);
        text(String.format("%.3f", ASPECT_RATIO), CANVAS_WIDTH - 42, CANVAS_HEIGHT / 2);
        popMatrix();
        // y
        line(0, -1, 0, 1);
        pushMatrix();
        resetMatrix();
        text("1", CANVAS_WIDTH / 2 + 12, 12);
        text("-1", CANVAS_WIDTH / 2 + 12, CANVAS_HEIGHT - 12);
        popMatrix();
    }

    public float easeinoutQuad(float b, float c, float t) { // quadratic in-out easing from b by change c, t:0 to 1
        t *= 2;
        if (t < 1)
            return 0.5f * c * t * t + b;
        return -0.5f * c * ((t - 1) * (t - 3) - 1) + b;
    }

    int phase = 0;
    int prevMillis = 0;
    float t0 = 10000.0f;
    int delay = 0;
    float delayTime = 50000.0f;
    int mode = 0;

    public void draw() {
        // The track is reread only after moonlander.update below. Because this branch returns
        // first, mode stays -1 and the text screen persists from then on.
        if (mode == -1) {
            // final screen
            background(0);
            resetMatrix();
            fill(255);
            textSize(30);
            text("Greetings guys, see you at Assembly!", 0, 30);
            text("-Sample Group", 0, 30 * 2 + 10);
            text("Music: AngryRobotIII - Deceased Superior Technician", 0, 30 * 5);
            text("Attribution 3.0 Unported (CC BY 3.0)", 0, 30 * 6 + 10);
            return;
        }
        moonlander.update();

        // origin at the screen centre, y pointing up, one unit is half the screen height
        resetMatrix();
        // Together with the scale below, one unit equals 360 pixels on both axes, x spans about
        // ±1.778, and the negative y scale makes +y point up.
        translate(CANVAS_WIDTH / 2.0f, CANVAS_HEIGHT / 2.0f);
        scale(CANVAS_WIDTH / 2.0f / ASPECT_RATIO, -CANVAS_HEIGHT / 2.0f);

        background(0);

        // drawing
        mode = moonlander.getIntValue("mode");
        float ta = (float) moonlander.getValue("ta");
        phase = moonlander.getIntValue("phase"); // 0,1,2
        float growth = (float) moonlander.getValue("growth"); // below 1 while growing

        // In the growing branch, scaleValue uses (3 - phase + 1) % 3. That gives phase 0 → 1.5,
        // phase 1 → 1.0 and phase 2 → 2.0. The tree grows straight into the next phase's angle.
        if (growth < 1.0f) {
            // growing towards the next phase
            tree.maxAngle = tree.angles[(phase + 1) % 3];
            float scaleValue = 1.0f + 0.5f * ((3 - phase + 1) % 3);
            tree.scale = new PVector(scaleValue, scaleValue);
            tree.lifeLength = growth;
            tree.lifeAngles = growth;
        } else {
            // fully grown, transforming between phases
            tree.maxAngle = map(ta, 0, 1, tree.angles[phase], tree.angles[(phase + 1) % 3]);
            float scaleValue = map(ta, 0, 1, 1.0f + 0.5f * (2 - phase), 1.0f + 0.5f * ((3 - phase + 1) % 3));
            tree.scale = new PVector(scaleValue, scaleValue);
            float wobble = 0.5f + 0.5f * abs(2 * (ta - 0.5f));
            // Life factors of 1 draw every segment at full length and angle.
            tree.lifeLength = 1.0f;
            tree.lifeAngles = 1.0f;
        }
        tree.display();

        // The water ring is drawn only in mode 1, or in mode -1 on the one frame where the track
        // first switches to it.
        if (mode == 1 || mode == -1) {
            float waterAssist = (float) moonlander.getValue("waterAssist");
            // While waterAssist is below 1, both radius bounds scale down with it. At 0.5 with
            // scale0 0.8 and scale1 1.0, the ring spans radii 0.4 to 0.5 before the water and
            // planet scales.
            if (waterAssist < 1.0f) {
                // water still growing in
                planet.water.planetScale0 = waterAssist * (float) moonlander.getValue("scale0");
                planet.water.planetScale1 = waterAssist * (float) moonlander.getValue("scale1");
            } else {
                // These overwrite the bounds set in the planet constructor every frame, so the
                // tracks alone decide the ring size in mode 1.
                planet.water.planetScale0 = (float) moonlander.getValue("scale0");
                planet.water.planetScale1 = (float) moonlander.getValue("scale1");
            }
            planet.display(0);
        }
    }

    public void keyPressed() {
        if (key == CODED) {
            // The arrow keys grow or shrink the water ring by 0.1 per press, on top of its
            // constructor scale of 1.1. draw does not reset it.
            if (keyCode == LEFT) {
                planet.water.scale = new PVector(0.1f + planet.water.scale.x, 0.1f + planet.water.scale.y);
            } else if (keyCode == RIGHT) {
                planet.water.scale = new PVector(planet.water.scale.x - 0.1f, planet.water.scale.y - 0.1f);
            }
        } else if (key != ' ') {
        }
    }

    public static void main(String[] passedArgs) {
        // --present runs the sketch full screen, and the last entry names this class as the sketch
        // to launch. Any command-line arguments are appended after these.
        String[] appletArgs = { "--present", "--window-color=#666666", "--hide-stop", "derp" };
        if (passedArgs != null) {
            PApplet.main(concat(appletArgs, passedArgs));
        } else {
            PApplet.main(appletArgs);
        }
    }
}
