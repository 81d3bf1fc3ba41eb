/*
 * Stand-in for the Moonlander library, which ties a Processing sketch to GNU Rocket sync tracks.
 * Written from derp's calls alone. It reads the tracks from the saved XML file syncdata.rocket and
 * times them with a clock started by start(): it plays no sound (the soundtrack is not loaded) and
 * has no connection to a Rocket editor.
 */
package moonlander.library;

import java.util.HashMap;

import processing.core.PApplet;
import processing.data.XML;

public class Moonlander {
    PApplet applet;
    double rowsPerSecond;
    HashMap<String, XML[]> tracks = new HashMap<String, XML[]>();
    int startMillis;
    double row;

    public static Moonlander initWithSoundtrack(PApplet applet, String filename, int beatsPerMinute, int rowsPerBeat) {
        Moonlander moonlander = new Moonlander();
        moonlander.applet = applet;
        moonlander.rowsPerSecond = beatsPerMinute / 60.0 * rowsPerBeat;
        return moonlander;
    }

    public void start() {
        for (XML track : applet.loadXML("syncdata.rocket").getChild("tracks").getChildren("track")) {
            tracks.put(track.getString("name"), track.getChildren("key"));
        }
        startMillis = applet.millis();
    }

    public void update() {
        row = (applet.millis() - startMillis) / 1000.0 * rowsPerSecond;
    }

    public double getValue(String name) {
        XML[] keys = tracks.get(name);
        if (keys == null || keys.length == 0) {
            return 0;
        }
        int i = 0;
        while (i + 1 < keys.length && keys[i + 1].getDouble("row") <= row) {
            i++;
        }
        XML a = keys[i];
        if (row < a.getDouble("row") || i + 1 == keys.length) {
            return a.getDouble("value");
        }
        XML b = keys[i + 1];
        double t = (row - a.getDouble("row")) / (b.getDouble("row") - a.getDouble("row"));
        switch (a.getInt("interpolation")) {
            case 1: // linear
                break;
            case 2: // smooth
                t = t * t * (3 - 2 * t);
                break;
            case 3: // ramp
                t = t * t;
                break;
            default: // step
                t = 0;
        }
        return a.getDouble("value") + (b.getDouble("value") - a.getDouble("value")) * t;
    }

    public int getIntValue(String name) {
        return (int) getValue(name);
    }
}
