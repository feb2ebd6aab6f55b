/**
 * Damage per shot kind, indexed by the KIND_ constants; the large kind deals none.
 */
public interface ShotKinds {

	public static final int[] damageTable = { 100, 100, 200, 0, 500 };

	public static final int KIND_NONE = 0;
	public static final int KIND_SMALL = 1;
	public static final int KIND_MEDIUM = 2;
	public static final int KIND_LARGE = 3;
	public static final int KIND_BOSS = 4;
}
