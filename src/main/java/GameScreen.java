import com.a.a.bi.Canvas;
import com.a.a.bi.Graphics;
import com.a.a.bi.Image;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

import org.briviro.core.SoundManager;

/**
 * The MIDP canvas the MIDlet shows: it runs the game loop on its own thread and holds the world
 * (map, actors, encounters) and the event-script tasks that ActionNode dispatches.
 */
public final class GameScreen extends Canvas implements Runnable, LayoutConstants {
    /** Milliseconds per tick of the game loop. */
    static final int TICK = 50;
    /** Spawn types of world.txt, in the order of their names. */
    static final int HERO = 0, ALLY = 1, NPC = 2, OBJECT = 3, ENEMY = 4;
    /**
     * Indexed by the type constants above; a name's position here is the number stored in a spawn
     * line's first slot.
     */
    static final String[] SPAWN_TYPES = {"hero", "ally", "npc", "object", "enemy"};
    /** The sheet of effect animations (resourcePaths index). */
    static final int EFFECT_SHEET = 5;
    /** Followers walk this many trail steps behind the one ahead of them. */
    static final int GAP = 4;
    /**
     * The hero's newest position plus three followers GAP steps apart: 4 * 3 + 1 = 13 entries, so
     * the third follower reads index 12.
     */
    static final int TRAIL = GAP * 3 + 1;

    /** Set by the MIDlet's pause; the next run shows the pause screen until a tap. */
    static boolean wasPaused;
    static boolean pauseShown;
    /** The press that dismissed the pause: its release is swallowed. */
    private static boolean dismissed;
    static Actor controlActor;
    /** Encounter latch: set by a chasing enemy, cleared by the battle's end. */
    static boolean busy;
    /** The enemy group id of the last encounter. */
    static int encounterGroup;
    static boolean fighting;
    static int mapWidth;
    static int mapHeight;
    static byte[] tiles;
    static int cameraX;
    static int cameraY;
    static int[][] itemStats;
    static int[][] effectTable;
    /** Direction the touch steers the hero in (0-3), or -1. */
    static int cursorDir = -1;
    static boolean touching;
    /** The current press went to the UI (not to walking). */
    static boolean pressOnUi;
    /** Field ticks: enemy cool-downs count down only while this is set. */
    static boolean actionReady;
    static Random random = new Random();

    /** Spawn lines: type, sheet, x, y, then the type's values (script id, or cool-down and pairs). */
    static int[][] spawns;
    /** Field actors by spawn id; null while a spawn is off the map. */
    static Actor[] actors;
    static int actorCount;
    static Actor[] party = new Actor[4];
    static int partySize;
    static Image[] sheetImages = new Image[resourcePaths.length];
    private static final short[] trailX = new short[TRAIL];
    private static final short[] trailY = new short[TRAIL];
    /** The blocking actor the hero's last move ran into, or null. */
    static Actor touched;

    /** Scripts by id, each a list of steps: depth, kind, id, frame, param, params... */
    static int[][][] scripts;
    static String[] texts;
    static ActionNode script;
    /**
     * Indexed by the frame of kind 8 and 12 steps; a new game starts all 32 at zero.
     */
    static int[] storyFlags = new int[32];
    /**
     * Holds at most 8 texts between two message steps.
     */
    private static final int[] queuedTexts = new int[8];
    static int queuedCount;
    static int messagesShown;
    static boolean tapped;
    static boolean fieldPaused;
    static boolean checkPassed;
    static UiNode scriptScreen;

    /**
     * Written by whichever thread calls run; volatile so an older loop sees that it was replaced.
     */
    volatile Thread loop;
    private boolean started;

    /** A new MIDlet's screen: it loads the world and starts the game on its first run. */
    public GameScreen() {
        // The flag is static, so a pause left over from an earlier screen must not show on this
        // one.
        wasPaused = false;
    }

    /** Updates the game and paints a frame each tick while this thread is the MIDlet's loop. */
    public void run() {
        Thread self = Thread.currentThread();
        // A later run call takes over: the earlier thread fails the loop test below and ends.
        loop = self;
        if (!started) {
            started = true;
            loadWorld();
            Engine.startGame();
        }
        if (wasPaused) {
            // The MIDlet was paused: it comes back on a held pause screen, not in mid-walk.
            wasPaused = false;
            pauseShown = true;
            touching = false;
            cursorDir = -1;
        }
        // The loop also ends when the MIDlet shows another screen, pauses or is destroyed; the
        // next run resumes it.
        while (loop == self && IMARPG24.game == this && !IMARPG24.instance.paused && !IMARPG24.instance.destroyed) {
            long start = System.currentTimeMillis();
            tick();
            repaint();
            // If a tick overran, rest goes negative; sleeping at least 1 ms keeps Thread.sleep
            // from rejecting it and yields to the event thread.
            long rest = TICK - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(Math.max(1, rest));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static void tick() {
        // While the pause screen is up nothing moves, not even the engine's own timers.
        if (pauseShown) {
            return;
        }
        Engine.tick();
        // Clearing fighting here arms the latch again once a battle has ended.
        if (!busy) {
            fighting = false;
            stepField();
        }
        // Set by the field step just run, so a battle starts in the same tick as the encounter,
        // and only once while busy stays set.
        if (busy && !fighting) {
            fighting = true;
            touching = false;
            cursorDir = -1;
            Engine.startBattle(encounterGroup);
        }
    }

    /** Runs the script, then moves the hero by touch and every actor by its behaviour. */
    private static void stepField() {
        // The scripted moves can leave followers away from their trail, so it is laid afresh from
        // where they stand.
        if (script != null && script.update()) {
            script.recycle();
            script = null;
            resetTrail();
        }
        boolean scripted = script != null;
        // An open screen freezes the field; actionReady keeps its value from the last field tick.
        if (!scripted && Engine.uiOpen()) {
            return;
        }
        // Enemy cool-downs only count down while no script runs.
        actionReady = !scripted;
        if (fieldPaused) {
            return;
        }
        if (!scripted && controlActor != null) {
            touched = null;
            controlActor.moveByCursor();
            if (cursorDir < 0) {
                idle(controlActor);
            }
            if (touched != null) {
                // For an NPC or object, slot 4 of its spawn line is the script to start.
                startScript(spawns[touched.spawnId][4]);
            }
        }
        for (int i = 0; i < actorCount; i++) {
            // During a script enemies stand still; every other actor updates so scripted walks and
            // effects go on.
            if (actors[i] != null && !(scripted && spawns[i][0] == ENEMY)) {
                actors[i].update();
            }
        }
        updateCamera();
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        // The screen is 640 by 360.
        g.fillRect(0, 0, 640, 360);
        if (tiles != null) {
            paintField(g);
        }
        Engine.paint(g);
        if (pauseShown) {
            g.setColor(0);
            // The pause sign is centred on the screen: an 80 by 80 box around (320, 180).
            g.fillRect(280, 140, 80, 80);
            g.setColor(0xffffff);
            g.fillRect(298, 155, 14, 50);
            g.fillRect(328, 155, 14, 50);
        }
    }

    /** The map tiles around the camera, then the actors from back to front, with their effects. */
    private static void paintField(Graphics g) {
        // Tiles are 16 pixels; cameraY 40 starts at row 2, drawn 8 pixels above the top.
        for (int row = cameraY >> 4; row < mapHeight && row << 4 < cameraY + 360; row++) {
            for (int col = cameraX >> 4; col < mapWidth && col << 4 < cameraX + 640; col++) {
                switch (tiles[row * mapWidth + col]) {
                    case '#':
                        g.setColor(0x606060);
                        break;
                    case '~':
                        g.setColor(0x2050a0);
                        break;
                    case ':':
                        g.setColor(0xc8b070);
                        break;
                    default:
                        g.setColor(0x58a848);
                        break;
                }
                g.fillRect((col << 4) - cameraX, (row << 4) - cameraY, 16, 16);
            }
        }
        // Insertion sort by posY so lower actors cover higher ones; equal posY keeps spawn order.
        Actor[] order = new Actor[actorCount];
        int count = 0;
        for (int i = 0; i < actorCount; i++) {
            Actor a = actors[i];
            if (a != null) {
                int at = count++;
                for (; at > 0 && order[at - 1].posY > a.posY; at--) {
                    order[at] = order[at - 1];
                }
                order[at] = a;
            }
        }
        for (int i = 0; i < count; i++) {
            order[i].drawParts(g, cameraX, cameraY);
        }
        // Effects go after all actors so none is hidden behind a later body.
        for (int i = 0; i < count; i++) {
            order[i].drawEffect(g, cameraX, cameraY);
        }
    }

    public void pointerPressed(int x, int y) {
        if (pauseShown) {
            pauseShown = false;
            dismissed = true;
            return;
        }
        tapped = true;
        pressOnUi = Engine.pointerPressed(x, y);
        if (!pressOnUi) {
            touching = true;
            steer(x, y);
        }
    }

    public void pointerDragged(int x, int y) {
        // A drag steers only when its press started on the field and the UI does not take the
        // drag.
        if (!Engine.pointerDragged(x, y) && touching) {
            steer(x, y);
        }
    }

    public void pointerReleased(int x, int y) {
        touching = false;
        cursorDir = -1;
        if (dismissed) {
            // The tap that ends the pause goes no further.
            dismissed = false;
            return;
        }
        // Only a press the UI took ends as a tap: a walk's release must not hit a screen opened meanwhile.
        if (pressOnUi) {
            pressOnUi = false;
            Engine.pointerReleased(x, y);
        }
    }

    /** Points the hero toward a touch on the screen; within one step of it the hero stops. */
    private static void steer(int x, int y) {
        if (controlActor == null) {
            cursorDir = -1;
            return;
        }
        // The hero's position on screen, to compare with the touch.
        int heroX = controlActor.posX - cameraX;
        int heroY = controlActor.posY - cameraY;
        // The stop zone is 12 pixels when flags[14] is 1, else 6.
        int step = controlActor.flags[14] == 1 ? 12 : 6;
        cursorDir = Math.abs(x - heroX) < step && Math.abs(y - heroY) < step ? -1 : directionTo(heroX, heroY, x, y);
    }

    private static void updateCamera() {
        if (controlActor != null) {
            // Centres the hero, held inside the map; a map 50 tiles wide (800 px) caps cameraX at
            // 160. A map narrower than the screen keeps 0.
            cameraX = Math.max(0, Math.min(controlActor.posX - 320, mapWidth * 16 - 640));
            cameraY = Math.max(0, Math.min(controlActor.posY - 180, mapHeight * 16 - 360));
        }
    }

    /** A walking actor turns to the idle animation of its direction. */
    private static void idle(Actor a) {
        // Walking states 4 to 7 face the same way as idle states 0 to 3.
        if (a.animState >= 4 && a.animState <= 7) {
            a.setAnimState(a.animState - 4);
            a.lastAnimState = a.animState;
        }
    }

    // ---- data -------------------------------------------------------------------------------

    /** Reads a text resource, leaving out empty lines and comments ("# ..."). */
    static String[] readLines(String path) {
        InputStream in = GameScreen.class.getResourceAsStream(path);
        if (in == null) {
            throw new IllegalStateException(path + " not found");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            // read gives -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            ArrayList<String> lines = new ArrayList<String>();
            // Splitting on \r?\n reads files with either line end.
            for (String line : new String(bytes.toByteArray(), "UTF-8").split("\r?\n")) {
                // Only lines whose first two characters are "# " are dropped; they are trimmed
                // before being kept.
                if (line.trim().length() > 0 && !line.startsWith("# ")) {
                    lines.add(line.trim());
                }
            }
            return lines.toArray(new String[lines.size()]);
        } catch (IOException e) {
            throw new IllegalStateException(path, e);
        }
    }

    /** The numbers of a line, after its first word. */
    static int[] numbers(String line) {
        // The first word is skipped; a one-word line gives an empty array.
        String[] words = line.split(" +");
        int[] values = new int[words.length - 1];
        for (int i = 0; i < values.length; i++) {
            values[i] = Integer.parseInt(words[i + 1]);
        }
        return values;
    }

    /**
     * Loads a sheet (a resourcePaths index) once: its tables from the .txt file into Actor's
     * per-sheet arrays and its .png image. Lines: "r srcY srcX w h" a rectangle, "f" a frame of
     * parts (rect y x flip)..., "a" an animation of entries (frame time shiftX shiftY)...
     * Null for a sheet the game ships no data for.
     */
    static Image loadSheet(int index) {
        // Each sheet is read once; for a sheet without a .txt the resource is looked up again on
        // every call and null returned.
        if (sheetImages[index] == null && GameScreen.class.getResource(resourcePaths[index] + ".txt") != null) {
            // The per-sheet arrays are made for every sheet on the first load.
            if (Actor.frameRects == null) {
                int sheets = resourcePaths.length;
                Actor.frameRects = new short[sheets][];
                Actor.partSources = new short[sheets][];
                Actor.partOffsets = new short[sheets][];
                Actor.frameIndices = new byte[sheets][];
                Actor.animOffsets = new short[sheets][];
                Actor.frameTimes = new byte[sheets][];
                Actor.frameShifts = new byte[sheets][];
            }
            String[] lines = readLines(resourcePaths[index] + ".txt");
            // Two passes: the first counts, so the second fills arrays of exact size.
            int rects = 0, parts = 0, frames = 0, entries = 0, anims = 0;
            for (String line : lines) {
                int n = numbers(line).length;
                switch (line.charAt(0)) {
                    case 'r':
                        // Each rectangle line takes exactly four slots, whatever else follows on
                        // it.
                        rects += 4;
                        break;
                    case 'f':
                        parts += n;
                        frames++;
                        break;
                    // Any line that is not "r" or "f" counts as an animation.
                    default:
                        // Entries are groups of four numbers; trailing numbers short of a group
                        // are dropped, as in the fill loop below.
                        entries += n / 4;
                        anims++;
                        break;
                }
            }
            short[] rect = new short[rects];
            short[] part = new short[parts];
            // One more offset than frames: frame k's parts run from partAt[k] up to partAt[k + 1],
            // and the last is set after the loop.
            short[] partAt = new short[frames + 1];
            short[] animAt = new short[anims + 1];
            byte[] frameOf = new byte[entries];
            byte[] time = new byte[entries];
            // Two shift bytes per entry: x then y.
            byte[] shift = new byte[entries * 2];
            rects = parts = frames = entries = anims = 0;
            for (String line : lines) {
                int[] v = numbers(line);
                switch (line.charAt(0)) {
                    case 'r':
                        for (int i = 0; i < 4; i++) {
                            rect[rects++] = (short) v[i];
                        }
                        break;
                    case 'f':
                        partAt[frames++] = (short) parts;
                        for (int i = 0; i < v.length; i++) {
                            part[parts++] = (short) v[i];
                        }
                        break;
                    default:
                        animAt[anims++] = (short) entries;
                        for (int i = 0; i + 3 < v.length; i += 4, entries++) {
                            // The byte casts keep times, frames and shifts to -128..127; larger
                            // values wrap.
                            frameOf[entries] = (byte) v[i];
                            time[entries] = (byte) v[i + 1];
                            shift[entries * 2] = (byte) v[i + 2];
                            shift[entries * 2 + 1] = (byte) v[i + 3];
                        }
                        break;
                }
            }
            partAt[frames] = (short) parts;
            animAt[anims] = (short) entries;
            Actor.frameRects[index] = rect;
            Actor.partSources[index] = part;
            Actor.partOffsets[index] = partAt;
            Actor.animOffsets[index] = animAt;
            Actor.frameIndices[index] = frameOf;
            Actor.frameTimes[index] = time;
            Actor.frameShifts[index] = shift;
            try {
                sheetImages[index] = Image.createImage(resourcePaths[index] + ".png");
            } catch (IOException e) {
                throw new IllegalStateException(resourcePaths[index], e);
            }
        }
        return sheetImages[index];
    }

    /** Rows of numbers; a row's first number is its index when indexed, else rows go in order. */
    private static int[][] loadTable(String path, int rows, boolean indexed) {
        String[] lines = readLines(path);
        // At least rows entries, so effects.txt gives 74 rows even if it lists fewer.
        int[][] table = new int[Math.max(rows, lines.length)][];
        for (int i = 0; i < lines.length; i++) {
            int[] v = numbers("_ " + lines[i]);
            if (indexed) {
                // Indexed rows are six values, zero-padded; a row with more, or an index past the
                // table, throws.
                int[] row = new int[6];
                System.arraycopy(v, 1, row, 0, v.length - 1);
                table[v[0]] = row;
            } else {
                table[i] = v;
            }
        }
        // Rows no line filled get six zeros, so lookups never meet null.
        for (int i = 0; i < table.length; i++) {
            if (table[i] == null) {
                table[i] = new int[6];
            }
        }
        return table;
    }

    /** Loads tables, map, actors and scripts: when the game first runs, and for each new game. */
    static void loadWorld() {
        LinkedNode.initPool();
        ActionNode.initPool();
        if (script != null) {
            script.recycle();
            script = null;
        }
        // A new game starts with all story flags cleared and no encounter, pause or queued text
        // left over.
        storyFlags = new int[32];
        busy = fighting = fieldPaused = false;
        queuedCount = messagesShown = 0;
        SoundManager.stop(true);
        SoundManager.stop(false);
        itemStats = loadTable("/items.txt", 0, false);
        effectTable = loadTable("/effects.txt", 74, true);
        String[] lines = readLines("/world.txt");
        int[] size = numbers(lines[0]);
        mapWidth = size[0];
        mapHeight = size[1];
        tiles = new byte[mapWidth * mapHeight];
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                // Each map line must have at least mapWidth characters; the tile is the character
                // itself, as the paint and block tests expect.
                tiles[row * mapWidth + col] = (byte) lines[1 + row].charAt(col);
            }
        }
        ArrayList<int[]> spawnList = new ArrayList<int[]>();
        ArrayList<Actor> placed = new ArrayList<Actor>();
        // partySize is 0 on the first load, so this only releases a previous game's party.
        for (int i = 0; i < partySize; i++) {
            // The old party's item lists go back to the pool.
            party[i].release();
        }
        partySize = 0;
        Actor member = null;
        for (int i = 1 + mapHeight; i < lines.length; i++) {
            String line = lines[i];
            // A leading '-' lists the spawn but leaves it off the map (null) until a kind 14 step
            // places it.
            boolean hidden = line.charAt(0) == '-';
            String word = line.substring(hidden ? 1 : 0, line.indexOf(' '));
            int[] v = numbers(line);
            // These lines belong to the last visible hero or ally above them; one before any would
            // find member null.
            if (word.equals("stats")) {
                member.stats = v;
            } else if (word.equals("equipment")) {
                member.equipment = v;
            } else if (word.equals("skill")) {
                member.addSkill(v[0], v[1]);
            } else {
                int[] spawn = new int[v.length + 1];
                for (int type = 0; type < SPAWN_TYPES.length; type++) {
                    if (SPAWN_TYPES[type].equals(word)) {
                        spawn[0] = type;
                    }
                }
                System.arraycopy(v, 0, spawn, 1, v.length);
                spawnList.add(spawn);
                placed.add(null);
                // The arrays are rebuilt per spawn so makeActor can index the new one; its actor
                // is then put in placed too, or the next rebuild would drop it.
                spawns = spawnList.toArray(new int[spawnList.size()][]);
                actors = placed.toArray(new Actor[placed.size()]);
                actorCount = actors.length;
                if (!hidden) {
                    Actor a = makeActor(actorCount - 1);
                    placed.set(actorCount - 1, a);
                    // Visible heroes and allies join the party in file order; there are four
                    // slots.
                    if (spawn[0] <= ALLY) {
                        member = a;
                        // 74 entries, the row count effectTable is padded to.
                        member.timers = new int[74];
                        member.skills = listHead();
                        member.altSkills = listHead();
                        party[partySize++] = member;
                    }
                }
            }
        }
        // The first visible hero or ally is the one the player steers.
        controlActor = party[0];
        resetTrail();
        updateCamera();
        loadScripts();
    }

    /** The anchor of an item list: its key sorts before every item. */
    private static LinkedNode listHead() {
        LinkedNode head = LinkedNode.obtain();
        head.key = -1;
        return head;
    }

    /** Places the actor of a spawn line at its spawn point, in its first state. */
    static Actor makeActor(int id) {
        int[] spawn = spawns[id];
        Actor a = new Actor(id, spawn[1], -1, loadSheet(spawn[1]), true);
        a.setPosition(spawn[2], spawn[3]);
        a.homeX = a.posX;
        a.homeY = a.posY;
        a.setTarget(spawn[2], spawn[3]);
        a.setHitBox(16, 16);
        // animOffsets holds one more entry than the sheet has animations, so this starts state 2
        // when the sheet has at least three.
        a.setAnimState(Actor.animOffsets[spawn[1]].length > 3 ? 2 : 0);
        a.lastAnimState = a.animState;
        if (spawn[0] == NPC) {
            a.flags[0] = 5;
        } else if (spawn[0] == ENEMY) {
            a.flags[0] = 4;
            a.flags[6] = 1;
            a.flags[8] = (short) spawn[4];
            for (int i = 5; i + 1 < spawn.length; i += 2) {
                a.addEnemy(spawn[i], spawn[i + 1]);
            }
        }
        actors[id] = a;
        return a;
    }

    // ---- world rules ------------------------------------------------------------------------

    /** Edges touching is no overlap. */
    static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Boxes at x 0 and x 16, both 16 wide, do not overlap.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** lo..hi-1, or lo when the range is empty. */
    static int randomRange(int lo, int hi) {
        return hi <= lo ? lo : lo + random.nextInt(hi - lo);
    }

    static int distanceSquared(int x1, int y1, int x2, int y2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }

    /** a / b, but never 0 for a non-zero a: a short leg still moves one pixel a tick. */
    static int scaleBy(int a, int b) {
        // scaleBy(5, 8) is 1, scaleBy(-5, 8) is -1, scaleBy(0, 8) is 0.
        return a / b != 0 ? a / b : Integer.signum(a);
    }

    /** 0 up, 1 right, 2 down, 3 left along the longer axis (vertical on a tie), -1 for the same point. */
    static int directionTo(int x0, int y0, int x1, int y1) {
        int dx = x1 - x0;
        int dy = y1 - y0;
        if (dx == 0 && dy == 0) {
            return -1;
        }
        // dx 3, dy -3 is a tie and gives 0, up.
        return Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 1 : 3) : (dy > 0 ? 2 : 0);
    }

    static boolean isOutOfBounds(int x, int y) {
        return x < 0 || y < 0 || x >= mapWidth * 16 || y >= mapHeight * 16;
    }

    /** Whether the tile under a pixel blocks; outside the map everything does. */
    static boolean blocked(int x, int y) {
        if (isOutOfBounds(x, y)) {
            return true;
        }
        byte tile = tiles[(y >> 4) * mapWidth + (x >> 4)];
        return tile == '#' || tile == '~';
    }

    /**
     * The distance a box can move before it meets a blocking actor (NPCs and objects), or -1 when
     * none is in the way. The actor met becomes touched.
     */
    static int probeCollision(int x, int y, int w, int h, int dir, int dist) {
        int nearest = -1;
        for (int i = 0; i < actorCount; i++) {
            Actor a = actors[i];
            // Only NPCs and objects stop a move; the steered actor never blocks itself.
            if (a == null || a == controlActor || spawns[i][0] != NPC && spawns[i][0] != OBJECT) {
                continue;
            }
            int ax = a.posX + a.hitBox[0];
            int ay = a.posY + a.hitBox[1];
            // Space between the moving box's leading edge and the actor's facing edge; a negative
            // gap means the actor is behind or already overlapping, and is skipped below.
            int gap = dir == 0 ? y - (ay + a.hitBox[3]) : dir == 1 ? ax - (x + w)
                    : dir == 2 ? ay - (y + h) : x - (ax + a.hitBox[2]);
            // The box stretched by dist in dir: moving right from x 0, w 16, dist 4 reaches an
            // actor at x 18 with gap 2.
            boolean reached = rectsOverlap(dir == 3 ? x - dist : x, dir == 0 ? y - dist : y,
                    w + (dir == 1 || dir == 3 ? dist : 0), h + (dir == 0 || dir == 2 ? dist : 0),
                    ax, ay, a.hitBox[2], a.hitBox[3]);
            if (reached && gap >= 0 && (nearest < 0 || gap < nearest)) {
                nearest = gap;
                // Only the nearest actor met stays in touched; the caller clears it before the
                // move.
                touched = a;
            }
        }
        return nearest;
    }

    /**
     * The free distance, up to dist, from an edge point of a box in dir. The box counts its far
     * edge (x + w, y + h) as its own, so a box stopped by a wall on one side still slides along it.
     */
    static int freeDistance(int x, int y, int dir, int dist) {
        // Counts from 1, so a blocked first pixel gives 0.
        for (int d = 1; d <= dist; d++) {
            if (blocked(x + (dir == 1 ? d : dir == 3 ? -d : 0), y + (dir == 2 ? d : dir == 0 ? -d : 0))) {
                return d - 1;
            }
        }
        return dist;
    }

    /**
     * The direction to slide in after a blocked move: toward the free end of the leading edge, so
     * the box rounds a corner. The same direction when both ends are blocked or free.
     */
    static int slideDirection(int x, int y, int w, int h, int dir) {
        if (dir == 0 || dir == 2) {
            int ahead = dir == 0 ? y - 1 : y + h + 1;
            boolean low = blocked(x, ahead);
            boolean high = blocked(x + w, ahead);
            return low && !high ? 1 : high && !low ? 3 : dir;
        }
        int ahead = dir == 3 ? x - 1 : x + w + 1;
        boolean low = blocked(ahead, y);
        boolean high = blocked(ahead, y + h);
        return low && !high ? 2 : high && !low ? 0 : dir;
    }

    /** Followers walk the hero's trail, each GAP steps behind the one ahead. */
    static void moveFollowers() {
        // Each call drops the oldest entry; trail[k * GAP] is where the hero stood k * GAP moves
        // ago.
        System.arraycopy(trailX, 0, trailX, 1, TRAIL - 1);
        System.arraycopy(trailY, 0, trailY, 1, TRAIL - 1);
        trailX[0] = controlActor.posX;
        trailY[0] = controlActor.posY;
        for (int k = 1; k < partySize; k++) {
            Actor f = party[k];
            int x = trailX[k * GAP];
            int y = trailY[k * GAP];
            int dir = directionTo(f.posX, f.posY, x, y);
            // setAnimState is called only when the direction changes.
            if (dir >= 0 && f.animState != dir + 4) {
                f.setAnimState(dir + 4);
            }
            f.setPosition(x, y);
        }
    }

    /** Without input the followers hold their places and stand. */
    static void idleFollowers() {
        for (int k = 1; k < partySize; k++) {
            idle(party[k]);
        }
    }

    /** Lays the trail from the hero back through each follower's place. */
    static void resetTrail() {
        // With an empty party the trail is left as it was.
        for (int i = 0; i < TRAIL && partySize > 0; i++) {
            // Members past the last one sit on the last one. Hero at x 100, follower at x 60, GAP
            // 4: i 2 gives 100 + (-40) * 2 / 4 = 80; i 4 to 12 give 60.
            int k = Math.min(i / GAP, partySize - 1);
            int t = k == i / GAP ? i % GAP : GAP;
            Actor from = party[k];
            Actor to = party[Math.min(k + 1, partySize - 1)];
            trailX[i] = (short) (from.posX + (to.posX - from.posX) * t / GAP);
            trailY[i] = (short) (from.posY + (to.posY - from.posY) * t / GAP);
        }
    }

    /** Puts the hero at (x, y) with the followers gathered on it, the trail afresh (after a load). */
    static void placeParty(int x, int y) {
        for (int k = 0; k < partySize; k++) {
            party[k].setPosition(x, y);
        }
        resetTrail();
        updateCamera();
    }

    /** Operators: 0 set, 1 equal (1 or 0), 6 add (item counts, flag counters). */
    static int evaluateCompare(int old, int op, int value) {
        switch (op) {
            case 0:
                return value;
            case 1:
                return old == value ? 1 : 0;
            default:
                return old + value;
        }
    }

    // ---- event scripts ----------------------------------------------------------------------

    /**
     * scripts.txt: "t id text" a text, "s id" starts a script, each step "kind id frame param
     * params..." with one leading '>' per level for the children of the step above.
     */
    static void loadScripts() {
        ArrayList<String> textList = new ArrayList<String>();
        ArrayList<ArrayList<int[]>> scriptList = new ArrayList<ArrayList<int[]>>();
        ArrayList<int[]> steps = null;
        for (String line : readLines("/scripts.txt")) {
            // The space added lets an id end the line: "s 3" gives end 3, "t 12 Hello" gives id 12
            // and text "Hello".
            int end = (line + " ").indexOf(' ', 2);
            if (line.startsWith("t ")) {
                // Texts and scripts are placed by id; ids skipped in the file stay null.
                put(textList, Integer.parseInt(line.substring(2, end)), line.substring(end).trim());
            } else if (line.startsWith("s ")) {
                steps = new ArrayList<int[]>();
                put(scriptList, Integer.parseInt(line.substring(2, end)), steps);
            } else {
                int depth = 0;
                while (line.charAt(depth) == '>') {
                    depth++;
                }
                // The "_ " makes the kind count as a number rather than the skipped first word.
                int[] v = numbers("_ " + line.substring(depth).trim());
                // At least depth, kind, id, frame and param, so a short step reads 0 for what it
                // omits.
                int[] step = new int[Math.max(5, v.length + 1)];
                step[0] = depth;
                System.arraycopy(v, 0, step, 1, v.length);
                // A step line belongs to the script of the last "s" line above it.
                steps.add(step);
            }
        }
        texts = textList.toArray(new String[textList.size()]);
        scripts = new int[scriptList.size()][][];
        for (int i = 0; i < scripts.length; i++) {
            scripts[i] = scriptList.get(i).toArray(new int[0][]);
        }
    }

    private static <T> void put(ArrayList<T> list, int index, T value) {
        while (list.size() <= index) {
            list.add(null);
        }
        list.set(index, value);
    }

    /** Starts a script as the root task; the player's input is held until it ends. */
    static void startScript(int id) {
        if (script != null) {
            script.recycle();
        }
        script = ActionNode.obtain();
        // Kind 2 is the root that runs the script's top-level steps one by one; frame 0 is its
        // first step.
        script.reset(2, 0);
        script.setParams(id, 0, 0, 0, 0);
        touching = false;
        cursorDir = -1;
        // Input stops, so the party is set standing instead of frozen mid-walk.
        idle(controlActor);
        idleFollowers();
    }

    static boolean scriptRunning() {
        return script != null;
    }

    /** Builds the task of a step and its children; the children of a check (12) wait for it. */
    private static ActionNode buildStep(int[][] steps, int at, int arg) {
        int[] step = steps[at];
        ActionNode node = ActionNode.obtain();
        node.reset(step[1], arg);
        // From step[5] on, the values become the node's params.
        node.setParams(step[2], step[3], step[4], step.length > 5 ? step[5] : 0, step.length > 5 ? 1 : 0);
        for (int i = 6; i < step.length; i++) {
            node.addParam(step[i]);
        }
        // The scan stops at the first step no deeper than this one; deeper steps below a child are
        // built by its own call.
        for (int i = at + 1; i < steps.length && steps[i][0] > step[0]; i++) {
            if (steps[i][0] == step[0] + 1) {
                // Children of a check get arg 1.
                node.addChild(buildStep(steps, i, step[1] == 12 ? 1 : 0));
            }
        }
        return node;
    }

    /** Kind 2 keeps its next step's index in frame and runs one step at a time as its child. */
    private static void nextStep(ActionNode node) {
        int[][] steps = scripts[node.id];
        int at = node.frame;
        // Steps with depth above 0 were built as children of a top-level step, so only depth-0
        // steps run from here.
        while (at < steps.length && steps[at][0] > 0) {
            at++;
        }
        if (at < steps.length) {
            node.addChild(buildStep(steps, at, 0));
            node.frame = at + 1;
        } else {
            // State 3 marks a task done.
            node.state = 3;
        }
    }

    static void expandScriptTask(ActionNode node) {
        nextStep(node);
    }

    static void runScript(ActionNode node) {
        // The root waits for its one child, with everything below it, before taking the next step.
        if (node.childCount > 0) {
            if (!finished(node.children[0])) {
                return;
            }
            node.children[0].recycle();
            node.children[0] = null;
            node.childCount = 0;
        }
        nextStep(node);
    }

    /** A step is done when it and every task below it are (a check ends before its children). */
    static boolean finished(ActionNode node) {
        for (int i = 0; i < node.childCount; i++) {
            if (!finished(node.children[i])) {
                return false;
            }
        }
        return node.state == 3;
    }

    /** Kind 0 queues a text for the next message step. */
    static void queueSyncMessage(ActionNode node) {
        queuedTexts[queuedCount++] = node.id;
    }

    /** Kind 15 queues its own text (id >= 0) and shows the queue, a dialog per text. */
    static void queueOwnMessage(ActionNode node) {
        if (node.id >= 0) {
            queuedTexts[queuedCount++] = node.id;
        }
    }

    static void showQueuedMessages(ActionNode node) {
        if (!Engine.messageShowing()) {
            // phase counts the texts shown; each waits until the engine no longer shows a message,
            // and the queue empties only after the last.
            if (node.phase < queuedCount) {
                Engine.showMessage(texts[queuedTexts[node.phase++]]);
                messagesShown++;
            } else {
                queuedCount = 0;
                node.state = 3;
            }
        }
    }

    /** Kind 1 runs its children together; with an id it first makes actor id a copy of actor param. */
    static void copyCharacter(ActionNode node) {
        if (node.id >= 0) {
            Actor to = actors[node.id];
            Actor from = actors[node.param];
            to.copyStateFrom(from);
            if (from.timers != null) {
                node.allocData();
                // The copy gets its own array, node.data, rather than sharing from's timers.
                System.arraycopy(from.timers, 0, node.data, 0, node.data.length);
                to.timers = node.data;
            }
        }
    }

    /** Kind 3: actor id walks the path of (direction, distance) params. */
    static void runMoveTask(ActionNode node) {
        Actor a = actors[node.id];
        a.pathLength = 0;
        a.pathIndex = 0;
        a.pathDone = false;
        // Params go in (direction, distance) pairs; an odd last one is ignored.
        for (int i = 0; i + 1 < node.paramCount; i += 2) {
            a.addPathPoint((byte) node.params[i], (short) node.params[i + 1]);
        }
        // Behaviour 1 walks the path and sets pathDone at its end.
        a.flags[0] = 1;
    }

    static void finishIfDone(ActionNode node) {
        if (actors[node.id].pathDone) {
            node.state = 3;
        }
    }

    /** Kind 4 waits param ticks; with frame set, a tap ends it sooner. */
    static void runTimerTask(ActionNode node) {
        // Only a tap after the wait starts can end it.
        tapped = false;
    }

    /** Kinds 4 and 10 end after param ticks; the end of a pause lets the field move again. */
    static void checkPending(ActionNode node) {
        // With frame 0 only the timer ends it; kind 4 also clears fieldPaused here.
        if (node.timer >= node.param || node.frame != 0 && tapped) {
            fieldPaused = false;
            node.state = 3;
        }
    }

    /** Kind 10 stops every actor on the field for param ticks. */
    static void runPauseTask(ActionNode node) {
        fieldPaused = true;
    }

    /** Kind 5: actor id goes straight to (params[0], params[1]) in frame ticks (behaviour 2). */
    static void runWalkToTask(ActionNode node) {
        Actor a = actors[node.id];
        // Frame 0 counts as 1 tick. dx 30 over 8 ticks moves 3 a tick; dx 5 over 8 moves 1.
        int steps = Math.max(1, node.frame);
        int dx = node.params[0] - a.posX;
        int dy = node.params[1] - a.posY;
        a.setTarget(node.params[0], node.params[1]);
        a.velX = (short) scaleBy(dx, steps);
        a.velY = (short) scaleBy(dy, steps);
        a.accelX = 0;
        a.accelY = 0;
        a.aimAt(a.targetX, a.targetY, 4);
        a.flags[0] = 2;
    }

    static void processMove(ActionNode node) {
        Actor a = actors[node.id];
        // Done once the actor's behaviour is no longer 2.
        if (a.flags[0] != 2) {
            idle(a);
            node.state = 3;
        }
    }

    /** Kind 6 plays effect animation frame over actor id, once. */
    static void runEffectTask(ActionNode node) {
        Actor a = actors[node.id];
        a.effect = new Actor(-1, EFFECT_SHEET, node.frame, loadSheet(EFFECT_SHEET), false);
        // The effect sits 32 pixels above the actor's position.
        a.effect.setPosition(a.posX, a.posY - 32);
        // flags[10] holds Short.MAX_VALUE while the effect plays and 0 after.
        a.flags[10] = Short.MAX_VALUE;
    }

    static void finishIfEffectDone(ActionNode node) {
        Actor a = actors[node.id];
        if (a.effect.finished) {
            a.flags[10] = 0;
            node.state = 3;
        }
    }

    /** Kind 7 waits param ticks. */
    static void runWaitTask(ActionNode node) {
    }

    static void finishTask(ActionNode node) {
        if (node.timer >= node.param) {
            node.state = 3;
        }
    }

    /** Kind 8, id 0: the party gets param of item frame; id 1: flag frame = op params[0] of param. */
    static void applyEvent(ActionNode node) {
        if (node.id == 0) {
            Engine.giveItem(node.frame, node.param);
        } else {
            // The op defaults to 0, set: op 6 with param 1 adds one to the flag.
            storyFlags[node.frame] = evaluateCompare(storyFlags[node.frame], node.paramCount > 0 ? node.params[0] : 0, node.param);
        }
    }

    /**
     * Kind 9 opens screen kind id at its usual place, then sends its (command, argument) params
     * to the node holding input, one a tick, each after the screen's scripted wait (command 3,
     * cancel, closes it sooner). The screen closes at the end unless frame is set.
     */
    static void runScreenTask(ActionNode node) {
        scriptScreen = Engine.openScreen(node.id);
        node.phase = 0;
    }

    static void runSelectTask(ActionNode node) {
        if (UiNode.waitTicks > 0) {
            return;
        }
        // One (command, argument) pair per tick; an odd last param is ignored.
        if (node.phase + 1 < node.paramCount) {
            UiNode input = scriptScreen;
            // The command goes to the deepest active node, the one holding input.
            while (input.activeChildIndex >= 0) {
                input = input.children[input.activeChildIndex];
            }
            UiNode.pendingCommand = node.params[node.phase++];
            UiNode.pendingArgument = node.params[node.phase++];
            input.applyCommand();
            // Cleared right away so the pointer's own input is not taken for a scripted one.
            UiNode.pendingCommand = -1;
            UiNode.pendingArgument = -1;
        } else {
            // The pointer takes over again; a cancel or skip sent is dropped at the next update.
            UiNode.inputMode = 0;
            UiNode.resetPending = true;
            if (node.frame == 0) {
                Engine.close(scriptScreen);
            }
            scriptScreen = null;
            node.state = 3;
        }
    }

    /** Kind 11 plays sound id for frame ticks. */
    static void runSoundTask(ActionNode node) {
        SoundManager.play(node.id, false);
    }

    static void stopSoundIfDone(ActionNode node) {
        if (node.timer >= node.frame) {
            SoundManager.stop(false);
            node.state = 3;
        }
    }

    /** Kind 12 checks flag frame with op params[0] against param, and starts its children if it holds. */
    static void initState() {
        checkPassed = false;
    }

    static void runCheckTask(ActionNode node) {
        // The op defaults to 1, equal: flag 3 at 2 with param 2 passes. With op 0 it passes
        // whenever param is not 0.
        checkPassed = evaluateCompare(storyFlags[node.frame], node.paramCount > 0 ? node.params[0] : 1, node.param) != 0;
        for (int i = 0; i < node.childCount; i++) {
            if (checkPassed) {
                // Kept children restart their timers, so their waits count from the check, not
                // from when they were built.
                node.children[i].resetTimer();
            } else {
                node.children[i].recycle();
                node.children[i] = null;
            }
        }
        if (!checkPassed) {
            // After a failed check it has no children, so finished sees it done at once.
            node.childCount = 0;
        }
        // The check itself ends in the tick it runs.
        node.state = 3;
    }

    /** Kind 13 offers the texts of its params as a menu; the choice goes into flag id. */
    static void buildMenuEntries(ActionNode node) {
        String[] entries = new String[node.paramCount];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = texts[node.params[i]];
        }
        Engine.offerChoice(entries);
    }

    static void finishIfChosen(ActionNode node) {
        int choice = Engine.choiceResult();
        // A negative result means no choice yet.
        if (choice >= 0) {
            storyFlags[node.id] = choice;
            node.state = 3;
        }
    }

    /** Kind 14 puts the spawns of its params (back) on the map playing animation frame once. */
    static void resetSpriteStates(ActionNode node) {
        for (int i = 0; i < node.paramCount; i++) {
            // makeActor puts a new actor at the spawn point, replacing any in that slot.
            Actor a = makeActor(node.params[i]);
            // Plays the animation once; allSpritesReady turns looping back on.
            a.loops = false;
            a.setAnimState(node.frame);
        }
    }

    static void allSpritesReady(ActionNode node) {
        for (int i = 0; i < node.paramCount; i++) {
            if (!actors[node.params[i]].finished) {
                return;
            }
        }
        for (int i = 0; i < node.paramCount; i++) {
            Actor a = actors[node.params[i]];
            a.loops = true;
            // Setting the same state again after loops is set brings back the looping animation.
            a.setAnimState(a.animState);
        }
        node.state = 3;
    }

    /** Kind 16 plays music id; it is ready after frame ticks. */
    static void playSceneMusic(ActionNode node) {
        SoundManager.play(node.id, true);
    }

    static void finishIfReady(ActionNode node) {
        if (node.timer >= node.frame) {
            node.state = 3;
        }
    }
}
