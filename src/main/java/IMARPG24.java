/*
 * MIDlet that builds the single GameScreen and keeps it and itself in static fields; a() passes
 * game to j.a(this).a and starts a thread running it, and b() sets GameScreen.wasPaused before
 * mw().
 */
import com.a.a.bi.j;

import javax.microedition.midlet.MIDlet;

public class IMARPG24 extends MIDlet implements LayoutConstants {
    static IMARPG24 instance;
    static GameScreen game;

    public IMARPG24() {
        instance = this;
        game = new GameScreen();
    }

    @Override
    public void a() {
        j.a(this).a(game);
        new Thread(game).start();
    }

    @Override
    public void a(boolean unconditional) {
        mv();
    }

    @Override
    public void b() {
        GameScreen.wasPaused = true;
        mw();
    }
}
