/*
 * Builds one unit's stats and skill list from static tables keyed by unit type and level. The
 * static initializer fills statTables with one row per type and level, and fills unitNames with
 * display names. A constructor first resets the two skill indices and the skills list, then calls
 * load. load finds the row by the decimal strings of type and level, copies its first eight
 * entries into the stat fields and appends the remaining ids to skills, recording where the
 * highest id of each skill group sits. normalizeId folds each block of ten ids from 12 to 41 onto
 * 12, 22 or 32, which are the ids in those blocks that have tables.
 */
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds static per-skill lookup tables and one unit's stats and skills for its type and level. The
 * parallel arrays below are indexed by skill id 0 to 17, the same ids that follow the first eight
 * entries of each stats row in statTables.
 */
public class UnitStats {
  /**
   * Maps the type id as a decimal string to a Hashtable, which maps the level as a decimal string
   * to an int row. The row layout is: 0 maxHp, 1 maxMp, 2 speed, 3 moveRange, 4 attack, 5 defense,
   * 6 magicAttack, 7 magicDefense, then zero or more skill ids.
   */
  public static Hashtable statTables = new Hashtable();
  /**
   * Keyed the same way as statTables. Key "11" has a name but no stats table, so load(11,
   * anything) gets a null levelTable and throws NullPointerException.
   */
  public static Hashtable unitNames = new Hashtable();
  /**
   * These are the same three ids that isOffensive marks false.
   */
  public static final int[] healSkillIds = { 15, 16, 17 };
  public static final int[] effectIds = { 1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 9, 10, 11, 0, 0, 0 };
  /**
   * Eighteen names, one per skill id 0 to 17. castCosts, skillPowers, skillRanges, isOffensive and
   * skillAreas have the same length and must stay aligned with this list; effectIds has only sixteen
   * entries.
   */
  public static final String[] skillNameList = { "近战攻击", "远程攻击", "惊雷破", "狂雷破", "火雷珠", "天剑", "圣光之剑",
      "飞火流星", "冲锋箭", "烈焰箭", "神浴", "初级唤雷术", "高级唤雷术", "狂雷闪", "地狱之门", "初级回心",
      "中级回心", "高级回心" };
  public static final int[] castCosts = { 0, 0, 9, 16, 24, 30, 35, 15, 20, 25, 30, 15, 20,
      25, 30, 8, 13, 21 };
  public static final int[] skillPowers = { 0, 0, 18, 20, 28, 30, 35, 15, 20, 25, 30, 15, 20,
      25, 30, 10, 20, 30 };
  public static final int[] skillRanges = { 1, 3, 2, 3, 3, 4, 4, 3, 3, 4, 4, 2, 3, 4, 4, 2, 3, 3 };
  public static final boolean[] isOffensive = { true, true, true, true, true, true, true,
      true, true, true, true, true, true, true, true, false, false, false };
  /**
   * The radius in cells of the area a skill hits, 0 or 1.
   */
  public static final int[] skillAreas = { 0, 0, 0, 0, 1, 1, 1, 0, 1, 1, 1, 0, 0, 1, 1, 0, 0,
      1 };
  /**
   * Indexed by unit type 1 to 8; each value is the lowest level key in that type's table (type 7
   * starts at 6, type 8 at 5). Index 0 holds -1, which has no table.
   */
  public static int[] defaultLevels;
  /**
   * Holds the id exactly as passed to load; load does not run it through normalizeId, so 15 is
   * stored as 15 and then fails the table lookup.
   */
  public int type;
  public int level;
  public String name;
  public int maxHp;
  public int maxMp;
  public int speed;
  public int moveRange;
  public int magicAttack;
  public int attack;
  public int defense;
  public int magicDefense;
  /**
   * This and supportSkillIndex are set only inside load's loop, which is why the constructors
   * preset them to -1 before calling it.
   */
  public int attackSkillIndex;
  public int supportSkillIndex;
  public Vector skills;
  public int exp;

  static {
    // Used only by the one-argument constructor. For example, defaultLevels[6] is 6, the first key
    // in type 6's table, so new UnitStats(6) loads row "6".
    defaultLevels = new int[] { -1, 1, 1, 2, 2, 3, 6, 6, 5 };

    // The local variable is reassigned to a new Hashtable for each type, so each statTables entry
    // gets its own level table, apart from the shared one noted below.
    Hashtable levelTable = new Hashtable();
    levelTable.put("1", new int[] { 46, 16, 7, 3, 14, 6, 13, 10, 0, 2, 15 });
    levelTable.put("2", new int[] { 58, 27, 9, 3, 16, 8, 16, 13, 0, 2, 15 });
    levelTable.put("3", new int[] { 70, 38, 10, 3, 18, 8, 19, 16, 0, 2, 3, 15 });
    levelTable.put("4", new int[] { 82, 49, 12, 3, 20, 9, 22, 19, 0, 2, 3, 15 });
    levelTable.put("5", new int[] { 94, 60, 13, 3, 22, 10, 25, 22, 0, 2, 3, 15, 16 });
    levelTable.put("6", new int[] { 106, 71, 15, 3, 24, 11, 28, 25, 0, 2, 3, 15, 16 });
    levelTable.put("7", new int[] { 118, 82, 16, 3, 26, 12, 31, 28, 0, 2, 3, 15, 16, 17 });
    levelTable.put("8", new int[] { 130, 93, 18, 3, 28, 13, 34, 31, 0, 2, 3, 4, 15, 16, 17 });
    levelTable.put("9", new int[] { 142, 104, 19, 3, 30, 14, 37, 34, 0, 2, 3, 4, 15, 16, 17 });
    statTables.put("1", levelTable);

    levelTable = new Hashtable();
    levelTable.put("1", new int[] { 43, 14, 6, 3, 13, 3, 9, 5, 0, 2, 15 });
    levelTable.put("2", new int[] { 57, 22, 6, 3, 14, 8, 11, 7, 0, 2, 15 });
    levelTable.put("3", new int[] { 71, 30, 6, 3, 15, 11, 13, 9, 0, 2, 3, 15 });
    levelTable.put("4", new int[] { 85, 38, 6, 3, 17, 14, 15, 11, 0, 2, 3, 15 });
    levelTable.put("5", new int[] { 99, 46, 10, 3, 19, 17, 17, 13, 0, 2, 3, 15, 16 });
    levelTable.put("6", new int[] { 113, 54, 10, 3, 21, 20, 19, 15, 0, 2, 3, 15, 16 });
    levelTable.put("7", new int[] { 127, 62, 10, 3, 13, 23, 21, 17, 0, 2, 3, 15, 16, 17 });
    levelTable.put("8", new int[] { 141, 70, 12, 3, 25, 26, 23, 19, 0, 2, 3, 4, 15, 16, 17 });
    levelTable.put("9", new int[] { 155, 78, 12, 3, 27, 29, 25, 21, 0, 2, 3, 4, 15, 16, 17 });
    statTables.put("4", levelTable);

    levelTable = new Hashtable();
    levelTable.put("6", new int[] { 86, 56, 16, 3, 22, 18, 28, 24, 0, 11, 12, 15, 16, 17 });
    levelTable.put("7", new int[] { 99, 64, 16, 3, 24, 20, 31, 27, 0, 11, 12, 13, 15, 16, 17 });
    levelTable.put("8", new int[] { 112, 72, 17, 3, 26, 22, 34, 30, 0, 11, 12, 13, 14, 15, 16, 17 });
    levelTable.put("9", new int[] { 125, 80, 19, 3, 28, 24, 37, 33, 0, 11, 12, 13, 14, 15, 16, 17 });
    statTables.put("7", levelTable);

    levelTable = new Hashtable();
    levelTable.put("1", new int[] { 46, 12, 9, 3, 20, 10, 9, 6, 0, 2 });
    levelTable.put("2", new int[] { 60, 18, 9, 3, 22, 13, 12, 7, 0, 2 });
    levelTable.put("3", new int[] { 74, 24, 9, 3, 26, 16, 15, 9, 0, 2 });
    levelTable.put("4", new int[] { 88, 30, 12, 3, 29, 19, 18, 12, 0, 2, 3 });
    levelTable.put("5", new int[] { 102, 36, 12, 3, 32, 22, 21, 15, 0, 2, 3 });
    levelTable.put("6", new int[] { 116, 42, 12, 3, 35, 25, 24, 18, 0, 2, 3 });
    levelTable.put("7", new int[] { 130, 48, 15, 3, 38, 28, 27, 21, 0, 2, 3, 4 });
    levelTable.put("8", new int[] { 144, 54, 15, 3, 41, 31, 30, 24, 0, 2, 3, 4 });
    levelTable.put("9", new int[] { 158, 60, 15, 3, 44, 34, 33, 27, 0, 2, 3, 4 });
    statTables.put("2", levelTable);

    levelTable = new Hashtable();
    levelTable.put("2", new int[] { 57, 24, 10, 3, 25, 7, 10, 9, 1, 7, 15 });
    levelTable.put("3", new int[] { 72, 33, 10, 3, 27, 10, 12, 11, 1, 7, 8, 15 });
    levelTable.put("4", new int[] { 87, 42, 12, 3, 29, 13, 14, 13, 1, 7, 8, 15 });
    levelTable.put("5", new int[] { 102, 51, 12, 3, 32, 16, 16, 15, 1, 7, 8, 9, 15 });
    levelTable.put("6", new int[] { 117, 60, 15, 3, 35, 19, 18, 17, 1, 7, 8, 9, 15 });
    levelTable.put("7", new int[] { 132, 69, 15, 3, 37, 22, 20, 19, 1, 7, 8, 9, 10, 15 });
    levelTable.put("8", new int[] { 147, 78, 18, 3, 39, 25, 22, 21, 1, 7, 8, 9, 10, 15 });
    levelTable.put("9", new int[] { 162, 87, 18, 3, 43, 28, 24, 23, 1, 7, 8, 9, 10, 15 });
    statTables.put("3", levelTable);

    levelTable = new Hashtable();
    levelTable.put("1", new int[] { 54, 16, 4, 3, 14, 5, 4, 1, 0 });
    levelTable.put("2", new int[] { 67, 24, 5, 3, 16, 5, 6, 2, 0 });
    levelTable.put("3", new int[] { 80, 32, 6, 3, 18, 6, 8, 3, 0, 2 });
    levelTable.put("4", new int[] { 93, 40, 7, 3, 20, 6, 10, 4, 0, 2, 3 });
    levelTable.put("5", new int[] { 106, 48, 8, 3, 22, 7, 12, 5, 0, 2, 3 });
    levelTable.put("6", new int[] { 119, 56, 9, 3, 24, 8, 14, 6, 0, 2, 3 });
    levelTable.put("7", new int[] { 132, 64, 10, 3, 27, 9, 16, 7, 0, 2, 3, 4 });
    levelTable.put("8", new int[] { 145, 72, 11, 3, 31, 10, 18, 8, 0, 2, 3, 4 });
    levelTable.put("9", new int[] { 158, 80, 12, 3, 34, 11, 20, 9, 0, 2, 3, 4 });
    // Key "12" is the target that normalizeId gives ids 12 to 21; the same holds for "22" and "32"
    // further down.
    statTables.put("12", levelTable);

    unitNames.put("1", "妮娅");
    unitNames.put("2", "希蜜");
    unitNames.put("3", "伊恩");
    unitNames.put("4", "爱希莉");
    unitNames.put("5", "西碧儿");
    unitNames.put("6", "玛西娅");
    unitNames.put("7", "焱舞");
    unitNames.put("8", "葛蒂拉斯");
    unitNames.put("9", "葛蒂拉斯2");
    unitNames.put("10", "拉朵娜");
    unitNames.put("11", "天机老人");
    unitNames.put("12", "战士");
    unitNames.put("22", "弓手");
    unitNames.put("32", "法师");

    levelTable = new Hashtable();
    levelTable.put("3", new int[] { 67, 20, 10, 3, 23, 7, 13, 9, 1, 15, 7 });
    levelTable.put("4", new int[] { 79, 28, 12, 3, 25, 9, 15, 11, 1, 15, 7 });
    levelTable.put("5", new int[] { 91, 36, 12, 3, 27, 11, 17, 13, 1, 15, 7, 8 });
    levelTable.put("6", new int[] { 103, 44, 15, 3, 29, 13, 19, 15, 1, 15, 7, 8 });
    levelTable.put("7", new int[] { 115, 52, 15, 3, 34, 15, 21, 17, 1, 15, 7, 8, 9 });
    levelTable.put("8", new int[] { 127, 60, 18, 3, 33, 17, 23, 19, 1, 15, 7, 8, 9 });
    levelTable.put("9", new int[] { 139, 68, 18, 3, 35, 19, 25, 21, 1, 15, 7, 8, 9 });
    statTables.put("5", levelTable);

    levelTable = new Hashtable();
    levelTable.put("6", new int[] { 90, 46, 15, 3, 32, 16, 19, 22, 0, 2, 3, 4, 5 });
    levelTable.put("7", new int[] { 102, 52, 15, 3, 35, 18, 21, 25, 0, 2, 3, 4, 5, 6 });
    levelTable.put("8", new int[] { 114, 58, 18, 3, 38, 20, 23, 28, 0, 2, 3, 4, 5, 6 });
    levelTable.put("9", new int[] { 126, 64, 18, 3, 41, 22, 25, 31, 0, 2, 3, 4, 5, 6 });
    statTables.put("6", levelTable);

    levelTable = new Hashtable();
    levelTable.put("5", new int[] { 46, 48, 8, 3, 20, 8, 25, 11, 0, 11, 12 });
    levelTable.put("6", new int[] { 54, 56, 8, 3, 22, 18, 28, 13, 0, 11, 12 });
    levelTable.put("7", new int[] { 62, 64, 10, 3, 24, 20, 31, 15, 0, 11, 12, 13 });
    levelTable.put("8", new int[] { 70, 72, 10, 3, 26, 22, 34, 17, 0, 11, 12, 13 });
    levelTable.put("9", new int[] { 78, 80, 10, 3, 28, 24, 37, 19, 0, 11, 12, 13, 14 });
    statTables.put("8", levelTable);
    // Types 8 and 9 map to the very same Hashtable object, so both load identical rows, and a
    // change made through one key shows under the other.
    statTables.put("9", levelTable);

    levelTable = new Hashtable();
    // Type 10 has only level 9, so load(10, level) with any other level gets a null row and throws
    // NullPointerException at stats.length.
    levelTable.put("9", new int[] { 240, 164, 10, 4, 28, 24, 37, 25, 0, 12, 13, 14 });
    statTables.put("10", levelTable);

    levelTable = new Hashtable();
    levelTable.put("1", new int[] { 45, 16, 5, 3, 14, 5, 4, 5, 1 });
    levelTable.put("2", new int[] { 53, 24, 6, 3, 16, 5, 6, 7, 1 });
    levelTable.put("3", new int[] { 61, 32, 7, 3, 18, 6, 8, 9, 1, 15 });
    levelTable.put("4", new int[] { 69, 40, 8, 3, 20, 6, 10, 11, 1, 15 });
    levelTable.put("5", new int[] { 77, 48, 9, 3, 22, 7, 12, 13, 1, 2, 15 });
    levelTable.put("6", new int[] { 85, 56, 10, 3, 24, 8, 14, 15, 1, 2, 15 });
    levelTable.put("7", new int[] { 93, 64, 11, 3, 27, 9, 16, 17, 1, 2, 15 });
    levelTable.put("8", new int[] { 101, 72, 12, 3, 31, 10, 18, 19, 1, 2, 3, 15 });
    levelTable.put("9", new int[] { 109, 80, 13, 3, 34, 11, 20, 21, 1, 2, 3, 15 });
    statTables.put("22", levelTable);

    levelTable = new Hashtable();
    levelTable.put("1", new int[] { 45, 26, 5, 3, 14, 5, 4, 5, 0, 15 });
    levelTable.put("2", new int[] { 53, 34, 6, 3, 16, 5, 6, 7, 0, 15 });
    levelTable.put("3", new int[] { 61, 42, 7, 3, 18, 6, 8, 9, 0, 2, 15 });
    levelTable.put("4", new int[] { 69, 50, 8, 3, 20, 6, 10, 11, 0, 2, 15 });
    levelTable.put("5", new int[] { 77, 58, 9, 3, 22, 7, 12, 13, 0, 2, 15 });
    levelTable.put("6", new int[] { 85, 66, 10, 3, 24, 8, 14, 15, 0, 2, 15, 16 });
    levelTable.put("7", new int[] { 93, 74, 11, 3, 27, 9, 16, 17, 0, 2, 15, 16 });
    levelTable.put("8", new int[] { 101, 82, 12, 3, 31, 10, 18, 19, 0, 2, 3, 15, 16, 17 });
    levelTable.put("9", new int[] { 109, 90, 13, 3, 34, 11, 20, 21, 0, 2, 3, 15, 16, 17 });
    statTables.put("32", levelTable);
  }

  /**
   * Picks the level from defaultLevels, so id must be 1 to 8. Id 0 gives level -1, and since
   * statTables has no key "0" the lookup throws NullPointerException; ids from 9 up throw
   * ArrayIndexOutOfBoundsException.
   */
  public UnitStats(int id) {
    this.attackSkillIndex = -1;
    this.supportSkillIndex = -1;
    this.skills = new Vector();

    // Both values are replaced by load from stats[4] and stats[5]; they stay 8 and 0 only if load
    // throws.
    this.attack = 8;
    this.defense = 0;

    load(id, defaultLevels[id]);
  }

  /**
   * Works for any type with a table and any level key in it. For example, new UnitStats(22, 5)
   * reads {77, 48, 9, 3, 22, 7, 12, 13, 1, 2, 15}, and its tail {1, 2, 15} gives attackSkillIndex
   * 1 (id 2) and supportSkillIndex 2 (id 15).
   */
  public UnitStats(int id, int level) {
    this.attackSkillIndex = -1;
    this.supportSkillIndex = -1;
    this.skills = new Vector();

    this.attack = 8;
    this.defense = 0;

    load(id, level);
  }

  /**
   * Returns 1 to 11 unchanged, maps 12 to 21 onto 12, 22 to 31 onto 22 and 32 to 41 onto 32, and
   * returns -1 for anything else. For example, 17 gives 12, 35 gives 32, and both 0 and 42 give
   * -1.
   */
  public static int normalizeId(int id) {
    switch (id) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
        break;
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
        id = 12;
        break;
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
        id = 22;
        break;
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
        id = 32;
        break;
      default:
        id = -1;
    }
    return id;
  }

  /**
   * Sets type, level and name before any lookup, so if the lookup throws, those three fields
   * already hold the new values. The locals i and k start at -1 on every call, so a repeated call
   * chooses its indices only from the new row's ids, but it stores them as positions in the
   * combined list.
   */
  public final void load(int id, int level) {
    int i = -1;
    this.type = id;
    this.level = level;
    // Null when unitNames has no such key; this does not stop the stats lookup that follows.
    this.name = ((String) unitNames.get(String.valueOf(id)));
    Hashtable levelTable = (Hashtable) statTables.get(String.valueOf(id));
    // The level must be a key of this type's table. A missing key yields null here and a
    // NullPointerException on the next line.
    int[] stats = (int[]) levelTable.get(String.valueOf(level));

    // the first 8 entries are stats, the rest are skill ids
    int j = stats.length - 8;

    this.maxHp = stats[0];
    this.maxMp = stats[1];
    this.speed = stats[2];
    this.moveRange = stats[3];
    // Row index 5 goes to defense and index 6 to magicAttack, not in field order.
    this.attack = stats[4];

    this.magicAttack = stats[6];
    this.defense = stats[5];
    this.magicDefense = stats[7];

    // remember the position of the highest skill below 15 and of the highest from 15 up
    int k = -1;
    // Each trailing id is wrapped in a one-element array and appended. The skills list is not
    // cleared here, so a second load adds to the entries from earlier calls. attackSkillIndex and
    // supportSkillIndex are positions in skills, not skill ids, and they stay -1 if no id falls in
    // their range. For id 1 at level 3, the tail {0, 2, 3, 15} gives attackSkillIndex 2 (id 3) and
    // supportSkillIndex 3 (id 15).
    for (int m = 0; m < j; m++) {
      // Uses this.skills.size() - 1 after the add as the position, so the recorded index also
      // counts entries left over from earlier calls.
      this.skills.addElement(new int[] { stats[(m + 8)] });
      // Ids 0 to 14 form the attack group and 15 and up the support group. The tail does not have
      // to be sorted: for type 5 level 3, the tail {1, 15, 7} gives attackSkillIndex 2 (id 7) and
      // supportSkillIndex 1 (id 15).
      if (stats[(m + 8)] < 15) {
        // The test is strict, so when the same id appears twice the first position is kept.
        // Because k starts at -1, a tail of only id 0 (type 12, level 1) still sets
        // attackSkillIndex to 0, while supportSkillIndex stays -1.
        if (k < stats[(m + 8)]) {
          k = stats[(m + 8)];
          this.attackSkillIndex = (this.skills.size() - 1);
        }
      } else if (i < stats[(m + 8)]) {
        i = stats[(m + 8)];
        this.supportSkillIndex = (this.skills.size() - 1);
      }
    }

    // Walks the whole skills list, including entries from earlier calls, and returns at the first
    // element whose id is listed in healSkillIds. With no match, the loop simply runs to the end.
    for (int m = 0; m < this.skills.size(); m++) {
      int[] effect = (int[]) this.skills.elementAt(m);
      for (int n = 0; n < healSkillIds.length; n++)
        if (effect[0] == healSkillIds[n])
          return;
    }
  }
}
