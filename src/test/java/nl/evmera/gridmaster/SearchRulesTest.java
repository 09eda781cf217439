/*
 * Tests position search from start to end. index() feeds each SGF text through one GameReader into
 * the entry array of the activity's search results. found() steps a game to a line and move, runs
 * db.search and prints each hit. setUp launches the app after
 * NodeAndSearchTest.asAfterEarlierRun(true, false) and keeps that one search object, so each
 * index() call replaces what was indexed before.
 */
package nl.evmera.gridmaster;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;

import app.board.Game;
import app.board.SearchResults;

/** Position search matching: which game lines reach a position, with captures, setup stones and variations. */
public class SearchRulesTest extends AppTest {
    private SearchResults db;

    @Before
    public void setUp() throws Exception {
        NodeAndSearchTest.asAfterEarlierRun(true, false);
        launch(null);
        activity.ensureSearchResults();
        db = activity.searchResults;
    }

    /** Indexes the files, one SGF text each, as a scan does. */
    private void index(String... files) throws Exception {
        ArrayList<SearchResults.Entry> lines = new ArrayList<>();
        SearchResults.GameReader reader = new SearchResults.GameReader();
        // ISO-8859-1 gives one byte per character, so the bytes match the SGF text; the loop index
        // becomes the file number that found() prints.
        for (int i = 0; i < files.length; i++)
            reader.read(files[i].getBytes("ISO-8859-1"), i, lines);
        db.entries = lines.toArray(new SearchResults.Entry[0]);
    }

    /** The lines found at the position after move moveIndex of line `line` of sgf, as "file.line@node label". */
    private String found(String sgf, int line, int moveIndex) throws Exception {
        Game game = new Game(sgf.getBytes("ISO-8859-1"));
        game.goToGameMove(line, moveIndex);
        SearchResults.CacheEntry result = db.search(game);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < result.found.length; i++) {
            // found, at and labels run in step: found indexes db.entries, at is the node where
            // that line reaches the position, and labels is its next-move mark, or - when no move
            // follows.
            SearchResults.Entry e = db.entries[result.found[i]];
            // For "0.0@2 A" this prints file 0, then e.moveNumber 0 in the line slot, then node 2
            // and label A.
            text.append(text.length() > 0 ? " " : "").append(e.file).append('.').append(e.moveNumber)
                .append('@').append(result.at[i]).append(' ').append(result.labels[i]);
        }
        return text.toString();
    }

    @Test
    public void gamesReachingThePositionAreFound() throws Exception {
        // Only files 0 and 3 hold black cc and white gg on a 9 board. File 1 plays gc and cg
        // first, file 2 is 19 wide and file 4 swaps the colours.
        index("(;SZ[9];B[cc];W[gg];B[cg])",
              "(;SZ[9];B[gc];W[cg];B[cc])",
              "(;SZ[19];B[cc];W[gg])",
              "(;SZ[9]AB[cc]AW[gg]PL[B];B[ee])",
              "(;SZ[9];B[gg];W[cc])");
        // the same stones by moves or by setup, on the same board size, with the same colours;
        // the next moves are labelled by count, then by point
        assertEquals("0.0@2 A 3.0@0 B", found("(;SZ[9];B[cc];W[gg])", 0, 2));
        assertEquals("", found("(;SZ[9];B[cc];W[ee])", 0, 2));
    }

    @Test
    public void capturesAreReplayed() throws Exception {
        index("(;SZ[9];B[ba];W[aa];B[ab];W[ee])",                 // one stone taken
              "(;SZ[9];B[ca];W[aa];B[bb];W[ba];B[ab])",          // two stones taken
              "(;SZ[9]AB[ba][ab])",
              "(;SZ[9]AB[ba][ab]AW[aa])",                        // setup takes nothing
              "(;SZ[9]AB[ca][bb][ab])");
        // Black ab takes the white corner stone, which leaves black ba and ab, the setup of file
        // 2; file 0 goes on with W[ee], marked A.
        assertEquals("0.0@3 A 2.0@0 -", found("(;SZ[9];B[ba];W[aa];B[ab])", 0, 3));
        // Black ab takes white aa and ba together, which leaves black ca, bb and ab, as set up in
        // file 4.
        assertEquals("1.0@5 - 4.0@0 -", found("(;SZ[9];B[ca];W[aa];B[bb];W[ba];B[ab])", 0, 5));
        // Setup stones capture nothing, so white aa stays and only file 3 matches, not files 0 or
        // 2.
        assertEquals("3.0@0 -", found("(;SZ[9]AB[ba][ab]AW[aa])", 0, 0));
    }

    @Test
    public void variationsAreLinesOfTheirOwn() throws Exception {
        String tree = "(;SZ[9];B[cc](;W[gg](;B[gc];W[ee];B[cg])(;B[cg];W[ee];B[gc]))(;W[ee]))";
        index(tree);
        // after the split one line; both lines meet again after five moves
        assertEquals("0.1@3 A", found(tree, 1, 3));
        assertEquals("0.0@5 - 0.1@5 -", found(tree, 1, 5));
        // a line that branches off higher up keeps the number of its closing parenthesis
        assertEquals("0.3@2 -", found(tree, 3, 2));
        // a game further down a collection
        index("(;SZ[9];B[ee])(;SZ[9];B[cc];W[gg])");
        assertEquals("0.1@2 -", found("(;SZ[9];B[ee])(;SZ[9];B[cc];W[gg])", 1, 2));
    }
}
