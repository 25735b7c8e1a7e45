import com.a.a.bi.Graphics;
import com.a.a.bi.Image;

/**
 * The battle: its state, turns and the update and draw handlers of the battle's UiNode kinds
 * (34, 40, 41, 42, 43). Engine extends it, so callers reach these members as Engine's.
 * Fighters 0..3 stand for the party (they share the members' stats through copyStateFrom), and
 * fighters 4..7 are the enemies. A round lets every living member pick a command on the pad
 * (kind 34), then every enemy acts; the round's results show on kind 41.
 */
abstract class Battle implements LayoutConstants {
    /** Phases: the command pad, a skill or item list, a target pick, an action playing, results. */
    static final int PICK = 0, LIST = 1, TARGET = 2, ACT = 3, RESULTS = 4;
    /** Commands on the pad, in zone order. */
    static final int ATTACK = 0, SKILL = 1, ITEM = 2, GUARD = 3, FLEE = 4;
    /** Verbs of a result entry. */
    static final int HIT = 0, HEAL = 1, STATUS = 2, DEFEND = 3, FAIL = 4, DOWN = 5;
    /** Battle outcomes: still fighting, victory, defeat, escaped. */
    static final int FIGHTING = 0, WON = 1, LOST = 2, ESCAPED = 3;
    /** Effect row applied by the guard command, and how many rounds it lasts. */
    static final int GUARD_EFFECT = 41, GUARD_ROUNDS = 1;

    /** Enemy types from battle.txt: sheet, hp, attack, defense, gold, drop item, drop %, effect row, effect %, effect rounds. */
    static int[][] enemyTypes;
    static String[] enemyNames;
    /** Enemy groups by id (GameScreen.encounterGroup): the types in each group. */
    static int[][] enemyGroups;
    /** Labels and messages: pad labels 0..4, then the words the screens show from these offsets. */
    static final int W_OUTCOME = 5, W_GOLD = 9, W_VERB = 10, W_ACTION = 16, W_PROMPT = 21, W_SUFFERS = 23, W_EFFECT = 24;
    static String[] words;

    static boolean battling;
    static Actor[] fighters = new Actor[8];
    /** The party actor each ally fighter stands for. */
    static Actor[] members = new Actor[4];
    static int[] enemyTypeOf = new int[4];
    static int allyCount;
    static int foeCount;
    static int phase;
    static int outcome;
    static int current;
    static int command;
    /** Skill or item key chosen on the command grid, -1 for none. */
    static int chosenKey;
    static int target;
    static int actTicks;
    static int actStage;
    static int goldWon;
    static int[] dropsWon = new int[4];
    static int dropCount;
    /** Results of the current round, three values per entry: actor | verb << 4, target, amount. */
    static int[] log = new int[96];
    /**
     * Counts ints, not entries, so it is always a multiple of three.
     */
    static int logCount;
    static UiNode screen;
    /** The battle screen to open at the next safe point (battleTick), -1 for none. */
    static int nextScreen = -1;
    /** Set by the closing tap on the stats row; the battle ends on the next tick. */
    static boolean leaving;
    /** The field enemy whose touch started the battle, or null. */
    static Actor encounterActor;

    static boolean inBattle() {
        return battling;
    }

    /** Starts the battle against enemy group groupId with the current party. */
    static void startBattle(int groupId) {
        loadData();
        battling = true;
        leaving = false;
        encounterActor = null;
        for (int i = 0; i < GameScreen.actorCount; i++) {
            Actor a = GameScreen.actors[i];
            // The enemy that just touched the hero: chasing is off and its cool-down, set in this
            // tick, counted down at most once by Actor.update.
            if (a != null && a.flags[0] == 4 && a.flags[1] == 0 && a.flags[8] > 0 && a.flags[9] >= a.flags[8] - 1) {
                encounterActor = a;
            }
        }
        // The party as it stands now (GameScreen.party through Engine's party view).
        Engine.updateSpritesCache();
        allyCount = 0;
        for (int i = 0; i < Engine.availableCount && allyCount < 4; i++) {
            Actor member = Engine.unitSprites[Engine.availableIndices[i]];
            if (member == null) {
                continue;
            }
            Actor f = new Actor(member.spawnId, member.sheetId, -1);
            if (member.image != null) {
                f.setImage(member.image);
            }
            // The fighter shares the member's stats, so damage and healing stay after the battle.
            f.copyStateFrom(member);
            // Plain reference assignments: the battle's effects and cool-downs act on the member's
            // own arrays, which is why endBattle clears rows 41..55 and resets cool-downs on the
            // fighter.
            f.timers = member.timers;
            f.skills = member.skills;
            f.altSkills = member.altSkills;
            f.flags[0] = 0;
            // Allies stand in a zigzag on the right (x 440 or 480, y 130..280); enemies mirror
            // them at 200 or 160.
            placeFighter(f, 440 + (allyCount & 1) * 40, 130 + allyCount * 50, 3);
            if (f.skills != null) {
                f.resetCooldowns();
            }
            f.recalcStats();
            members[allyCount] = member;
            fighters[allyCount++] = f;
        }
        // Out-of-range group ids fall back to the first or last group.
        int[] group = enemyGroups[Math.max(0, Math.min(groupId, enemyGroups.length - 1))];
        // A group lists at most four types that fight; further types are not placed.
        foeCount = Math.min(group.length, 4);
        for (int i = 0; i < foeCount; i++) {
            int[] type = enemyTypes[group[i]];
            Actor f = new Actor(i, type[0], -1);
            Image sheet = GameScreen.loadSheet(type[0]);
            if (sheet != null) {
                f.setImage(sheet);
            }
            f.stats = new int[24];
            f.timers = new int[74];
            // Slot 3 is HP and slot 6 max HP; enemies start at full health.
            f.stats[3] = f.stats[6] = type[1];
            f.stats[4] = type[2];
            f.stats[5] = type[3];
            // Non-zero slot 7 lets endRound regenerate the fighter.
            f.stats[7] = 1;
            placeFighter(f, 200 - (i & 1) * 40, 130 + i * 50, 1);
            f.recalcStats();
            enemyTypeOf[i] = group[i];
            fighters[4 + i] = f;
        }
        // Unused slots hold null so alive() skips them.
        for (int i = foeCount; i < 4; i++) {
            fighters[4 + i] = null;
        }
        for (int i = allyCount; i < 4; i++) {
            fighters[i] = null;
        }
        outcome = FIGHTING;
        goldWon = 0;
        dropCount = 0;
        startRound();
    }

    private static void placeFighter(Actor f, int x, int y, int facing) {
        f.setPosition(x, y);
        f.homeX = (short) x;
        f.homeY = (short) y;
        f.setHitBox(40, 48);
        // Only sheets with offsets for this animation and the next get it; the others keep their
        // state.
        if (hasAnim(f, facing)) {
            f.setAnimState(facing);
        }
    }

    private static boolean hasAnim(Actor f, int anim) {
        return f.sheetId >= 0 && Actor.animOffsets != null && f.sheetId < Actor.animOffsets.length
                && Actor.animOffsets[f.sheetId] != null && anim + 1 < Actor.animOffsets[f.sheetId].length;
    }

    static boolean alive(int i) {
        return fighters[i] != null && fighters[i].stats[3] > 0;
    }

    private static void startRound() {
        logCount = 0;
        // -1 so the first increment in nextTurn starts at fighter 0.
        current = -1;
        nextTurn();
    }

    /** Hands the turn to the next living fighter: allies first, then enemies; then the round ends. */
    private static void nextTurn() {
        // Skips empty and downed slots; passing 7 ends the round.
        do {
            current++;
        } while (current < 8 && !alive(current));
        chosenKey = -1;
        if (current < 4) {
            phase = PICK;
            nextScreen = 34;
        } else if (current < 8) {
            int type = enemyTypeOf[current - 4];
            target = pickLivingAlly();
            // An enemy with an effect casts it now and then, and strikes otherwise.
            command = enemyTypes[type][7] > 0 && GameScreen.randomRange(0, 100) < enemyTypes[type][8] ? SKILL : ATTACK;
            beginAction();
        } else {
            endRound();
        }
    }

    private static int pickLivingAlly() {
        int living = 0;
        for (int i = 0; i < 4; i++) {
            if (alive(i)) {
                living++;
            }
        }
        // Clamped so pick stays in 0..living-1 whatever randomRange's upper bound is. With no
        // living ally it becomes -1, no slot matches and 0 is returned.
        int pick = Math.min(Math.max(GameScreen.randomRange(0, living), 0), living - 1);
        for (int i = 0; i < 4; i++) {
            // Counts down over living allies only, so the pick-th living ally is chosen and downed
            // slots are skipped.
            if (alive(i) && pick-- == 0) {
                return i;
            }
        }
        return 0;
    }

    /** Pad input: a tapped button picks the command; in the target phase a tapped fighter is the target. */
    static void chooseCommand(int index) {
        command = index;
        chosenKey = -1;
        if (index == ATTACK) {
            phase = TARGET;
        } else if (index == SKILL || index == ITEM) {
            phase = LIST;
            nextScreen = 40;
        } else {
            // Guard and flee act on the actor itself at once.
            target = current;
            beginAction();
        }
    }

    /** The fighter under the point (x, y) by its hit box, or -1. */
    static int fighterAt(int x, int y) {
        for (int i = 0; i < 8; i++) {
            Actor f = fighters[i];
            // A one-pixel box at the point; when boxes overlap, the lowest index wins.
            if (alive(i) && GameScreen.rectsOverlap(x, y, 1, 1, f.posX + f.hitBox[0], f.posY + f.hitBox[1], f.hitBox[2], f.hitBox[3])) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the chosen command aims at the party: healing items and skills. */
    private static boolean aimsAtParty() {
        if (command == ATTACK || chosenKey < 0) {
            return false;
        }
        int[] row = GameScreen.itemStats[chosenKey];
        // Reads as heal > 0 || (power == 0 && effect >= 40): healing, and pure effects with no
        // strike, go to the party.
        return row[ITEM_HEAL] > 0 || row[ITEM_POWER] == 0 && row[ITEM_EFFECT] >= 40;
    }

    static void pickTarget(int index) {
        // Attacks may only aim at enemies (4..7) and party-aimed items and skills only at allies
        // (0..3); a miss (-1) or the wrong side is ignored and the pad keeps waiting.
        if (index < 0 || (index < 4) != aimsAtParty()) {
            return;
        }
        target = index;
        beginAction();
    }

    private static void beginAction() {
        phase = ACT;
        actTicks = 0;
        actStage = 0;
        Actor actor = fighters[current];
        Actor aim = fighters[target];
        // Only actions across sides lunge; guard, flee and party heals resolve in place (stage 1)
        // with no movement.
        if ((current < 4) != (target < 4)) {
            // Strikes lunge: the actor runs at the target until their boxes meet.
            if (hasAnim(actor, 7)) {
                actor.aimAt(aim.posX, aim.posY, 4);
            }
            actor.setTarget(aim.posX, aim.posY);
            actor.velX = (short) GameScreen.scaleBy(aim.posX - actor.posX, 6);
            actor.velY = (short) GameScreen.scaleBy(aim.posY - actor.posY, 6);
            actor.flags[0] = 2;
        } else {
            actStage = 1;
        }
        nextScreen = 42;
    }

    /** One tick of the battle, from Engine.tick(). */
    static void battleTick() {
        // Checked first: the stats row has already closed its panel, so nothing else may run this
        // tick.
        if (leaving) {
            endBattle();
            return;
        }
        // Opens any screen asked for by input since the last tick before fighters move.
        openNextScreen();
        for (int i = 0; i < 8; i++) {
            if (alive(i)) {
                fighters[i].update();
            }
        }
        if (phase == ACT) {
            playAction();
            // A second call so a screen asked for by finishAction (pad, results) opens in this
            // same tick.
            openNextScreen();
        }
    }

    /** Moves the acting fighter: to the target, the action lands on contact, then back home. */
    private static void playAction() {
        actTicks++;
        Actor actor = fighters[current];
        Actor aim = fighters[target];
        if (actStage == 0) {
            boolean met = actor.collidesWith(aim.posX + aim.hitBox[0], aim.posY + aim.hitBox[1], aim.hitBox[2], aim.hitBox[3]);
            // The action lands on contact, when the actor has stopped moving, or after 20 ticks,
            // so a lunge that never reaches its target cannot stall the battle.
            if (met || actor.flags[0] != 2 || actTicks > 20) {
                resolve();
                actor.setTarget(actor.homeX, actor.homeY);
                actor.velX = (short) GameScreen.scaleBy(actor.homeX - actor.posX, 4);
                actor.velY = (short) GameScreen.scaleBy(actor.homeY - actor.posY, 4);
                actor.flags[0] = 2;
                actStage = 2;
            }
        } else if (actStage == 1) {
            resolve();
            actStage = 2;
        } else if (actTicks > 12 && actor.flags[0] != 2) {
            actor.setPosition(actor.homeX, actor.homeY);
            if (hasAnim(actor, current < 4 ? 3 : 1)) {
                actor.setAnimState(current < 4 ? 3 : 1);
            }
            finishAction();
        }
    }

    /** Applies the current action to its target and records what it did. */
    private static void resolve() {
        Actor actor = fighters[current];
        Actor aim = fighters[target];
        switch (command) {
            case ATTACK:
                // Damage is attack less half the defense, at least 1: attack 12, defense 9 gives
                // 12 - 4 = 8; attack 3, defense 10 gives 1.
                hurt(current, target, Math.max(1, attackOf(actor) - (defenseOf(aim) >> 1)));
                break;
            case SKILL:
                if (current >= 4) {
                    int[] type = enemyTypes[enemyTypeOf[current - 4]];
                    // An enemy skill always strikes; its effect row lands only if the target
                    // survives the hit.
                    hurt(current, target, Math.max(1, attackOf(actor) - (defenseOf(aim) >> 1)));
                    if (alive(target)) {
                        afflict(current, target, type[7], type[9]);
                    }
                } else {
                    LinkedNode skill = skillList(actor).findByKey(chosenKey);
                    if (skill != null) {
                        // It rests that many whole rounds: the round's end takes the first tick off.
                        skill.tag = (short) (GameScreen.itemStats[chosenKey][ITEM_COOLDOWN] + 1);
                    }
                    applyItem(current, target, chosenKey);
                }
                break;
            case ITEM:
                // A striking item is used up through takeItem first; without one in stock nothing
                // happens and the turn still passes.
                if (GameScreen.itemStats[chosenKey][ITEM_POWER] > 0) {
                    if (Engine.takeItem(chosenKey)) {
                        applyItem(current, target, chosenKey);
                    }
                } else {
                    // The same use as in the field menu: it heals, starts the effect and takes the item.
                    int before = aim.stats[3];
                    int effect = GameScreen.itemStats[chosenKey][ITEM_EFFECT];
                    // Rows outside 40..73 are not read, since timers has 74 slots; the before
                    // value lets the log say whether useItem started the effect.
                    int turns = effect >= 40 && effect < 74 ? aim.timers[effect] : 0;
                    // Only party-aimed items get here (power 0, so aimsAtParty held in
                    // pickTarget), so target is 0..3 and members[target] is set.
                    Engine.useItem(chosenKey, members[target]);
                    if (aim.stats[3] > before) {
                        record(current, HEAL, target, aim.stats[3] - before);
                    }
                    if (effect >= 40 && effect < 74 && aim.timers[effect] > turns) {
                        record(current, STATUS, target, effect);
                    }
                }
                break;
            case GUARD:
                afflict(current, current, GUARD_EFFECT, GUARD_ROUNDS);
                record(current, DEFEND, current, 0);
                break;
            case FLEE:
                // An even chance to escape; the outcome is acted on in finishAction.
                if (GameScreen.randomRange(0, 100) < 50) {
                    outcome = ESCAPED;
                } else {
                    record(current, FAIL, current, 0);
                }
                break;
        }
    }

    /** Item and skill columns of GameScreen.itemStats used in battle. */
    static final int ITEM_HEAL = 0, ITEM_POWER = 1, ITEM_EFFECT = 2, ITEM_TURNS = 3, ITEM_COOLDOWN = 4;

    /** An item or skill: healing, a strike with its power added to the attack, and its effect row. */
    private static void applyItem(int from, int to, int key) {
        int[] row = GameScreen.itemStats[key];
        Actor aim = fighters[to];
        if (row[ITEM_HEAL] > 0) {
            int before = aim.stats[3];
            // Healing stops at max HP (stats[6]) and the log shows the real gain: HP 50 of 60
            // healed by 30 logs 10.
            aim.stats[3] = Math.min(aim.stats[6], aim.stats[3] + row[ITEM_HEAL]);
            record(from, HEAL, to, aim.stats[3] - before);
        }
        if (row[ITEM_POWER] > 0) {
            // The skill's power joins the attack before half the defense comes off: attack 10,
            // power 6, defense 8 gives 12.
            hurt(from, to, Math.max(1, attackOf(fighters[from]) + row[ITEM_POWER] - (defenseOf(aim) >> 1)));
        }
        if (row[ITEM_EFFECT] >= 40 && alive(to)) {
            afflict(from, to, row[ITEM_EFFECT], row[ITEM_TURNS]);
        }
    }

    /** Attack with its flat and percentage modifiers (status slots 1 and 2). */
    static int attackOf(Actor a) {
        return Math.max(0, a.stats[4] + a.timers[1] + a.timers[2]);
    }

    /** Defense with its flat and percentage modifiers (status slots 3 and 4). */
    static int defenseOf(Actor a) {
        return Math.max(0, a.stats[5] + a.timers[3] + a.timers[4]);
    }

    private static void hurt(int from, int to, int amount) {
        Actor aim = fighters[to];
        aim.stats[3] = Math.max(0, aim.stats[3] - amount);
        record(from, HIT, to, amount);
        if (aim.stats[3] == 0) {
            record(to, DOWN, to, 0);
            if (to >= 4) {
                int[] type = enemyTypes[enemyTypeOf[to - 4]];
                // Gold and drops gather per kill but are paid only on a victory in showResults;
                // escape or defeat forfeits them.
                goldWon += type[4];
                // A drop item below 0 means none; at most four drops are kept per battle.
                if (type[5] >= 0 && dropCount < dropsWon.length && GameScreen.randomRange(0, 100) < type[6]) {
                    dropsWon[dropCount++] = type[5];
                }
            }
        }
    }

    /** Starts status effect row (40..73) on a fighter for some rounds; recalcStats applies it. */
    static void afflict(int from, int to, int effect, int rounds) {
        if (effect < 40 || effect > 73) {
            return;
        }
        Actor aim = fighters[to];
        // Max, so a shorter new effect never cuts a longer one already running.
        aim.timers[effect] = Math.max(aim.timers[effect], rounds);
        aim.recalcStats();
        // Self-guard is left out here because the guard command records DEFEND for it.
        if (from != to || effect != GUARD_EFFECT) {
            record(from, STATUS, to, effect);
        }
    }

    private static void record(int actor, int verb, int to, int amount) {
        // The log holds 32 entries (96 / 3); once full, the oldest entry is dropped so the newest
        // always fit.
        if (logCount + 3 > log.length) {
            System.arraycopy(log, 3, log, 0, log.length - 3);
            logCount -= 3;
        }
        // Packs actor (0..7, four bits) and verb into one int; describe and drawResultLog undo it
        // with & 15 and >> 4.
        log[logCount++] = actor | verb << 4;
        log[logCount++] = to;
        log[logCount++] = amount;
    }

    private static void finishAction() {
        if (outcome == FIGHTING) {
            outcome = checkOutcome();
        }
        if (outcome == FIGHTING) {
            nextTurn();
        } else {
            showResults();
        }
    }

    private static int checkOutcome() {
        boolean allies = false;
        boolean foes = false;
        for (int i = 0; i < 8; i++) {
            if (alive(i)) {
                if (i < 4) {
                    allies = true;
                } else {
                    foes = true;
                }
            }
        }
        // Victory is tested first, so if round-end poison downs both sides at once the battle
        // counts as won.
        return !foes ? WON : !allies ? LOST : FIGHTING;
    }

    /**
     * End of a round: poison hurts and blocks regeneration, the others regenerate, effects and
     * cool-downs count down one round.
     */
    private static void endRound() {
        for (int i = 0; i < 8; i++) {
            if (!alive(i)) {
                continue;
            }
            Actor f = fighters[i];
            // Poison (row 24) hurts the fighter itself, which describe shows in the "suffers"
            // form.
            if (f.timers[24] > 0) {
                hurt(i, i, f.timers[24]);
            }
            if (f.stats[7] != 0) {
                f.regenerate();
            }
            f.decayTimers();
            if (i < 4 && f.skills != null) {
                f.tickCooldowns();
            }
        }
        // Results always show; while still fighting, a tap on the panel starts the next round.
        outcome = checkOutcome();
        showResults();
    }

    private static void showResults() {
        phase = RESULTS;
        nextScreen = 41;
        if (outcome == WON) {
            Engine.gold += goldWon;
            for (int i = 0; i < dropCount; i++) {
                Engine.giveItem(dropsWon[i], 1);
            }
        }
    }

    /** Opens the screen asked for, in place of the one shown. */
    private static void openNextScreen() {
        if (nextScreen < 0) {
            return;
        }
        int kind = nextScreen;
        nextScreen = -1;
        closeScreen();
        screen = Engine.open(kind, 0, 0, 0, 0);
        // Values here are outcome, gold, then one key per drop, as drawStatsRow reads them; 2 plus
        // at most 4 drops fit the 8 reserved.
        if (kind == 41 && outcome != FIGHTING) {
            // The stats row under the panel shows the outcome and takes the closing tap.
            UiNode row = screen.children[0];
            row.reserveValues(8);
            row.valueCount = 0;
            row.addValue(outcome);
            row.addValue(goldWon);
            for (int i = 0; i < dropCount; i++) {
                row.addValue(dropsWon[i]);
            }
            row.resetWith(-1);
        }
    }

    /** Ends the battle and returns to the field; the enemy that started it cools down. */
    static void endBattle() {
        battling = false;
        closeScreen();
        for (int i = 0; i < 4; i++) {
            Actor f = fighters[i];
            if (f != null) {
                // Battle effects (the decaying rows 41..55) end with the battle.
                for (int t = 41; t < 56; t++) {
                    f.timers[t] = 0;
                }
                f.recalcStats();
                if (f.skills != null) {
                    f.resetCooldowns();
                }
            }
            fighters[i] = null;
            fighters[i + 4] = null;
        }
        if (encounterActor != null) {
            // The cool-down counts from the return to the field (Actor.update with actionReady).
            encounterActor.flags[9] = encounterActor.flags[8];
            encounterActor = null;
        }
        GameScreen.busy = false;
        // An escape returns to the field with neither game over nor loot.
        if (outcome == LOST) {
            Engine.gameOver();
        } else if (outcome == WON) {
            Engine.showLoot();
        }
    }

    private static void closeScreen() {
        if (screen != null) {
            Engine.close(screen);
            screen = null;
        }
    }

    /** The skill list the fighter uses now: altSkills while status slot 23 is set (getLastIndex). */
    static LinkedNode skillList(Actor f) {
        return f.timers[23] > 0 ? f.altSkills : f.skills;
    }

    // Kind 40: the command grid of skills or items.

    /** Leading values: the command and the acting fighter; then key, count, cool-down per entry. */
    static void writeGridEntries(UiNode node) {
        node.valueCount = 0;
        node.addValue(command);
        node.addValue(current);
        Actor actor = current >= 0 && current < 4 ? fighters[current] : null;
        if (command == SKILL && actor != null && skillList(actor) != null) {
            int last = actor.getLastIndex();
            LinkedNode entry = skillList(actor).next;
            for (int i = 0; i <= last && entry != null; i++, entry = entry.next) {
                node.addValue(entry.key);
                node.addValue(entry.value);
                node.addValue(entry.tag);
            }
        } else if (command == ITEM && Engine.itemSlots[0] != null) {
            for (LinkedNode entry = Engine.itemSlots[0].next; entry != null; entry = entry.next) {
                if (usableInBattle(entry.key)) {
                    node.addValue(entry.key);
                    node.addValue(entry.value);
                    // Items never cool down, so none is greyed.
                    node.addValue(0);
                }
            }
        }
    }

    static boolean usableInBattle(int key) {
        int[] row = GameScreen.itemStats[key];
        return row[ITEM_HEAL] > 0 || row[ITEM_POWER] > 0 || row[ITEM_EFFECT] >= 40;
    }

    static final int ROW_H = 40;

    /** A tapped row picks its entry (unless cooling down); the close zone goes back to the pad. */
    static void updateBattleMenu(UiNode node) {
        if (node.outcome == -1) {
            // The close zone: Engine closes the grid, and the pad comes back.
            screen = null;
            phase = PICK;
            nextScreen = 34;
            return;
        }
        int x = UiNode.pointerX;
        int y = UiNode.pointerY;
        int top = node.bounds[1] + 30;
        if (x < node.bounds[0] || x >= node.bounds[0] + node.bounds[2] || y < top) {
            return;
        }
        // The tap is taken so the same pointer is not handled again on the next tick.
        UiNode.setPointer(-1, -1);
        if (x >= node.bounds[0] + node.bounds[2] - 30) {
            // The right strip scrolls: its upper half up, its lower half down.
            int step = y < top + (ROW_H * 3 >> 1) ? -1 : 1;
            // When there are fewer entries than visible rows the upper bound goes negative and the
            // outer max keeps 0.
            node.scrollOffset = Math.max(0, Math.min(node.scrollOffset + step, node.itemCount - node.visibleRows));
            return;
        }
        // Values hold command and fighter first, then three per entry, hence 2 + index * 3 here
        // and below. A tap 95 px below top picks row 2.
        int index = node.scrollOffset + (y - top) / ROW_H;
        if (y - top >= ROW_H * node.visibleRows || index >= node.itemCount) {
            return;
        }
        Engine.slotSelection[node.slot] = index;
        // A cooling skill is still selected and shown, but not chosen.
        if (node.values[2 + index * 3 + 2] > 0) {
            return;
        }
        chosenKey = node.values[2 + index * 3];
        phase = TARGET;
        // Back on the pad in the target phase; handleInput then takes the tapped fighter.
        nextScreen = 34;
    }

    static void drawPanel(Graphics g, UiNode node) {
        int x = node.bounds[0] + 14;
        int y = node.bounds[1] + 10;
        g.setFont(font);
        g.setColor(0xffffff);
        g.drawString(word(node.values[0]), x, y, Graphics.TOP | Graphics.LEFT);
        g.drawString("\u25b2", node.bounds[0] + node.bounds[2] - 24, y + 24, Graphics.TOP | Graphics.LEFT);
        g.drawString("\u25bc", node.bounds[0] + node.bounds[2] - 24, y + 24 + ROW_H * 2, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < node.visibleRows && node.scrollOffset + i < node.itemCount; i++) {
            int e = 2 + (node.scrollOffset + i) * 3;
            int rowY = y + 20 + i * ROW_H;
            if (node.scrollOffset + i == Engine.slotSelection[node.slot]) {
                g.setColor(0x2f4f7f);
                g.fillRect(x - 4, rowY, node.bounds[2] - 50, ROW_H - 4);
            }
            g.setColor(node.values[e + 2] > 0 ? 0x999999 : 0xffffff);
            g.drawString(Engine.textOf(Engine.T_NAME + node.values[e]), x, rowY + 4, Graphics.TOP | Graphics.LEFT);
            // Items show their count, skills their remaining cool-down in parentheses, or nothing
            // when ready.
            String count = node.values[0] == ITEM ? "x" + node.values[e + 1] : node.values[e + 2] > 0 ? "(" + node.values[e + 2] + ")" : "";
            g.drawString(count, node.bounds[0] + node.bounds[2] - 40, rowY + 4, Graphics.TOP | Graphics.RIGHT);
        }
    }

    // Kind 34: the command pad of five edge buttons.

    static void handleInput(UiNode node) {
        // The pad only takes input on an ally's turn; enemy turns run with no pad input.
        if (!battling || current < 0 || current >= 4) {
            return;
        }
        if (node.hitIndex >= 0) {
            chooseCommand(node.hitIndex);
        } else if (phase == TARGET && UiNode.pointerX >= 0) {
            int picked = fighterAt(UiNode.pointerX, UiNode.pointerY);
            UiNode.setPointer(-1, -1);
            pickTarget(picked);
        }
    }

    static void drawCommandPad(Graphics g, UiNode node) {
        g.setFont(font);
        for (int i = 0; i < 5; i++) {
            int x = slotCenterXs[i] - 50;
            int y = slotCenterYs[i] - 27;
            boolean lit = phase == TARGET && i == command;
            g.setColor(lit ? 0xffd040 : 0x6695bf);
            g.fillRect(x, y, 100, 55);
            g.setColor(0xffffff);
            g.drawRect(x, y, 99, 54);
            g.setColor(lit ? 0 : 0xffffff);
            g.drawString(word(i), x + 50, y + 27 - (fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
        }
    }

    // Kind 41: the results of the round, kind 43 under it at the end.

    static void writeAttackResults(UiNode node) {
        node.valueCount = 0;
        for (int i = 0; i < logCount; i++) {
            node.addValue(log[i]);
        }
    }

    /** A tap on the panel closes it and starts the next round. */
    static void updateResultPanel(UiNode node) {
        if (node.hitIndex >= 0 && phase == RESULTS && outcome == FIGHTING) {
            startRound();
        }
    }

    static void drawResultLog(Graphics g, UiNode node) {
        g.setFont(font);
        int top = node.bounds[1] + 8;
        UiNode bar = node.children[0];
        if (node.childCount > 0 && bar.visible) {
            // The victory bar hangs over the panel's top: the rows start under it.
            top = Math.max(top, bar.bounds[1] + bar.bounds[3] + 4);
        }
        // Only the newest entries that fit are drawn: 184 px of room with fontHeight 16 gives 9
        // rows.
        int rows = Math.max(0, (node.bounds[1] + node.bounds[3] - 8 - top) / (fontHeight + 4));
        int first = Math.max(0, node.itemCount - rows);
        g.setClip(node.bounds[0], node.bounds[1], node.bounds[2], node.bounds[3]);
        for (int i = first; i < node.itemCount; i++) {
            int verb = node.values[i * 3] >> 4;
            g.setColor(verb == HIT ? paletteRgb[0] : verb == HEAL ? paletteRgb[2] : verb == STATUS ? paletteRgb[1] : 0xffffff);
            g.drawString(describe(node.values[i * 3] & 15, verb, node.values[i * 3 + 1], node.values[i * 3 + 2]),
                    node.bounds[0] + 8, top + (i - first) * (fontHeight + 4), Graphics.TOP | Graphics.LEFT);
        }
        // Restores the clip to the whole 640 x 360 screen.
        g.setClip(0, 0, 640, 360);
    }

    static String describe(int actor, int verb, int to, int amount) {
        // Within this class a self-hit only comes from round-end poison.
        if (verb == HIT && actor == to) {
            return nameOf(to) + " " + word(W_SUFFERS) + " " + amount;
        }
        // Verbs HIT..DOWN read words 10..15.
        String text = nameOf(actor) + " " + word(W_VERB + verb);
        if (verb == HIT || verb == HEAL || verb == STATUS) {
            // Effect rows start at 40, so row 41 reads word W_EFFECT + 1 (25).
            text += " " + nameOf(to) + " " + (verb == STATUS ? word(W_EFFECT + amount - 40) : String.valueOf(amount));
        }
        return text;
    }

    /** The stats row waits for a tap anywhere, then leaves the battle. */
    static void updateStatsRow(UiNode node) {
        if (UiNode.pointerX >= 0) {
            UiNode.setPointer(-1, -1);
            node.deactivate();
            node.parent.outcome = -1;
            // Cleared for the same reason: the panel is closed here, so endBattle must not close
            // it again.
            screen = null;
            leaving = true;
        }
    }

    static void drawStatsRow(Graphics g, UiNode node) {
        g.setFont(font);
        g.setColor(0xffffff);
        int x = node.bounds[0] + 14;
        int y = node.bounds[1] + 10;
        // Outcomes FIGHTING..ESCAPED read words 5..8.
        g.drawString(word(W_OUTCOME + node.values[0]), x, y, Graphics.TOP | Graphics.LEFT);
        if (node.values[0] == WON) {
            g.drawString(word(W_GOLD) + " " + node.values[1], x, y + fontHeight + 6, Graphics.TOP | Graphics.LEFT);
            String items = "";
            for (int i = 2; i < node.valueCount; i++) {
                items += Engine.textOf(Engine.T_NAME + node.values[i]) + " ";
            }
            g.drawString(items, x, y + 2 * (fontHeight + 6), Graphics.TOP | Graphics.LEFT);
        }
    }

    // Kind 42: the info strip naming the action being played.

    /** The strip stays while its action plays; a stray strip closes itself. */
    static void updateActionStrip(UiNode node) {
        if (phase != ACT) {
            node.outcome = -1;
        }
    }

    static void drawLabels(Graphics g, UiNode node) {
        g.setFont(font);
        g.setColor(0);
        // Commands ATTACK..FLEE read words 16..20.
        String text = current >= 0 && current < 8 ? nameOf(current) + " " + word(W_ACTION + command) : "";
        g.drawString(text, node.bounds[0] + (node.bounds[2] >> 1), node.bounds[1] + (node.bounds[3] - fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
    }

    /** Draws the battle ground, the fighters, their HP and the prompt, under the UI tree. */
    static void paintBattle(Graphics g) {
        g.setColor(0x2a3a2a);
        g.fillRect(0, 0, 640, 360);
        g.setColor(0x3f5a3a);
        g.fillRect(0, 180, 640, 180);
        g.setFont(font);
        for (int i = 0; i < 8; i++) {
            Actor f = fighters[i];
            if (!alive(i)) {
                continue;
            }
            if (f.image != null && f.sheetId >= 0) {
                f.drawParts(g, 0, 0);
            } else {
                g.setColor(i < 4 ? 0x3060ff : 0xe04040);
                g.fillRect(f.posX + f.hitBox[0], f.posY + f.hitBox[1], f.hitBox[2], f.hitBox[3]);
            }
            int barX = f.posX - 20;
            int barY = f.posY + f.hitBox[1] + f.hitBox[3] + 2;
            g.setColor(0x400000);
            g.fillRect(barX, barY, 40, 4);
            g.setColor(0x40ff40);
            // Bar width is 40 * HP / max HP: 15 of 60 gives 10 px; the max(1, ...) keeps a zero
            // max from dividing by zero.
            g.fillRect(barX, barY, 40 * f.stats[3] / Math.max(1, f.stats[6]), 4);
            if (i == current && phase != RESULTS) {
                g.setColor(0xffff00);
                g.drawRect(f.posX + f.hitBox[0] - 2, f.posY + f.hitBox[1] - 2, f.hitBox[2] + 3, f.hitBox[3] + 3);
            }
        }
        // Downed members stay listed, in red, though their sprites are no longer drawn.
        for (int i = 0; i < allyCount; i++) {
            Actor f = fighters[i];
            g.setColor(f.stats[3] > 0 ? 0xffffff : 0xff6060);
            g.drawString(nameOf(i) + " " + f.stats[3] + "/" + f.stats[6], 630, 262 + i * (fontHeight + 2), Graphics.TOP | Graphics.RIGHT);
        }
        if (phase == TARGET) {
            g.setColor(0xffffff);
            // Word 21 prompts for an enemy target, 22 for a party target.
            g.drawString(word(W_PROMPT + (aimsAtParty() ? 1 : 0)), 320, 8, Graphics.TOP | Graphics.HCENTER);
        }
    }

    static String nameOf(int fighter) {
        if (fighter >= 4) {
            return fighters[fighter] != null || enemyTypeOf[fighter - 4] >= 0 ? enemyNames[enemyTypeOf[fighter - 4]] : "";
        }
        return members[fighter] != null ? Engine.memberName(members[fighter]) : "";
    }

    static String word(int index) {
        return index >= 0 && index < words.length ? words[index] : "";
    }

    /** Reads battle.txt once: words, enemy types and groups. */
    static void loadData() {
        // Loaded once; later battles reuse the arrays.
        if (enemyTypes != null) {
            return;
        }
        String[] lines = GameScreen.readLines("/battle.txt");
        int typeCount = 0;
        int groupCount = 0;
        int wordCount = 0;
        for (int i = 0; i < lines.length; i++) {
            // The first pass only counts lines by their first letter to size the arrays.
            char c = lines[i].length() > 1 ? lines[i].charAt(0) : '#';
            typeCount += c == 'e' ? 1 : 0;
            groupCount += c == 'g' ? 1 : 0;
            wordCount += c == 'w' ? 1 : 0;
        }
        enemyTypes = new int[typeCount][];
        enemyNames = new String[typeCount];
        enemyGroups = new int[groupCount][];
        words = new String[wordCount];
        // The counters restart as fill indexes for the second pass.
        typeCount = groupCount = wordCount = 0;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.startsWith("w ")) {
                // The word is everything after "w ", inner spaces kept.
                words[wordCount++] = line.substring(2);
            } else if (line.startsWith("e ")) {
                // Numbers come first and the last token is the name, so enemy names hold no
                // spaces.
                String[] parts = line.substring(2).trim().split(" +");
                int[] row = new int[parts.length - 1];
                for (int j = 0; j < row.length; j++) {
                    row[j] = Integer.parseInt(parts[j]);
                }
                enemyNames[typeCount] = parts[parts.length - 1];
                enemyTypes[typeCount++] = row;
            } else if (line.startsWith("g ")) {
                String[] parts = line.substring(2).trim().split(" +");
                int[] row = new int[parts.length];
                for (int j = 0; j < row.length; j++) {
                    row[j] = Integer.parseInt(parts[j]);
                }
                enemyGroups[groupCount++] = row;
            }
        }
    }
}
