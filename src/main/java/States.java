public interface States {

	/**
	 * Directions used as the direction field, bulletState[2] and the player's facing and form;
	 * diagonals use the 707/1000 step.
	 */
	public static final byte DIR_UP = 0;
	public static final byte DIR_DOWN = 1;
	public static final byte DIR_LEFT = 2;
	public static final byte DIR_RIGHT = 3;
	public static final byte DIR_UP_LEFT = 4;
	public static final byte DIR_DOWN_LEFT = 5;
	public static final byte DIR_UP_RIGHT = 6;
	public static final byte DIR_DOWN_RIGHT = 7;
	/**
	 * Values for state fields.
	 */
	public static final byte STATE_IDLE = 0;
	public static final byte STATE_ACTIVE = 1;
	public static final byte STATE_ATTACK = 2;
	public static final byte STATE_HIT = 3;
	public static final byte STATE_SHOOTING = 4;
	public static final byte STATE_RETREAT = 5;
	public static final byte STATE_DEAD = 6;

}
