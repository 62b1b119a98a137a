/*
 * Keeps the state of the player character: the Actor2 sprite it drives, its position and facing,
 * the enemies and spells tied to it, skills, energy, experience, money, an item bag and a quest
 * log. Position lives in baseX and baseY and is copied into whichever hero is bound, so swapping
 * heroes through moveHeroTo or setFacing keeps the on-screen spot. Stats are rebuilt by
 * recalculateStats, which zeroes every bonus, reapplies the effects of the items in bag slots 24
 * and 25 through applyBagStat, derives health, magic, range, speed and chance from the totals, and
 * finally clamps hp and mp. Filling the bag, unlocking skills and learning skills run scripts
 * through ScriptRunner, passing the item or skill index in its variables array. Quests are staged
 * in currentQuest and then committed to the growable quests array, while the ids of ended quests
 * collect in questIds.
 */
import java.util.Vector;

public final class Player2 extends Chain {

    // =========================
    // Core State
    // =========================
    public boolean paused = false;
    public boolean active = false;
    /**
     * The sprite currently drawn for the player; bindHero sets it and points its owner back here,
     * and moveHeroTo swaps it for another Actor2 while hiding the old one.
     */
    public Actor2 hero;

    // =========================
    // Position & Movement
    // =========================
    public int lastState;
    /**
     * The authoritative position: setPosition, moveX and moveY write it and copy it into the hero,
     * and moveHeroTo copies it into a newly bound hero.
     */
    public int baseX;
    public int baseY;
    /**
     * Written by updateMovement. The anchor and start points are a fixed offset from the hero that
     * depends on mode. The offset point is either the anchor itself or a point 50 or 100 pixels
     * away from it along one axis.
     */
    public int anchorX;
    public int anchorY;
    public int offsetX;
    public int offsetY;
    public int startX;
    public int startY;

    /**
     * Set by updateMovement and clamped to 1..200, so the division that derives progress never
     * divides by zero.
     */
    public int moveCost;
    public int attackRate = 15;
    /**
     * Derived as 100 * attackRate / moveCost. With attackRate 15, it ranges from 7 at cost 200 to
     * 1500 at cost 1.
     */
    public int progress = 0;
    public int limit = 200;
    public int facing;
    public int currentLocation;

    // =========================
    // Combat State
    // =========================
    private Actor[] enemies = new Actor[3];
    /**
     * Parallel to enemies: slot i holds the chance for enemy i, and removeEnemy sets freed slots
     * to -1.
     */
    private int[] enemyAttackChances = new int[3];
    /**
     * Length of both enemy arrays. addEnemy grows them together once enemyCount reaches it, and
     * clearEnemies resets it to 3.
     */
    private int enemyCapacity = 3;
    public int enemyCount = 0;

    public Actor lastTarget;
    public Actor target;

    public boolean moving;
    public boolean attacking;
    public boolean twoSided;
    public boolean stunned;
    public boolean dead;
    public int selectedIndex = -1;

    // =========================
    // Partner / Party
    // =========================
    public Actor2 partner;
    public boolean locked = false;

    // =========================
    // Progression
    // =========================
    public int pendingExp = 0;
    /**
     * Set to 1 when a skill upgrade unlocks another skill. isPendingUpgrade reads it and
     * clearUpgradeRecord clears it.
     */
    private int upgradeFlag = 0;

    // =========================
    // Spells / Skills
    // =========================
    private Actor[] spells = new Actor[3];
    /**
     * Length of spells; addSpell grows the array by three slots when it is full.
     */
    private int spellCapacity = 3;
    public int spellCount = 0;

    /**
     * The window, in milliseconds, that isWithinTimeout measures from lastActionTime.
     */
    private long timeout = 1000L;
    public long lastActionTime;

    // =========================
    // Item and Skill Scripts
    // =========================
    public int itemScript;
    public int skillScript;

    // =========================
    // Base Stats
    // =========================
    public int baseDamage;
    public int baseMagic;

    // =========================
    // Energy System
    // =========================
    public int energy;
    /**
     * Energy added per gainEnergy call. clearStats resets it to 5, and item effect 13 raises it.
     */
    public int energyGain = 5;

    // =========================
    // Skill System
    // =========================
    public Item[] rings = new Item[2];
    /**
     * For each ring slot, an index into skillLevels, or -1 for no ring, in which case getRingLevel
     * returns 0.
     */
    public int[] ringIndexes = new int[2];
    /**
     * Raw values, one per skill. The level is the raw value divided by 100, so 350 is level 3.
     * learnSkills runs the skill script only for values above -1.
     */
    public short[] skillLevels = new short[9];
    public Skill[] skills = new Skill[9];
    /**
     * At -1, useActiveRing casts the active skill instead of using a ring.
     */
    public int activeRing = -1;

    public int activeSkill;
    public int weaponSlot;

    // =========================
    // Timing / Regen
    // =========================
    private long idleTimeout = 10000L;
    /**
     * Shared by the combat timeout and the one-second energy decay in updateIdle. gainEnergy
     * stamps it from System.currentTimeMillis, so the times passed to updateIdle must come from
     * that same clock.
     */
    private long lastTickTime;
    private boolean inCombat = false;

    // =========================
    // Resources
    // =========================
    public int money = 100;
    public int exp;

    // =========================
    // Stats & Multipliers
    // =========================
    public int expBonus = 0;
    public int critBonus = 0;

    public int maxHealthBonus;
    public int magicBonus;
    public int powerBonus;
    public int critChanceBonus;
    public int knowledgeBonus;
    public int abilityBonus;
    public int rangeBonus;
    public int armorBonus;
    public int attackPower;
    public int damageBonus;
    public int rootBonus;
    public int baseDefense;
    public int baseHit;

    // one per weapon slot (updateFormation); slot 3, skills 6 to 8, takes none
    public int[] elementBonuses = new int[4];

    // =========================
    // Equipment
    // =========================
    public static Vector pendingRewards = new Vector();

    /**
     * Slots 0 to 23 are the general bag that compactBag packs. Only the items in 24 and 25 count
     * in recalculateStats. useActiveRing clears 26 or 27 when a ring runs out.
     */
    public Item[] bag = new Item[28];
    /**
     * The slot that setBagItem writes. addItemToBag points it at the first free slot after
     * compacting the bag.
     */
    public int bagCursor = 0;

    public static int sharedCounter;

    // =========================
    // Missions
    // =========================
    public MissionEntry[] quests = new MissionEntry[5];
    /**
     * Ids recorded when quests end or are marked complete. They are stored as short, so ids are
     * cut to 16 bits, and duplicates are kept.
     */
    public short[] questIds = new short[5];

    /**
     * Length of quests. addQuest grows the array by five slots when questCount reaches it;
     * questIdCapacity plays the same role for questIds.
     */
    public int questCapacity = 5;
    public int questCount = 0;

    public int questIdCapacity = 5;
    public int questIdCount = 0;

    /**
     * Index into quests set by the last successful getQuestStatus. endQuest,
     * markCurrentQuestAsComplete and setQuestCompletionRequirement all act on it.
     */
    public int questIndex = -1;
    /**
     * When set, endQuest keeps the quest in the list, and setQuestCompletionRequirement writes
     * into quests[questIndex] instead of committing currentQuest. markCurrentQuestAsComplete sets
     * it, and no method in this class clears it.
     */
    public boolean questActive = false;

    /**
     * Staging entry built by addQuest and setRequiredItemsForQuest. It joins quests only when
     * setQuestCompletionRequirement runs with questActive false.
     */
    public MissionEntry currentQuest;
    /**
     * Holds the text of the latest main story quest given to addQuest or addOrUpdateQuest.
     */
    public String lastMessage;

    // =========================
    // Methods
    // =========================

    // Set hero state to 4
    public final void resetHeroState() {
        hero.state = 4;
    }

    // Get distance to current target
    public final int getDistanceToTarget() {
        // Returns 0 when there is no target, so callers cannot tell that case from standing on the
        // target.
        if (target == null) return 0;
        int targetX = target.getX();
        int targetY = target.getY();
        return GameCanvas.distance(hero.x - targetX, hero.y - targetY);
    }

    // Compute movement offsets and cost relative to the target
    public final void updateMovement() {
        // Requires target to be set, because it is read before the mode switch. Modes 0 and 1 work
        // along the y axis and modes 2 and 3 along the x axis, each with its own anchor offset
        // from the hero. Example for mode 0, with the hero at (100, 100) and the target at (100,
        // 120): dy is -20, which is at most 10, so the offset point is 100 pixels above the anchor
        // (110, 86), giving (110, -14), and moveCost starts at 70.
        int dx = 0, dy = 0;
        int targetX = target.getX();
        int targetY = target.getY();
        moveCost = 0;

        switch (mode) {
            case 0:
                startX = anchorX = hero.x + 10;
                this.startY = anchorY = hero.y - 14;
                dx = hero.x - targetX;
                dy = hero.y - targetY;
                if (dy <= 10) {
                    offsetX = anchorX;
                    offsetY = anchorY - 100;
                    moveCost = 70;
                } else {
                    int dist = GameCanvas.distance(dx, dy);
                    // Within distance 50, the offset point stays on the anchor and the base cost
                    // stays 0, so only the distance counts.
                    if (dist <= 50) {
                        offsetX = anchorX;
                        offsetY = anchorY;
                    } else if (dy > 10 && dx >= -10) {
                        if (dx < 10) { offsetX = anchorX + 50; offsetY = anchorY; moveCost = 50; }
                        else { offsetX = anchorX; offsetY = anchorY - 100; moveCost = 30; }
                    } else if (dy > 10 && dx <= -10) {
                        offsetX = anchorX; offsetY = anchorY - 100; moveCost = 50;
                    }
                }
                break;
            case 1:
                startX = anchorX = hero.x - 9;
                this.startY = anchorY = hero.y - 13;
                dx = hero.x - targetX;
                dy = hero.y - targetY;
                if (dy >= 10) {
                    offsetX = anchorX; offsetY = anchorY + 100; moveCost = 70;
                } else {
                    int dist2 = GameCanvas.distance(dx, dy);
                    if (dist2 <= 50) {
                        offsetX = anchorX; offsetY = anchorY;
                    } else if (dy < 10 && dx >= -10) {
                        if (dx < 10) { offsetX = anchorX - 50; offsetY = anchorY; moveCost = 50; }
                        else { offsetX = anchorX; offsetY = anchorY + 100; moveCost = 30; }
                    } else if (dy < 10 && dx <= -10) {
                        offsetX = anchorX; offsetY = anchorY + 100; moveCost = 50;
                    }
                }
                break;
            case 2:
                startX = anchorX = hero.x + 11;
                this.startY = anchorY = hero.y - 18;
                dx = hero.x - targetX;
                dy = hero.y - targetY;
                if (dx <= 10) {
                    offsetX = anchorX - 100; offsetY = anchorY; moveCost = 70;
                } else {
                    int dist3 = GameCanvas.distance(dx, dy);
                    if (dist3 <= 50) {
                        offsetX = anchorX; offsetY = anchorY;
                    } else if (dx > 10 && dy >= -10) {
                        if (dy > 10) { offsetX = anchorX - 100; offsetY = anchorY; moveCost = 30; }
                        else { offsetX = anchorX; offsetY = anchorY + 50; moveCost = 50; }
                    } else if (dx > 10 && dy <= -10) {
                        offsetX = anchorX - 100; offsetY = anchorY; moveCost = 50;
                    }
                }
                break;
            case 3:
                startX = anchorX = hero.x - 11;
                this.startY = anchorY = hero.y - 18;
                dx = hero.x - targetX;
                dy = hero.y - targetY;
                if (dx >= 10) {
                    offsetX = anchorX + 100; offsetY = anchorY; moveCost = 70;
                } else {
                    int dist4 = GameCanvas.distance(dx, dy);
                    if (dist4 <= 50) {
                        offsetX = anchorX; offsetY = anchorY;
                    } else if (dx < 10 && dy >= -10) {
                        if (dy > 10) { offsetX = anchorX + 100; offsetY = anchorY; moveCost = 30; }
                        else { offsetX = anchorX; offsetY = anchorY + 50; moveCost = 50; }
                    } else if (dx < 10 && dy <= -10) {
                        offsetX = anchorX + 100; offsetY = anchorY; moveCost = 50;
                    }
                }
                break;
            // Any other mode leaves dx and dy at 0, so moveCost ends at 0 and is raised to 1,
            // making progress 100 * attackRate.
            default:
                offsetX = anchorX; offsetY = anchorY;
        }

        // The branch's base cost plus the distance is clamped to 1..200. For example, base 50 plus
        // distance 180 gives 230, which is cut to 200; with attackRate 15, progress is then 1500 /
        // 200 = 7.
        moveCost += GameCanvas.distance(dx, dy);
        moveCost = moveCost > 199 ? 200 : moveCost;
        moveCost = moveCost < 1 ? 1 : moveCost;
        progress = (100 * attackRate) / moveCost;
    }

    // Attach a hero and reset the mode
    public final void attachHero(Actor2 newHero) {
        // Does the same as the one-argument constructor: it binds the hero and resets mode to 0,
        // which getFacingDirection reports as direction 0.
        bindHero(newHero);
        mode = 0;
    }

    // Default Constructor
    public Player2() {}

    /**
     * mode is inherited. Starting it at 0 puts updateMovement and getFacingDirection on direction
     * 0.
     */
    public Player2(Actor2 newHero) {
        bindHero(newHero);
        mode = 0;
    }

    // Add enemy to enemy list, expanding if needed
    public final void addEnemy(Actor enemy, int attackChance) {
        // Grows both parallel arrays together by three slots, so adding a fourth enemy gives a
        // capacity of 6. The new enemy goes at index enemyCount.
        if (enemyCount >= enemyCapacity) {
            Actor[] newEnemies = new Actor[enemyCount + 3];
            int[] newAttackChances = new int[enemyCount + 3];
            System.arraycopy(enemies, 0, newEnemies, 0, enemyCount);
            System.arraycopy(enemyAttackChances, 0, newAttackChances, 0, enemyCount);
            enemies = newEnemies;
            enemyAttackChances = newAttackChances;
            enemyCapacity = enemyCount + 3;
        }
        enemies[enemyCount] = enemy;
        enemyCount++;
    }

    // Remove enemy by index
    public final void removeEnemy(int index) {
        // The index must be below enemyCount. Later entries shift down one place in both arrays,
        // so each index above the removed one drops by one. For example, with four enemies,
        // removing index 1 moves entries 2 and 3 to 1 and 2 and clears slot 3. Removing the last
        // index only clears its slot.
        if (index < enemyCount - 1) {
            enemies[index] = null;
            enemyAttackChances[index] = -1;
            System.arraycopy(enemies, index + 1, enemies, index, enemyCount - index - 1);
            System.arraycopy(enemyAttackChances, index + 1, enemyAttackChances, index, enemyCount - index - 1);
            enemies[enemyCount - 1] = null;
            enemyAttackChances[enemyCount - 1] = -1;
            enemyCount--;
        } else {
            enemies[index] = null;
            enemyAttackChances[index] = -1;
            enemyCount--;
        }
    }

    // Clear the enemy list
    public final void clearEnemies() {
        // Replaces the arrays instead of nulling their entries, so the capacity drops back to
        // three.
        enemies = new Actor[3];
        enemyAttackChances = new int[3];
        enemyCapacity = 3;
        enemyCount = 0;
    }

    // Get enemy by index
    public final Actor getEnemy(int index) {
        return enemies[index];
    }

    // Get attack chance for enemy by index
    public final int getEnemyAttackChance(int index) {
        return enemyAttackChances[index];
    }

    // Set attack chance for enemy by index
    public final void setEnemyAttackChance(int index, int attackChance) {
        enemyAttackChances[index] = attackChance;
    }

    // Get current facing direction
    public final int getFacingDirection() {
        // Modes 0 to 3 are directions. Any other mode, set through setMode, reports lastState,
        // which is the mode before it.
        switch (mode) {
            case 0: case 1: case 2: case 3: return mode;
            default: return lastState;
        }
    }

    // Get opposite facing direction
    public final int getOppositeDirection() {
        // Pairs 0 with 1 and 2 with 3; any other mode is returned unchanged.
        switch (mode) {
            case 0: return 1;
            case 1: return 0;
            case 2: return 3;
            case 3: return 2;
            default: return mode;
        }
    }

    // Check if input timeout has not expired
    public final boolean isWithinTimeout(long currentTime) {
        // True while no more than 1000 ms has passed since lastActionTime. A call exactly 1000 ms
        // later still returns true; at 1001 ms it returns false.
        return currentTime - lastActionTime <= timeout;
    }

    // Add spell
    public final void addSpell(Actor spell) {
        // Grows in steps of three slots, like the enemy list, and places the new spell at index
        // spellCount.
        if (spellCount >= spellCapacity) {
            Actor[] newSpells = new Actor[spellCount + 3];
            System.arraycopy(spells, 0, newSpells, 0, spellCount);
            spells = newSpells;
            spellCapacity = spellCount + 3;
        }
        spells[spellCount] = spell;
        spellCount++;
    }

    // Clear all spells
    public final void clearSpells() {
        spells = new Actor[3];
        spellCapacity = 3;
        spellCount = 0;
    }

    // Get spell by index
    public final Actor getSpell(int index) {
        return spells[index];
    }

    // Set facing direction and corresponding animation state
    public final void setFacing(int direction) {
        // Directions outside 0..3 change nothing. Each valid direction swaps in Actor2.actors[0]
        // and loops an animation chosen by twoSided: 0, 2, 6 and 4 for directions 0 to 3 when
        // twoSided is true, or the same values plus 8 when it is false.
        switch (direction) {
            case 0:
                facing = 0;
                setMode(0);
                if (twoSided) moveHeroTo(Actor2.actors[0], 0, true);
                else moveHeroTo(Actor2.actors[0], 8, true);
                break;
            case 1:
                facing = 1;
                setMode(1);
                if (twoSided) moveHeroTo(Actor2.actors[0], 2, true);
                else moveHeroTo(Actor2.actors[0], 10, true);
                break;
            case 2:
                facing = 2;
                setMode(2);
                if (twoSided) moveHeroTo(Actor2.actors[0], 6, true);
                else moveHeroTo(Actor2.actors[0], 14, true);
                break;
            case 3:
                facing = 3;
                setMode(3);
                if (twoSided) moveHeroTo(Actor2.actors[0], 4, true);
                else moveHeroTo(Actor2.actors[0], 12, true);
                break;
        }
    }

    // Internal helper to update facing state
    public final void setMode(int newDirection) {
        // Returns early when the mode is unchanged, so lastState keeps the mode before it rather
        // than becoming a copy of the current one.
        if (newDirection == mode) return;
        lastState = mode;
        mode = newDirection;
    }

    // Bind player to a hero (ensures two-way reference)
    public final void bindHero(Actor2 newHero) {
        // newHero must not be null, because its owner is set at once. The previous hero's owner
        // reference is left as it was.
        this.hero = newHero;
        this.hero.owner = this;
    }

    // Set position of the player and hero
    public final void setPosition(int x, int y) {
        // Writes both copies so that baseX/baseY and the hero agree; moveHeroTo relies on
        // baseX/baseY to place a newly bound hero.
        baseX = x;
        hero.x = x;
        baseY = y;
        hero.y = y;
    }

    // Get hero reference
    public final Actor2 getHero() {
        return hero;
    }

    // Move player horizontally and sync hero position
    public final void moveX(int deltaX) {
        // Works from baseX rather than hero.x, so any change made to hero.x elsewhere is
        // overwritten here. moveY does the same for the y axis.
        baseX += deltaX;
        hero.x = baseX;
    }

    // Move player vertically and sync hero position
    public final void moveY(int deltaY) {
        baseY += deltaY;
        hero.y = baseY;
    }

    // Move player to another hero
    public final void moveHeroTo(Actor2 newHero, int animType, boolean loop) {
        // Swaps only when a different actor is given: the old hero is hidden, the new one is shown
        // and bound, and it takes baseX/baseY. The animation is set in either case, so passing the
        // current hero only sets its animation.
        if (hero != newHero) {
            hero.hidden = true;
            newHero.hidden = false;
            bindHero(newHero);
            hero.x = baseX;
            hero.y = baseY;
        }
        hero.setAnimation(animType, loop);
    }

    // Get the magic cost of the active skill
    public final int getActiveSkillCost() {
        // The cost is the skill's mpCost plus its level; for example, mpCost 10 with a raw value
        // of 350 costs 13.
        return skills[activeSkill].mpCost + getActiveSkillLevel();
    }

    // Get the magic cost of the skill at specific id
    public final int getSkillCostById(int skillId) {
        return skills[skillId].mpCost + getSkillLevel(skillId);
    }

    // Convert a raw skill value to its level
    private static int getLevelFromValue(int rawValue) {
        // Integer division truncates toward zero, so raw values 0 to 99, and also -1, give level
        // 0.
        return rawValue / 100;
    }

    // Get the current level of a ring
    public final int getRingLevel(int ringIndex) {
        // A ring with index -1 reports level 0. Otherwise the level is read from the skill entry
        // that the ring points to.
        if (ringIndexes[ringIndex] == -1) return 0;
        return getLevelFromValue(skillLevels[ringIndexes[ringIndex]]);
    }

    // Get the current level of the active skill
    private int getActiveSkillLevel() {
        return getLevelFromValue(skillLevels[activeSkill]);
    }

    // Get the current level of a skill
    private int getSkillLevel(int skillIndex) {
        return getLevelFromValue(skillLevels[skillIndex]);
    }

    // Get roman numeral representation of the skill's level
    public final String getLevelRoman(int skillIndex) {
        // Levels 1 to 10 get a numeral. Level 0, which also covers the raw value -1, gives an
        // empty string.
        switch (getLevelFromValue(skillLevels[skillIndex])) {
            case 1: return "I";
            case 2: return "II";
            case 3: return "III";
            case 4: return "IV";
            case 5: return "V";
            case 6: return "VI";
            case 7: return "VII";
            case 8: return "VIII";
            case 9: return "IX";
            case 10: return "X";
            default: return "";
        }
    }

    // Upgrade the currently selected skill if below max level
    public final void upgradeActiveSkill() {
        // Each call adds 1 to the raw value rather than a whole level, so one level takes 100
        // calls. The raw value stops rising once the level reaches 9, which is a raw value of 900.
        if (getActiveSkillLevel() < 9) {
            skillLevels[activeSkill]++;
            // Only at exactly raw 200 (level 2) do skills 0, 1, 2 and 6 unlock skills 3, 4, 5 and
            // 7, by setting those skills' raw value to 0. For example, if skill 1 goes from raw
            // 199 to 200, skill 4 gets raw value 0 and the skill script runs for index 4.
            if (skillLevels[activeSkill] == 200) {
                int skillIndexToUnlock = -1;
                switch (activeSkill) {
                    case 0:
                        upgradeFlag = 1;
                        skillLevels[3] = 0;
                        skillIndexToUnlock = 3;
                        break;
                    case 1:
                        upgradeFlag = 1;
                        skillLevels[4] = 0;
                        skillIndexToUnlock = 4;
                        break;
                    case 2:
                        upgradeFlag = 1;
                        skillLevels[5] = 0;
                        skillIndexToUnlock = 5;
                        break;
                    case 6:
                        upgradeFlag = 1;
                        skillLevels[7] = 0;
                        skillIndexToUnlock = 7;
                        break;
                }
                if (skillIndexToUnlock != -1) {
                    // Loads the skill script, passes the skill to set up through variables[10],
                    // runs it once and unloads it. learnSkills passes skills to the same script
                    // the same way.
                    ScriptRunner.loadScript(skillScript, true);
                    ScriptRunner.variables[10] = (byte) skillIndexToUnlock;
                    ScriptRunner.setScript(skillScript);
                    ScriptRunner.run();
                    ScriptRunner.unloadScript(skillScript);
                    GameCanvas.showNotice("\u9b54\u6cd5\u5347\u7ea7"); // "Magic Upgraded"
                }
            }
        }
    }

    // Update idle/combat status and energy recovery/discharge timers
    public final void updateIdle(long currentTime) {
        // In combat, combat ends once idleTimeout (10 s) has passed since the last gainEnergy. Out
        // of combat, each gap of more than one second costs one energy. Energy falls by at most
        // one per call; with calls every 500 ms, it drops one point every 1.5 s.
        if (inCombat) {
            if (currentTime - lastTickTime > idleTimeout) {
                inCombat = false;
                lastTickTime = currentTime;
            }
        } else {
            if (currentTime - lastTickTime > 1000L) {
                decayEnergy();
                lastTickTime = currentTime;
            }
        }
    }

    // Gain energy and enter combat state
    public final void gainEnergy() {
        inCombat = true;
        lastTickTime = System.currentTimeMillis();
        // Capped at 100: from 98 with energyGain 5, the sum of 103 is cut to 100.
        if (energy < 100) energy += energyGain;
        if (energy > 100) energy = 100;
    }

    // Lose energy when player is idle outside combat
    private void decayEnergy() {
        if (energy > 0) energy--;
    }

    // Check if energy is at full
    public final boolean isEnergyFull() {
        return energy >= 100;
    }

    // Reset energy to zero
    public final void resetEnergy() {
        energy = 0;
    }

    // Calculate skill damage based on id and level
    public final int calculateSkillDamage(int skillType) {
        // Skills 6 and 7 gain 20 power per level, and all others gain 1. With basePower 30 at a
        // raw value of 300, skill 6 gives 90 and skill 0 gives 33.
        if ((skillType == 6) || (skillType == 7)) {
            return skills[skillType].basePower + (getSkillLevel(skillType) * 20);
        }
        return skills[skillType].basePower + (getSkillLevel(skillType) * 1);
    }

    // Scale skill damage by the speed percentage
    private int calculateSkillPower(int skillType) {
        // speed is a percentage. calculateSpeed sets it to 100 plus twice the total power, so with
        // power 10, a damage of 90 becomes 90 * 120 / 100 = 108.
        return calculateSkillDamage(skillType) * speed / 100;
    }

    // Update attack power and set weapon type based on current skill
    public final void updateFormation() {
        // weaponSlot pairs each base skill with the skill it unlocks (0 with 3, 1 with 4, 2 with
        // 5), matching upgradeActiveSkill. It also selects the elementBonuses entry that
        // getTotalDefense adds.
        attackPower = calculateSkillPower(activeSkill);
        if ((activeSkill == 0) || (activeSkill == 3)) weaponSlot = 0;
        else if ((activeSkill == 1) || (activeSkill == 4)) weaponSlot = 1;
        else if ((activeSkill == 2) || (activeSkill == 5)) weaponSlot = 2;
        else weaponSlot = 3;
    }

    // Set skill by id
    public final void setSkill(Skill skill, int index) {
        skills[index] = skill;
    }

    // Add experience points with bonus modifiers
    public final int addExperience(int amount) {
        // Nothing is gained at level 99 or above. expBonus is a percentage: 50 exp with a bonus of
        // 20 gives 60. The scaled amount is returned, and addExperienceWithMessage displays it.
        if (level >= 99) return 0;
        int finalExp = amount * (100 + expBonus) / 100;
        exp += finalExp;
        // Levels are raised here, and the number of levels gained is added to pendingExp, which
        // hasExperience reads.
        pendingExp += getExpLevelsGained();
        return finalExp;
    }

    // Add to player's money
    public final void addMoney(int amount) {
        money += amount;
    }

    // Subtract from player's money
    public final void subMoney(int amount) {
        money -= amount;
    }

    // Add pending rewards to the player's bag
    public final void releaseRewards() {
        // Runs only while ScriptRunner.isWaiting() is true. Each pendingRewards entry is an int
        // array of category, item id and count, which is passed to addItemToBag.
        // removeElementAt(i--) steps the index back so that the element sliding into slot i is not
        // skipped.
        if (!ScriptRunner.isWaiting()) return;
        if (pendingRewards.size() > 0) {
            for (int i = 0; i < pendingRewards.size(); i++) {
                int[] reward = (int[]) pendingRewards.elementAt(i);
                // a reward that finds the bag full waits for room
                if (addItemToBag(reward[0], reward[1], reward[2])) pendingRewards.removeElementAt(i--);
            }
            // addItemToBag loads the item script and leaves it loaded, so it is unloaded here only
            // after every reward has been placed.
            if (pendingRewards.size() == 0) ScriptRunner.unloadScript(itemScript);
        }
    }

    // Try to add item to the bag
    public final boolean addItemToBag(int category, int itemId, int count) {
        int emptySlots;
        // Packs the bag first so that the free slots sit at the end. With 5 free slots, the new
        // item goes at 24 - 5 = 19, the first free slot. Returns false when all 24 general slots
        // are taken.
        if ((emptySlots = compactBag()) > 0) {
            GameCanvas.selection = 0;
            bagCursor = 24 - emptySlots;
            // The byte casts keep only the low eight bits of the category and the item id handed
            // to the item script.
            ScriptRunner.variables[16] = (byte) category;
            ScriptRunner.variables[8] = (byte) itemId;
            ScriptRunner.loadScript(itemScript, true);
            ScriptRunner.setScript(itemScript);
            ScriptRunner.run();
            // Relies on the script run having put an Item at bagCursor, which is the slot
            // setBagItem writes. count is set after the run, so it replaces whatever count the
            // script gave.
            bag[bagCursor].count = count;
            return true;
        }
        return false;
    }

    // Compact the first 24 bag slots by filling null slots; returns the number of free slots
    public final int compactBag() {
        // from scans the slots and to counts the items kept. When an item follows a gap,
        // everything from it to slot 23 is copied down to position to, the vacated tail is nulled,
        // and scanning resumes at to. Example with A, null, B and then nulls: at B the copy moves
        // B to slot 1, slot 23 is nulled, and the method returns 24 - 2 = 22. Slots 24 and above
        // are never touched.
        int from = 0, to = 0;
        byte indicator = 0;
        for (int step = 0; step < 24; step++) {
            if (bag[from] == null) {
                indicator = 1;
            } else {
                if (indicator != 0) {
                    System.arraycopy(bag, from, bag, to, 24 - from);
                    // diff is the length of the gap just closed. The copy leaves the last diff
                    // slots of the 24 still holding items that were moved down, so those slots are
                    // nulled.
                    int diff = from - to;
                    for (int i = 23; i > 23 - diff; i--) {
                        bag[i] = null;
                    }
                    from = to;
                    indicator = 0;
                }
                to++;
            }
            from++;
        }
        // to ends as the number of kept items, so this result is the number of free slots, and 24
        // minus it is the index of the first free slot.
        return 24 - to;
    }

    // Swap or merge two items in the bag
    public final void swapBagSlots(int fromIndex, int toIndex) {
        // Swaps when the target slot is empty or holds a different item. Equal items merge only in
        // category 3, into stacks of at most 9: moving 5 onto 6 fills the target to 9 and leaves 2
        // behind, while moving 3 onto 6 empties the source slot. Equal items of other categories,
        // or a target stack that is already full, stay as they are.
        if (bag[toIndex] == null || bag[fromIndex].itemId != bag[toIndex].itemId || bag[fromIndex].category != bag[toIndex].category) {
            Item temp = bag[fromIndex];
            bag[fromIndex] = bag[toIndex];
            bag[toIndex] = temp;
        } else if (bag[fromIndex].category == 3) {
            int remaining = 0;
            if (bag[toIndex].count < 9) {
                remaining = 9 - bag[toIndex].count;
                if (bag[fromIndex].count <= remaining) {
                    bag[toIndex].addCount(bag[fromIndex].count);
                    bag[fromIndex] = null;
                    return;
                }
                bag[toIndex].addCount(remaining);
                bag[fromIndex].count -= remaining;
            }
        }
    }

    // Compute total attack power including various bonuses
    public final int getTotalAttackPower() {
        // Built from baseDefense, a fifth of the total ability and rootBonus; for example, 10 + 25
        // / 5 + 0 = 15.
        return baseDefense + (getTotalAbility() / 5) + rootBonus;
    }

    // Compute total hit rate
    public final int getTotalHitRate() {
        // rootBonus comes from item effect 11 and feeds both this value and getTotalAttackPower.
        return baseHit + rootBonus;
    }

    // Getter for ability/strength-related stats
    public final int getTotalAbility() {
        // ability is inherited. abilityBonus comes from item effect 3 and is zeroed by clearStats;
        // the power and knowledge totals below follow the same pattern with effects 4 and 14.
        return ability + abilityBonus;
    }

    public final int getTotalPower() {
        return power + powerBonus;
    }

    public final int getTotalKnowledge() {
        return knowledge + knowledgeBonus;
    }

    // Check if any experience gained
    public final boolean hasExperience() {
        return pendingExp > 0;
    }

    // Clear gained experience record
    public final void clearExperienceRecord() {
        pendingExp = 0;
    }

    // Check if player is pending for upgrade
    public final boolean isPendingUpgrade() {
        return upgradeFlag > 0;
    }

    // Clear pending upgrade record
    public final void clearUpgradeRecord() {
        upgradeFlag = 0;
    }

    // Add experience and show message
    public final void addExperienceWithMessage(int amount) {
        GameCanvas.addMessage(5, addExperience(amount));
    }

    // Get experience gained beyond the current level
    public final int getExperienceIntoLevel() {
        // Clamped at 0: at level 2 (which needs 35 exp) with exp 40, it returns 5.
        int currentLevelExp = getExpForLevel(level);
        int lack = (exp - currentLevelExp);
        if (lack < 0) lack = 0;
        return lack;
    }

    // Get total experience needed for next level
    public final int getExperienceNeededForNextLevel() {
        // At level 2 this is 80 - 35 = 45.
        return getExpForLevel(level + 1) - getExpForLevel(level);
    }

    // Check how many levels gained after gaining experience
    private int getExpLevelsGained() {
        // Raises level until exp is below the next threshold. For example, level 1 with exp 40
        // passes the 35 needed for level 2 but not the 80 needed for level 3, so it returns 1.
        if (level >= 99) return 0;
        int oldLevel = level;
        while (exp >= getExpForLevel(level + 1)) {
            level++;
        }
        if (oldLevel < level) {
            return level - oldLevel;
        }
        return 0;
    }

    // Calculate experience needed to reach a target level
    public final int getExpForLevel(int targetLevel) {
        return computeExpForLevel(targetLevel);
    }

    private static int computeExpForLevel(int targetLevel) {
        // Levels 1, 2 and 3 need a total of 10, 35 and 80 exp. The product n(n+1)(n+5) is always a
        // multiple of 6, so the division is exact; at level 99 the result is 858000, well within
        // int range.
        return targetLevel * (targetLevel + 1) * (targetLevel + 5) * 5 / 6;
    }

    // Add to player's knowledge
    public final void addKnowledge(int val) {
        knowledge += val;
    }

    // Add to player's ability
    public final void addAbility(int val) {
        ability += val;
    }

    // Add to player's power
    public final void addPower(int val) {
        power += val;
    }

    // Reset player stats to the default
    public final void resetStats() {
        knowledge = 10;
        ability = 3;
        power = 5;
    }

    // Reset super slots to -1
    public final void resetSuperSlots() {
        for (int i = 0; i < 3; i++) {
            // slots is inherited; the loop requires it to have at least three entries.
            super.slots[i] = -1;
        }
    }

    // Set player's stats to user defined stats
    public final void setStats(int x, int y, int z) {
        // Also resets baseDefense to 10 and baseHit to 15, so setHit must be called afterwards to
        // give them other values.
        knowledge = x;
        ability = y;
        power = z;
        baseDefense = 10;
        baseHit = 15;
    }

    // Set base hit and defense
    public final void setHit(int x, int y, int z) {
        baseHit = x;
        baseDefense = y;
    }

    // Calculate max health
    public final void calculateMaxHealth(int a, int b, int c) {
        // The shift binds more loosely than +, so the whole sum is halved: with a = 2, b = 1, c =
        // 0, knowledge 10 and ability 3, the result is (20 + 3) >> 1 = 11. recalculateStats
        // overwrites maxHp with the level-based form, so a value set here lasts only until then.
        // The same is true of the other four three-argument calculators below.
        maxHp = (a * getTotalKnowledge()) + (b * getTotalAbility()) + (c * getTotalPower()) >> 1;
    }

    // Calculate max health
    private void calculateMaxHealth() {
        // Level 5 with a total knowledge of 10 gives 20 + 20 = 40, before maxHealthBonus is added.
        maxHp = (4 * level) + (2 * getTotalKnowledge());
    }

    // Get max health
    public final int getMaxHealth() {
        return maxHp + maxHealthBonus;
    }

    // Calculate max magic
    public final void calculateMaxMagic(int a, int b, int c) {
        maxMp = (a * getTotalKnowledge()) + (b * getTotalAbility()) + (c * getTotalPower()) >> 1;
    }

    // Calculate max magic
    private void calculateMaxMagic() {
        // Level 5 with a total power of 5 gives 15.
        maxMp = (2 * level) + getTotalPower();
    }

    // Get max magic
    public final int getMaxMagic() {
        return maxMp + magicBonus;
    }

    // Calculate range
    public final void calculateRange(int a, int b, int c) {
        range = (a * getTotalKnowledge()) + (b * getTotalAbility()) + (c * getTotalPower()) >> 1;
    }

    // Calculate range
    private void calculateRange() {
        // Both terms are integer halves: level 5 and knowledge 10 give 2 + 5 = 7.
        range = (level / 2) + (getTotalKnowledge() / 2);
    }

    // Get range
    public final int getRange() {
        return range + rangeBonus;
    }

    // Calculate speed
    public final void calculateSpeed(int a, int b, int c) {
        speed = (a * getTotalKnowledge()) + (b * getTotalAbility()) + (c * getTotalPower()) >> 1;
    }

    // Calculate speed
    private void calculateSpeed() {
        // A total power of 10 gives 120, which calculateSkillPower reads as a percentage.
        speed = 100 + (2 * getTotalPower());
    }

    // Get total defense value with modifiers
    public final int getTotalDefense() {
        // attackPower comes from updateFormation and is zeroed by clearStats, so after
        // recalculateStats it stays 0 until updateFormation runs again.
        return attackPower + armorBonus + elementBonuses[weaponSlot];
    }

    // Calculate chance
    public final void calculateChance(int a, int b, int c) {
        critChance = (a * getTotalKnowledge()) + (b * getTotalAbility()) + (c * getTotalPower()) >> 1;
    }

    // Calculate chance
    private void calculateChance() {
        // A total ability of 10 gives 3.
        critChance = getTotalAbility() / 3;
    }

    // Get total chance
    public final int getTotalCritChance() {
        return critChance + critChanceBonus;
    }

    // Get total damage against a foe
    public final int getDamageOn(Chain foe) {
        // Foes of kind 0 take 70 plus a tenth of the ability; all other kinds take 200 plus a
        // fifth. With ability 25 and no bonus, that is 72 or 205.
        return foe.kind == 0 ? 70 + damageBonus + (getTotalAbility() / 10) : 200 + damageBonus + (getTotalAbility() / 5);
    }

    // Get total damage with modifiers
    public final int getTotalDamage() {
        return getTotalAbility() / 10;
    }

    // Recalculate entire stats and apply modifiers and clamp resources
    public final void recalculateStats() {
        // The order matters. Bonuses must be cleared and the two equipped items applied before the
        // derived stats are computed, because those read the bonus totals. The clamp must come
        // last so it uses the new maximums.
        clearStats();
        Item le;
        // Slots 24 and 25 are the only bag slots whose effects count here.
        if ((le = bag[24]) != null) {
            for (int i = 0; i < le.getEffectCount(); i++) {
                applyBagStat(le.getEffectType(i), le.getEffectValue(i));
            }
        }
        Item le1;
        if ((le1 = bag[25]) != null) {
            for (int i = 0; i < le1.getEffectCount(); i++) {
                applyBagStat(le1.getEffectType(i), le1.getEffectValue(i));
            }
        }

        calculateMaxHealth();
        calculateMaxMagic();
        calculateRange();
        calculateSpeed();
        calculateChance();
        clampResources();
    }

    // Clamp health and magic to their maximum values
    private void clampResources() {
        if (hp > getMaxHealth()) hp = getMaxHealth();
        if (mp > getMaxMagic()) mp = getMaxMagic();
    }

    // Reset all bonus stats to their defaults
    private void clearStats() {
        maxHealthBonus = 0; magicBonus = 0; powerBonus = 0; critChanceBonus = 0; knowledgeBonus = 0;
        abilityBonus = 0; rangeBonus = 0; armorBonus = 0; attackPower = 0; damageBonus = 0; rootBonus = 0;
        // A fresh array replaces the old one. The static Actor.attackElement is shared, so
        // resetting it here affects every Actor; effects 10, 15 and 16 set it again.
        elementBonuses = new int[4];
        Actor.attackElement = 0;
        expBonus = 0;
        critBonus = 0;
        energyGain = 5;
    }

    // Set bag item to array
    public final void setBagItem(Item item) {
        bag[bagCursor] = item;
    }

    // Learn all unlocked skills
    public final void learnSkills() {
        // skillLevels and ringIndexes take GameCanvas's arrays by reference, so a later write
        // through either side is seen by both. The skill script is loaded once, run for each skill
        // whose raw value is above -1 with that index in variables[10], and unloaded at the end.
        int skillCount = GameCanvas.newSkillLevels.length;
        skillLevels = GameCanvas.newSkillLevels;
        ringIndexes = GameCanvas.newRingIndexes;
        ScriptRunner.loadScript(skillScript, true);
        for (int i = 0; i < skillCount; i++) {
            if (skillLevels[i] > -1) {
                ScriptRunner.variables[10] = (byte) i;
                ScriptRunner.setScript(skillScript);
                ScriptRunner.run();
            }
        }
        ScriptRunner.unloadScript(skillScript);
    }

    // Use an item from the bag and apply its effects
    public final void useBagItem(int bagIndex) {
        // The slot must hold an item. One use applies all of its effects and takes one from its
        // count. At 0 the slot is emptied, leaving a gap that compactBag closes later.
        Item bagItem = bag[bagIndex];
        for (int j = 0; j < bagItem.getEffectCount(); j++) {
            applyBagStat(bagItem.getEffectType(j), bagItem.getEffectValue(j));
        }
        bagItem.count--;
        if (bagItem.count < 1) {
            bag[bagIndex] = null;
        }
    }

    // Use the active ring, or cast the active skill when no ring is selected
    public final void useActiveRing() {
        // With no ring chosen, the active skill is cast: its cost is taken from mp, it gains one
        // raw point toward its next level, and hp rises by its speed-scaled power, capped at max
        // health.
        if (activeRing < 0) {
            mp -= getActiveSkillCost();
            upgradeActiveSkill();
            restoreHealth(calculateSkillPower(activeSkill));
            return;
        }
        Item ring = rings[activeRing];
        for (int i = 0; i < ring.getEffectCount(); i++) {
            applyBagStat(ring.getEffectType(i), ring.getEffectValue(i));
        }
        ring.count--;
        if (ring.count < 1) {
            rings[activeRing] = null;
            // Ring 0 is paired with bag slot 26 (28 + (0 - 2)) and ring 1 with slot 27; both the
            // ring and its bag slot are cleared when the ring's count runs out.
            bag[28 + (activeRing - 2)] = null;
        }
    }

    // Reset player's health and magic to max values
    public final void resetResources() {
        hp = getMaxHealth();
        mp = getMaxMagic();
    }

    // Apply stat values from an item to player's attributes
    private void applyBagStat(int statType, int value) {
        // Most effects add to a bonus that clearStats zeroes, so they last until the next
        // recalculateStats. Effects 7 and 8 heal hp and mp. Effects 10, 15 and 16 replace one
        // elementBonuses entry and set the shared attack element, and 17 replaces critBonus,
        // rather than adding. Unknown types are ignored.
        switch (statType) {
            case 1: incRangeBonus(value); break;
            case 2: incCritChanceBonus(value); break;
            case 3: incAbilityBonus(value); break;
            case 4: incPowerBonus(value); break;
            case 5: incMaxHealthBonus(value); break;
            case 6: incMagicBonus(value); break;
            case 7: restoreHealth(value); break;
            case 8: incMp(value); break;
            case 9: incDamageBonus(value); break;
            case 10: setElement2Bonus(value); break;
            case 11: incRootBonus(value); break;
            case 12: incExpBonus(value); break;
            case 13: incEnergyGain(value); break;
            case 14: incKnowledgeBonus(value); break;
            case 15: setElement3Bonus(value); break;
            case 16: setElement1Bonus(value); break;
            case 17: critBonus = value; break;
        }
    }

    private void incRangeBonus(int value) {
        rangeBonus += value;
    }

    private void incCritChanceBonus(int value) {
        critChanceBonus += value;
    }

    private void incPowerBonus(int value) {
        powerBonus += value;
    }

    private void incKnowledgeBonus(int value) {
        knowledgeBonus += value;
    }

    /**
     * Effect 10 writes slot 0 with element 2, effect 15 writes slot 1 with element 3, and effect
     * 16 writes slot 2 with element 1. getTotalDefense counts an entry only while weaponSlot
     * equals its index.
     */
    private void setElement2Bonus(int value) {
        elementBonuses[0] = value;
        Actor.attackElement = 2;
    }

    private void setElement3Bonus(int value) {
        elementBonuses[1] = value;
        Actor.attackElement = 3;
    }

    private void setElement1Bonus(int value) {
        elementBonuses[2] = value;
        Actor.attackElement = 1;
    }

    private void incRootBonus(int value) {
        rootBonus += value;
    }

    private void incExpBonus(int value) {
        expBonus += value;
    }

    private void incEnergyGain(int value) {
        energyGain += value;
    }

    // Restore player's health by amount
    public final void restoreHealth(int amount) {
        // Capped at getMaxHealth, which includes maxHealthBonus; for example, hp 35 plus 10 with a
        // max of 40 ends at 40. incMp below caps mp against getMaxMagic in the same way.
        hp += amount;
        int max = getMaxHealth();
        if (hp >= max) hp = max;
    }

    private void incMp(int value) {
        mp += value;
        int max = getMaxMagic();
        if (mp >= max) mp = max;
    }

    private void incAbilityBonus(int value) {
        abilityBonus += value;
    }

    private void incMaxHealthBonus(int value) {
        maxHealthBonus += value;
    }

    private void incMagicBonus(int value) {
        magicBonus += value;
    }

    private void incDamageBonus(int value) {
        damageBonus += value;
    }

    // Prepare a new quest with ID, name, text, and flag
    public final void addQuest(int id, String name, String text, boolean isMainStoryQuest) {
        // Builds a fresh staging entry, discarding any earlier uncommitted one. It is not added to
        // quests until setQuestCompletionRequirement commits it.
        currentQuest = new MissionEntry();
        currentQuest.active = true;
        currentQuest.id = id;
        currentQuest.name = name;
        currentQuest.text = text;
        if (isMainStoryQuest) {
            lastMessage = text;
        }
    }

    // Set the required items for collection
    public final void setRequiredItemsForQuest(int[] itemIds, String[] names, int[] notifyFlags, int[] requiredCounts, int[] collectedCounts) {
        // The arrays are kept by reference and indexed in parallel by the quest item checks, so
        // all five must have the same length.
        currentQuest.itemIds = itemIds;
        currentQuest.itemNames = names;
        currentQuest.notifyFlags = notifyFlags;
        currentQuest.requiredCounts = requiredCounts;
        currentQuest.collectedCounts = collectedCounts;
    }

    // Register a collection requirement for the quest
    public final void setQuestCompletionRequirement(int count) {
        // With questActive false, the staging entry is committed, so calling this twice adds the
        // same entry twice. With questActive set, only the requirement of quests[questIndex]
        // changes.
        if (!questActive) {
            currentQuest.requirement = count;
            addQuest(currentQuest);
        } else {
            quests[questIndex].requirement = count;
        }
    }

    // Record a quest id
    public final void recordQuestId(int id) {
        addQuestId(id);
    }

    // Mark quest as complete
    public final void markQuestAsComplete(int id) {
        // Records the id in questIds and then removes the matching entry from quests, so the id
        // must be present in quests.
        addQuestId(id);
        int index = findQuestById(id);
        removeQuest(index);
    }

    // Mark current quest as complete
    public final void markCurrentQuestAsComplete(int id) {
        // Setting questActive first makes endQuest record the old id without removing the entry,
        // which is then reused under the new id. questIndex must come from an earlier
        // getQuestStatus.
        questActive = true;
        endQuest();
        quests[questIndex].id = id;
        quests[questIndex].active = true;
    }

    // End current quest
    public final void endQuest() {
        // Does nothing until a getQuestStatus match has set questIndex. The entry is removed only
        // when questActive is false, and questIndex is left unchanged.
        if (questIndex < 0) return;
        addQuestId(quests[questIndex].id);
        if (!questActive) {
            removeQuest(questIndex);
        }
    }

    // Update quest by id, or add it
    public final void addOrUpdateQuest(int id, String name, String text, boolean isMainStoryQuest) {
        // A null name or text keeps the old value, and lastMessage changes only when new text is
        // given for a main story quest. An unknown id creates a quest with requirement -1, which
        // joins the list only while questActive is false.
        for (int i = 0; i < questCount; i++) {
            if (quests[i].id == id) {
                if (name != null) quests[i].name = name;
                if (text != null) {
                    quests[i].text = text;
                    if (isMainStoryQuest) {
                        lastMessage = text;
                    }
                }
                quests[i].active = true;
                return;
            }
        }
        addQuest(id, name, text, isMainStoryQuest);
        setQuestCompletionRequirement(-1);
    }

    // Update quest requirements
    public final void updateQuestRequirements(int id, int[] itemIds, String[] names, int[] notifyFlags, int[] requiredCounts, int[] collectedCounts) {
        // Unknown ids are ignored, and the given arrays are kept by reference.
        for (int i = 0; i < questCount; i++) {
            if (quests[i].id == id) {
                quests[i].itemIds = itemIds;
                quests[i].itemNames = names;
                quests[i].notifyFlags = notifyFlags;
                quests[i].requiredCounts = requiredCounts;
                quests[i].collectedCounts = collectedCounts;
                return;
            }
        }
    }

    // Add quest to array
    private void addQuest(MissionEntry quest) {
        // Grows by five slots at a time, so adding a sixth quest gives a capacity of 10.
        if (questCount >= questCapacity) {
            MissionEntry[] newQuests = new MissionEntry[questCount + 5];
            System.arraycopy(quests, 0, newQuests, 0, questCount);
            quests = newQuests;
            questCapacity = questCount + 5;
        }
        quests[questCount] = quest;
        questCount++;
    }

    // Remove a quest at specified index
    private void removeQuest(int index) {
        // Shifts later entries down one place, so an index held elsewhere, such as questIndex, may
        // then point at a different quest.
        if (index < questCount - 1) {
            quests[index] = null;
            System.arraycopy(quests, index + 1, quests, index, questCount - index - 1);
            quests[questCount - 1] = null;
            questCount--;
        } else {
            quests[index] = null;
            questCount--;
        }
    }

    // Find quest index by its ID
    public final int findQuestById(int id) {
        for (int i = 0; i < questCount; i++) {
            if (quests[i].id == id) return i;
        }
        return -1;
    }

    // Get quest status by id, remembering its index
    public final int getQuestStatus(int id) {
        // Returns -1 for an unknown id and then leaves questIndex unchanged, so it may still point
        // at an earlier quest.
        for (int i = 0; i < questCount; i++) {
            if (quests[i].id == id) {
                questIndex = i;    // update searched index
                return quests[i].status;
            }
        }
        return -1;
    }

    // Set quest status
    public final void setQuestStatus(int id, int status) {
        for (int i = 0; i < questCount; i++) {
            if (quests[i].id == id) {
                quests[i].status = status;
                return;
            }
        }
    }

    // Add quest ID to the recorded list
    private void addQuestId(int id) {
        // Appends without checking for duplicates, growing the array by five slots at a time.
        if (questIdCount >= questIdCapacity) {
            short[] newIds = new short[questIdCount + 5];
            System.arraycopy(questIds, 0, newIds, 0, questIdCount);
            questIds = newIds;
            questIdCapacity = questIdCount + 5;
        }
        // The short cast keeps only the low 16 bits, so findQuestId can match only ids within the
        // short range.
        questIds[questIdCount] = (short) id;
        questIdCount++;
    }

    // Find index of quest ID in the recorded list
    public final int findQuestId(int id) {
        // Returns the first matching position, or -1 when the id is absent.
        for (int i = 0; i < questIdCount; i++) {
            if (questIds[i] == id) return i;
        }
        return -1;
    }

    // Check whether all quest requirements are met
    public final boolean isQuestComplete(int index) {
        MissionEntry quest = quests[index];
        // A quest with no item list counts as complete. Otherwise, every collected count must
        // equal its required count, which collectQuestItem never lets it exceed.
        if (quest.requiredCounts == null) return true;
        for (int i = 0; i < quest.requiredCounts.length; i++) {
            if (quest.collectedCounts[i] != quest.requiredCounts[i]) return false;
        }
        return true;
    }

    // Return 0 if an unfinished quest still needs the item, else 1
    public final int checkItemForQuest(int itemId) {
        // Returns 0 at the first unfinished quest slot that lists the item; the result of 1 also
        // covers items that no quest lists.
        for (int i = 0; i < questCount; i++) {
            MissionEntry quest = quests[i];
            if (quest.requiredCounts != null) {
                for (int j = 0; j < quest.requiredCounts.length; j++) {
                    if ((quest.itemIds[j] == itemId) && (quest.collectedCounts[j] != quest.requiredCounts[j])) {
                        return 0;
                    }
                }
            }
        }
        return 1;
    }

    // Collect a quest item when player picks it up
    public final int collectQuestItem(int itemId) {
        // Only the first quest and the first slot that list the item are touched. Returns 1 when a
        // count went up, 0 when that slot was already full (the increment is then undone), and -1
        // when no quest lists the item.
        for (int i = 0; i < questCount; i++) {
            if (quests[i].itemIds != null) {
                MissionEntry quest = quests[i];
                for (int j = 0; j < quest.itemIds.length; j++) {
                    if (quest.itemIds[j] == itemId) {
                        quest.collectedCounts[j]++;
                        if (quest.collectedCounts[j] > quest.requiredCounts[j]) {
                            quest.collectedCounts[j] = quest.requiredCounts[j];
                            return 0;
                        }
                        // A notice naming the item is shown only when the slot's notify flag is 1.
                        // status counts the items taken for the quest.
                        if (quest.notifyFlags[j] == 1) {
                            GameCanvas.showNotice("\u83b7\u5f97|" + quest.itemNames[j]);
                        }
                        quest.status++;
                        return 1;
                    }
                }
            }
        }
        return -1;
    }

    // Release all resources to free memory
    public final void release() {
        // Calls release on every quest, enemy, spell, ring, skill and bag item, then drops the
        // references, so the object cannot be used afterwards. hero, the targets and partner are
        // only dropped, not released.
        for (int i = 0; i < quests.length; i++) {
            if (quests[i] != null) quests[i].release();
        }
        quests = null;
        questIds = null;
        currentQuest = null;
        lastMessage = null;
        hero = null;

        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null) enemies[i].release();
        }
        enemies = null;
        enemyAttackChances = null;
        lastTarget = null;
        target = null;
        partner = null;

        for (int i = 0; i < spells.length; i++) {
            if (spells[i] != null) spells[i].release();
        }
        spells = null;

        for (int i = 0; i < rings.length; i++) {
            if (rings[i] != null) rings[i].release();
        }
        rings = null;
        ringIndexes = null;
        skillLevels = null;

        for (int i = 0; i < skills.length; i++) {
            if (skills[i] != null) skills[i].release();
        }
        skills = null;

        for (int i = 0; i < bag.length; i++) {
            if (bag[i] != null) bag[i].release();
        }
        bag = null;
    }
}
