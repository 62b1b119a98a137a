/*
 * Exercises the player of a running game: stats set by script rows and raised by equipment,
 * experience and levels, the bag's stacks and queued rewards, skills and rings, quests, and
 * movement and combat helpers. Most tests load rows with Scripts.load and tick once, then read the
 * player; others call its methods directly. p is taken from GameCanvas.player before each test, so
 * it is the same object the scripts change.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class Player2Test extends RunningGame {

	private Player2 p;

	@Before
	public void setUp() {
		p = GameCanvas.player;
	}

	/**
	 * Builds an item with a fixed name and no text, setting count directly since setup leaves it
	 * alone.
	 */
	private static Item item(int category, int id, int count, int[] types,
			int[] values) {
		Item i = new Item();
		i.setup((byte) category, (byte) id, "物", "", 0, types, values, (short) 0);
		i.count = count;
		return i;
	}

	@Test
	public void scriptsSetTheStatsAndEquipmentAddsToThem() throws Exception {
		Scripts.load(new Object[][] { { 12, 1, 10, 3, 5 }, { 12, 2, 20, 7, 0 },
				{ 12, 3, 2, 2, 2 }, { 12, 4, 1, 1, 1 }, { 12, 5, 1, 0, 0 },
				{ 12, 6, 0, 0, 4 }, { 12, 7, 0, 2, 0 }, { 48 } });
		canvas.tick();
		assertEquals(10, p.knowledge);
		assertEquals(3, p.ability);
		assertEquals(5, p.power);
		assertEquals(20, p.baseHit);
		assertEquals(7, p.baseDefense);
		assertEquals(18, p.maxHp);
		assertEquals(9, p.maxMp);
		assertEquals(5, p.range);
		assertEquals(10, p.speed);
		assertEquals(3, p.critChance);
		assertEquals(18, p.hp);
		assertEquals(9, p.mp);

		// Bag slots 24 and 25 hold equipment in this test; recalculateStats adds their effects
		// onto the stats the rows set, while hp keeps its value.
		p.bag[24] = item(1, 1, 1, new int[] { 5, 14 }, new int[] { 7, 4 });
		p.bag[25] = item(1, 2, 1, new int[] { 3 }, new int[] { 6 });
		p.recalculateStats();
		assertEquals(35, p.getMaxHealth());
		assertEquals(7, p.range);
		assertEquals(110, p.speed);
		assertEquals(3, p.critChance);
		assertEquals(18, p.hp);
		assertEquals(5, p.mp);
	}

	@Test
	public void experienceRewardRaisesTheLevelAndIsNoticed() throws Exception {
		Scripts.load(new Object[][] { { 28, 1, 1, 100 } });
		canvas.tick();
		assertEquals(100, p.exp);
		assertEquals(3, p.level);
		assertTrue(p.hasExperience());
		assertTrue(GameCanvas.notices.contains("获得|经验  +100|"));
	}

	@Test
	public void levelThresholdsBonusAndCap() {
		// Ten experience reaches level 1: 9 leaves level 0 and one more crosses it.
		p.addExperience(9);
		assertEquals(0, p.level);
		p.addExperience(1);
		assertEquals(1, p.level);
		p.expBonus = 50;
		// A bonus of 50 adds half again: 20 becomes 30, the amount returned, for a total of 40.
		assertEquals(30, p.addExperience(20));
		assertEquals(2, p.level);
		// At 40 in total, 5 is into level 2, so that level starts at 35.
		assertEquals(5, p.getExperienceIntoLevel());
		assertEquals(45, p.getExperienceNeededForNextLevel());
		p.addExperienceWithMessage(10);
		assertTrue(GameCanvas.notices.contains("经验  +15"));
		p.level = 99;
		// At level 99 nothing is added: the call returns 0 and the total stays 55, the 40 plus the
		// 15 of the message call.
		assertEquals(0, p.addExperience(1000));
		assertEquals(55, p.exp);
	}

	@Test
	public void itemRewardIsBuiltByTheItemScriptAndPutInTheBag()
			throws Exception {
		Scripts.load(new Object[][] { { 8, 1 }, { 28, 1, 2, 305, 4, "药" },
				{ 30 } }, new Object[][] { { 9, "药", "回复三十", 0, 0, 0, 1, 7,
				30 } });
		canvas.tick();
		assertEquals(24, ScriptRunner.variables[17]);
		assertTrue(GameCanvas.notices.contains("获得|药 x4|"));
		Item potion = p.bag[0];
		assertEquals(3, potion.category);
		assertEquals(5, potion.itemId);
		assertEquals(4, potion.count);
		assertEquals("药", potion.name);
		assertEquals(1, potion.getEffectCount());
		assertEquals(0, Player2.pendingRewards.size());
		assertNull(ScriptRunner.scripts[1]);

		p.maxHp = 50;
		p.useBagItem(0);
		assertEquals(30, p.hp);
		assertEquals(3, potion.count);

		// a reward waits while the bag is full, and lands once it has room
		for(int i = 0; i < 24; i++) {
			p.bag[i] = potion;
		}
		// With all 24 item slots full the reward stays queued; after slot 0 is freed it lands as a
		// new stack of 2 in slot 23, not in slot 0.
		Player2.pendingRewards.addElement(new int[] { 3, 5, 2 });
		p.releaseRewards();
		assertEquals(1, Player2.pendingRewards.size());
		p.bag[0] = null;
		p.releaseRewards();
		assertEquals(0, Player2.pendingRewards.size());
		assertEquals(2, p.bag[23].count);
	}

	@Test
	public void bagCompactsMergesStacksAndUsesUp() {
		Item a = item(3, 5, 7, new int[0], new int[0]);
		Item b = item(3, 5, 5, new int[0], new int[0]);
		Item c = item(3, 5, 1, new int[0], new int[0]);
		Item d = item(1, 2, 1, new int[] { 6 }, new int[] { 3 });
		p.bag[2] = a;
		p.bag[5] = b;
		p.bag[9] = c;
		p.bag[23] = d;
		// Four items in 24 slots leave 20 free, the number returned, and the items move to the
		// front in their order.
		assertEquals(20, p.compactBag());
		assertSame(a, p.bag[0]);
		assertSame(b, p.bag[1]);
		assertSame(c, p.bag[2]);
		assertSame(d, p.bag[3]);
		assertNull(p.bag[4]);

		// Moving b onto a, both category 3 id 5, fills a to 9 and leaves 3 in b; moving c's single
		// one onto b then empties slot 2.
		p.swapBagSlots(1, 0);
		assertEquals(9, a.count);
		assertEquals(3, b.count);
		p.swapBagSlots(2, 1);
		assertEquals(4, b.count);
		assertNull(p.bag[2]);
		// Different items swap places instead of merging.
		p.swapBagSlots(3, 0);
		assertSame(d, p.bag[0]);
		assertSame(a, p.bag[3]);

		// d's effect 6 of 3 goes to magicBonus, and using its last one clears its slot.
		p.useBagItem(0);
		assertEquals(3, p.magicBonus);
		assertNull(p.bag[0]);

		Item ring = item(2, 1, 1, new int[] { 8 }, new int[] { 50 });
		p.rings[1] = ring;
		p.bag[27] = ring;
		p.activeRing = 1;
		p.maxMp = 20;
		// rings[1] and bag[27] hold the same ring, and using it up clears both.
		p.useActiveRing();
		assertEquals(23, p.mp);
		assertNull(p.rings[1]);
		assertNull(p.bag[27]);
	}

	@Test
	public void skillScriptBuildsTheSkillsRewardedAndLearnt() throws Exception {
		Scripts.load(new Object[][] { { 13, 1 }, { 28, 1, 3, 2, "冰" } },
				new Object[][] { { 14, "火", "火球", 5, 40, 2 } });
		canvas.tick();
		assertEquals(0, p.skillLevels[2]);
		assertTrue(GameCanvas.notices.contains("习得|冰"));

		// Skill 0 is set just below 200 and skill 1 stays unlearnt, so learnSkills builds skills 0
		// and 2 and leaves skill 1 null.
		GameCanvas.newSkillLevels[0] = 199;
		p.learnSkills();
		assertEquals(5, p.skills[0].mpCost);
		assertEquals(40, p.skills[0].basePower);
		assertEquals(2, p.skills[0].kind);
		assertNotNull(p.skills[2]);
		assertNull(p.skills[1]);
		assertEquals(0, p.getRingLevel(0));

		// Raising skill 0 from 199 to 200 unlocks skill 3 at level 0, queues an upgrade notice and
		// shows as II; the numeral follows the level in hundreds, as 950 gives IX below.
		p.upgradeActiveSkill();
		assertEquals(0, p.skillLevels[3]);
		assertNotNull(p.skills[3]);
		assertTrue(p.isPendingUpgrade());
		assertTrue(GameCanvas.notices.contains("魔法升级"));
		assertEquals("II", p.getLevelRoman(0));
		assertEquals(42, p.calculateSkillDamage(0));
		p.speed = 150;
		p.updateFormation();
		assertEquals(63, p.attackPower);
		assertEquals(0, p.weaponSlot);
	}

	@Test
	public void skillUnlocksCapAndCasting() throws Exception {
		// skill script 1 builds the skill of variable 10
		Scripts.load(new Object[][] { { 13, 1 } },
				new Object[][] { { 14, "火", "火球", 5, 40, 2 } });
		canvas.tick();
		// Each pair is a skill and the skill it unlocks on going from 199 to 200.
		int[][] unlocks = { { 1, 4 }, { 2, 5 }, { 6, 7 } };
		for(int i = 0; i < unlocks.length; i++) {
			p.activeSkill = unlocks[i][0];
			p.skillLevels[unlocks[i][0]] = 199;
			p.upgradeActiveSkill();
			assertEquals(0, p.skillLevels[unlocks[i][1]]);
		}
		// Skill 3 unlocks nothing, and at 950 an upgrade no longer raises it.
		p.activeSkill = 3;
		p.skillLevels[3] = 199;
		p.skillLevels[4] = -1;
		p.upgradeActiveSkill();
		assertEquals(200, p.skillLevels[3]);
		assertEquals(-1, p.skillLevels[4]);
		p.skillLevels[3] = 950;
		p.upgradeActiveSkill();
		assertEquals(950, p.skillLevels[3]);
		assertEquals("IX", p.getLevelRoman(3));
		assertEquals("", p.getLevelRoman(8));

		p.skillLevels[7] = 200;
		assertEquals(80, p.calculateSkillDamage(7));
		p.activeSkill = 7;
		p.maxHp = 100;
		p.maxMp = 20;
		p.mp = 20;
		p.speed = 100;
		p.activeRing = -1;
		// With no active ring the active skill is cast: mp goes 20 to 13, hp 100 to 80, and the
		// skill gains one level.
		p.useActiveRing();
		assertEquals(13, p.mp);
		assertEquals(201, p.skillLevels[7]);
		assertEquals(80, p.hp);
		// skills 6 to 8 take no element's bonus
		p.updateFormation();
		assertEquals(3, p.weaponSlot);
		assertEquals(p.attackPower, p.getTotalDefense());
	}

	@Test
	public void questScriptsStartCollectUpdateAndComplete() throws Exception {
		Scripts.load(new Object[][] { { 17, 7, "寻猫", "找到走失的猫", 1 },
				{ 19, 2 }, { 29, -1, 1, 40, "猫", 1, 2 }, { 15, 7 }, { 39 },
				{ 33, 1, 40, 1 }, { 34, 40 }, { 45, 7 }, { 47, 7, 4 },
				{ 46, 7, "寻猫", "猫在屋顶", 1 }, { 20, 8 }, { 16, 12, 7 },
				{ 52, 8 } });
		canvas.tick();
		assertEquals(1, ScriptRunner.variables[11]);
		assertEquals(1, p.questCount);
		MissionEntry q = p.quests[0];
		assertEquals(2, q.requirement);
		assertEquals(40, q.itemIds[0]);
		assertEquals("找到走失的猫", p.lastMessage);
		assertTrue(GameCanvas.notices.contains("任务|寻猫"));

		// The rows stop at a pause; resume and one tick run the rest, which collect for, update
		// and end the quest, leaving it on record under id 8.
		ScriptRunner.resume();
		canvas.tick();
		assertEquals(1, q.collectedCounts[0]);
		assertTrue(GameCanvas.notices.contains("获得|猫"));
		assertEquals(0, ScriptRunner.variables[11]);
		assertEquals(1, ScriptRunner.variables[18]);
		assertEquals(4, q.status);
		assertEquals("猫在屋顶", q.text);
		assertEquals("猫在屋顶", p.lastMessage);
		assertEquals(8, q.id);
		assertEquals(1, ScriptRunner.variables[12]);
		assertEquals(0, p.questCount);
		assertTrue(p.findQuestId(8) >= 0);
	}

	@Test
	public void endingTheCurrentQuestRecordsAndDropsIt() throws Exception {
		Scripts.load(new Object[][] { { 17, 3, "甲", "", 0 }, { 19, -1 },
				{ 17, 4, "乙", "", 0 }, { 19, -1 }, { 45, 3 }, { 50, -1 },
				{ 45, 4 }, { -5, 1 }, { 21, 1 }, { 2, 15, 1 } }, new Object[][] {
				{ 2, 13, 1 }, { 2, 14, 1 } });
		// One tick runs both quest endings and both extra scripts, and leaves screen 17.
		canvas.tick();
		assertEquals(0, p.questCount);
		assertTrue(p.findQuestId(3) >= 0);
		assertTrue(p.findQuestId(4) >= 0);
		assertEquals(17, GameCanvas.screen);
		assertEquals(1, ScriptRunner.variables[13]);
		assertEquals(1, ScriptRunner.variables[14]);
		assertEquals(1, ScriptRunner.variables[15]);
	}

	@Test
	public void collectingQuestItemsCompletesTheQuest() {
		// The quest needs two of item 40 and one of item 41.
		p.addQuest(1, "渔", "", false);
		p.setQuestCompletionRequirement(2);
		p.setRequiredItemsForQuest(new int[] { 40, 41 }, new String[] { "虾",
				"鱼" }, new int[] { 0, 1 }, new int[] { 2, 1 }, new int[2]);
		// Only the item 41 pickup shows a notice here.
		assertEquals(1, p.collectQuestItem(40));
		assertTrue(GameCanvas.notices.isEmpty());
		assertEquals(1, p.collectQuestItem(41));
		assertTrue(GameCanvas.notices.contains("获得|鱼"));
		assertFalse(p.isQuestComplete(0));
		assertEquals(0, p.checkItemForQuest(40));
		p.collectQuestItem(40);
		assertEquals(1, p.checkItemForQuest(40));
		assertTrue(p.isQuestComplete(0));
		// Once complete, more of item 40 adds nothing, and an item the quest lacks gives -1.
		assertEquals(0, p.collectQuestItem(40));
		assertEquals(2, p.quests[0].collectedCounts[0]);
		assertEquals(3, p.quests[0].status);
		assertEquals(-1, p.collectQuestItem(99));
	}

	@Test
	public void scriptsSetThePlayersPlaceCountersAndPartner() throws Exception {
		Scripts.load(new Object[][] { { 7, 3, 50, 60, 2, 0 }, { 18 },
				{ 22, 9 }, { 23, 13 }, { 26, 1 }, { 32, 77 }, { 44 },
				{ 27, 4, 2 }, { 27, 6, 0 } });
		// The tick runs rows until the partner is set to mode 4; resuming runs the last row, which
		// sets both the selection and the partner's mode to 6.
		canvas.tick();
		assertEquals(3, p.currentLocation);
		assertEquals(50, p.hero.x);
		assertEquals(60, p.hero.y);
		assertEquals(2, p.mode);
		assertEquals(3, ScriptRunner.variables[12]);
		assertEquals(9, ScriptRunner.variables[13]);
		assertTrue(p.dead && p.twoSided);
		assertEquals(77, p.baseMagic);
		assertTrue(p.paused);
		assertSame(Actor2.actors[2], p.partner);
		assertEquals(4, p.partner.mode);
		assertEquals(4, GameCanvas.currentHero.anim);
		ScriptRunner.resume();
		canvas.tick();
		assertEquals(6, p.selectedIndex);
		assertEquals(6, p.partner.mode);
	}

	@Test
	public void approachEnemiesSpellsEnergyAndDamage() {
		Actor t = new Actor();
		t.x = 120;
		t.y = 60;
		p.target = t;
		// The hero starts at 120, 160, so a target straight above at 120, 60 is 100 away.
		assertEquals(100, p.getDistanceToTarget());
		p.updateMovement();
		assertEquals(180, p.offsetX);
		assertEquals(146, p.offsetY);
		assertEquals(10, p.progress);
		t.y = 130;
		p.updateMovement();
		assertEquals(130, p.offsetX);
		assertEquals(50, p.progress);

		Actor[] e = { new Actor(), new Actor(), new Actor(), new Actor() };
		for(int i = 0; i < 4; i++) {
			p.addEnemy(e[i], 0);
			p.addSpell(e[i]);
		}
		// Removing enemy 1 shifts the later enemies down, while the spell list keeps all four.
		p.removeEnemy(1);
		assertEquals(3, p.enemyCount);
		assertSame(e[2], p.getEnemy(1));
		assertSame(e[3], p.getSpell(3));

		for(int i = 0; i < 20; i++) {
			p.gainEnergy();
		}
		assertTrue(p.isEnergyFull());
		long now = System.currentTimeMillis();
		p.updateIdle(now + 10001);
		// Two idle calls 10 and 11 seconds later take the full energy down to 99.
		p.updateIdle(now + 11002);
		assertEquals(99, p.energy);

		Chain c = new Chain();
		p.ability = 30;
		assertEquals(73, p.getDamageOn(c));
		c.kind = 1;
		assertEquals(206, p.getDamageOn(c));
	}

}
