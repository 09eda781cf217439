/*
 * Keeps a rows by cols set of cells as one long per row, with bit x of bits[y] standing for cell
 * (y, x), so set operations handle a whole row per step. The binary operations read the other
 * grids row by row up to this grid's rows, so those grids need at least as many rows. propagate
 * floods from seed cells through allowed cells until nothing changes. dilate grows the set by one
 * step in four directions, and spread reports each set cell to an SGF property list. A row is one
 * long, so it holds at most 64 columns.
 */
package app.board;

public class BitGrid {
    public final int rows;
    public final int cols;
    /**
     * Low cols bits set; with cols 9 it is 511. invert and dilate use it so no bit above the last
     * column turns on.
     */
    public final long mask;
    public final long[] bits;

    /**
     * Calls setPoint once per set cell, row by row and then column by column, and skips rows equal
     * to 0 without testing their bits.
     */
    public void spread(SgfDocument.PropertyType propertyType, SgfDocument.PropertyList properties) {
        for (int row = 0; row < rows; row++) {
            if (this.bits[row] == 0) continue;
            for (int col = 0; col < cols; col++) {
                if ((this.bits[row] >> col & 1) == 0) continue;
                properties.setPoint(propertyType, row, col);
            }
        }
    }

    public BitGrid(int rows, int cols) {
        this.rows = rows;
        this.cols = cols;
        this.mask = (1L << this.cols) - 1;
        this.bits = new long[rows];
        this.clear();
    }

    public BitGrid(BitGrid other) {
        this.rows = other.rows;
        this.cols = other.cols;
        this.mask = (1L << this.cols) - 1;
        // clone gives this grid its own array, so later changes to either grid leave the other
        // unchanged.
        this.bits = other.bits.clone();
    }

    public void clear() {
        for (int i = 0; i < rows; ++i) {
            bits[i] = 0;
        }
    }

    /**
     * Rows above or below the grid read as unset, so neighbour checks at the top and bottom edges
     * need no test of their own.
     */
    public boolean get(int y, int x) {
        if (y < 0 || y >= bits.length) {
            return false;
        }
        else {
            return (bits[y] >> x & 1) != 0;
        }
    }

    /**
     * y must be a valid row index; no range check is made here.
     */
    public void set(int y, int x) {
        bits[y] |= 1L << x;
    }

    /**
     * Copies rows entries, so other needs at least as many rows as this grid.
     */
    public void assign(BitGrid other) {
        System.arraycopy(other.bits, 0, bits, 0, rows);
    }

    public void andWith(BitGrid other) {
        for (int y = 0; y < rows; ++y) {
            bits[y] &= other.bits[y];
        }
    }

    public void andNot(BitGrid other) {
        for (int y = 0; y < rows; ++y) {
            bits[y] &= ~other.bits[y];
        }
    }

    public void orWith(BitGrid other) {
        for (int i = 0; i < rows; ++i) {
            bits[i] |= other.bits[i];
        }
    }


    public void xorWith(BitGrid other) {
        for (int i = 0; i < rows; ++i) {
            bits[i] ^= other.bits[i];
        }
    }

    public void assignUnion(BitGrid other1, BitGrid other2) {
        for (int i = 0; i < rows; ++i) {
            bits[i] = other1.bits[i] | other2.bits[i];
        }
    }

    /**
     * x &= x - 1 clears the lowest set bit, so the loop runs once per set bit: 0b1011 becomes
     * 0b1010, then 0b1000, then 0, for a count of 3.
     */
    public int cardinality() {
        int count = 0;
        for (int row = 0; row < rows; row++) {
            long x = this.bits[row];
            while (x != 0) {
                count++;
                x &= x - 1;
            }
        }
        return count;
    }

    /**
     * Counts cells set in both grids using the same bit clearing as cardinality, without building
     * a new grid.
     */
    public int intersectionCount(BitGrid other) {
        int count = 0;
        for (int row = 0; row < rows; row++) {
            long x = this.bits[row] & other.bits[row];
            while (x != 0) {
                count++;
                x &= x - 1;
            }
        }
        return count;
    }

    /**
     * XOR with mask flips only the in-grid columns, so bits above the last column stay 0.
     */
    public void invert() {
        for (int i = 0; i < rows; ++i) {
            bits[i] ^= mask;
        }
    }

    public boolean differs(BitGrid other) {
        for (int i = 0; i < rows; ++i) {
            if (bits[i] != other.bits[i]) {
                return true;
            }
        }
        return false;
    }

    public boolean hasBits() {
        for (int i = 0; i < rows; ++i) {
            if (bits[i] != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first argument indexes the row and the second the bit, the same order as get and set,
     * whatever the parameter names suggest.
     */
    public void unset(int x, int y) {
        this.bits[x] &= ~(1L << y);
    }

    /**
     * Replaces this grid with the cells of allowed that can be reached from moves AND allowed by
     * steps up, down, left or right. The first loop drops seed cells outside allowed. Cells are
     * only ever added, so the row sum serves as the test for whether a pass changed anything.
     */
    public void propagate(BitGrid moves, BitGrid allowed) {
        long lastSum = 0, sum = 0;
        for (int i = 0; i < rows; ++i) {
            sum += (bits[i] = moves.bits[i] & allowed.bits[i]);
        }

        // With a single row only left and right steps remain, and the loop repeats until the row
        // stops changing.
        if (rows <= 1) {
            while (sum != lastSum) {
                lastSum = sum;
                bits[0] |= (bits[0] << 1 | bits[0] >> 1) & allowed.bits[0];
                sum = bits[0];
            }
            return;
        }

        // flood fill through allowed cells with alternating forward and backward passes
        // until the sum of the rows no longer changes
        int middle = rows - 1;
        // i outlives the forward loop and then indexes the last row, rows - 1, which has no row
        // below it.
        int i;
        while (sum != lastSum) {
            long forwardSum = (bits[0] |= (bits[0] << 1 | bits[0] >> 1 | bits[1]) & allowed.bits[0]);
            for (i = 1; i < middle; ++i) {
                forwardSum += (bits[i] |= (bits[i - 1] | bits[i] << 1 | bits[i] >> 1 | bits[i + 1]) & allowed.bits[i]);
            }

            // lastSum totals the forward pass. If it equals sum from the previous pass, no cell
            // was added and the fill is complete. On the first pass, sum is the seed total.
            lastSum = forwardSum + (bits[i] |= (bits[i - 1] | bits[i] << 1 | bits[i] >> 1) & allowed.bits[i]);
            if (lastSum == sum) return;

            // The backward pass starts again from the last row. Each row already sees the updated
            // row after it, so a fill can cross the whole grid in one pass in either direction.
            long backwardSum = (bits[i] |= (bits[i - 1] | bits[i] << 1 | bits[i] >> 1) & allowed.bits[i]);
            while (--i > 0) {
                backwardSum += (bits[i] |= (bits[i - 1] | bits[i] << 1 | bits[i] >> 1 | bits[i + 1]) & allowed.bits[i]);
            }

            sum = backwardSum + (bits[0] |= (bits[0] << 1 | bits[0] >> 1 | bits[1]) & allowed.bits[0]);
        }
    }

    /**
     * Signed total of the row values, the same change measure that propagate uses.
     */
    public final long sum() {
        long sum = 0L;
        for (int i = 0; i < this.rows; i++) {
            sum += this.bits[i];
        }
        return sum;
    }

    /**
     * Each cell becomes set if it or any of its four neighbours was set. prev and row keep the
     * original row values, so results do not cascade. Rows outside the grid count as 0, and mask
     * trims column spill. Needs at least one row.
     */
    public void dilate() {
        long prev = 0, next = 0, row = bits[0];
        int i;
        for (i = 0; i < rows - 1; i++, prev = row, row = next) {
            // next is read from bits[i + 1] before that row is rewritten on the following step.
            // prev and row hold values that were saved before their rows were overwritten.
            next = bits[i + 1];
            bits[i] = (prev |
                (row << 1) | (row >> 1) |
                row | next)
                & mask;
        }
        // edge cases
        bits[i] = (prev | (row >> 1) | (row << 1) | row | next) & mask;
    }

    /**
     * Prints one text line per column, from the highest column down, and each line walks all rows,
     * so the picture is transposed. With rows 3, cols 2 and only cell (0, 1) set, the first line
     * is " # . ." and the second is " . . .".
     */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        for (int j = cols - 1; j >= 0; j--) {
            for (int i = 0; i < rows; ++i) {
                s.append(get(i, j) ? " #" : " .");
            }
            s.append("\n");
        }
        return s.toString();
    }
}
