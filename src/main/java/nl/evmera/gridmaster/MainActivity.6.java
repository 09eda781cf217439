package nl.evmera.gridmaster;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import game.app.board.BaseActivity;
import app.board.BoardView;
import game.app.board.Game;
import app.board.GameSettings;
import app.board.GtpConnection;
import game.app.board.Move;
import app.board.SgfDocument;
import app.board.SgfDocument.GameNode;
import app.board.SgfDocument.Property;
import app.board.SgfDocument.PropertyList;
import app.board.SgfDocument.PropertyType;
import app.board.Stone;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class MainActivity extends BaseActivity {

static public MainActivity instance;
static public Resources resources;


/**
 * These are Stone ordinals; comparisons with player values rely on Stone's declaration order.
 */
public static final int 
    blackStone = Stone.BLACK.ordinal(),
    colorWhite = Stone.WHITE.ordinal(),
    colorEmpty = Stone.EMPTY.ordinal();


public Button backButton;
public Button passButton;
public Button resignButton;
public InfoBar infoBar;
public GameSettings settings;
public ArrayList<Game> gameHistory;
public Spinner editTreeSpinner, extraSpinner, handicapSpinner;
public boolean commentsLinksEnabled;
public EditText commandInput;
public CheckBox checkBox;
public LinearLayout topLayout;
public char playerColor;
public TextView statusText;
public boolean isScoring;
public BoardView boardView, overlayView;
public boolean exitedNormally = false, paused = false;
public String fileName = null;
public File sgfFile = null, exportFile = null;
public int selectedIndex = -1;
public Game currentGame = null;
public GtpConnection engine = null;
public int defaultWidth = 200;
public int engineFlags = 0;




public void showScore(boolean showDialog) {
    clearSearchStatus();
    // A final score is taken only when moveCount exceeds 1; otherwise the count is an estimate
    // that is never stored in the record.
    boolean isFinalScore = (currentGame.current.moveCount > 1);
    if (!showDialog) showResourceMessage(isFinalScore ? R.string.selectDeadToScore : R.string.selectDeadToEstimate);
    boolean hasTerritory = ((1 & currentGame.rules.flags) == 0 || !isFinalScore); //area scoring, unless the rules ask for territory scoring of a final score
    float rslt;
    if (hasTerritory) {
        // In the area branch the captures array holds area counts, not prisoners; a missing
        // territory set counts as 0.
        currentGame.captures[Game.BLACK_INDEX] = currentGame.territory[Game.BLACK_INDEX]==null? 0 :  currentGame.territory[Game.BLACK_INDEX].cardinality();
        currentGame.captures[Game.WHITE_INDEX] = currentGame.territory[Game.WHITE_INDEX]==null? 0 :  currentGame.territory[Game.WHITE_INDEX].cardinality();
        rslt = (currentGame.captures[Game.BLACK_INDEX] - currentGame.captures[Game.WHITE_INDEX] - currentGame.komi);
        // Black's handicap stones are deducted from Black's area, e.g. 185 - 176 - 0.5 komi - 2
        // handicap = 6.5, giving "B+6.5".
        rslt -= currentGame.handicap;
    } else {
        //territory scoring: territory plus prisoners
        currentGame.counts[Game.BLACK_INDEX] = currentGame.current.stones[Game.WHITE_INDEX];
        // Each side's prisoners start from the opponent's stones entry, then dead stones lying
        // inside that side's score board are added.
        currentGame.counts[Game.WHITE_INDEX] = currentGame.current.stones[Game.BLACK_INDEX];
        if (currentGame.scoreBoards[Game.BLACK_INDEX]!=null) {
            currentGame.counts[Game.BLACK_INDEX] += currentGame.scoreBoards[Game.BLACK_INDEX].intersectionCount(currentGame.deadStones);
        }
        if (currentGame.scoreBoards[Game.WHITE_INDEX]!=null) {
            currentGame.counts[Game.WHITE_INDEX] += currentGame.scoreBoards[Game.WHITE_INDEX].intersectionCount(currentGame.deadStones);
        }
        currentGame.scores[Game.BLACK_INDEX] =  currentGame.scoreBoards[Game.BLACK_INDEX]==null? 0 :  currentGame.scoreBoards[Game.BLACK_INDEX].cardinality();
        currentGame.scores[Game.WHITE_INDEX] =  currentGame.scoreBoards[Game.WHITE_INDEX]==null? 0 :  currentGame.scoreBoards[Game.WHITE_INDEX].cardinality();
        // Territory plus prisoners per side, then komi, e.g. (40 + 5) - (35 + 3) - 6.5 = 0.5 for
        // Black.
        rslt = (currentGame.scores[Game.BLACK_INDEX] + currentGame.counts[Game.BLACK_INDEX] - currentGame.scores[Game.WHITE_INDEX] - currentGame.counts[Game.WHITE_INDEX]);
        rslt -= currentGame.komi;
    }
    //compare the outcome with the engine's claim, if there is any
    float eval;
    // Results within 0.01 of zero count as a draw (colorEmpty), so float rounding in komi
    // arithmetic never turns an even game into a one-point win.
    int result = ( rslt > 0.01 )? blackStone : ((rslt < -0.01 )? colorWhite : colorEmpty);
    String claim = null;
    eval = rslt;
    // The engine estimate starts equal to the local result, so when no engine is asked, or its
    // reply is empty or unrecognised, the two agree and the local count is shown.
    int engineEstimate = result;

    if (showDialog && isFinalScore) {
        if(engine != null && ((settings.flags & 2) == 0) ) {
            // A stale engine is set up again first, so its score refers to the current game.
            if (engine.stale) engine.setupGame(engine.game);
            if (engine.supportedCommands.contains( "final_score")) {
                claim = engine.sendQuery("final_score", engine.maxWaitMs); //ask the GTP engine to score
            } else {
                //the standard command to score a game final_score is not supported
                appendResourceMessage(R.string.MissingGtpCommand, ": final_score\n");
                claim = "cannot score";
            }
            // Only the first character of the reply is read: B or W in either case names the
            // winner, and 0, J, T or D counts as a draw. The "cannot score" text matches none of
            // these and leaves the local result standing.
            if ((claim != null) && (claim.length() > 0)) {
                if (claim.charAt(0) == 'B' || claim.charAt(0) == 'b') {
                    engineEstimate = blackStone;
                } else if (claim.charAt(0) == 'W' || claim.charAt(0) == 'w') {
                    engineEstimate = colorWhite;
                } else if (claim.charAt(0) == '0' || claim.charAt(0) == 'J' || claim.charAt(0) == 'j'
                        || claim.charAt(0) == 'T' || claim.charAt(0) == 't' || claim.charAt(0) == 'D' || claim.charAt(0) == 'd'
                ) {
                    engineEstimate = colorEmpty;
                }
            }
        }
    }
    String msg;
    if(result == engineEstimate) {
        String result_str = "";
        float komi = currentGame.komi;
        if (result == blackStone) {
            // For White the sign is flipped, so a result of -3.5 is written as "W+3.5".
            result_str = "B+"+eval;
        } else if(result == colorWhite) {
            result_str = "W+"+(-eval);
        } else {
            result_str = "Draw" ;
        }
        final String points = resources.getString(R.string.points),
            territoryName = resources.getString(R.string.territory),
            captureName = resources.getString(R.string.prisoners),
            blackName = resources.getString(R.string.Black),
            whiteName = resources.getString(R.string.White),
            areaUnitName = resources.getString(R.string.area),
            komiName = resources.getString(R.string.komi),
            wins_string = resources.getString(R.string.wins),
            ahead_string = resources.getString(R.string.ahead),
            equal_string = resources.getString(R.string.Equal),
            jigo_string = resources.getString(R.string.Jigo),
            handicapName = resources.getString(R.string.handicap);
        //first display the areas used for scoring
        if (hasTerritory) {
            msg = (blackName+" "+points+": "+currentGame.captures[blackStone] +" " +areaUnitName)
            + ((currentGame.handicap>0)? (" - "+currentGame.handicap+" " + handicapName +" = "+(currentGame.captures[blackStone]-currentGame.handicap)) :"")
            + "\n" + whiteName+" "+points+": "+currentGame.captures[colorWhite]+" " +areaUnitName +" + " + komi+ " "+komiName
            + " = " + (currentGame.captures[colorWhite] + komi)+"\n";
        } else {
            msg = (blackName+" "+points+": "+currentGame.scores[blackStone] + " "+territoryName+" + "+currentGame.counts[blackStone]+" "+captureName+" = "+(currentGame.scores[blackStone] + currentGame.counts[blackStone]))
                    + "\n" + whiteName+" "+points+": "+currentGame.scores[colorWhite]+" "+territoryName+" + "+currentGame.counts[colorWhite]+" "+captureName+" + " + komi+" "+komiName
                    + " = " + (currentGame.scores[colorWhite] + currentGame.counts[colorWhite] + komi)+"\n" 
            ;
        }
        if (showDialog) {
            String msg3 = msg + " => " + ((!isFinalScore)? (
                ((result == blackStone)?(blackName +" "+ahead_string) : ((result == colorWhite)? (whiteName+" "+ahead_string): (equal_string))))
                :  ( ((result == blackStone)? (blackName+" "+wins_string) : ((result == colorWhite)? (whiteName+" "+wins_string) : jigo_string)))
            ) + " ("+result_str+")\n";
            if ( (!isFinalScore) && ((currentGame.rules.flags & 1) != 0) ) {
                msg3 = msg3 + "\n" + resources.getString(R.string.japRulesWarning);
            }
            msg = msg3 ;
            // Only a final score shown in the dialog is written to the node. Old TB and TW values
            // are removed before the score boards are written, so earlier marks do not remain next
            // to the new ones.
            if (isFinalScore) { 
                //store the numerical results in the game record
                currentGame.current.properties.properties.appendProperty(PropertyType.C, msg);
                currentGame.setResult(result_str);
                currentGame.current.properties.properties.removeProperty(PropertyType.TB);
                currentGame.current.properties.properties.removeProperty(PropertyType.TW);
                if (currentGame.scoreBoards[Game.BLACK_INDEX] != null) {
                    currentGame.scoreBoards[Game.BLACK_INDEX].writeTo( PropertyType.TB, currentGame.current.properties.properties);
                }
                if (currentGame.scoreBoards[Game.WHITE_INDEX] != null) {
                    currentGame.scoreBoards[Game.WHITE_INDEX].writeTo( PropertyType.TW, currentGame.current.properties.properties);
                }
                reportResult();
            }
        }
   } else {
        // This branch is reached only when the engine reply changed the estimate, so engine is
        // non-null here.
        msg = (resources.getString(R.string.scoreDisagreed)+ engine.engineName +" "+ resources.getString(R.string.claims)+" "+claim+"\n");
    }
    showMessage(msg);
}//showScore





/**
 * Applies the edit tool propKind at the selected board point, or between selectionStart and
 * selectionEnd for AR, LN, DD and VW. All branches except LB clear the selection afterwards.
 */
public void applyEditPoint(final PropertyType propKind) {
    if( (propKind==PropertyType.AB) || (propKind==PropertyType.AW) || (propKind==PropertyType.AE)) {
        GameNode newSubTree = currentGame.current.properties,
            newNode;
        // When the current node's flags have bit 0x100 set, the setup stones go into a new child
        // node. If that child reports the same bit, an error line is logged, but the stone is
        // still placed.
        if ((newSubTree.properties.flags & 0x100) != 0) {
            // add the setup stones in a new child node
            newNode = newSubTree.document.new GameNode(newSubTree);
            newSubTree.children.add(newNode);
            currentGame.goToNode(newNode);
            if ((currentGame.current.properties.properties.flags & 0x100) != 0) {
                showResourceMessage2(R.string.ErrNewStateWithProps);
            }
        }
        currentGame.placeStone(boardView.selectionStart[0], boardView.selectionStart[1], (propKind == PropertyType.AB? blackStone : (propKind == PropertyType.AW ? colorWhite: colorEmpty )), true);
        boardView.selectionStart[0] = -1;
        return ;
    }
    if ((propKind == PropertyType.CR) || (propKind == PropertyType.MA) || (propKind == PropertyType.SQ)
            || (propKind == PropertyType.TR) || (propKind == PropertyType.SL)
            || (propKind == PropertyType.TB) || (propKind == PropertyType.TW) ) {
        PropertyList pl = currentGame.current.properties.properties;
        int x = boardView.selectionStart[0], y = boardView.selectionStart[1];
        SgfDocument document = pl.document;
        Game game = document.game;
        if (game != null) {
            // Coordinates at or past the board edge are passed on as -1. Row inversion is applied
            // only to rows on the board.
            if (x >= game.width) {
                x = -1;
            }
            int height = document.game.height;
            if (y >= height) {
                y = -1;
            } else if (document.invertRows) {
                // e.g. with height 19, screen row 0 is stored as row 18.
                y = height - 1 - y; //rows counted from the other edge
            }
        }
        String newValue = document.toSgfPoint(x, y, false);
        boolean newPropCreated = true;
        // Clicking a point that is already in the property removes it and deletes the property
        // once it is empty. A new point is added instead, replacing the old value when the type
        // takes a single argument. Only the first property of this type is looked at.
        for (Property prop : pl) {
            if (prop.type == propKind) {
                newPropCreated = false;
                if (prop.containsValue(newValue)) {
                    for (int i = 0; i < prop.values.size(); i++) {
                        if (newValue.equals(prop.values.get(i))) {
                            prop.values.remove(i);
                        }
                    }
                    if (prop.values.size() == 0) {
                        pl.removeProperty(propKind);
                    }
                } else {
                    if ((propKind.flags & 0xc000000) == 0) {//This property can take only one argument
                        prop.values.clear();
                    }
                    prop.addValue( newValue);
                }
                break;
            }
        }
        if (newPropCreated) {
            pl.add(document.new Property(propKind, newValue));
        }
        boardView.selectionStart[0] = -1;
    } else if   (propKind == PropertyType.LB) {
        String secondLabel = commandInput.getText().toString();
        PropertyList pl = currentGame.current.properties.properties;
        int x = boardView.selectionStart[0], y = boardView.selectionStart[1];
        // Row stays -1 when y is off the board. Without a game, x and y are used unchanged. Unlike
        // the other branches, this one keeps the selection.
        int row = -1;
        SgfDocument document = pl.document;
        Game game = document.game;
        if (game != null) {
            if (x >= game.width) {
                x = -1;
            }
            int height = document.game.height;
            if (y < height) {
                if (document.invertRows) {
                    row = height - 1 - y;
                } else {
                    row = y;
                }
            }
        } else {
            row = y;
        }
        pl.addProperty(propKind,
            document.toSgfPoint( x, row, false) 
             +":"+SgfDocument.escapeValue(secondLabel) 
            );
        if (checkBox.isChecked()) {
            //reset the next value to ++ value of previous one
            if (secondLabel.length() == 1) {
                char lastChar = secondLabel.charAt( 0);
                // The upper bounds are exclusive so that Z, z and 9 fall through to the
                // wrap-around branches: Z becomes a, z becomes 1 and 9 becomes 10. Any other
                // single character is kept.
                if((lastChar >= 'A' && lastChar < 'Z') ||(lastChar >= 'a' && lastChar < 'z') || (lastChar >= '0' && lastChar < '9') ) {
                    lastChar++;
                    secondLabel =  String.valueOf(lastChar);
                } else if (lastChar == 'Z') {
                    secondLabel = "a";
                } else if (lastChar == 'z') {
                    secondLabel = "1";
                } else if (lastChar == '9') {
                    secondLabel = "10";
                }
            } else {
                try {
                    // Integer.decode also accepts hex and signs, so "0x1F" becomes "32". An empty
                    // or non-numeric label throws and is reused unchanged.
                    secondLabel = Integer.toString(Integer.decode( secondLabel)+1);
                } catch (NumberFormatException ne) {
                    //not a valid Integer: reuse the old label
                    new StringBuilder("NumberFormatException:").append(ne.getMessage()).toString();
                }//try
            }
            commandInput.setText(secondLabel);
        }
        boardView.setLabel(1, propKind, secondLabel);
    } else if(   (propKind == PropertyType.AR) 
        || (propKind == PropertyType.LN)
        || (propKind == PropertyType.DD)
        || (propKind == PropertyType.VW) 
    ) {
        PropertyList pl = currentGame.current.properties.properties;
        int x = boardView.selectionStart[0], y = boardView.selectionStart[1];
        int toX = boardView.selectionEnd[0], toY = boardView.selectionEnd[1];
        SgfDocument document = pl.document;
        String newValue;
        // A single point is written when start and end coincide; otherwise both points are joined
        // by ":".
        if ((toX == x) && (toY == y)) {
            Game game = document.game;
            if (game != null) {
                if (x >= game.width) {
                    x = -1;
                }
                int height = document.game.height;
                if (y >= height) {
                    y = -1;
                } else if (document.invertRows) {
                    y = height - 1 - y;
                }
            }
            newValue = document.toSgfPoint( x, y, false);
        } else {
            Game game = document.game;
            if (game != null) {
                if (x >= game.width) {
                    x = -1;
                }
                int height = document.game.height;
                if (y >= height) {
                    y = -1;
                } else if (document.invertRows) {
                    y = height - 1 - y;
                }
            }
            String start = document.toSgfPoint( x, y, false) +":";
            Game otherGame = document.game;
            if (otherGame != null) {
                if (toX >= otherGame.width) {
                    toX = -1;
                }
                int height = document.game.height;
                if (toY >= height) {
                    toY = -1;
                } else if (document.invertRows) {
                    toY = height - 1 - toY;
                }
            }
            newValue = start + document.toSgfPoint( toX, toY, false);
        }
        pl.addProperty(propKind, newValue);
        boardView.selectionStart[0] = -1;
        // DD and VW are dropped from the parent node, so only this node carries them.
        if ( (propKind == PropertyType.DD) || (propKind == PropertyType.VW) ) {
            PropertyList parent = currentGame.current.parentProperties;
            if (parent != null) {
                parent.removeProperty(propKind);
            }
        }
    }
}//applyEditPoint(PropertyType propKind)



/**
 * Lets the user edit the value of the specified property of the current node.
 *
 * @param propKind The type of the property
 * @param titleStringId The resource ID of a string to be presented to the user in the editor dialog
 *
 */
public final void showEditDialog(final PropertyType propKind, int titleStringId)  {
    final String title = resources.getString(titleStringId);
    // NULL opens no dialog; the title lookup above still runs first.
    if(propKind == PropertyType.NULL) {
        return ;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    final EditText input = new EditText(this);
    final int flags = propKind.flags;
    // Flag 0x200000 selects a multi-line text editor fed by getText. Otherwise 0x100000 gives a
    // plain text field and any other type gets a decimal number keyboard. The same flag chooses
    // setText or setValue on OK.
    if ((flags & 0x200000) != 0) {
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setText( currentGame.current.properties.properties.getText( propKind));
        input.setTextSize( settings.commentTextSize); //comment size
        input.setTypeface(Typeface.MONOSPACE);
    } else {
        input.setInputType( ((flags & 0x100000) != 0)?
            InputType.TYPE_CLASS_TEXT : (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL));
        input.setText( currentGame.current.properties.properties.getValue( propKind)); //usualy a short text string
    }
    builder.setTitle(title)
            .setView(input)
            .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    hideKeyboard(MainActivity.this, input);
                    if ((flags & 0x200000) != 0) {
                        currentGame.current.properties.properties.setText( propKind, input.getText().toString()); 
                    } else {
                        currentGame.current.properties.properties.setValue( propKind, input.getText().toString());
                    }
                    // The game is reloaded from the edited properties before the UI is redrawn.
                    currentGame.onGameLoaded();
                    refreshUi();
                }
            }).setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    hideKeyboard(MainActivity.this, input);
                }
            })
            .show();
}//showEditDialog(final PropertyType propKind)


/**
 * Moves a stone from (x, y) to (toX, toY).
 * If (x, y) is the last move of the current position, that move is changed
 * in place and the engine is brought up to date;
 * otherwise the stones are edited on the board.
 */
public void playMove(int x, int y, int toX, int toY, int player) {
    Move move = currentGame.current.move;
    // Only the move of the current node is rewritten in place; any other source point is edited as
    // setup stones.
    if (move != null && move.column==x && move.row==y) {
        PropertyType moveKind = (player==blackStone)? PropertyType.B : PropertyType.W;
        if (currentGame.current.properties.hasProperty(moveKind) ) {
            currentGame.current.properties.properties.setMove(moveKind, toX, toY);
            // The variation index is saved before undoing so that the same branch is entered again
            // with the changed move.
            int vPos = currentGame.current.getIndex();
            // If undo fails, the method returns with the move property already rewritten.
            if (!currentGame.undoStep()) {
                 return ;
            } else if (engine != null) {
                engine.undo();
                if ((currentGame.current.player == blackStone) == (playerColor == 'B')) {
                    engineFlags |= 4; //take back a move of the engine's player
                }
            }
            // The cached next move is cleared so the variation is rebuilt from the changed
            // property.
            currentGame.current.nextMove = null;
            if (currentGame.goToVariation( vPos)) {
                if (engine != null) {
                    engine.play(currentGame.getCurrentMove());
                }
            }
        }
    } else {
        // The source is cleared before the target is placed, so moving a stone onto its own point
        // leaves it there.
        currentGame.placeStone(x,y, colorEmpty,true);
        currentGame.placeStone(toX,toY, player, true);
    }
}



static public int getColorBlack() {
    return blackStone;
}

/**
 * Sets the language chosen in the settings for the running code: redefines Locale.default.
 * 
 * @param activity The calling activity's context
 */
static public void applyLocale(Activity activity) {
    String lang = null;
    // Nothing changes unless an instance with settings and a non-empty language exists.
    // Locale.setDefault affects the whole process.
    if (instance != null && instance.settings != null && ((lang = instance.settings.language) != null)  && (lang.length()>0) ) {
         new StringBuilder("locale = ").append(instance.settings.language).toString();
         Locale locale = new Locale(instance.settings.language);
         Locale.setDefault(locale);
         Resources resources = activity.getBaseContext().getResources();
         Configuration config = new Configuration( resources.getConfiguration());
         // Configuration.setLocale exists from API 17; older releases set the locale field
         // directly.
         if (Build.VERSION.SDK_INT < 17) {
             config.locale = locale;
         } else {
             config.setLocale(locale);
         }
         resources.updateConfiguration(config, resources.getDisplayMetrics());
     }
 }//applyLocale


public static void dispatchItemClick(MainActivity activity, AdapterView view, View itemView, int position, long id) {
    activity.handleItemClick(view, position);
}

public static boolean dispatchIdle(MainActivity activity) {
    return activity.handleIdle();
}

public static boolean dispatchNavigation(MainActivity activity, int position) {
    activity.handleNavigation(position);
    return true;
}

public static boolean dispatchTouch(MainActivity activity, View view, MotionEvent event) {
    return activity.handleTouch(view, event);
}

public static void postRebuildLayout(MainActivity activity) {
    activity.rebuildLayout();
}

/**
 * Appends the resource string followed by the given text to the log.
 */
public static void appendResourceMessage(int stringId, String suffix) {
    // Without resources, the message is dropped.
    if (resources != null) {
        appendLog(resources.getString(stringId) + suffix);
    }
}

public static void postUpdateControls(MainActivity activity) {
    activity.updateControls();
}

public static void postSaveGame(MainActivity activity) {
    activity.saveGame();
}

public static void postLoadGame(MainActivity activity) {
    activity.loadGame();
}

/**
 * Appends the resource string to the log as a line of its own.
 */
public static void showResourceMessage2(int stringId) {
    Resources resources = MainActivity.resources;
    if (resources != null) {
        String string = resources.getString(stringId);
        // A newline is added only when the string lacks one, so every message ends its own line.
        appendLog(!string.endsWith("\n") ? string + "\n" : string);
    }
}

}
