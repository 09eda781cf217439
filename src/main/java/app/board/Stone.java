/*
 * Point states on the board; Move uses the BLACK and WHITE ordinals as its colour codes.
 */
package app.board;

public enum Stone {
    BLACK,
    WHITE,
    EMPTY
}
