package app.game.world;

/**
 * One attack step of a sprite type: the state it sets, its own cooldown (timer), its chance weight
 * (direction) and its box, laid out for facing right.
 */
final class Piece {
	byte  state;
	byte  cooldown;
	byte  chance;
	short left;
	short top;
	short width;
	short height;
}
