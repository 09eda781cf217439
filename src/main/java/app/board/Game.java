/*
 * Keeps a board position for a game stored in an SgfDocument tree, as a chain of GameNode states
 * that each hold two stone grids plus turn, ko, capture, pass and clock data. Every move, pass,
 * resignation, timeout or setup step pushes a new GameNode after `current`, ties it to a tree
 * node, applies that node's properties, advances the clock and calls syncAutoSave. syncAutoSave
 * and writeAutoSave append visited nodes to `saveStream` as nested SGF groups. undoStep, redo,
 * navigateTo, goToVariation and goToGameMove move `current` along the cached chain or rebuild it
 * by replaying tree nodes. updateTerritory derives territory and score grids from the dead-stone
 * marks. The nested GameNode reads the enclosing game's `tc`, `timeoutFired` and `tree`.
 */
package app.board;

import android.content.res.Resources;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import app.board.SgfDocument.PropertyType;
import nl.evmera.gridmaster.MainActivity;
import nl.evmera.gridmaster.R;

public class Game
{
    /**
     * These ordinals index every two-element array here. The code also uses literal 0 and 1 for
     * the same slots and flips colors with `^ 1`, so black and white have to be ordinals 0 and 1.
     */
    public static final int BLACK_INDEX = Stone.BLACK.ordinal();
    public static final int WHITE_INDEX = Stone.WHITE.ordinal();
    public static final int EMPTY_INDEX = Stone.EMPTY.ordinal();

    public String handicapStones;
    public int width, height;
    /**
     * The position on display. Every query and edit goes through this node, and navigation only
     * ever reassigns it.
     */
    public GameNode current;
    public boolean timeoutFired;
    public long startTime;
    public String title;
    public String result;
    public File file;
    /**
     * Counts the '(' written to the autosave stream minus the ')' written, so it is the nesting
     * depth the file has reached.
     */
    public int writtenDepth;
    /**
     * The depth the next autosaved node belongs at. Navigation raises and lowers it, and
     * writeAutoSave closes `writtenDepth - currentDepth` groups before writing again.
     */
    public int currentDepth;
    /**
     * One grid per color. They stay null until updateTerritory first runs, and reset clears them
     * again.
     */
    public final BitGrid[] territory = { null, null };
    public BitGrid deadStones = null;
    /**
     * Territory minus each side's own stones, so each grid holds the empty points and
     * captured-dead points credited to that color.
     */
    public final BitGrid[] scoreBoards = { null, null };
    public FileOutputStream saveStream = null;
    /**
     * A tree node queued for the autosave stream. writeAutoSave writes it and clears it, so each
     * queued node is written once.
     */
    public SgfDocument.GameNode autoSaveNode = null;
    /**
     * The tree node entered by undoStep or redo, with its text at that moment in `lastText`. A
     * later text comparison shows whether the node was edited while it was current.
     */
    public SgfDocument.GameNode lastNode = null;
    public String lastText = null;
    /**
     * Set by redo after it writes an edited parent. It makes redo write the child as well, so the
     * new group in the file holds the line below the edit.
     */
    public boolean dirty = false;
    /**
     * Closing parentheses owed to the stream. They are written at the start of the next
     * writeAutoSave, not at once.
     */
    public int pendingCloses = 0;
    /**
     * Points updateTerritory has already resolved by hand. It is cleared, dropped or created on
     * each full recompute (`xf < 0`).
     */
    public BitGrid evaluator = null;
    public final int[] counts = { 0, 0 };
    public final int[] totals = { 0, 0 };
    public final int[] scores = { 0, 0 };
    public TimeControl tc;
    public Ruleset rules;
    public boolean isNewGame;
    public boolean canAutoSave;
    public float komi;
    public SgfDocument tree;
    public int handicap;
    public boolean isFromFile;
    public boolean modified;
    public boolean engineAttached;
    public int playMode;

    /**
     * Builds a new game: an empty root position, an SGF root with GM, SZ, DT and KM, any handicap
     * stones as AB setup with HA, the time control as TM/OT, and finally the ruleset.
     */
    public Game( int _width, int _height, float _komi, TimeControl _tc, int _nHandicapStones, Ruleset _rules )
    {
        // `tc` must be set before setBoardSize, because the GameNode that call creates reads it in
        // resetTimes.
        tc = _tc;
        rules = _rules;
        // reset nulls `current`, so setBoardSize always builds a fresh root even when the size
        // matches. It also sets the 7.5 default komi, which is then overwritten.
        reset();
        isNewGame = true;
        canAutoSave = true;
        setBoardSize( _width, _height );

        komi = _komi;
        // The document is created for this game, and its root is attached to the fresh position
        // before any property is written.
        tree = new SgfDocument( this );
        current.node = tree.getOrCreateRoot();
        current.node.properties.setValue( PropertyType.GM, "1" );
        // A square board gets one SZ value, such as 19. A rectangular one gets two values, such as
        // 13 and 9.
        if( _width == _height )
            current.node.properties.setValue( PropertyType.SZ, String.valueOf( _width ) );
        else {
            current.node.properties.setCompound( PropertyType.SZ,
                    String.valueOf( _width ), String.valueOf( _height ) );
        }
        // Calendar months start at zero, hence the +1; month and day take two digits, as DT asks.
        Calendar calendar = Calendar.getInstance( Locale.US );
        current.node.properties.setValue( PropertyType.DT, String.format( Locale.US, "%d-%02d-%02d",
                calendar.get( Calendar.YEAR ), calendar.get( Calendar.MONTH ) + 1,
                calendar.get( Calendar.DAY_OF_MONTH ) ) );
        komi = _komi;
        // KM is written only when the root tree node has no parent.
        if( current.node.parent == null )
            current.node.properties.setValue( PropertyType.KM, String.valueOf( _komi ) );

        int nHandicapStones = _nHandicapStones;
        if( current.parent != null ) {
            MainActivity.showResourceMessage(R.string.SettingHandicapOnlyAllowedInRoot);
            nHandicapStones = handicap;
        } else if( _nHandicapStones >= 1)
        {
            // Now counts the stones actually placed. With one requested stone, or a board under 49
            // points, none are placed, so HA is not written and `handicap` becomes 0.
            nHandicapStones = 0;
            if( _nHandicapStones >= 2 && _width * _height >= 49 )
            {
                // With handicap stones on the board, White moves first. setToPlay also records PL
                // on the root.
                current.setToPlay( Stone.WHITE );
                boolean bOddWidth = ( _width & 1 ) > 0;
                boolean bOddHeight = ( _height & 1 ) > 0;
                // For a 19x19 board, all four flags are true and nEdge is 3. The stars are then
                // (3,3), (15,15), (15,3) and (3,15), the center is (9,9), and the side points are
                // (3,9), (15,9), (9,3) and (9,15). A 9x9 board uses nEdge 2.
                boolean bUseCenter = bOddWidth && bOddHeight && _width > 6 && _height > 6;
                boolean bUseStars = _width >= 7 && _height >= 7;
                boolean bUseLineCenterX = bOddWidth && _width >= 9 && _height > 7;
                boolean bUseLineCenterY = bOddHeight && _height >= 9 && _width > 7;
                int nEdge = _width > 12 && _height > 12 ? 3 : 2;
                // Without a center point, at most four stones fit. For example, an 8x8 board asked
                // for six gets four.
                if( !bUseCenter && _nHandicapStones > 4 )
                    _nHandicapStones = 4;
                if( bUseStars )
                {
                    setStone( nEdge, nEdge, BLACK_INDEX, true );
                    setStone( _width - nEdge - 1, _height - nEdge - 1, BLACK_INDEX, true );
                    nHandicapStones = 2;
                    if( _nHandicapStones > 2 )
                    {
                        setStone( _width - nEdge - 1, nEdge, BLACK_INDEX, true );
                        nHandicapStones = 3;
                        if( _nHandicapStones > 3 )
                        {
                            setStone( nEdge, _height - nEdge - 1, BLACK_INDEX, true );
                            nHandicapStones = 4;
                        }
                    }
                }
                // An odd request takes the center before any side points. With five on 19x19, the
                // four stars come first and then the center. Clearing bUseCenter stops the last
                // block from placing it twice.
                if( bUseCenter && _nHandicapStones > nHandicapStones && ( _nHandicapStones & 1 ) != 0 )
                {
                    setStone( _width >> 1, _height >> 1, BLACK_INDEX, true );
                    bUseCenter = false;
                    nHandicapStones++;
                }
                // Worked through on 19x19: 6 gives stars plus the two x-side points; 7 gives
                // stars, center and the x pair; 8 gives stars plus both pairs; 9 adds the center.
                // A request for 10 reaches 8 and then the center, so nine is the most placed.
                if( bUseLineCenterX && nHandicapStones < _nHandicapStones )
                {
                    setStone( nEdge, _height >> 1, BLACK_INDEX, true );
                    nHandicapStones++;
                    if( nHandicapStones < _nHandicapStones )
                    {
                        setStone( _width - nEdge - 1, _height >> 1, BLACK_INDEX, true );
                        nHandicapStones++;
                    }
                }
                if( bUseLineCenterY && nHandicapStones < _nHandicapStones )
                {
                    setStone( _width >> 1, nEdge, BLACK_INDEX, true );
                    nHandicapStones++;
                    if( nHandicapStones < _nHandicapStones )
                    {
                        setStone( _width >> 1, _height - nEdge - 1, BLACK_INDEX, true );
                        nHandicapStones++;
                    }
                }
                if( bUseCenter && _nHandicapStones > nHandicapStones )
                {
                    setStone( _width >> 1, _height >> 1, BLACK_INDEX, true );
                    nHandicapStones++;
                }
            }
        }
        // HA is written only for two or more stones, while `handicap` always holds the count that
        // was placed.
        if( nHandicapStones >= 2 )
            current.node.properties.setValue( PropertyType.HA, String.valueOf( nHandicapStones ) );
        handicap = nHandicapStones;

        GameNode root = current;
        // TM and OT are removed first so no old values remain. STOPWATCH writes OT as "0/1". With
        // bit 1 of tc.flags, TM holds the first seconds value, or both values joined by ':' when
        // dual. With bit 2, OT holds describePeriods for one side, or for both sides joined by
        // ':'.
        if( tc != null ) {
            root.node.properties.removeProperty( PropertyType.TM );
            root.node.properties.removeProperty( PropertyType.OT );
            if( tc == TimeControl.STOPWATCH )
                root.node.properties.setEscapedValue( PropertyType.OT, "0/1" );
            else if( tc != TimeControl.NONE ) {
                if( ( tc.flags & 1 ) != 0 ) {
                    if( tc.dual )
                        root.node.properties.setEscapedValue( PropertyType.TM,
                                tc.seconds[0] + ":" + tc.seconds[1]);
                    else
                        root.node.properties.setReal( PropertyType.TM, tc.seconds[0]);
                }
                if( ( tc.flags & 2 ) != 0 ) {
                    String stt = tc.describePeriods( tc.periods[0], tc.stones[0]);
                    if( tc.dual )
                        stt = stt + ":" + tc.describePeriods( tc.periods[1], tc.stones[1] );
                    root.node.properties.setEscapedValue( PropertyType.OT, stt );
                }
            }
        }
        rules.saveTo( root.node );
    }

    /**
     * Starts with no time control and unknown rules, then reads the SGF file into `tree`.
     * `isFromFile` stays true until onLoaded.
     */
    public Game( File file ) throws IOException
    {
        tc = TimeControl.NONE;
        rules = Ruleset.UNKNOWN;
        reset();
        tree = new SgfDocument( this, file );
        isNewGame = false;
        canAutoSave = true;
        isFromFile = true;
    }

    /**
     * Same as loading a file, but reads from memory. Autosave is turned off, and isFromFile stays
     * false after reset.
     */
    public Game( byte[] data ) throws IOException
    {
        tc = TimeControl.NONE;
        rules = Ruleset.UNKNOWN;
        reset();
        tree = new SgfDocument( this, data );
        isNewGame = false;
        canAutoSave = false;
    }

    /**
     * Adds a GameNode for `move` after `current` and returns whether it was legal. Illegal
     * placements are still recorded and shown (wrong player, ko, occupied, suicide); only
     * off-board moves are turned into something else. When `node` is given, it is the tree node
     * being replayed; otherwise the move goes into the tree.
     */
    public final boolean playMove( Move move, SgfDocument.GameNode node )
    {
        if( !move.isPlaced() )
        {
            if( move.isResign() )
            {
                resign( move.color );
                return true;
            }
            // Column -4 is what endByTime writes, so a stored timeout replays as a timeout. Every
            // other unplaced move that is not a resignation becomes a pass. All three return true.
            if( move.column == -4 )
                endByTime( move.color );
            else
                pass( move.color, node );
            return true;
        }
        byte x = move.column;
        byte y = move.row;
        // A color of -1 is played for the side to move, so it passes the turn check.
        if( move.color == -1 )
            move = new Move( x, y, current.toPlay );
        byte color = move.color;
        boolean legal;
        // A move by the wrong side is still played, flips the turn as usual, and is only marked
        // illegal.
        if( color != -1 && color != current.toPlay )
        {
            MainActivity.showResourceMessage( R.string.IllegalMoveWrongPlayer );
            legal = false;
        }
        else
            legal = true;
        // For an off-board move, a replayed tree node is kept as a setup node and a new move
        // becomes a pass by the side to move. Either way the result is false.
        if( isOffBoard( x, y ) )
        {
            MainActivity.showResourceMessage( R.string.IllegalMoveOffBoard );
            if( node != null )
                addSetupNode( node );
            else
                pass( current.toPlay, null );
            return false;
        }
        // The ko point is the one the previous move stored, so a ban lasts exactly one turn;
        // copyFrom clears it on every new node.
        if( x == current.koPoint[0] && y == current.koPoint[1] )
        {
            MainActivity.showResourceMessage( R.string.IllegalMoveKoBan );
            legal = false;
        }
        if( current.isOccupied( x, y ) )
        {
            MainActivity.showResourceMessage( R.string.IllegalMoveOccupied );
            legal = false;
        }
        // The new node shares its parent's grids, so the mover's grid is copied before it is
        // changed. The opponent's grid is copied only when a stone is removed from it, so the
        // parent position always stays as it was.
        current = new GameNode( current );
        int opponent = color ^ 1;
        current.boards[color] = new BitGrid( current.boards[color] );
        current.boards[color].set( x, y );
        if( current.boards[opponent].get( x, y ) )
        {
            current.boards[opponent] = new BitGrid( current.boards[opponent] );
            current.boards[opponent].unset( x, y );
        }
        // Points next to empty points, i.e. everything that has a liberty
        BitGrid liberties = new BitGrid( current.boards[0] );
        liberties.orWith( current.boards[1] );
        liberties.invert();
        liberties.dilate();
        // `dead` starts at the liberty points and spreads through opponent stones. If it then
        // differs from the opponent grid, some opponent stones were not reached.
        BitGrid dead = new BitGrid( liberties );
        dead.propagate( dead, current.boards[opponent] );
        int captures;
        if( dead.differs( current.boards[opponent] ) )
        {
            // Opponent stones without liberties
            dead.xorWith( current.boards[opponent] );
            // Tests whether any stone without liberties touches the new stone. `bits[x]` is column
            // x and bit y is row y, so `>> y & 2L` tests row y+1. For (3,5) the bits read are
            // column 2 row 5, column 3 row 4, column 4 row 5 and column 3 row 6.
            if( x > 0 && ( dead.bits[x - 1] >> y & 1L ) != 0L || y > 0 && ( dead.bits[x] >> y - 1 & 1L ) != 0L
                    || x < dead.rows - 1 && ( 1L & dead.bits[x + 1] >> y ) != 0L
                    || y < dead.cols - 1 && ( dead.bits[x] >> y & 2L ) != 0L )
            {
                // The four neighbours are the seed and the spread is limited to `dead`, so only
                // the dead groups touching the new stone are captured. Any dead stones left
                // elsewhere mean the position was already inconsistent.
                BitGrid captured = new BitGrid( dead.rows, dead.cols );
                if( x > 0 )
                    captured.bits[x - 1] |= 1L << y;
                if( y > 0 )
                    captured.bits[x] |= 1L << y - 1;
                if( x < captured.rows - 1 )
                    captured.bits[x + 1] |= 1L << y;
                if( y < captured.cols - 1 )
                    captured.bits[x] |= 2L << y;
                captured.propagate( captured, dead );
                if( dead.differs( captured ) )
                {
                    MainActivity.showResourceMessage( R.string.IllegalBoardStateWarning );
                    legal = false;
                }
                captures = captured.cardinality();
                // A single capture by a stone surrounded by the opponent creates a ko
                if( captures == 1 && ( x == 0 || current.boards[opponent].get( x - 1, y ) )
                        && ( y == 0 || current.boards[opponent].get( x, y - 1 ) )
                        && ( x == width - 1 || current.boards[opponent].get( x + 1, y ) )
                        && ( y == height - 1 || current.boards[opponent].get( x, y + 1 ) ) )
                {
                    // The ko ban goes on the captured point. It is found by checking the left,
                    // upper, right and then lower neighbour in `dead`. A stone at (4,4) that
                    // captures at (5,4) fails the first two checks and gives koPoint (5,4).
                    current.koPoint[0] = x;
                    current.koPoint[1] = y;
                    if( x > 0 && dead.get( x - 1, y ) )
                        current.koPoint[0]--;
                    else if( y > 0 && dead.get( x, y - 1 ) )
                        current.koPoint[1]--;
                    else if( x < width - 1 && dead.get( x + 1, y ) )
                        current.koPoint[0]++;
                    else
                        current.koPoint[1]++;
                }
                // Captures are counted against the side that lost the stones. Since `captured` is
                // a subset of the opponent grid, the xor leaves the opponent grid without them,
                // and that new grid replaces the shared one.
                current.captured[opponent] += captures;
                captured.xorWith( current.boards[opponent] );
                current.boards[opponent] = captured;
            }
            else
            {
                // Stones without liberties that do not touch the new stone existed before this
                // move, so only a warning is given and nothing is removed.
                MainActivity.showResourceMessage( R.string.IllegalBoardStateWarning );
                legal = false;
                captures = 0;
            }
        }
        else
            captures = 0;
        if( captures == 0 )
        {
            // Self-capture is checked only when nothing was captured. Own stones not reached from
            // a liberty have none.
            dead.propagate( liberties, current.boards[color] );
            if( dead.differs( current.boards[color] ) )
            {
                dead.xorWith( current.boards[color] );
                if( dead.get( x, y ) )
                {
                    MainActivity.showResourceMessage( R.string.IllegalMoveSuicide );
                    BitGrid remaining = new BitGrid( dead.rows, dead.cols );
                    remaining.set( x, y );
                    remaining.propagate( remaining, dead );
                    remaining.xorWith( current.boards[color] );
                    current.boards[color] = remaining;
                }
                else
                    MainActivity.showResourceMessage( R.string.IllegalBoardStateWarning );
                legal = false;
            }
        }
        // The turn passes and the pass run ends even for an illegal move, so the replay stays
        // aligned with the tree.
        current.toPlay = (byte) ( 1 ^ current.toPlay );
        current.move = move;
        current.consecutivePasses = 0;
        // A replayed tree node is used as it is. Otherwise findOrAddChild on the parent's tree
        // node supplies the child for this move.
        current.node = node == null ? current.parent.node.findOrAddChild( move ) : node;
        applyProperties();
        // Only legal moves advance the clock.
        if( legal )
            current.advanceClock();
        syncAutoSave();
        return legal;
    }

    /**
     * Moves to position `moveIndex` of game `gameIndex`, walking up from that game's leaf. An
     * out-of-range game index falls back to the root. The step count is the leaf's depth minus the
     * wanted index, so a leaf at depth 120 and index 50 means 70 steps up.
     */
    public void goToGameMove( int gameIndex, int moveIndex )
    {
        SgfDocument.GameNode node;
        if( gameIndex < tree.leafNodes.size() )
            node = tree.leafNodes.get( gameIndex );
        else
            node = tree.getOrCreateRoot();
        int steps = node.getDepth() - moveIndex;
        // In a collection the roots hang from the collection node: that level is not counted, and
        // the game holding the node is selected first.
        SgfDocument.GameNode top = node;
        while( top.parent != null && top.parent != tree.collection )
            top = top.parent;
        if( top.parent == tree.collection )
        {
            steps--;
            if( current.root().node != top )
                tree.selectChild( tree.collection.children.indexOf( top ) );
        }
        // The walk stops early at a node with no parent, so an index below the start of the game
        // lands on the top node.
        while( steps > 0 )
        {
            SgfDocument.GameNode parent = node.parent;
            if( parent == null )
                break;
            steps--;
            node = parent;
        }
        navigateTo( node );
    }

    /**
     * Writes and closes the autosave stream. When the game holds more than one position, it then
     * renames the file so everything from the last '.' becomes ".sgf": "game.tmp" becomes
     * "game.sgf", and a name with no dot gets ".sgf" added. Write errors are ignored, and the
     * stream is dropped in every case.
     */
    public void closeFile()
    {
        if( saveStream != null )
            try
            {
                writeAutoSave();
                saveStream.flush();
                saveStream.close();
                if( current.parent != null || current.child != null )
                {
                    StringBuilder fn = new StringBuilder();
                    String txt = file.toString();
                    for( int c = txt.length() - 1; c >= 0; c-- )
                        if( txt.charAt( c ) == '.' )
                        {
                            txt = txt.substring( 0, c );
                            break;
                        }
                    fn.append( txt );
                    fn.append( ".sgf" );
                    file.renameTo( new File( fn.toString() ) );
                }
            }
            catch( IOException ex )
            {
            }
        saveStream = null;
    }

    /**
     * Returns the color whose territory holds the point, provided the point has a stone or is in
     * that color's score grid. Black is checked first, and EMPTY_INDEX means no owner.
     */
    public int ownerAt( int x, int y )
    {
        for( int i = 0; i <= 1; i++ )
            if( territory[i] != null && territory[i].get( x, y )
                    && ( current.isOccupied( x, y ) || scoreBoards[i].get( x, y ) ) )
                return i;
        return EMPTY_INDEX;
    }

    /**
     * Rebuilds territory and score grids. With `xf < 0` it recomputes from the current dead marks.
     * With a point, it first changes the dead state of the group there, or, in final counting, the
     * credit of the empty region there. The setting is 0 or 1 for a black or white stone, 2 for an
     * empty point and 3 for no point.
     */
    public void updateTerritory( int xf, int yf )
    {
        // Before two passes the territory is only an estimate
        boolean provisionally = current.consecutivePasses < 2;

        if( xf < 0 )
        {
            // The evaluator is dropped only for a final count whose ruleset lacks bit 4. Otherwise
            // it is kept and cleared, or created.
            if( !provisionally && ( rules.code & 4 ) == 0 )
                evaluator = null;
            else if( evaluator != null )
                evaluator.clear();
            else
                evaluator = new BitGrid( width, height );
        }

        BitGrid modifiers = new BitGrid( width, height );
        BitGrid progress = new BitGrid( width, height );

        int setting;
        if( xf < 0 )
            setting = 3;
        else if( current.boards[0].get( xf, yf ) )
            setting = 0;
        else if( current.boards[1].get( xf, yf ) )
            setting = 1;
        else
            setting = 2;

        // On a full recompute, dead marks survive only where a stone still stands.
        if( deadStones == null )
            deadStones = new BitGrid( width, height );
        else if( xf < 0 )
        {
            modifiers.assignUnion( current.boards[0], current.boards[1] );
            deadStones.andWith( modifiers );
        }

        if( territory[0] == null )
        {
            territory[0] = new BitGrid( width, height );
            territory[1] = new BitGrid( width, height );
        }

        int color;
        boolean force;
        // `force` makes the group alive instead of toggling it. An empty point that neither side
        // owns changes nothing.
        if( setting == 2 )
        {
            // An empty point selects the stones of the side that does not own it
            if( territory[0].get( xf, yf ) )
                color = 1;
            else if( territory[1].get( xf, yf ) )
                color = 0;
            else
                return;
            force = true;
        }
        else
        {
            color = setting;
            force = false;
        }

        if( color < 2 )
        {
            // Points already in the evaluator are handled as a chain: the group reached from the
            // point through stones of the clicked color has its dead mark flipped as a whole.
            if( evaluator != null && evaluator.get( xf, yf ) )
            {
                progress.bits[xf] |= 1L << yf;
                BitGrid stones;
                if( setting == 0 )
                    stones = current.boards[0];
                else if( setting == 1 )
                    stones = current.boards[1];
                else
                {
                    if( provisionally )
                        return;
                    // In a final count, clicking an empty region toggles its credit for its owner.
                    // Points the owner is credited with are removed from its score grid; otherwise
                    // the region is added to the owner's score and territory and taken from the
                    // other side. Returning here keeps the manual change from being recomputed.
                    int other = color ^ 1;
                    if( scoreBoards[other] != null )
                    {
                        modifiers.assignUnion( current.boards[BLACK_INDEX], current.boards[WHITE_INDEX] );
                        modifiers.invert();
                        progress.bits[xf] |= 1L << yf;
                        progress.propagate( progress, modifiers );
                        BitGrid target;
                        if( scoreBoards[other].get( xf, yf ) )
                            target = scoreBoards[other];
                        else
                        {
                            scoreBoards[other].orWith( progress );
                            territory[other].orWith( progress );
                            scoreBoards[color].andNot( progress );
                            target = territory[color];
                        }
                        target.andNot( progress );
                        evaluator.orWith( modifiers );
                    }
                    return;
                }
                progress.propagate( progress, stones );
                if( deadStones.get( xf, yf ) )
                    deadStones.andNot( progress );
                else
                    deadStones.orWith( progress );
            }
            else
            {
                // `modifiers` becomes every point without an opponent stone. Spreading from the
                // clicked point inside it and keeping only own stones gathers all own stones the
                // opponent does not separate, so groups linked through empty points change
                // together.
                BitGrid opponent = current.boards[color ^ 1];
                for( int t = 0; t < modifiers.rows; t++ )
                    modifiers.bits[t] = opponent.bits[t] ^ modifiers.mask;
                progress.bits[xf] |= 1L << yf;
                progress.propagate( progress, modifiers );
                progress.andWith( current.boards[color] );
                // Toggle the dead state of the selected group
                if( deadStones.get( xf, yf ) | force )
                {
                    deadStones.andNot( progress );
                    // Stones made alive go into the evaluator only in a final count or when a
                    // stone was clicked.
                    if( evaluator != null && ( !provisionally || setting < 2 ) )
                    {
                        evaluator.orWith( progress );
                        evaluator.bits[xf] |= 1L << yf;
                    }
                }
                else
                    deadStones.orWith( progress );
            }
        }

        // Each side's area starts from its living stones and spreads through every point that
        // holds no living stone of the other side. Points reached by both sides go into `common`
        // and are removed from both areas.
        territory[0].assign( current.boards[0] );
        territory[0].andNot( deadStones );
        territory[1].assign( current.boards[1] );
        territory[1].andNot( deadStones );

        modifiers.assign( territory[0] );
        modifiers.invert();
        progress.assign( territory[1] );
        progress.invert();
        territory[0].propagate( territory[0], progress );
        territory[1].propagate( territory[1], modifiers );

        BitGrid common = new BitGrid( width, height );
        BitGrid blackArea = territory[0];
        BitGrid whiteArea = territory[1];
        for( int r = 0; r < common.rows; r++ )
            common.bits[r] = blackArea.bits[r] & whiteArea.bits[r];

        territory[0].andNot( common );
        territory[1].andNot( common );

        if( provisionally )
        {
            // Grow both areas step by step; points reached by both at once become neutral
            BitGrid black = territory[0];
            BitGrid white = territory[1];
            BitGrid contested = new BitGrid( black.rows, black.cols );
            BitGrid previous = new BitGrid( black.rows, black.cols );
            long blackCount = 0;
            long whiteCount = 0;
            // The loop ends once neither area's count changes between rounds. The contested set
            // also grows into unclaimed points each round, so neutral zones spread alongside the
            // two areas.
            while( true )
            {
                previous.assign( black );
                black.dilate();
                black.andNot( white );
                white.dilate();
                white.andNot( previous );
                for( int r = 0; r < contested.rows; r++ )
                    contested.bits[r] |= black.bits[r] & white.bits[r];

                black.andNot( contested );
                white.andNot( contested );
                long b2 = black.sum();
                long w2 = white.sum();
                if( blackCount == b2 && whiteCount == w2 )
                    break;
                contested.dilate();
                contested.andNot( black );
                contested.andNot( white );
                blackCount = b2;
                whiteCount = w2;
            }
        }

        // Score grids are the territories without each side's own stones. They are reused when
        // they already exist, so references to them stay valid.
        if( scoreBoards[BLACK_INDEX] == null )
            scoreBoards[BLACK_INDEX] = new BitGrid( territory[BLACK_INDEX] );
        else
            scoreBoards[BLACK_INDEX].assign( territory[BLACK_INDEX] );
        if( scoreBoards[WHITE_INDEX] == null )
            scoreBoards[WHITE_INDEX] = new BitGrid( territory[WHITE_INDEX] );
        else
            scoreBoards[WHITE_INDEX].assign( territory[WHITE_INDEX] );
        scoreBoards[BLACK_INDEX].andNot( current.boards[BLACK_INDEX] );
        scoreBoards[WHITE_INDEX].andNot( current.boards[WHITE_INDEX] );

        // Only for a final count under a ruleset with bit 4. Neutral points not linked to the far
        // empty points, the dead stones or the territories are grown by one step. The parts of
        // each territory connected to them are then removed from that side's score.
        if( ( rules.code & 4 ) != 0 && !provisionally )
        {
            progress.assignUnion( current.boards[BLACK_INDEX], current.boards[WHITE_INDEX] );
            progress.dilate();
            progress.invert();
            modifiers.assign( deadStones );
            modifiers.andNot( common );
            progress.orWith( modifiers );
            modifiers.propagate( progress, territory[BLACK_INDEX] );
            progress.orWith( modifiers );
            modifiers.propagate( progress, territory[WHITE_INDEX] );
            progress.orWith( modifiers );
            progress.dilate();
            progress.propagate( progress, common );
            common.andNot( progress );
            common.dilate();
            modifiers.propagate( common, territory[BLACK_INDEX] );
            scoreBoards[BLACK_INDEX].andNot( modifiers );
            progress.propagate( common, territory[WHITE_INDEX] );
            scoreBoards[WHITE_INDEX].andNot( progress );
        }
    }

    /**
     * True when White has no stones and Black's count equals `handicap`. With no handicap, this
     * means an empty board.
     */
    public boolean isHandicapOnly()
    {
        if( !current.boards[WHITE_INDEX].hasBits()
                && current.boards[BLACK_INDEX].cardinality() == handicap )
            return true;
        return false;
    }

    /**
     * Normalizes the collection and selects its first game. A lone game's root is detached from
     * the collection node. The method then returns to the leaf recorded beforehand and aligns both
     * autosave depths with the move index, so the next write starts at the right nesting.
     */
    public boolean autosaveCleanTree()
    {
        if( current.node == null )
            return false;
        SgfDocument.GameNode realCurrent = tree.collection.getLastChildLeaf();
        int nRoots = tree.collection.children.size();
        tree.collection.normalizeTree();
        if( nRoots > 0 )
        {
            tree.selectChild( 0 );
            if( tree.collection.children.size() == 1 )
                tree.collection.children.get( 0 ).parent = null;
        }
        if( current.node != null && current.node.properties != null )
        {
            if( realCurrent.properties != null )
                navigateTo( realCurrent );
            writtenDepth = currentDepth = current.moveIndex();
            return true;
        }
        return false;
    }

    /**
     * Steps forward into the cached child position when there is one, without replaying it.
     * Otherwise it plays the first variation from the tree. Because this path skips playMove, the
     * autosave bookkeeping is done here.
     */
    public boolean redo()
    {
        if( current.child != null )
        {
            current = current.child;
            current.collectProperties();
            if( saveStream != null )
            {
                // If the node being left was edited while current and has not been written, it is
                // written at its own level, one below the current depth. `dirty` then forces this
                // child to be written too.
                if( lastNode != null && current.node.parent == lastNode && autoSaveNode != lastNode
                        && lastText != null && !lastText.equals( lastNode.toText() ) )
                {
                    currentDepth--;
                    writeAutoSave();
                    autoSaveNode = lastNode;
                    currentDepth++;
                    dirty = true;
                }

                if( dirty )
                {
                    writeAutoSave();
                    autoSaveNode = current.node;
                }
                lastNode = current.node;
                lastText = lastNode.toText();
                currentDepth++;
            }
            return true;
        }
        else
            return goToVariation( 0 );
    }

    /**
     * Applies the current tree node's properties to `current`: board setup, inherited properties,
     * and the BL/WL time left with OB/OW period counts.
     */
    public final void applyProperties()
    {
        // Setup properties change the board, so the shared grids are copied first
        if( ( current.node.properties.flags & 0x200 ) != 0 )
        {
            current.boards[0] = new BitGrid( current.boards[0] );
            current.boards[1] = new BitGrid( current.boards[1] );
            current.node.applyToBoard( this );
        }
        current.collectProperties();
        GameNode node = current;
        if( node.node.hasProperty( PropertyType.BL ) )
        {
            node.timeLeft[BLACK_INDEX] = node.node.properties.getReal( PropertyType.BL );
            if( node.node.hasProperty( PropertyType.OB ) )
                node.periods[BLACK_INDEX] = node.node.properties.getInt( PropertyType.OB );
        }
        if( node.node.hasProperty( PropertyType.WL ) )
        {
            node.timeLeft[WHITE_INDEX] = node.node.properties.getReal( PropertyType.WL );
            if( node.node.hasProperty( PropertyType.OW ) )
                node.periods[WHITE_INDEX] = node.node.properties.getInt( PropertyType.OW );
        }
    }

    /**
     * Steps back to the parent but keeps the cached child, so redo can return without replaying.
     * In autosave mode, a node edited while current is written before it is left.
     */
    public boolean undoStep()
    {
        if( current.parent != null )
        {
            current = current.parent;
            if( saveStream != null )
            {
                currentDepth--;
                if( lastNode != null && current.node == lastNode.parent && lastNode != autoSaveNode
                        && lastText != null && !lastText.equals( lastNode.toText() ) )
                {
                    writeAutoSave();
                    autoSaveNode = lastNode;
                }
                lastNode = current.node;
                lastText = lastNode.toText();
            }
            return true;
        }
        return false;
    }

    /**
     * Among the siblings of the current position, finds one whose `type` property has a point
     * exactly at (x,y), steps back with undoStep and enters it. If the current node's own nearest
     * point already matches, it enters current's first child instead.
     */
    public boolean selectSiblingAt( PropertyType type, int x, int y )
    {
        if( current.node.properties.hasProperty( type ) )
        {
            GameNode node = current;
            if( node.node.parent != null )
            {
                int count = node.childCountOfParent();
                int index = current.indexInParent();
                SgfDocument.GameNode sibling = current.node;
                SgfDocument.Point point = sibling.properties.findNearestPoint( type, x, y );
                if( point == null )
                    return false;
                if( point.col == x && point.row == y )
                    return goToVariation( 0 );
                int step = -1;
                // The search runs forward when the nearest point is on a lower row, or on the same
                // row at or left of x. Otherwise it runs backward. The second pass reverses
                // direction, so all siblings are tried.
                if( point.row >= y && ( point.row > y || point.col <= x ) )
                    step = 1;
                for( int pass = 0; pass < 2; pass++ )
                {
                    for( int i = index + step; i >= 0 && i < count; i += step )
                    {
                        sibling = sibling.parent.getChild( i );
                        SgfDocument.Point found = sibling.properties.findNearestPoint( type, x, y );
                        if( found != null && found.col == x && found.row == y )
                        {
                            undoStep();
                            return goToVariation( i );
                        }
                    }
                    step = -step;
                }
            }
        }
        return false;
    }

    /**
     * Changes one point of the current position as a setup edit. Color 2 empties the point.
     * Off-board points or colors outside 0..2 are refused. With `markup`, the node's AB/AW/AE
     * lists are kept in step with the edit.
     */
    public boolean setStone( int x, int y, int color, boolean markup )
    {
        if( isOffBoard( x, y ) || color < 0 || color > 2 )
        {
            MainActivity.showResourceMessage(R.string.IllegalCoordinate);
            return false;
        }
        else if( current.colorAt( x, y ) == color )
            return true;
        // Grids still shared with the parent are copied before the edit so the parent position
        // stays as it was. The root's grids are its own.
        if( current.parent != null )
        {
            if( current.parent.boards[0] == current.boards[0] )
                current.boards[0] = new BitGrid( current.boards[0] );
            if( current.parent.boards[1] == current.boards[1] )
                current.boards[1] = new BitGrid( current.boards[1] );
        }
        // The cached forward chain is dropped because later positions no longer follow from this
        // one.
        current.child = null;
        current.boards[0].unset( x, y );
        current.boards[1].unset( x, y );
        if( markup )
        {
            current.node.properties.removePoint( PropertyType.AB, x, y );
            current.node.properties.removePoint( PropertyType.AW, x, y );
            current.node.properties.removePoint( PropertyType.AE, x, y );
        }
        if( color == BLACK_INDEX )
        {
            current.boards[BLACK_INDEX].bits[x] |= 1L << y;
            if( markup )
                current.node.properties.setPoint( PropertyType.AB, x, y );
        }
        else if( color == WHITE_INDEX )
        {
            current.boards[WHITE_INDEX].bits[x] |= 1L << y;
            if( markup )
                current.node.properties.setPoint( PropertyType.AW, x, y );
        }
        else if( markup && current.parent != null && current.parent.isOccupied( x, y ) )
            current.node.properties.setPoint( PropertyType.AE, x, y );
        // Sets the bit that isMarked tests, so findMarkedAncestor finds this node.
        current.flags |= 0x41;
        return true;
    }

    public int colorAt( int x, int y )
    {
        return current.colorAt( x, y );
    }

    /**
     * Records a loss on time for `color` as a move with column -4. The result goes to the
     * opponent, for example "W+Time" when Black runs out. A color other than 0 or 1 gives just
     * "+Time".
     */
    public final void endByTime( int color )
    {
        current = new GameNode( current );
        current.move = new Move( -4, -4, color );
        current.node = current.parent.node.findOrAddChild( current.move );
        applyProperties();
        current.advanceClock();
        applyResult( ( color == BLACK_INDEX ? "W" : color == WHITE_INDEX ? "B" : "" ) + "+Time" );
        syncAutoSave();
    }

    public void setPlayerName( int color, String name )
    {
        if( name != null && name.length() > 0 )
            current.node.getDisplayNode().properties.setEscapedValue(
                    color == BLACK_INDEX ? PropertyType.PB : PropertyType.PW, name );
        else
            current.node.getDisplayNode().properties.removeProperty(
                    color == BLACK_INDEX ? PropertyType.PB : PropertyType.PW );
    }

    /**
     * Writes RE on the display node only if it has none, and C on the current node only if it has
     * none. "B+R..." reads as Black wins by resignation, "W+Time" as White wins by Time, and
     * "B+3.5" as Black wins by 3.5. Any string whose second character is not '+' is shown as "The
     * result is ...". The string needs at least two characters, and three when the second is '+'.
     */
    public void applyResult( String resultStr )
    {
        if( !current.node.getDisplayNode().properties.hasProperty( PropertyType.RE ) )
        {
            current.node.getDisplayNode().properties.setValue( PropertyType.RE, resultStr );
            current.node.moveAncestorsToFront();
        }
        if( !current.node.properties.hasProperty( PropertyType.C ) )
        {
            Resources res = MainActivity.instance.getResources();
            String txt = resultStr.charAt( 1 ) == '+' ? res.getString( (
                    resultStr.charAt( 0 ) == 'B' ? R.string.Black : R.string.White ) ) + " "
                    + res.getString( R.string.winsBy ) + " "
                    + ( resultStr.charAt( 2 ) == 'R' ? res.getString( R.string.resignation )
                            : resultStr.charAt( 2 ) == 'T' ? res.getString( R.string.Time )
                                    : resultStr.substring( 2 ) )
                    : res.getString( R.string.TheResultIs ) + " " + resultStr;
            current.node.properties.setEscapedValue( PropertyType.C, txt );
        }
    }

    public boolean isAtEnd()
    {
        return !current.hasNext();
    }

    /**
     * Records a pass by `color`. The turn goes to the other side, and the pass and
     * consecutive-pass counts grow. The stored move uses column -1.
     */
    public final boolean pass( int color, SgfDocument.GameNode node )
    {
        current = new GameNode( current );
        current.passes[color]++;
        current.consecutivePasses++;
        current.toPlay = (byte) ( color ^ 1 );
        current.move = new Move( -1, -1, color );
        current.node = node == null ? current.parent.node.findOrAddChild( current.move ) : node;
        applyProperties();
        current.advanceClock();
        syncAutoSave();
        return true;
    }

    /**
     * Rebuilds the position at `target`. It first collects the path from target up to current's
     * root tree node, and fails if that root is never reached. It then reuses the cached chain for
     * as long as the chain matches the path. The remaining nodes are replayed: nodes without a
     * move become setup nodes, and the others go through playMove with their tree node.
     */
    public boolean navigateTo( SgfDocument.GameNode target )
    {
        ArrayList<SgfDocument.GameNode> path = new ArrayList<>( 64 );
        GameNode node = current.root();
        SgfDocument.GameNode step = target;
        int depth = 0;
        while( node.node != step && step != null )
        {
            path.add( step );
            step = step.parent;
            depth++;
        }
        if( node.node != step )
            return false;
        // Follow the existing line as long as it matches the path
        for( ; node.child != null && depth > 0; depth-- )
        {
            GameNode next = node.child;
            if( path.get( depth - 1 ) != next.node )
                break;
            node = next;
        }
        // `current` is brought to the last reused node by stepping back or forward along the
        // chain, whichever the move indices call for.
        int here = current.moveIndex();
        int there = node.moveIndex();
        if( there < here )
        {
            while( current != node )
                undoStep();
        }
        else if( there > here )
        {
            while( current != node )
                redo();
        }
        while( current.node != target && depth > 0 )
        {
            depth--;
            SgfDocument.GameNode sgfNode = path.get( depth );
            Move move = sgfNode.getMove();
            if( move.isMissing() )
            {
                addSetupNode( sgfNode );
                continue;
            }
            playMove( move, sgfNode );
        }
        return current.node == target;
    }

    /**
     * Enters the child whose `type` property has a point exactly at (x,y). The search starts from
     * the cached child's index, or from 0. It runs backward when the nearest point is above row y
     * or right of x on that row, and forward otherwise. A second pass reverses direction.
     */
    public boolean selectChildAt( PropertyType type, int x, int y )
    {
        ArrayList<SgfDocument.GameNode> children = current.node.children;
        if( children != null )
        {
            int size = children.size();
            if( size > 0 )
            {
                int index = current.child != null ? current.child.indexInParent() : 0;
                SgfDocument.Point point = current.node.getChild( index ).properties.findNearestPoint( type, x, y );
                if( point != null && point.col == x && point.row == y )
                    return goToVariation( index );
                int step = 1;
                if( point != null && ( point.row < y || point.row <= y && point.col > x ) )
                    step = -1;
                for( int pass = 0; pass < 2; pass++ )
                {
                    for( int i = index + step; i >= 0 && i < size; i += step )
                    {
                        SgfDocument.Point found = current.node.getChild( i ).properties.findNearestPoint( type, x, y );
                        if( found != null && found.col == x && found.row == y )
                            return goToVariation( i );
                    }
                    step = -step;
                }
            }
        }
        return false;
    }

    /**
     * Enters the child whose cleaned `type` text equals `value`. If none is equal, it takes the
     * last child whose text matches ignoring case or where either text contains the other. For
     * example, a child "ladder breaker" matches the value "ladder".
     */
    public boolean selectChildByValue( PropertyType type, String value )
    {
        if( value != null )
        {
            ArrayList<SgfDocument.GameNode> children = current.node.children;
            if( children != null )
            {
                int size = children.size();
                int closest = -1;
                for( int i = 0; i < size; i++ )
                {
                    String text = current.node.getChild( i ).properties.getCleanText( type );
                    if( text != null )
                    {
                        if( value.equals( text ) )
                            return goToVariation( i );
                        if( value.equalsIgnoreCase( text ) || value.contains( text ) || text.contains( value ) )
                            closest = i;
                    }
                }
                // No exact match: take a similar one
                if( closest >= 0 )
                    return goToVariation( closest );
            }
        }
        return false;
    }

    /**
     * Runs after a new node becomes current. The node queued earlier is written at its own depth,
     * the depth then grows by one and `current.node` is queued. A node's text therefore reaches
     * the file only once the game moves on from it, including anything added while it was current.
     */
    public final void syncAutoSave()
    {
        if( saveStream != null )
        {
            // A parent left by redo or undoStep that was edited and not yet written is written
            // first, one level up.
            if( lastNode != null && current.node.parent == lastNode && autoSaveNode != lastNode
                    && lastText != null && !lastText.equals( lastNode.toText() ) )
            {
                currentDepth--;
                writeAutoSave();
                autoSaveNode = lastNode;
                currentDepth++;
            }
            if( autoSaveNode != current.node )
            {
                writeAutoSave();
                currentDepth++;
                autoSaveNode = current.node;
            }
            dirty = false;
            lastNode = null;
        }
    }

    /**
     * Adds a position driven only by a tree node's setup properties. Its move uses -3 everywhere
     * and the side to move is inherited. The clock does not advance, but the pass run is reset.
     */
    public void addSetupNode( SgfDocument.GameNode node )
    {
        current = new GameNode( current );
        current.consecutivePasses = 0;
        current.move = new Move( -3, -3, -3 );
        current.node = node;
        applyProperties();
        syncAutoSave();
    }

    /**
     * Plays the tree child at `index` from the current position. It returns false when no such
     * child exists, judged by whether `current` changed.
     */
    public boolean goToVariation( int index )
    {
        GameNode start = current;
        if( start.node.children.size() > index )
        {
            SgfDocument.GameNode child = current.node.getChild( index );
            Move move = child.getMove();
            if( move.isMissing() )
                addSetupNode( child );
            else
                playMove( move, child );
        }
        return current != start;
    }

    /**
     * Writes the owed ')' characters, then "(;" and the queued node's text. The closes owed next
     * time are set to `writtenDepth - currentDepth`. For example, depth 5 written, then two undos
     * and a new move, gives "))" before the next node. A write failure shows a message, and the
     * queue is cleared anyway.
     */
    public void writeAutoSave()
    {
        if( saveStream != null )
        {
            try
            {
                while( pendingCloses > 0 )
                {
                    saveStream.write( ')' );
                    writtenDepth--;
                    pendingCloses--;
                }
                if( autoSaveNode != null )
                {
                    saveStream.write( '(' );
                    writtenDepth++;
                    saveStream.write( ';' );
                    saveStream.write( autoSaveNode.toText().getBytes() );
                }
                pendingCloses = writtenDepth - currentDepth;
                saveStream.flush();
            } catch( IOException ex )
            {
                MainActivity.showResourceMessage( R.string.AutosaveFailed );
            }
            if( lastNode == autoSaveNode )
                lastNode = null;
            autoSaveNode = null;
        }
    }

    /**
     * Records a resignation by `color` as a move with column -2. The result is written for the
     * opponent, for example "B+Resign" when White resigns.
     */
    public void resign( int color )
    {
        current = new GameNode( current );
        current.move = new Move( -2, -2, color );
        current.node = current.parent.node.findOrAddChild( current.move );
        applyProperties();
        current.advanceClock();
        applyResult( ( color == BLACK_INDEX ? "W" : color == WHITE_INDEX ? "B" : "" ) + "+Resign" );
        syncAutoSave();
    }

    public boolean isDeadStone( int column, int row )
    {
        return deadStones != null && deadStones.get( column, row );
    }

    public final boolean isOffBoard( int column, int row )
    {
        return column < 0 || row < 0 || row >= height || column >= width;
    }

    public Move copyMove()
    {
        return current.copyMove();
    }

    /**
     * Milliseconds since `startTime`, converted to seconds: 2500 ms gives 2.5.
     * SystemClock.elapsedRealtime does not jump when the wall clock is changed.
     */
    public final float elapsedSeconds()
    {
        return ( SystemClock.elapsedRealtime() - startTime ) * 0.001F;
    }

    /**
     * Replaces the position with an empty root only when there is none or the size changes.
     * Otherwise the current position is kept.
     */
    public void setBoardSize( int _width, int _height )
    {
        if( current == null || width != _width || height != _height )
        {
            width = _width;
            height = _height;
            current = new GameNode( _width, _height );
        }
    }

    /**
     * Returns to an empty state with the default komi of 7.5 and restarts the game clock base. The
     * caller must call setBoardSize before `current` is used again.
     */
    public void reset()
    {
        current = null;
        deadStones = null;
        territory[1] = null;
        territory[0] = null;
        scoreBoards[1] = null;
        scoreBoards[0] = null;
        width = 0;
        height = 0;
        komi = 7.5F;
        startTime = SystemClock.elapsedRealtime();
        timeoutFired = false;
        saveStream = null;
        result = null;
        title = null;
        isFromFile = false;
    }

    public boolean isOver()
    {
        return current.isEnded();
    }

    public int variationCount()
    {
        if( current != null && current.node != null && current.node.children != null )
            return current.node.children.size();
        return 0;
    }

    /**
     * Unlike undoStep, drops the cached forward chain and replays the same tree child from the
     * parent, so the position is rebuilt from its tree node. At the root, the game is reset and
     * the root properties are applied again.
     */
    public void undo()
    {
        if( current.parent != null )
        {
            int variation = current.indexInParent();
            current = current.parent;
            current.child = null;
            goToVariation( variation );
        }
        else
        {
            SgfDocument.GameNode root = current.node;
            reset();
            tree.applyRootProperties( root );
        }
    }

    public boolean isAtNode( SgfDocument.GameNode node )
    {
        return current.node == node;
    }

    /**
     * Called once a loaded game is shown, so the checks for a newly loaded file run only once.
     */
    public void onLoaded()
    {
        isFromFile = false;
    }

    public int getPlayMode()
    {
        return playMode;
    }

    public boolean isPlayerToMove( int color )
    {
        return current.toPlay == color;
    }

    /**
     * Uses GN when present. Otherwise the title is "White vs Black" with player names where known,
     * so PB "A" and PW "B" give "B vs A".
     */
    public void updateTitle()
    {
        SgfDocument.GameNode displayNode = current.node.getDisplayNode();
        if( displayNode.properties == null )
            return;
        if( displayNode.properties.hasProperty( PropertyType.GN ) )
            title = displayNode.properties.getCleanText( PropertyType.GN );
        else
        {
            String black = displayNode.properties.hasProperty( PropertyType.PB ) ? displayNode.properties
                    .getCleanText( PropertyType.PB ) : "Black";
            title = ( displayNode.properties.hasProperty( PropertyType.PW ) ? displayNode.properties
                    .getCleanText( PropertyType.PW ) : "White" ) + " vs " + black;
        }
    }

    /**
     * One position in a line of play. Its grids are shared with the parent until a change copies
     * them. `parent` and `child` link the cached line, and `node` is the tree node that produced
     * the position.
     */
    public class GameNode
    {
        public SgfDocument.GameNode node;
        /**
         * Properties inherited from ancestors that this node does not set itself, filled by
         * collectProperties. It is null when there are none.
         */
        public SgfDocument.PropertyList properties;
        public Move move;
        public int depth;
        public int flags;
        public float lastElapsed;
        public GameNode parent = null;
        public GameNode child = null;
        public byte toPlay = 0;
        public short consecutivePasses = 0;
        /**
         * Both values are -1 when no ko ban applies.
         */
        public final byte[] koPoint = { -1, -1 };
        public final short[] captured = { 0, 0 };
        public final short[] passes = { 0, 0 };
        public final BitGrid[] boards = { null, null };
        public final float[] timeLeft = { 0f, 0f };
        /**
         * Stays -1 until a period count is set. hasPendingTime treats a negative count as main
         * time still running.
         */
        public final int[] periods = { -1, -1 };

        public GameNode( int x, int y )
        {
            copyFrom( null );
            boards[0] = new BitGrid( x, y );
            boards[1] = new BitGrid( x, y );
        }

        public GameNode( GameNode parent )
        {
            copyFrom( parent );
        }

        /**
         * Returns this node's own value, or the inherited one when the type has the 0x1000 flag.
         */
        public SgfDocument.NumberValue getProperty( PropertyType p )
        {
            SgfDocument.NumberValue value = node.properties.getNumberValue( p );
            if( value == null && properties != null && ( p.flags & 0x1000 ) != 0 )
                value = properties.getNumberValue( p );
            return value;
        }

        public ArrayList<SgfDocument.Point> getPropertyList( PropertyType p )
        {
            ArrayList<SgfDocument.Point> points = node.properties.getPoints( p );
            if( points == null && properties != null && ( p.flags & 0x1000 ) != 0 )
                points = properties.getPoints( p );
            return points;
        }

        /**
         * Writes this side's time left with two decimals, so 283.456 becomes "283.46". OB/OW is
         * added when periods are positive, or when they are exactly 0 with time left. An existing
         * BL/WL is never overwritten, and colors other than black and white are ignored.
         */
        public void writeTimeInfo( int color )
        {
            PropertyType pt;
            PropertyType ot;
            if( color == BLACK_INDEX )
            {
                pt = PropertyType.BL;
                ot = PropertyType.OB;
            } else if( color == WHITE_INDEX )
            {
                pt = PropertyType.WL;
                ot = PropertyType.OW;
            } else
                return;
            if( !node.hasProperty( pt ) )
            {
                node.properties.setValue( pt, String.format( Locale.US, "%.2f",
                            timeLeft[color] ) );
                if( periods[color] > 0 || timeLeft[color] > 0 && periods[color] == 0 )
                    node.properties.setValue( ot, Integer.toString( periods[color] ) );
            }
        }

        public boolean hasNext()
        {
            return child != null || node.children != null && node.children.size() > 0;
        }

        /**
         * Runs on a newly created node. It stops the parent's clock, carries the mover's time
         * over, and handles overtime before starting this node's clock. If the parent was not
         * ticking, the early return also skips updateClock, so this node's clock does not start.
         */
        public void advanceClock()
        {
            if( parent != null )
            {
                if( !parent.isTicking() )
                    return;
                parent.tick();
                parent.flags &= ~2;
                byte color = parent.toPlay;
                timeLeft[color] = parent.timeLeft[color];
                periods[color] = parent.periods[color];
                if( periods[color] > 0 && timeLeft[color] > 0 )
                {
                    if( !timeoutFired )
                    {
                        // With bit 4 of tc.flags, each move in overtime restores a full period.
                        // Otherwise the move count falls by one, and reaching 0 starts a new
                        // period with the full count and time.
                        if( ( tc.flags & 4 ) != 0 )
                        {
                            writeTimeInfo( color );
                            timeLeft[color] = tc.periods[color];
                        }
                        else
                        {
                            periods[color]--;
                            writeTimeInfo( color );
                            // Period completed: start a new one
                            if( periods[color] <= 0 )
                            {
                                periods[color] = tc.stones[color];
                                timeLeft[color] = tc.periods[color];
                            }
                        }
                    }
                    else
                        writeTimeInfo( color );
                }
                else
                    writeTimeInfo( color );
            }
            // Time info for the side now to move is written on every move under bit 4. Otherwise
            // it is written only when a fresh period starts.
            if( isInOvertime() )
            {
                if( ( tc.flags & 4 ) == 0 )
                {
                    if( periods[toPlay] == tc.stones[toPlay] )
                        writeTimeInfo( toPlay );
                }
                else
                    writeTimeInfo( toPlay );
            }
            updateClock();
        }

        /**
         * Rebuilds `properties` from the parent: the parent node's properties whose type has the
         * 0x1000 flag and a value, followed by the parent's own inherited list. Types this node
         * already sets are left out, so the nearest value wins. With bit 0x10 set, MN overrides
         * `depth`.
         */
        public void collectProperties()
        {
            properties = null;
            GameNode step = parent;
            if( step != null && step.node != null )
            {
                for( SgfDocument.Property property : step.node.properties )
                {
                    if( ( property.type.flags & 0x1000 ) != 0
                            && property.values != null && property.values.size() > 0
                            && !node.properties.hasProperty( property.type ) )
                    {
                        if( properties == null )
                            properties = tree.new PropertyList( 1 );
                        properties.add( property );
                    }
                }
                if( step.properties != null )
                {
                    for( SgfDocument.Property property : step.properties )
                    {
                        if( !node.properties.hasProperty( property.type )
                                && ( properties == null || !properties.hasProperty( property.type ) ) )
                        {
                            if( properties == null )
                                properties = tree.new PropertyList( 1 );
                            properties.add( property );
                        }
                    }
                }
                if( ( node.properties.flags & 0x10 ) != 0 )
                {
                    SgfDocument.NumberValue num = node.properties.getNumberValue( PropertyType.MN );
                    if( num != null )
                        depth = num.value;
                }
            }
        }

        /**
         * More than two passes always end the game. Exactly two end it unless a node in the pass
         * run, or the move just before it, holds a ko ban; for example, a ko capture followed by
         * two passes does not end the game. A resignation also ends it.
         */
        public boolean isEnded()
        {
            if( consecutivePasses > 2 )
                return true;
            if( consecutivePasses == 2 )
            {
                // Two passes end the game unless a ko was pending during the passes
                boolean koPending = false;
                for( GameNode node = this; node != null; node = node.parent )
                {
                    if( node.koPoint[0] >= 0 )
                    {
                        koPending = true;
                        break;
                    }
                    if( node.consecutivePasses == 0 )
                        break;
                }
                if( !koPending )
                    return true;
            }
            return move != null && move.isResign();
        }

        /**
         * Marks the node and, on the first timeout only, records a loss on time for the side to
         * move unless the game has already ended.
         */
        public void runOutOfTime()
        {
            flags |= 0x10;
            if( !timeoutFired )
            {
                timeoutFired = true;
                if( !isEnded() )
                    endByTime( toPlay );
            }
        }

        /**
         * Accepts only black or white, and stores PL on the tree node as "B" or "W"; any other
         * stone is ignored.
         */
        public void setToPlay( Stone color )
        {
            byte ordinal = (byte) color.ordinal();
            if( ordinal == 0 || ordinal == 1 )
            {
                toPlay = ordinal;
                node.properties.setValue( PropertyType.PL, color == Stone.BLACK ? "B"
                        : color == Stone.WHITE ? "W" : " " );
            }
        }

        /**
         * Infinite when tc.flags has no bit other than 8. Under bits 2 and 4, the unused periods
         * are added: 20 s left, 30 s periods and 3 periods give 20 + 30 * 2 = 80.
         */
        public float timeLeft( int color )
        {
            int tcFlags = tc.flags;
            if( ( tcFlags & ~8 ) == 0 )
                return Float.POSITIVE_INFINITY;
            float tl = timeLeft[color];
            if( ( tcFlags & 2 ) != 0 && ( tcFlags & 4 ) != 0 && periods[color] > 1 )
                tl += tc.periods[color] * ( periods[color] - 1 );
            return tl;
        }

        /**
         * 0 for a stone in grid 0, 1 for grid 1 and 2 for empty. Grid 0 is checked first.
         */
        public int colorAt( int x, int y )
        {
            return !boards[0].get( x, y ) ? boards[1].get( x, y ) ? 1 : 2 : 0;
        }

        /**
         * Applies only with bit 1 of tc.flags. A side with positive main time starts with it. With
         * no main time but bit 2 and positive period time, the side starts straight in overtime.
         */
        public void resetTimes()
        {
            timeLeft[1] = 0;
            timeLeft[0] = 0;
            periods[1] = -1;
            periods[0] = -1;
            if( tc != null && ( tc.flags & 1 ) != 0 )
                for( int ti = 0; ti <= 1; ti++ )
                {
                    if( tc.seconds[ti] > 0 )
                        timeLeft[ti] = tc.seconds[ti];
                    else if( ( tc.flags & 2 ) != 0 && tc.periods[ti] > 0 )
                    {
                        periods[ti] = tc.stones[ti];
                        timeLeft[ti] = tc.periods[ti];
                    }
                }
        }

        /**
         * Sets this node up as the successor of `parent`, or as an empty root when parent is null.
         * Registering as `parent.child` replaces any cached forward chain. The grids are shared,
         * not copied, so every edit path copies them first. The ko point is always cleared, so a
         * ban lasts one move.
         */
        public final void copyFrom( GameNode parent )
        {
            child = null;
            node = null;
            properties = null;
            move = null;
            koPoint[1] = -1;
            koPoint[0] = -1;
            flags = 0;
            lastElapsed = 0;
            if( parent != null )
            {
                this.parent = parent;
                parent.child = this;
                toPlay = parent.toPlay;
                consecutivePasses = parent.consecutivePasses;
                captured[0] = parent.captured[0];
                captured[1] = parent.captured[1];
                passes[0] = parent.passes[0];
                passes[1] = parent.passes[1];
                timeLeft[0] = parent.timeLeft[0];
                timeLeft[1] = parent.timeLeft[1];
                periods[0] = parent.periods[0];
                periods[1] = parent.periods[1];
                boards[0] = parent.boards[0];
                boards[1] = parent.boards[1];
                depth = parent.depth + 1;
            }
            else
            {
                this.parent = null;
                toPlay = 0;
                consecutivePasses = 0;
                captured[1] = 0;
                captured[0] = 0;
                passes[1] = 0;
                passes[0] = 0;
                boards[1] = null;
                boards[0] = null;
                depth = 0;
                resetTimes();
            }
        }

        /**
         * Column `b` of both grids combined, with one bit per row.
         */
        public long occupiedMask( int b )
        {
            return boards[0].bits[b] | boards[1].bits[b];
        }

        public Move copyMove()
        {
            return new Move( move );
        }

        public boolean isEmpty( int x, int y )
        {
            return !boards[0].get( x, y ) && !boards[1].get( x, y );
        }

        /**
         * The number of ancestors, so the root is 0.
         */
        public int moveIndex()
        {
            int idx = 0;
            for( GameNode p = this; ( p = p.parent ) != null; idx++ ) { }
            return idx;
        }

        public boolean isOccupied( int x, int y )
        {
            return boards[0].get( x, y ) || boards[1].get( x, y );
        }

        public int childCountOfParent()
        {
            return parent != null && parent.node != null
                    && parent.node.children != null ? parent.node.children.size() : 0;
        }

        /**
         * The number of cached positions after this one.
         */
        public int chainLength()
        {
            int cnt = 0;
            for( GameNode p = this; ( p = p.child ) != null; cnt++ ) { }
            return cnt;
        }

        /**
         * Unlinks this node from its parent's cache. If it is the displayed position, the game
         * steps back to the parent. The node keeps its own parent link.
         */
        public final void detach()
        {
            if( parent != null )
            {
                if( parent.child == this )
                    parent.child = null;
                if( current == this )
                    current = parent;
            }
        }

        /**
         * Found by identity among the parent tree node's children. Returns -1 with no parent or no
         * match.
         */
        public int indexInParent()
        {
            int num = childCountOfParent();
            for( int c = 0; c < num; c++ )
                if( parent.node.children.get( c ) == node )
                    return c;
            return -1;
        }

        public GameNode root()
        {
            GameNode node = this;
            while( node.parent != null )
                node = node.parent;
            return node;
        }

        /**
         * The nearest node, this one included, that setStone marked. If none is marked, the root
         * is returned.
         */
        public GameNode findMarkedAncestor()
        {
            GameNode node = this;
            while( !node.isMarked() && node.parent != null )
                node = node.parent;
            return node;
        }

        public int propertyMask()
        {
            int mask = node.properties.flags;
            if( properties != null )
                mask = mask | properties.flags;
            return mask;
        }

        public boolean isMarked()
        {
            return ( flags & 1 ) != 0;
        }

        /**
         * True when the side to move is on main time, with no periods counted and time left, and
         * bit 1 is set.
         */
        public boolean hasPendingTime()
        {
            return periods[toPlay] < 0 && timeLeft[toPlay] > 0 && ( tc.flags & 1 ) != 0;
        }

        public boolean isInOvertime()
        {
            return periods[toPlay] > 0 && timeLeft[toPlay] > 0 && ( tc.flags & 2 ) != 0;
        }

        /**
         * Records now as the base for the next tick. The clock starts only while no timeout has
         * fired and the game has not ended.
         */
        public void updateClock()
        {
            lastElapsed = elapsedSeconds();
            if( !timeoutFired && !isEnded() )
                flags |= 2;
        }

        public boolean isTicking()
        {
            return ( flags & 2 ) != 0;
        }

        /**
         * Deducts the time since the last tick from the side to move: a base of 100.0 and a
         * reading of 103.5 deduct 3.5 s. A delta that is not positive is ignored.
         */
        public void tick()
        {
            if( !isTicking() )
                return;
            float now = elapsedSeconds();
            float delta = now - lastElapsed;
            lastElapsed = now;
            if( delta <= 0 )
                return;
            timeLeft[toPlay] -= delta;
            // When main time runs out, bit 2 starts overtime and carries the overshoot: -1.2 + 30
            // gives 28.8. Without bit 2, the side loses on time.
            if( periods[toPlay] <= 0 && timeLeft[toPlay] <= 0 && ( tc.flags & 1 ) != 0 )
            {
                if( ( tc.flags & 2 ) != 0 )
                {
                    timeLeft[toPlay] += tc.periods[toPlay];
                    periods[toPlay] = tc.stones[toPlay];
                }
                else
                    runOutOfTime();
            }
            if( periods[toPlay] > 0 )
            {
                // Under bit 4, each exhausted period draws on the next while more than one
                // remains: -5 with 3 periods of 30 s gives 25 s and 2 periods. Time still below
                // zero after that means a timeout.
                if( ( tc.flags & 4 ) != 0 )
                    while( timeLeft[toPlay] <= 0 && periods[toPlay] > 1 )
                    {
                        timeLeft[toPlay] += tc.periods[toPlay];
                        periods[toPlay]--;
                    }
                if( timeLeft[toPlay] < 0 )
                    runOutOfTime();
            }
        }
    }
}
