/*
 * GameReader turns SGF bytes into a node tree and replays every line on a Board, whose hash is an
 * XOR of mixed per-stone values; the per-node hashes and moves become Entry objects. Game lines of
 * a scan are held in scanResult, writeIndex persists them with the paths and FileIndex, and
 * onScanComplete swaps them into entries under the lock. search builds the same hash from the live
 * game board and compares it with every stored position. Results are cached per node and passed to
 * the activity through showResult, and load must read exactly what writeIndex wrote.
 */
package app.board;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import nl.evmera.gridmaster.MainActivity;
import nl.evmera.gridmaster.R;

/**
 * The position search database: the .sgf files under the search paths (FileIndex), and for every
 * game line in them the positions it passes through. A search lists the games that reach the
 * current board position and labels the moves played next in them. The database is kept in
 * cacheDir/gsd_&lt;name&gt;.bin.
 */
public class SearchResults {

    /** First int of a database file. */
    public static final int FILE_MAGIC = 0x67736401;
    /** Files this large are not read, as SgfDocument refuses them too. */
    public static final int MAX_FILE_SIZE = 1 << 25;

    public final MainActivity activity;
    /** Database file. */
    public final File file;
    /**
     * onScanComplete holds it while it swaps scanResult into entries and reads or fills the cache;
     * showResult runs after it is released.
     */
    public final Lock lock = new ReentrantLock();
    /** Set by a search button press: the next completed scan searches again instead of using the cache. */
    public boolean requested = false;
    /** The running FileScanThread, null when none runs. */
    public Thread thread = null;
    /**
     * Null means no index is available: onScanComplete then searches nothing and showResult shows
     * nothing. invalidate leaves it null.
     */
    public FileIndex fileIndex = null;
    /** All game lines of the indexed files. */
    public Entry[] entries = new Entry[0];
    /** Game lines just read by a scan; taken over as entries when the scan completes. */
    public Entry[] scanResult = null;
    /** Search results by System.identityHashCode of the SGF node searched at. */
    public final Map<Integer, CacheEntry> cache = new ConcurrentHashMap<>();

    /** Search roots: folders or single files. A change makes the next search scan them anew. */
    public final ArrayList<String> paths = new ArrayList<String>() {
        @Override
        public boolean add(String path) {
            // Invalidation happens before the change. clear() and set() are not overridden and
            // leave the index alone, so the constructor calls invalidate itself after clearing.
            invalidate();
            return super.add(path);
        }

        @Override
        public String remove(int index) {
            invalidate();
            return super.remove(index);
        }
    };

    /**
     * One game line of an indexed file: file is its index in the FileIndex, moveNumber the
     * number of the line in its file (the game index Game.navigateBranch takes).
     */
    public static class Entry {
        public final int file;
        /**
         * showResult shows it plus one, and only when it is above zero.
         */
        public final int moveNumber;
        /** Position hash after each node of the line, from the root on. */
        public long[] positions;
        /** Move of each node: color << 12 | column << 6 | row, MOVE_NONE or MOVE_PASS. */
        public short[] moves;
        /** For a listed result: label of the next move and the node index of the position. */
        public String label;
        public int at;

        public Entry(int file, int moveNumber) {
            this.file = file;
            this.moveNumber = moveNumber;
        }

        @Override
        public String toString() {
            return label + "  #" + at;
        }
    }

    /**
     * Stored for nodes with no B or W move. Both markers are negative, so nextMove reports -1 for
     * them.
     */
    public static final short MOVE_NONE = -1;
    public static final short MOVE_PASS = -2;

    /** Result of a search at one node: one bit per entry that reaches it, and the next moves. */
    public static class CacheEntry {
        /**
         * Bit i sits in byte i >> 3 at position i & 7. The length (entries + 7) >> 3 lets
         * showResult reject a result made for an entries array of another size; for example, 10
         * entries need 2 bytes.
         */
        public final byte[] bits;
        /**
         * Board labels for the next moves, already mapped back to the display orientation.
         */
        public final ArrayList<SgfDocument.Label> points;
        /** The matching entries, and for each the index of the position within it. */
        public final int[] found;
        public final int[] at;
        /**
         * For each found entry, its next move's letter, or "-" when it has none.
         */
        public final String[] labels;

        public CacheEntry(byte[] bits, ArrayList<SgfDocument.Label> points, int[] found, int[] at, String[] labels) {
            this.bits = bits;
            this.points = points;
            this.found = found;
            this.at = at;
            this.labels = labels;
        }
    }

    /** Lists matched game lines, each as its next-move label and the node where the position occurs. */
    public static class EntryAdapter extends ArrayAdapter<Entry> {
        /**
         * Rows use the platform one-line layout, so each shows Entry.toString: the label and the
         * node index.
         */
        public EntryAdapter(Context context, List<Entry> entries) {
            super(context, android.R.layout.simple_list_item_1, entries);
        }
    }

    public SearchResults(MainActivity activity, String dbName) {
        this.activity = activity;
        this.file = dbFile(activity, dbName);
        if (file.exists()) {
            try {
                load();
            } catch (IOException | RuntimeException e) {
                MainActivity.logDebugLine("Search database " + file.getName() + " unreadable: " + e.getMessage());
                paths.clear();
                invalidate();
            }
        }
    }

    public static File dbFile(Context context, String dbName) {
        return new File(context.getCacheDir(), "gsd_" + dbName + ".bin");
    }

    /** The file of the database with the given name. */
    public static File getFile(String dbName) {
        return dbFile(MainActivity.instance, dbName);
    }

    /**
     * Keeps paths and scanResult; only the index, the lines and the cached results are dropped.
     */
    public final void invalidate() {
        fileIndex = null;
        entries = new Entry[0];
        cache.clear();
    }

    /** Drops the index and all results, so the next search scans the paths again. */
    public void rebuild() {
        invalidate();
        scanResult = null;
    }

    /**
     * Layout: magic, path count and UTF paths, the FileIndex, the entry count, then per entry:
     * file, moveNumber, node count n, n longs and n shorts. Any change must be mirrored in
     * writeIndex.
     */
    public final void load() throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            if (in.readInt() != FILE_MAGIC)
                throw new IOException("not a search database");
            int nrPaths = in.readInt();
            // Each add invalidates, so the index and entries are assigned only after all paths are
            // read.
            for (int i = 0; i < nrPaths; i++)
                paths.add(in.readUTF());
            FileIndex index = new FileIndex(in);
            Entry[] read = new Entry[in.readInt()];
            for (int i = 0; i < read.length; i++) {
                Entry e = new Entry(in.readInt(), in.readInt());
                int n = in.readInt();
                e.positions = new long[n];
                e.moves = new short[n];
                for (int k = 0; k < n; k++)
                    e.positions[k] = in.readLong();
                for (int k = 0; k < n; k++)
                    e.moves[k] = in.readShort();
                read[i] = e;
            }
            entries = read;
            fileIndex = index;
        } finally {
            in.close();
        }
    }

    /** Writes the paths, the file index and the scanned game lines. */
    public void writeIndex(File target) throws IOException {
        // Both fields must be set. writeIndex writes scanResult, not entries, so it has to run
        // before onScanComplete takes the scan over and sets scanResult to null.
        FileIndex index = fileIndex;
        Entry[] lines = scanResult;
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(target)));
        try {
            out.writeInt(FILE_MAGIC);
            out.writeInt(paths.size());
            for (String path : paths)
                out.writeUTF(path);
            index.write(out);
            out.writeInt(lines.length);
            for (Entry e : lines) {
                out.writeInt(e.file);
                out.writeInt(e.moveNumber);
                // One count serves both arrays, as every Entry has as many moves as positions.
                out.writeInt(e.positions.length);
                for (long p : e.positions)
                    out.writeLong(p);
                for (short m : e.moves)
                    out.writeShort(m);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Reads every indexed file and returns its game lines. A file that cannot be read or parsed
     * adds no lines.
     */
    public static Entry[] read(MainActivity activity, FileIndex index) throws IOException {
        // One GameReader and its growing arrays are reused for all files; read resets its node
        // count for each file.
        ArrayList<Entry> lines = new ArrayList<>();
        GameReader reader = new GameReader();
        for (int i = 0; i < index.count(); i++) {
            File f = index.getFile(i);
            try {
                // Lines are tagged with i, the file's position in the index, which showResult
                // resolves back through index.getFile.
                reader.read(readSgfData(f), i, lines);
            } catch (IOException | RuntimeException e) {
                MainActivity.logDebugLine("Skipped " + f.getPath() + ": " + e.getMessage());
            }
        }
        return lines.toArray(new Entry[0]);
    }

    /** The SGF bytes of a file; for a zip, all its .sgf entries one after another. */
    public static byte[] readSgfData(File f) throws IOException {
        // 1 << 25 is 33,554,432 bytes; files of that size or more on disk are refused.
        if (f.length() >= MAX_FILE_SIZE)
            throw new IOException("File exceeds max allowed size");
        // The lower-cased name is matched on its ending only, so "games.ZIP" is read as a zip
        // archive.
        if (!f.getName().toLowerCase().endsWith("zip"))
            return FileUtils.readBytes(f);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(f)));
        try {
            byte[] buffer = new byte[16 * 1024];
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                // Skipped entries are not read here; getNextEntry moves past their data.
                if (ze.isDirectory() || !ze.getName().toLowerCase().endsWith("sgf"))
                    continue;
                int n;
                // Entries are appended with nothing between them. GameReader keeps parsing after a
                // balanced ')', so all entries of one zip form one file and their lines are
                // numbered consecutively.
                while ((n = zis.read(buffer)) > 0)
                    data.write(buffer, 0, n);
            }
        } finally {
            zis.close();
        }
        return data.toByteArray();
    }

    /**
     * Takes over the game lines of a scan and searches the game's current position, unless the
     * result is cached and no new search was requested.
     */
    public void onScanComplete(Game game) {
        CacheEntry result;
        lock.lock();
        try {
            // Old cached results index into the previous entries array, so the cache is cleared
            // with the swap.
            if (scanResult != null) {
                entries = scanResult;
                scanResult = null;
                cache.clear();
            }
            if (fileIndex == null || game == null || game.current == null) {
                result = null;
            } else {
                // Results are keyed by node identity, not by position, so two nodes with the same
                // board are searched separately.
                int key = System.identityHashCode(game.current.node);
                // A requested search ignores the cache and overwrites its entry with the fresh
                // result.
                result = requested ? null : cache.get(key);
                if (result == null) {
                    result = search(game);
                    cache.put(key, result);
                }
            }
            // The request is consumed even when nothing could be searched, for example when no
            // index exists yet.
            requested = false;
        } finally {
            lock.unlock();
        }
        // Called after the lock is released, so the UI update does not hold it.
        showResult(result);
    }

    /** Shows the games of result (none for null) in the search lists. */
    public void showResult(CacheEntry result) {
        FileIndex index = fileIndex;
        Entry[] all = entries;
        // Fields are read once into locals so every row below uses the same index and entries. A
        // null result or a size mismatch shows nothing.
        if (result == null || index == null || result.bits.length != (all.length + 7) >> 3) {
            activity.showSearchResults(null, null);
            return;
        }
        ArrayList<String> rows = new ArrayList<>(result.found.length);
        ArrayList<Entry> shown = new ArrayList<>(result.found.length);
        for (int i = 0; i < result.found.length; i++) {
            Entry e = all[result.found[i]];
            String row = result.labels[i] + "  " + index.getFile(e.file).getName();
            // Example: moveNumber 0 gives just the file name, while moveNumber 2 appends " (3)".
            if (e.moveNumber > 0)
                row += " (" + (e.moveNumber + 1) + ")";
            rows.add(row);
            // A fresh Entry carries label and at, so the shared entries stay unchanged; it has no
            // positions or moves.
            Entry item = new Entry(e.file, e.moveNumber);
            item.label = result.labels[i];
            item.at = result.at[i];
            shown.add(item);
        }
        activity.showSearchResults(rows, shown);
        activity.setSearchStatus(activity.getResources().getString(R.string.gamesFound, result.found.length));
    }

    /** The labelled next moves found at the current node, null when it has no search result. */
    public ArrayList<SgfDocument.Label> getLabels() {
        // Only looks up the cache and never searches; currentGame and its current must be set.
        CacheEntry result = cache.get(System.identityHashCode(activity.currentGame.current.node));
        return result == null ? null : result.points;
    }

    /** Finds the entries that pass through the game's current position. */
    public final CacheEntry search(Game game) {
        // The hash must be built exactly as Board builds it, with base boardHash XOR one pointHash
        // per stone, so that a game-file position compares equal. Only stones count, not the side
        // to move.
        int width = game.width, height = game.height;
        // In a flipped tree, rows are mirrored before hashing, y becoming height - 1 - y, and
        // mirrored back for the labels below.
        boolean flipped = game.tree != null && game.tree.flipped;
        long hash = boardHash(width, height);
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++) {
                int color = game.current.colorAt(x, y);
                if (color == Game.BLACK_INDEX || color == Game.WHITE_INDEX)
                    hash ^= pointHash(x * 64 + (flipped ? height - 1 - y : y), color + 1);
            }

        Entry[] all = entries;
        byte[] bits = new byte[(all.length + 7) >> 3];
        ArrayList<Integer> found = new ArrayList<>();
        ArrayList<Integer> at = new ArrayList<>();
        final HashMap<Integer, Integer> nextCounts = new HashMap<>();
        for (int i = 0; i < all.length; i++) {
            long[] positions = all[i].positions;
            // The break after a hit keeps only the first node of a line with this position, so a
            // line is listed at most once.
            for (int k = 0; k < positions.length; k++) {
                if (positions[k] != hash)
                    continue;
                bits[i >> 3] |= (byte) (1 << (i & 7));
                found.add(i);
                at.add(k);
                int next = nextMove(all[i], k);
                // Lines that end here or continue with a pass are listed, but add nothing to the
                // next-move counts.
                if (next >= 0) {
                    Integer count = nextCounts.get(next);
                    nextCounts.put(next, count == null ? 1 : count + 1);
                }
                break;
            }
        }

        // the most frequent next move gets label A, the next B, ...
        ArrayList<Integer> nextMoves = new ArrayList<>(nextCounts.keySet());
        // Order: higher count first, ties broken by the smaller point code column * 64 + row.
        // Example: counts {65: 3, 130: 3, 7: 1} give 65 A, 130 B, 7 C.
        Collections.sort(nextMoves, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                int byCount = nextCounts.get(b) - nextCounts.get(a);
                return byCount != 0 ? byCount : a - b;
            }
        });
        HashMap<Integer, String> labelOf = new HashMap<>();
        ArrayList<SgfDocument.Label> points = new ArrayList<>();
        // At most 26 letters, A to Z. Rarer next moves get no board label and appear as "-" in the
        // list.
        for (int i = 0; i < nextMoves.size() && i < 26; i++) {
            int move = nextMoves.get(i);
            String text = String.valueOf((char) ('A' + i));
            labelOf.put(move, text);
            // nextMove already dropped the color bits, so only column and row remain.
            int col = (move >> 6) & 63, row = move & 63;
            if (game.tree != null)
                points.add(game.tree.new Label(col, flipped ? height - 1 - row : row, text));
        }

        int[] foundArray = new int[found.size()];
        int[] atArray = new int[found.size()];
        String[] labels = new String[found.size()];
        for (int i = 0; i < foundArray.length; i++) {
            foundArray[i] = found.get(i);
            atArray[i] = at.get(i);
            // nextMove is recomputed here because the letters are known only once all counts are
            // sorted.
            String label = labelOf.get(nextMove(all[foundArray[i]], atArray[i]));
            labels[i] = label != null ? label : "-";
        }
        return new CacheEntry(bits, points, foundArray, atArray, labels);
    }

    /** Point of the move after node k of the entry without its color, or -1 for none or a pass. */
    public static int nextMove(Entry e, int k) {
        // A missing next node or a negative code (MOVE_NONE or MOVE_PASS) yields -1.
        if (k + 1 >= e.moves.length || e.moves[k + 1] < 0)
            return -1;
        // Example: white at column 3, row 4 is stored as 1 << 12 | 3 << 6 | 4 = 4292; masking with
        // 0xfff leaves 196, which is 3 * 64 + 4.
        return e.moves[k + 1] & 0xfff;
    }

    public static long boardHash(int width, int height) {
        // Width and height enter the base value, so empty boards of different sizes start from
        // different hashes.
        return mix(0x5ea4c4L + (width << 8) + height);
    }

    /** point is column * 64 + row, color 1 black or 2 white. */
    public static long pointHash(int point, int color) {
        // The two low bits hold the color, so each pair of point and color gives a distinct input
        // before mixing.
        return mix(((long) point << 2) + color);
    }

    /** splitmix64 finalizer: fixed, so hashes written to a database stay valid. */
    public static long mix(long z) {
        z += 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /**
     * Reads the game lines of SGF data. Lines are numbered the way SgfDocument numbers its
     * leaf nodes: one number for each ')', and a line ends at a node without children.
     */
    public static final class GameReader {
        /**
         * Action type codes, kept in the bits above 16 of each action int.
         */
        public static final int B = 1, W = 2, AB = 3, AW = 4, AE = 5, SZ = 6;

        /** Per node: parent, whether it has children, and its actions (type << 16 | x << 8 | y). */
        public int[] parent = new int[256];
        public boolean[] hasChild = new boolean[256];
        /**
         * For each node, null or an array of its actions in file order; the list index always
         * equals the node number.
         */
        public final ArrayList<int[]> actions = new ArrayList<>();
        public int nodeCount;

        /**
         * One pass: '(' saves the current node, ';' adds a child, '[' reads a value for the last
         * identifier, and ')' records a leaf and returns to the saved node. Lines are replayed
         * only after the whole input is parsed.
         */
        public void read(byte[] data, int fileIndex, ArrayList<Entry> out) throws IOException {
            nodeCount = 0;
            actions.clear();
            ArrayList<int[]> leaves = new ArrayList<>();
            int[] stack = new int[1024];
            int depth = 0;
            int node = -1;
            int lines = 0;
            StringBuilder ident = new StringBuilder();
            boolean afterValue = false;
            ArrayList<Integer> nodeActions = null;
            parse:
            for (int i = 0; i < data.length; i++) {
                // Bytes above 127 become chars outside 'A'..'Z' and are ignored here; values are
                // decoded separately below.
                char c = (char) data[i];
                switch (c) {
                    case '(':
                        // Nesting beyond 1024 levels fails the whole file rather than growing the
                        // stack.
                        if (depth == stack.length)
                            throw new IOException("Too many nested variations");
                        stack[depth++] = node;
                        break;
                    case ')':
                        if (node >= 0 && !hasChild[node])
                            leaves.add(new int[]{node, lines});
                        lines++;
                        // Only an unmatched ')' gets here, since depth is still positive for a
                        // balanced one; parsing then stops.
                        if (depth == 0)
                            break parse;
                        node = stack[--depth];
                        break;
                    case ';':
                        node = addNode(node);
                        ident.setLength(0);
                        afterValue = false;
                        break;
                    case '[':
                        // A backslash skips the following byte, so "\]" does not end the value.
                        // With no closing ']', the value runs to the end of the data.
                        int end = i + 1;
                        while (end < data.length && data[end] != ']') {
                            if (data[end] == '\\')
                                end++;
                            end++;
                        }
                        // end exceeds the length only when the data ends in a backslash inside a
                        // value, and that value is dropped.
                        if (node >= 0 && end <= data.length)
                            addValue(node, ident.toString(), new String(data, i + 1, end - i - 1, "ISO-8859-1"));
                        // Further values directly after this one keep the same identifier, as in
                        // AB[aa][bb]; the next uppercase letter starts a new one.
                        afterValue = true;
                        i = end;
                        break;
                    default:
                        if (c >= 'A' && c <= 'Z') {
                            if (afterValue) {
                                ident.setLength(0);
                                afterValue = false;
                            }
                            ident.append(c);
                        }
                }
            }
            Board board = new Board();
            for (int[] leaf : leaves)
                out.add(replay(leaf[0], leaf[1], fileIndex, board));
        }

        public int addNode(int parentNode) {
            // Full arrays are doubled; for example, the 257th node grows them from 256 to 512
            // entries.
            if (nodeCount == parent.length) {
                int[] p = new int[nodeCount * 2];
                System.arraycopy(parent, 0, p, 0, nodeCount);
                parent = p;
                boolean[] h = new boolean[nodeCount * 2];
                System.arraycopy(hasChild, 0, h, 0, nodeCount);
                hasChild = h;
            }
            parent[nodeCount] = parentNode;
            hasChild[nodeCount] = false;
            actions.add(null);
            if (parentNode >= 0)
                hasChild[parentNode] = true;
            return nodeCount++;
        }

        public void addValue(int node, String id, String value) {
            int type;
            switch (id) {
                case "B": type = B; break;
                case "W": type = W; break;
                case "AB": type = AB; break;
                case "AW": type = AW; break;
                case "AE": type = AE; break;
                case "SZ": type = SZ; break;
                default: return;
            }
            value = value.trim();
            // "19" gives 19 x 19 and "19:13" gives width 19, height 13. Sizes outside 1..52 and
            // unparsable ones add nothing, leaving 19 x 19.
            if (type == SZ) {
                String[] parts = value.split(":");
                try {
                    int w = Integer.parseInt(parts[0].trim());
                    int h = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : w;
                    if (w > 0 && w <= 52 && h > 0 && h <= 52)
                        addAction(node, type << 16 | w << 8 | h);
                } catch (NumberFormatException e) {
                    // an unreadable size leaves the default
                }
                return;
            }
            // Only AB, AW and AE accept the "aa:cc" rectangle. Corners may be given in either
            // order, and every point between them is added.
            if (value.length() == 5 && value.charAt(2) == ':' && type >= AB) {
                // a rectangle of points, "aa:cc"
                int x1 = coord(value.charAt(0)), y1 = coord(value.charAt(1));
                int x2 = coord(value.charAt(3)), y2 = coord(value.charAt(4));
                if (x1 < 0 || y1 < 0 || x2 < 0 || y2 < 0)
                    return;
                for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++)
                    for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++)
                        addAction(node, type << 16 | x << 8 | y);
                return;
            }
            // Only two-letter values are points; "" or any other length counts as no point.
            int x = value.length() == 2 ? coord(value.charAt(0)) : -1;
            int y = value.length() == 2 ? coord(value.charAt(1)) : -1;
            if (x < 0 || y < 0) {
                // anything else is a pass, for moves
                if (type == B || type == W)
                    addAction(node, type << 16 | 0xffff);
                return;
            }
            addAction(node, type << 16 | x << 8 | y);
        }

        public void addAction(int node, int action) {
            int[] list = actions.get(node);
            if (list == null) {
                list = new int[]{action};
            } else {
                int[] longer = new int[list.length + 1];
                System.arraycopy(list, 0, longer, 0, list.length);
                longer[list.length] = action;
                list = longer;
            }
            actions.set(node, list);
        }

        /** 'a'..'z' are 0..25, 'A'..'Z' 26..51, as SgfDocument.coordIndex. */
        public static int coord(char c) {
            if (c >= 'a' && c <= 'z')
                return c - 'a';
            if (c >= 'A' && c <= 'Z')
                return c - 'A' + 26;
            return -1;
        }

        /** Plays the line from its root to leaf and records the position after every node. */
        public Entry replay(int leaf, int line, int fileIndex, Board board) {
            // The parent chain is walked twice: once to count the nodes, once to fill path from
            // the root, so path[0] is the root.
            int n = 0;
            for (int p = leaf; p >= 0; p = parent[p])
                n++;
            int[] path = new int[n];
            for (int p = leaf, k = n - 1; p >= 0; p = parent[p], k--)
                path[k] = p;

            int width = 19, height = 19;
            // Only SZ on the root node sets the size; elsewhere it is ignored, and without it the
            // board is 19 x 19.
            int[] rootActions = actions.get(path[0]);
            if (rootActions != null)
                for (int a : rootActions)
                    if (a >> 16 == SZ) {
                        width = (a >> 8) & 0xff;
                        height = a & 0xff;
                    }
            // One Board is reused for every line of the file, so each line is replayed from the
            // root after a reset.
            board.reset(width, height);

            Entry e = new Entry(fileIndex, line);
            e.positions = new long[n];
            e.moves = new short[n];
            for (int k = 0; k < n; k++) {
                short move = MOVE_NONE;
                int[] list = actions.get(path[k]);
                if (list != null)
                    for (int a : list) {
                        int type = a >> 16, x = (a >> 8) & 0xff, y = a & 0xff;
                        // Setup coordinates beyond the board size are ignored; for B and W they
                        // become a pass.
                        boolean onBoard = x < width && y < height;
                        if (type == B || type == W) {
                            // "tt" passes on boards up to 19x19
                            if (!onBoard || (x == 19 && y == 19)) {
                                move = MOVE_PASS;
                            } else {
                                board.play(x, y, type);
                                // Black (type 1) is stored with color 0 and white with color 1 in
                                // bit 12, above column and row.
                                move = (short) ((type - 1) << 12 | x << 6 | y);
                            }
                        } else if (onBoard && type != SZ) {
                            board.set(x, y, type == AB ? 1 : type == AW ? 2 : 0);
                        }
                    }
                // The hash is taken once all actions of the node are applied; the move is the last
                // B or W in it.
                e.positions[k] = board.hash;
                e.moves[k] = move;
            }
            return e;
        }
    }

    /** A board that plays moves with captures and keeps the position hash. */
    public static final class Board {
        public int width, height;
        /** color per point x * 64 + y: 0 empty, 1 black, 2 white */
        public final int[] color = new int[64 * 64];
        public final int[] group = new int[64 * 64];
        /** points of the group being checked carry the current stamp */
        public final int[] marked = new int[64 * 64];
        /**
         * Raising the stamp starts a new check without clearing marked; the array is cleared only
         * when the stamp wraps to 0.
         */
        public int stamp;
        public long hash;

        /**
         * Only color and hash are reset; group and marked need no reset, as the stamp leaves old
         * marks unused.
         */
        public void reset(int w, int h) {
            java.util.Arrays.fill(color, 0);
            width = w;
            height = h;
            hash = boardHash(w, h);
        }

        public void set(int x, int y, int c) {
            // The old stone is XORed out and the new one in, so the hash always equals boardHash
            // XOR pointHash of every stone on the board.
            int p = x * 64 + y;
            if (color[p] != 0)
                hash ^= pointHash(p, color[p]);
            color[p] = c;
            if (c != 0)
                hash ^= pointHash(p, c);
        }

        public void play(int x, int y, int c) {
            set(x, y, c);
            int p = x * 64 + y;
            int other = 3 - c;
            int[] neighbours = {p - 64, p + 64, p - 1, p + 1};
            // The valid flags check edges on x and y, since p - 1 at y = 0 would land on the
            // previous column's last point.
            boolean[] valid = {x > 0, x < width - 1, y > 0, y < height - 1};
            // Opponent neighbours are checked first, so a move that captures gains liberties
            // before its own group is checked. A group still without a liberty after that is
            // removed. No legality check is made, so an occupied point is simply overwritten.
            for (int i = 0; i < 4; i++)
                if (valid[i] && color[neighbours[i]] == other)
                    captureIfDead(neighbours[i]);
            captureIfDead(p);
        }

        /** Removes the group at p when it has no liberty. */
        public void captureIfDead(int p) {
            int c = color[p];
            if (c == 0)
                return;
            if (++stamp == 0) {
                java.util.Arrays.fill(marked, 0);
                stamp = 1;
            }
            int size = 0;
            group[size++] = p;
            marked[p] = stamp;
            for (int i = 0; i < size; i++) {
                int q = group[i];
                int x = q >> 6, y = q & 63;
                int[] neighbours = {q - 64, q + 64, q - 1, q + 1};
                boolean[] valid = {x > 0, x < width - 1, y > 0, y < height - 1};
                for (int j = 0; j < 4; j++) {
                    if (!valid[j])
                        continue;
                    int r = neighbours[j];
                    // An empty neighbour is a liberty, which ends the check with the group kept.
                    if (color[r] == 0)
                        return;
                    if (color[r] == c && marked[r] != stamp) {
                        marked[r] = stamp;
                        group[size++] = r;
                    }
                }
            }
            // Reached only when no member had an empty neighbour; set updates the hash for each
            // removed stone.
            for (int i = 0; i < size; i++)
                set(group[i] >> 6, group[i] & 63, 0);
        }
    }
}
