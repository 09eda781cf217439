package nl.evmera.gridmaster;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import app.board.ActivityClickListener;
import app.board.AdActivity;
import app.board.BoardView;
import app.board.ClearClickListener;
import app.board.DeleteFileListener;
import app.board.DeleteSelectedListener;
import app.board.FileDbSelectListener;
import app.board.FlagChoiceListener;
import app.board.Game;
import app.board.GameSettings;
import app.board.GtpConnection;
import app.board.MainActivityInputListener;
import app.board.MainActivityPathListener;
import app.board.ModeChoiceClickListener;
import app.board.MultiChoiceListener;
import app.board.MultiChoiceListener2;
import app.board.NameSaveClickListener;
import app.board.PlayerDialogClickListener;
import app.board.RemoveSelectedClickListener;
import app.board.SearchResults;
import app.board.SelectionClickListener;
import app.board.SettingsDialogClickListener;
import app.board.SgfDocument;
import app.board.StyleDialogClickListener;
import app.board.SubmitClickListener;
import app.board.TextDialogListener;
import app.board.TextDialogOkListener;
import app.board.ValueInputListener;
import app.board.NewBoardClickListener;
import app.files.util.FileUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * The listener classes built in this file all receive this activity as their first argument, so
 * the dialogs they back can read and change the public fields below.
 */
public class MainActivity extends AdActivity {

    public boolean exitedNormally = false;
    public boolean paused = false;
    public String fileName = null;
    public File sgfFile = null;
    public File tempFile = null;
    public Intent pendingIntent = null;
    public int selectedIndex = -1;
    public Game currentGame = null;
    public GtpConnection engine = null;
    public int minWidth = 120, maxWidth = 250, defaultWidth = 200;
    public int baseCellSize = -1;
    public boolean autoPlay = false, optionFlag = false;
    public int counter = 0;
    public boolean analysisPending = false;
    public boolean cacheCleanupEnabled = false;
    public SearchResults searchResults = null;
    public PopupMenu popupMenu = null;
    public EditText activeEdit = null;
    public String pendingText = null;
    public int defaultZoom = 100, boardSizeA = 0, boardOffset = 0;
    public boolean checkColorMismatch = false;
    public GameSettings settings;
    public char playerColor;
    public CheckBox checkBox;
    public TextView statusText;
    public Spinner editTreeSpinner, gameInfoSpinner, editSpinner2, gridSpinner, handicapSpinner;
    public MySpinner markSpinner;
    public BoardView boardView, overlayView;
    public boolean commentsLinksEnabled;
    public Button nextButton, prevButton;
    public static Resources resources;
    public static MainActivity instance;

    // Handles a selection in one of the toolbar spinners and resets that spinner afterwards.
    public final void handleSpinnerSelection(AdapterView spinner, int position) {
        // Each spinner uses position 0 as a resting entry. A branch acts only for positions above
        // 0 and then sets its spinner back to 0, so the same entry can be picked again, and the
        // reset itself triggers no action.
        AlertDialog.Builder ad;

        if (spinner == editTreeSpinner) {
            if (position > 0) {
                SgfDocument.GameNode gnTemp, gnCurr;
                Game.GameNode posCurr;
                switch (position) {
                    case 1:
                        currentGame.current.node.promote();
                        refreshUi();
                        break;
                    case 2: //move to front
                        currentGame.current.node.moveToFront();
                        refreshUi();
                        break;
                    case 3: //move left
                        gnCurr = currentGame.current.node;
                        gnTemp = gnCurr.parent;
                        int x;
                        // This swaps the node with its previous sibling. The first child, or a
                        // node without a parent, stays where it is.
                        if (gnTemp != null && (x = gnTemp.children.indexOf(gnCurr)) > 0) {
                            gnTemp.children.set(x, gnTemp.children.get(x - 1));
                            gnTemp.children.set(x - 1, gnCurr);
                        }
                        refreshUi();
                        break;
                    case 4: //move right
                        gnCurr = currentGame.current.node;
                        gnTemp = gnCurr.parent;
                        // This swaps with the next sibling. For example, children [a, b, c] with b
                        // current become [a, c, b]. The last child stays put.
                        if (gnTemp != null && (x = gnTemp.children.indexOf(gnCurr)) < gnCurr.parent.children.size() - 1) {
                            gnTemp.children.set(x, gnTemp.children.get(x + 1));
                            gnTemp.children.set(x + 1, gnCurr);
                        }
                        refreshUi();
                        break;
                    case 5: //select
                        currentGame.current.node.makeCurrent();
                        break;
                    case 6: //delete
                        // The position is held in posCurr so that both detach calls act on the
                        // same position, even if makeCurrent moves currentGame.current.
                        posCurr = currentGame.current;
                        posCurr.node.makeCurrent();
                        posCurr.node.detach();
                        posCurr.detach();

                        if (engine != null) {
                            // mark the engine's position as out of date
                            engine.stale = true;
                        }

                        refreshUi();
                        break;
                    case 7: //paste
                        pasteSgfFromClipboard();
                        SgfDocument.GameNode node = currentGame.current.node.switchToSelected();

                        // The dialog is offered only when pasting yields a node other than the
                        // current one.
                        if (node != null && node != currentGame.current.node) {
                            // The list holds the pasted node's property ids first, then four fixed
                            // modes, and a fifth mode when the current position has no parent. For
                            // example, three properties with a parent give seven items, and the
                            // default index 6 is AttachSubtree. Without a parent there are eight
                            // items, and the default index 7 is AttachNewRoot.
                            int length = node.properties.size();
                            // a node without parent also offers attaching as new root
                            int cn = currentGame.current.parent != null ? 4 : 5;
                            CharSequence[] items = new CharSequence[length + cn];

                            // SelectionClickListener and ModeChoiceClickListener share this
                            // one-element array, so the entry picked in the list reaches the OK
                            // handler. The length tells it property indices apart from mode
                            // entries.
                            final int[] toSave = {0};    // must be final

                            for (int xx = 0; xx < length; ++xx) {
                                items[xx] = node.properties.get(xx).type.id;
                            }

                            items[length] = resources.getString(R.string.AllProps);
                            items[length + 1] = resources.getString(R.string.AllPlusChildNodes);
                            items[length + 2] = resources.getString(R.string.AttachNode);
                            items[length + 3] = resources.getString(R.string.AttachSubtree);

                            if (cn > 4) {
                                toSave[0] = length + 4;
                                items[length + 4] = resources.getString(R.string.AttachNewRoot);
                            } else {

                                //default mode: attach the subtree
                                toSave[0] = length + 3;
                            }

                            ad = new AlertDialog.Builder(this);
                            ad.setTitle(R.string.PasteOptions);

                            ad.setSingleChoiceItems(items, toSave[0], new SelectionClickListener(this, toSave))
                                    .setPositiveButton(android.R.string.ok, new ModeChoiceClickListener(this, toSave, length, node))
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .create().show();
                        }
                        break;

                    case 8: //cut off current line
                        ad = new AlertDialog.Builder(this)
                                .setMessage(resources.getString(R.string.askSideVarDel));
                        ad.setPositiveButton(android.R.string.yes, new ClearClickListener(this))
                                .setNegativeButton(android.R.string.no, null)
                                .show();
                        break;
                    case 9: //cut off line after current position
                        ad = new AlertDialog.Builder(this)
                                .setMessage(resources.getString(R.string.askMoveVarDel));
                        ad.setPositiveButton(android.R.string.yes, new NewBoardClickListener(this))
                                .setNegativeButton(android.R.string.no, null)
                                .show();
                        break;
                }
                editTreeSpinner.setSelection(0);
            }
        } else if (spinner == handicapSpinner) {
            if (position > 0) {
                // All four annotations are cleared first so that only the one chosen below remains
                // on the node. Picking a position always replaces the earlier choice.
                currentGame.current.node.properties.removeProperty(SgfDocument.PropertyType.BM);
                currentGame.current.node.properties.removeProperty(SgfDocument.PropertyType.DO);
                currentGame.current.node.properties.removeProperty(SgfDocument.PropertyType.IT);
                currentGame.current.node.properties.removeProperty(SgfDocument.PropertyType.TE);

                switch (position) {
                    case 1:
                        // For the SGF double-valued properties, "1" is the normal degree and "2"
                        // the emphasized one. DO and IT carry no value.
                        currentGame.current.node.properties.setValue(SgfDocument.PropertyType.TE, "2");
                        break;
                    case 2:
                        currentGame.current.node.properties.setValue(SgfDocument.PropertyType.TE, "1");
                        break;
                    case 3:
                        currentGame.current.node.properties.addProperty(SgfDocument.PropertyType.IT);
                        break;
                    case 4:
                        currentGame.current.node.properties.addProperty(SgfDocument.PropertyType.DO);
                        break;
                    case 5:
                        currentGame.current.node.properties.setValue(SgfDocument.PropertyType.BM, "1");
                        break;
                    case 6:
                        currentGame.current.node.properties.setValue(SgfDocument.PropertyType.BM, "2");
                        break;
                };
                handicapSpinner.setSelection(0);
            }
        } else if (spinner == gameInfoSpinner) {
            if (position > 0) {
                // Positions 1 to 8 replace whichever of GB, GW, DM or UC is set, keeping only one
                // of them. Positions 9 to 11 set HO or V and leave these four untouched.
                if (position < 9) {
                    currentGame.current.node.properties.removeProperty(SgfDocument.PropertyType.DM);
                    currentGame.current.node.properties.removeProperty(SgfDocument.PropertyType.GB);
                    currentGame.current.node.properties.removeProperty(SgfDocument.PropertyType.GW);
                    currentGame.current.node.properties.removeProperty(SgfDocument.PropertyType.UC);
                }
                switch (position) {
                    case 1:
                        currentGame.current.node.properties.setValue(SgfDocument.PropertyType.GB, "2");
                        break;
                    case 2:
                        currentGame.current.node.properties.setValue(SgfDocument.PropertyType.GB, "1");
                        break;
                    case 3:
                        currentGame.current.node.properties.setValue(SgfDocument.PropertyType.DM, "1");
                        break;
                    case 4:
                        currentGame.current.node.properties.setValue(SgfDocument.PropertyType.DM, "2");
                        break;
                    case 5:
                        currentGame.current.node.properties.setValue(SgfDocument.PropertyType.GW, "1");
                        break;
                    case 6:
                        currentGame.current.node.properties.setValue(SgfDocument.PropertyType.GW, "2");
                        break;
                    case 7:
                        currentGame.current.node.properties.setValue(SgfDocument.PropertyType.UC, "1");
                        break;
                    case 8:
                        currentGame.current.node.properties.setValue(SgfDocument.PropertyType.UC, "2");
                        break;
                    case 9:
                        currentGame.current.node.properties.setValue(SgfDocument.PropertyType.HO, "1");
                        break;
                    case 10:
                        currentGame.current.node.properties.setValue(SgfDocument.PropertyType.HO, "2");
                        break;
                    case 11:
                        final EditText editText = new EditText(this);

                        // getReal yields NaN when V is absent, and the field then starts empty
                        // rather than showing "NaN".
                        float val = currentGame.current.node.properties.getReal(SgfDocument.PropertyType.V);

                        editText.setText(Float.isNaN(val) ? "" : Float.toString(val));
                        // The signed flag lets a negative value be typed.
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                        ad = new AlertDialog.Builder(this)
                                .setTitle(R.string.EditValue)
                                .setView(editText);

                        ad.setPositiveButton(android.R.string.ok, new ValueInputListener(this, editText))
                                .setNegativeButton(android.R.string.cancel,
                                        new TextDialogOkListener(this, editText))
                                .show();
                        break;
                }
                gameInfoSpinner.setSelection(0);
            }
        } else if (spinner == editSpinner2) {
            if (position > 0) {
                switch (position) {
                    case 1:     //delete properties
                        // The list shows the node's own properties first, then the position's
                        // inherited ones with a suffix. dels uses the same order, so
                        // DeleteSelectedListener splits at length. For example, two own and one
                        // inherited property give indices 0 and 1 for own and 2 for inherited.
                        int length = currentGame.current.node.properties.size();
                        // A position without inherited properties contributes no entries.
                        int length2 = currentGame.current.properties != null ? currentGame.current.properties.size() : 0;
                        int all = length + length2;
                        CharSequence[] items = new CharSequence[all];
                        boolean[] dels = new boolean[all];
                        int xx = 0;

                        for (; xx < length; ++xx) {
                            items[xx] = currentGame.current.node.properties.get(xx).type.id;
                            dels[xx] = false;
                        }

                        String strInh = resources.getString(R.string.inhProp);

                        for (int xxx = 0; xxx < length2; ++xxx) {
                            items[xx] = currentGame.current.properties.get(xxx).type.id + strInh;
                            dels[xx++] = false;
                        }

                        ad = new AlertDialog.Builder(this);
                        ad.setTitle(R.string.ClearProps);
                        ad.setMultiChoiceItems(items, dels, new MultiChoiceListener(this, dels));
                        ad.setPositiveButton(android.R.string.ok,
                                new DeleteSelectedListener(this, length, dels, length2));
                        ad.setNegativeButton(android.R.string.cancel, null);
                        ad.create().show();
                        break;
                    case 2:     //edit markup
                        final EditText editText = new EditText(this);
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                        editText.setText(currentGame.current.node.toText());
                        ad = new AlertDialog.Builder(this)
                                .setTitle(R.string.EditRaw)
                                .setView(editText);

                        ad.setPositiveButton(android.R.string.ok, new MainActivityPathListener(this, editText))
                                .setNegativeButton(android.R.string.cancel, new MainActivityInputListener(this, editText))
                                .show();
                        break;
                    case 3:     //figure settings
                        // a negative value marks a bit that is shown checked when set
                        final int[] values = {1, 2, 4, 0x100, 0x200, -0x8000};
                        boolean[] figureBits = {true, true, true, true, true, false};
                        final SgfDocument.NumberValue figValue;
                        SgfDocument.NumberValue fig = currentGame.current.node.properties.getNumberValue(SgfDocument.PropertyType.FG);

                        if (fig != null) {
                            // For positive masks a box is checked when the bit is clear, and for
                            // the negative one when the bit is set. For example, an FG value of
                            // 0x101 unchecks the boxes for 1 and 0x100, checks those for 2, 4 and
                            // 0x200, and leaves the last unchecked.
                            for (xx = 0; xx < values.length; ++xx) {
                                if (values[xx] >= 0) {
                                    figureBits[xx] = (fig.value & values[xx]) == 0;
                                } else {
                                    figureBits[xx] = (fig.value & -values[xx]) != 0;
                                }
                            }

                            figValue = fig;
                        } else
                            figValue = new SgfDocument.NumberValue(0);

                        // Part 1 of the composite FG value is read as the diagram name. A missing
                        // part becomes "", so the hint is shown.
                        String figName = currentGame.current.node.properties.getCompositePart(SgfDocument.PropertyType.FG, 1);

                        if (figName == null) figName = "";

                        final EditText editT = new EditText(this);

                        editT.setInputType(InputType.TYPE_CLASS_TEXT);

                        if (figName.length() <= 0)
                            editT.setHint(R.string.DiagramName);
                        else
                            editT.setText(figName);

                        AlertDialog.Builder bld = new AlertDialog.Builder(this);

                        bld.setTitle(R.string.EditFigSet);
                        bld.setView(editT);
                        bld.setMultiChoiceItems(R.array.figureBits, figureBits,
                                new FlagChoiceListener(this, values, figValue));
                        bld.setPositiveButton(android.R.string.ok,
                                new TextDialogListener(this, figValue, editT))
                                .setNegativeButton(android.R.string.cancel, null)
                                .create().show();
                        break;
                    case 4:     //N
                        showEditDialog(SgfDocument.PropertyType.N, R.string.EditN);
                        break;
                    case 5:     //numbering
                        SgfDocument.NumberValue fig2 = null;
                        ad = new AlertDialog.Builder(this);
                        LayoutInflater inflater = LayoutInflater.from(this);
                        View layout2 = inflater.inflate(R.layout.numbering, null);
                        final MySpinner spinner3 = layout2.findViewById(R.id.pmSpinner);
                        fig2 = currentGame.current.getProperty(SgfDocument.PropertyType.PM);

                        // Spinner entry 0 is left out of this mapping, so a PM value v in 0 to 2
                        // selects entry v+1. For example, PM 2 selects entry 3. Other values keep
                        // the spinner's default.
                        if (fig2 != null && fig2.value >= 0 && fig2.value < 3)
                            spinner3.setSelection(fig2.value + 1);

                        final CheckBox checkBox3 = layout2.findViewById(R.id.rememberPMCheckBox);
                        final EditText editText2 = layout2.findViewById(R.id.mnValue);
                        // The hint shows the position's depth. The field gets text only when the
                        // node carries its own MN.
                        editText2.setHint(String.valueOf(currentGame.current.depth));

                        if (currentGame.current.node.hasProperty(SgfDocument.PropertyType.MN))
                            editText2.setText(String.valueOf(currentGame.current.node.properties.getInt(SgfDocument.PropertyType.MN)));

                        ad.setTitle(R.string.MoveNumbers)
                                .setInverseBackgroundForced(true)
                                .setView(layout2)
                                .setPositiveButton(android.R.string.ok,
                                        new PlayerDialogClickListener(this, spinner3, fig2, checkBox3, editText2))
                                .setNegativeButton(android.R.string.cancel, new SubmitClickListener(this, editText2))
                                .show();
                        break;
                    case 6:     //variation style
                        ad = new AlertDialog.Builder(this);
                        LayoutInflater inflater2 = LayoutInflater.from(this);
                        View layout3 = inflater2.inflate(R.layout.varstyle, null);
                        final MySpinner spinner4 = layout3.findViewById(R.id.stSpinner);

                        int toShow;
                        int st;

                        st = currentGame.tree.getBoardStyle();

                        // This maps the tree style to a spinner entry, and the & 3 below keeps it
                        // in 0 to 3. For example, styles 0, 1 and 2 give 1, 2 and 3, style 3 stays
                        // 3, and style 4 wraps to 0.
                        if (st < 3)
                            toShow = st + 1;
                        else
                            toShow = st;

                        //switch spinner position to the next logical one
                        spinner4.setSelection(toShow & 3);

                        // The style read here is passed unchanged, so the listener gets the value
                        // from before the dialog opened.
                        final int style = st;
                        final CheckBox checkBox2 = layout3.findViewById(R.id.rememberSTCheckBox);

                        ad.setTitle(R.string.MarkupStyle)
                                .setInverseBackgroundForced(true)
                                .setView(layout3)
                                .setPositiveButton(android.R.string.ok,
                                        new StyleDialogClickListener(this, spinner4, style, checkBox2))
                                .setNegativeButton(android.R.string.cancel, null)
                                .show();
                        break;

                    case 7:     //time left
                        ad = new AlertDialog.Builder(this);
                        LayoutInflater inflater3 = LayoutInflater.from(this);
                        View layout4 = inflater3.inflate(R.layout.time_left_edit, null);

                        final EditText input = layout4.findViewById(R.id.blEditField);
                        final EditText input2 = layout4.findViewById(R.id.wlEditField);

                        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        input2.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                        String bl, wl, ob, ow;

                        // An absent property shows as an empty field. The strings read here are
                        // also handed to SettingsDialogClickListener next to their fields, so it
                        // gets the values from before editing.
                        bl = currentGame.current.node.hasProperty(SgfDocument.PropertyType.BL) ? currentGame.current.node.properties.getCleanText(SgfDocument.PropertyType.BL) : "";
                        wl = currentGame.current.node.hasProperty(SgfDocument.PropertyType.WL) ? currentGame.current.node.properties.getCleanText(SgfDocument.PropertyType.WL) : "";
                        input.setText(bl);
                        input2.setText(wl);

                        final EditText input3 = layout4.findViewById(R.id.obEditField);
                        final EditText input4 = layout4.findViewById(R.id.owEditField);

                        // OB and OW take whole numbers only, so these fields have no decimal flag,
                        // unlike the time fields.
                        input3.setInputType(InputType.TYPE_CLASS_NUMBER);
                        input4.setInputType(InputType.TYPE_CLASS_NUMBER);

                        ob = currentGame.current.node.hasProperty(SgfDocument.PropertyType.OB) ? currentGame.current.node.properties.getCleanText(SgfDocument.PropertyType.OB) : "";
                        ow = currentGame.current.node.hasProperty(SgfDocument.PropertyType.OW) ? currentGame.current.node.properties.getCleanText(SgfDocument.PropertyType.OW) : "";
                        input3.setText(ob);
                        input4.setText(ow);

                        //set hints for byo-yomi counters
                        if ((currentGame.clock.flags & 2) != 0) {
                            int stringResource = R.string.stones;

                            if ((currentGame.clock.flags & 4) != 0) //replace with periods
                                stringResource = R.string.periods;
                            input3.setHint(stringResource);
                            input4.setHint(stringResource);
                        }
                        ad.setTitle(R.string.EditTimeleft)
                                .setInverseBackgroundForced(true)
                                .setView(layout4)
                                .setPositiveButton(android.R.string.ok,
                                        new SettingsDialogClickListener(this, input, bl, input2, wl, input3, ob, input4, ow))
                                .setNegativeButton(android.R.string.cancel, new NameSaveClickListener(this, input))
                                .show();
                        break;
                }

                editSpinner2.setSelection(0);
            }
        } else if (spinner == gridSpinner) {
            // Position 0 matches no case below and only resets the spinner.
            if (position < 0)
                return;

            String message = "searchDataSpinner pressed, pos=" + position;

            switch (position) {
                case 1:                     //select database
                    LayoutInflater inflater = LayoutInflater.from(this);
                    View view = inflater.inflate(R.layout.database_selector, null);
                    final MySpinner spinner3 = view.findViewById(R.id.databaseSpinner);
                    final File dir = getCacheDir();
                    final ArrayList<String> files = new ArrayList<>();
                    File[] fs = dir.listFiles();

                    // listFiles can return null, for example when the directory cannot be read,
                    // and then the list stays empty.
                    if (fs != null) for (File f : fs) {
                        if (f.isFile()) {
                            String nm = f.getName();

                            // Database files are named gsd_<name>.bin. The substring strips the
                            // four-character prefix and suffix, so "gsd_pro.bin" lists as "pro".
                            if (nm.startsWith("gsd_") && nm.endsWith(".bin"))
                                files.add(nm.substring(4, nm.length() - 4));
                        }
                    }

                    ArrayList<String> list = new ArrayList<>();
                    String db = settings.searchDb;
                    // p stays 0 when the saved database is not among the files, so the first entry
                    // is preselected.
                    int i = 0, p = 0;

                    for (; i < files.size(); ++i) {
                        String s = files.get(i);

                        if (db.equals(s)) p = i;
                        list.add(s);
                    }

                    //fill spinner using the latest database names
                    i = android.R.layout.simple_spinner_item;
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, i, list);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner3.setAdapter(adapter);
                    spinner3.setSelection(p);

                    ad = new AlertDialog.Builder(this);
                    ad.setView(view)
                            .setInverseBackgroundForced(true)
                            .setPositiveButton(android.R.string.ok, new FileDbSelectListener(this, spinner3, p, list))
                            .setNeutralButton(R.string.add, new ActivityClickListener(this))
                            .setNegativeButton(R.string.del, new DeleteFileListener(this, spinner3, list))
                            .show();
                    break;
                case 2:                     //select files
                    FileUtils.requestReadStoragePermission(this);
                    FileUtils.pickFiles(this, 8, settings.sgfDir, new String[]{".sgf", ".zip"});
                    break;
                case 3:                     //select folder
                    FileUtils.requestReadStoragePermission(this);
                    String path = fileName;

                    // The folder picker starts at the most recently added search path, and at the
                    // current file name when there is none.
                    if (searchResults != null && searchResults.paths.size() > 0) {
                        path = searchResults.paths.get(searchResults.paths.size() - 1);
                    }

                    FileUtils.pickFolder(this, 7, path);
                    break;
                case 4:     //remove paths
                    ensureEngineHelper();
                    int pathsToDelete = searchResults.paths.size();

                    // With no paths stored, no dialog opens.
                    if (pathsToDelete > 0) {
                        CharSequence[] items = new CharSequence[pathsToDelete];
                        boolean[] dels = new boolean[pathsToDelete];
                        int xx = 0;

                        for (; xx < pathsToDelete; ++xx) {
                            items[xx] = searchResults.paths.get(xx);
                            dels[xx] = false;
                        }

                        ad = new AlertDialog.Builder(this);
                        ad.setTitle(R.string.RemovePaths);
                        ad.setMultiChoiceItems(items, dels, new MultiChoiceListener2(this, dels));
                        ad.setPositiveButton(android.R.string.ok, new RemoveSelectedClickListener(this, pathsToDelete, dels));
                        ad.setNegativeButton(android.R.string.cancel, null);
                        ad.create().show();
                    }
                    break;
                case 5:
                    ensureEngineHelper();

                    //delete the database file and rebuild it
                    SearchResults sr = searchResults;

                    // tryLock never waits. If the lock is held elsewhere, the file is neither
                    // deleted nor rebuilt, but the search below still runs.
                    if (sr.lock.tryLock()) {
                        if (sr.file.exists()) sr.file.delete();
                        sr.rebuild();
                        sr.lock.unlock();
                    }

                    onSearchButtonClicked(null);
                    break;
            }

            gridSpinner.setSelection(0);
        }
    }
}
