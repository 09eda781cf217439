/*
 * Five enum constants; their declaration order fixes each one's ordinal value.
 */
package app.board;

public enum ClickMode {
	NORMAL,
	SCORE,
	SELECT,
	SHIFT,
	LAST;
}
