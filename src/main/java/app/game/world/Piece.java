package app.game.world;

/**
 * Holder of a state, timer, direction and rectangular box.
 */
final class Piece {
	byte  state;
	byte  timer;
	byte  direction;
	short left;
	short top;
	short width;
	short height;
}
