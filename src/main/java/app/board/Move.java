/*
 * Holds one board move as a column, row and colour, each stored in a byte. Negative coordinates
 * stand for moves off the board: -1 pass, -2 resign, -3 missing and -4 forfeit. parse turns text
 * such as "D4" or "pass" into these fields. format, toString and describe turn them back into
 * short codes or localised sentences, using the same column letters, which skip I. Colours are
 * compared with the BLACK and WHITE ordinals of Stone.
 */
package app.board;

import android.app.Activity;
import android.content.res.Resources;

import nl.evmera.gridmaster.MainActivity;
import nl.evmera.gridmaster.R;

public class Move {
    /**
     * Colour codes are Stone ordinals, so BLACK is 0 and WHITE is 1 by declaration order.
     */
    public static final int blackOrdinal = Stone.BLACK.ordinal();
    public static final int whiteOrdinal = Stone.WHITE.ordinal();
    /**
     * Negative values mark moves off the board; parse writes the same code into both column and
     * row.
     */
    public byte column = -1;
    public byte color = -1;
    public byte row = -1;

    /**
     * The default move has row -1, so it counts as a valid pass with no colour.
     */
    public Move() {
        this.row = -1;
        this.column = -1;
        this.color = -1;
    }

    public Move(int x, int y, int color) {
        this.column = (byte) x;
        this.row = (byte) y;
        this.color = (byte) color;
    }

    public Move(String moveText, int moveColor) {
        // parse sets only column and row, so the colour is assigned after it.
        parse(moveText);
        this.color = (byte) moveColor;
    }

    public Move(Move source) {
        // A null source leaves all three fields at -1, the same state as the default move.
        if (source != null) {
            this.row = source.row;
            this.column = source.column;
            this.color = source.color;
        }
    }

    public static String format(int x, int y, int color) {
        // Example: x = 8, y = 3 with the black ordinal gives "b J4", because column 8 would be 'I'
        // and is moved on to 'J'. Any other colour adds no prefix, and x below -4 returns null.
        String result = color == blackOrdinal ? "b " : color == whiteOrdinal ? "w " : "";
        if (x >= 0) {
            // Board letters skip 'I'
            char c = (char) (x + 65);
            if (c >= 'I') {
                c = (char) (c + 1);
            }
            StringBuilder sb = new StringBuilder();
            sb.append(result);
            sb.append(c);
            sb.append(y + 1);
            return sb.toString();
        } else if (x == -1) {
            return result + "pass";
        } else {
            if (x == -2) {
                return result + "resign";
            }
            if (x == -3) {
                return result + "missing";
            }
            if (x == -4) {
                return result + "forfeit";
            }
            return null;
        }
    }

    public void parse(String moveText) {
        byte special;
        int len = moveText.length();
        int last = len - 1;
        byte[] bytes = moveText.getBytes();
        int pos = 0;
        // Leading spaces are skipped, but the scan stops at the last byte so pos stays in range.
        while (bytes[pos] == 32 && pos < last) {
            pos++;
        }
        // A coordinate needs an uppercase letter other than 'I' followed by a digit from 1 to 9,
        // so "A0", "I5" and lowercase text all take the word branch.
        if (bytes[pos] < 65 || bytes[pos] > 90 || bytes[pos] == 73 || pos >= last || bytes[pos + 1] <= 48 || bytes[pos + 1] > 57) {
            // Not a coordinate: "pass", "resign", "forfeit" or missing
            if (bytes[pos] == 112 && bytes[pos + 1] == 97 && bytes[pos + 2] == 115 && bytes[pos + 3] == 115) {
                // Only the start of a word is checked: the first four bytes of pass, resign or
                // forfeit, as format writes them. Any other text becomes -3, missing.
                special = -1;
            } else if (bytes[pos] == 114 && bytes[pos + 1] == 101 && bytes[pos + 2] == 115 && bytes[pos + 3] == 105) {
                special = -2;
            } else if (bytes[pos] != 102 || bytes[pos + 1] != 111 || bytes[pos + 2] != 114) {
                special = -3;
            } else {
                if (bytes[pos + 3] == 102) {
                    special = -4;
                } else {
                    special = -3;
                }
            }
            // The same code goes into column and row, so the row-based checks below agree with
            // toString, which reads column.
            this.column = special;
            this.row = special;
            return;
        }
        // Example: "J4" gives 74 - 65 = 9, which the skip over 'I' lowers to 8; the row is 3.
        this.column = (byte) (bytes[pos] - 65);
        if (bytes[pos] > 73) {
            this.column = (byte) (this.column - 1);
        }
        int digitPos = pos + 2;
        // A second digit makes a two-digit number: "K10" gives row 1 * 10 + 0 - 1 = 9, and "D4"
        // gives row 3.
        if (digitPos <= last && bytes[digitPos] >= 48 && bytes[digitPos] <= 57) {
            this.row = (byte) (((bytes[pos + 1] - 48) * 10) + (bytes[digitPos] - 49));
        } else {
            this.row = (byte) (bytes[pos + 1] - 49);
        }
    }

    /**
     * True for placed moves and passes; resign, missing and forfeit (rows -2 to -4) are not valid.
     */
    public boolean isValid() {
        return this.row >= -1;
    }

    public boolean sameAs(Move move) {
        // Colour is part of the match, so the same point played by the other colour does not count
        // as the same move.
        return move != null && this.row == move.row && this.column == move.column && this.color == move.color;
    }

    public int getColor() {
        return this.color;
    }

    public boolean isMissing() {
        return this.row == -3;
    }

    public boolean isPass() {
        return this.row == -1;
    }

    public boolean isPlaced() {
        return this.row >= 0;
    }

    public boolean isResign() {
        return this.row == -2;
    }

    public String describe() {
        // Needs MainActivity.instance to read string resources and returns null while it is unset;
        // otherwise builds a localised sentence with the same column letters as format.
        Activity activity = MainActivity.instance;
        if (activity == null) {
            return null;
        }
        Resources resources = activity.getResources();
        String result = this.color == blackOrdinal ? resources.getString(R.string.Black) + " " : this.color == whiteOrdinal ? resources.getString(R.string.White) + " " : "";
        if (this.column >= 0) {
            char c = (char) (this.column + 65);
            if (c >= 'I') {
                c = (char) (c + 1);
            }
            StringBuilder sb = new StringBuilder();
            sb.append(result);
            sb.append(resources.getString(R.string.played));
            sb.append(" ");
            sb.append(c);
            sb.append(this.row + 1);
            return sb.toString();
        } else if (this.column == -1) {
            return result + resources.getString(R.string.passed);
        } else {
            if (this.column == -2) {
                return result + resources.getString(R.string.resigned);
            }
            if (this.column == -3) {
                return result + resources.getString(R.string.moveMissing);
            }
            if (this.column == -4) {
                return result + resources.getString(R.string.forfeited);
            }
            return null;
        }
    }

    @Override
    public String toString() {
        String result = this.color == blackOrdinal ? "b " : this.color == whiteOrdinal ? "w " : "";
        if (this.column >= 0) {
            char c = (char) (this.column + 65);
            if (c >= 'I') {
                c = (char) (c + 1);
            }
            StringBuilder sb = new StringBuilder();
            sb.append(result);
            sb.append(c);
            sb.append(this.row + 1);
            return sb.toString();
        }
        if (this.column == -1) {
            return result + "pass";
        }
        if (this.column == -2) {
            return result + "resign";
        }
        if (this.column == -3) {
            return result + "missing";
        }
        if (this.column == -4) {
            return result + "forfeit";
        }
        return result + "null";
    }
}
