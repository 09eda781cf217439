/*
 * Lets the user set up a new game: players, board size, handicap, rules with komi, and time
 * control. onCreate copies the shared settings from MainActivity into draftSettings, and each
 * spinner listener or dialog changes only that draft. clickedOk turns the spinner positions into
 * draft values, hands the draft to originalSettings through copy, saves when change flags are set
 * and finishes with RESULT_OK. clickedCancel finishes with RESULT_CANCELED and does not touch the
 * shared settings. The skip flags stop a dialog from opening when the code itself moves a player
 * spinner.
 */
package nl.evmera.gridmaster;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;

import app.board.EngineEntry;
import app.board.ToggleRowListener;
import app.board.GameSetupConfirmListener;
import app.board.TimeControl;
import app.board.Stone;
import app.board.Ruleset;
import app.board.Settings;
import app.board.SeekBarValueListener;

public class NewGameActivity extends Activity {
    /**
     * Used both as an index into playerNames and as the value stored in computerPlayer; 2 in
     * computerPlayer means neither colour.
     */
    public static final int blackOrdinal = Stone.BLACK.ordinal();
    public static final int whiteOrdinal = Stone.WHITE.ordinal();

    public MySpinner boardSizeSpinner, rulesSpinner, blackPlayerSpinner, whitePlayerSpinner;
    public TextView komiTextView, timeTextView;
    public String komiSuffix, engineLabel;
    public Settings originalSettings, draftSettings;
    /**
     * Set to true just before code calls setSelection on a player spinner, so that spinner's
     * listener skips its dialog once. The listener clears the flag again at its end.
     */
    public boolean skipBlackSelect = false, skipWhiteSelect = false;
    /**
     * Stays null until showTimeSettings runs; clickedOk replaces timeSystem only when this is
     * non-null.
     */
    public TimeControl selectedTimeControl = null; // Scheduled changes to time control
    /**
     * Holds the rules position whose komi defaults were last applied. onCreate sets it to the
     * saved ruleset, so komi is reset only when the user picks different rules.
     */
    public int selectedRulesIndex = -1; // scheduled changes to rulesSet

    @SuppressLint("SetTextI18n")
    public final void showEngineLevelDialog(final int idx) {

        // idx is a player spinner position, where 0 is the human "User" entry and engine k sits at
        // k+1. For example, idx 2 selects engines.get(1); an idx beyond the list returns without
        // change.
        if (idx <= 0 || draftSettings.engines.size() <= 0 || idx > draftSettings.engines.size())
            return;

        // The current engine is recorded even when the level range check below keeps the dialog
        // closed.
        draftSettings.currentEngine = idx - 1;
        final EngineEntry se = draftSettings.engines.get(draftSettings.currentEngine);
        // The dialog opens only for a non-empty range holding the current level, e.g. minLevel 1,
        // maxLevel 10, level 5 gives a span of 9.
        if (se.maxLevel > se.minLevel && se.level >= se.minLevel && se.level <= se.maxLevel) {

            LayoutInflater inflater = LayoutInflater.from(this); // need context
            View v = inflater.inflate(R.layout.engine_selector, null);
            final TextView lvlTextView = v.findViewById(R.id.engineName);
            lvlTextView.setText(se.name + " (" + se.version + ")");
            final SeekBar levelsSeekBar = v.findViewById(R.id.levelSeekBar);
            final SeekBarValueListener lvlBarChangeListener =
                    new SeekBarValueListener(v.findViewById(R.id.textLvlValue),
                            levelsSeekBar, se.level, se.minLevel, se.maxLevel, se.maxLevel - se.minLevel);

            // Set the level in the selected engine
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setView(v).setInverseBackgroundForced(true)
                    .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int which) {
                            // The level is written only on OK; Cancel leaves the level as it was.
                            se.level = (int) lvlBarChangeListener.value;
                            // This leaves draftSettings.changeFlags non-zero, so clickedOk saves
                            // even when nothing else changed.
                            draftSettings.changeFlags |= 0x1000; // engine levels changed
                        }
                    }).setNegativeButton(android.R.string.cancel, null);

            adb.show();
        }
    }

    public void clickedOk(@SuppressWarnings("UnusedParameters") View view) {

        // The player listeners reset the other spinner to User, so at most one side is an engine
        // here. Black is still checked first.
        if (blackPlayerSpinner.getSelectedItemPosition() > 0) {
            draftSettings.computerPlayer = blackOrdinal;
            draftSettings.autoReply       = true;
        }
        else
        if (whitePlayerSpinner.getSelectedItemPosition() > 0) {
            draftSettings.computerPlayer = whiteOrdinal;
            draftSettings.autoReply       = true;
        }
        else {
            draftSettings.computerPlayer = 2; // no computer player
            draftSettings.autoReply       = false;
        }

        int idx;
        // Positions 0 to 2 are the standard square sizes. Position 3 is the custom entry, which
        // leaves the width and height that showBoardSizeDialog already wrote.
        if ((idx = boardSizeSpinner.getSelectedItemPosition()) == 0)
            draftSettings.boardWidth = draftSettings.boardHeight = 9;
        else
        if (idx == 1)
            draftSettings.boardWidth = draftSettings.boardHeight = 13;
        else
        if (idx == 2)
            draftSettings.boardWidth = draftSettings.boardHeight = 19;

        // The rules spinner order must match Ruleset declaration order, because the position is
        // used directly as an ordinal.
        draftSettings.ruleSet = Ruleset.values()[rulesSpinner.getSelectedItemPosition()];

        if (selectedTimeControl != null)
            draftSettings.timeSystem = selectedTimeControl;

        originalSettings.copy(draftSettings, originalSettings);
        // Save changes
        if (originalSettings.changeFlags != 0 || draftSettings.changeFlags != 0)
            originalSettings.save();
        // Cleared after the save check so the next save is triggered only by new changes.
        originalSettings.changeFlags = 0;

        // Do the Intent thing
        Intent data = new Intent();
        // The returned intent carries no extras; the caller learns only the result code.
        setResult(RESULT_OK, data);
        finish();
    }

    public final void showTimeSettings(int idx) {
        // values()[idx] yields the enum constant itself, not a copy. copyFrom and the dialog
        // listener therefore change that shared constant in place, and its values carry over
        // between calls.
        final TimeControl tc = TimeControl.values()[idx];
        tc.copyFrom(selectedTimeControl);

        boolean isComputerMatch = blackPlayerSpinner.getSelectedItemPosition() > 0
                || whitePlayerSpinner.getSelectedItemPosition() > 0;
        // When no computer involved only allow these
        boolean simpleTime = tc == TimeControl.NONE || tc == TimeControl.STOPWATCH;

        // The dialog is skipped only for NONE or STOPWATCH between two humans. With an engine
        // player, even these open the engine time dialog.
        if (!simpleTime || isComputerMatch) {

            LayoutInflater inflater = LayoutInflater.from(this); // need context
            View v = inflater.inflate(R.layout.time_edit_nnp, null);
            final EditText mainTxtBlack = v.findViewById(R.id.mainTimeEditField);
            final EditText resTxtBlack = v.findViewById(R.id.reserveTimeEditField);
            final EditText resUntBlack = v.findViewById(R.id.reserveUnitEditField);
            final TableRow topRow = v.findViewById(R.id.topRow);
            final EditText mainTxtWhite = v.findViewById(R.id.mainTimeEditField2);
            final EditText resTxtWhite = v.findViewById(R.id.reserveTimeEditField2);
            final EditText resUntWhite = v.findViewById(R.id.reserveUnitEditField2);
            final CheckBox asymTimeCheckBox = v.findViewById(R.id.asymTimeCheckBox);

            // Without simple time, bit 1 of flags enables the main time fields and bit 2 the
            // reserve fields. Simple time shows both. The non-short-circuit | gives the same
            // result as ||.
            final boolean mainBW = simpleTime | (tc.flags & 1) != 0;
            final boolean resBW  = simpleTime | (tc.flags & 2) != 0;

            if (simpleTime) {
                // Simple time keeps its values in slot 2 of each array, while slots 0 and 1 hold
                // black and white for the other systems.
                if (tc.seconds[2]> 0) mainTxtBlack.setText(tc.formatTime(tc.seconds[2]));
                if (tc.periods[2] > 0) resTxtBlack.setText(tc.formatTime(tc.periods[2]));
                if (tc.stones [2] > 0) resUntBlack.setText(String.valueOf(tc.stones [2]));
                ((TextView)v.findViewById(R.id.reserveUnitTxt)).setText(R.string.Moves);
                asymTimeCheckBox.setVisibility(View.GONE);
            }
            else {
                if (mainBW) {
                    if (tc.seconds[0] > 0) mainTxtBlack.setText(tc.formatTime(tc.seconds[0]));
                    if (tc.seconds[1] > 0) mainTxtWhite.setText(tc.formatTime(tc.seconds[1]));
                }
                if (resBW) {
                    if (tc.periods[0] > 0) resTxtBlack.setText(tc.formatTime(tc.periods[0]));
                    if (tc.periods[1] > 0) resTxtWhite.setText(tc.formatTime(tc.periods[1]));
                    if (tc.stones [0] > 0) resUntBlack.setText(String.valueOf(tc.stones[0]));
                    if (tc.stones [1] > 0) resUntWhite.setText(String.valueOf(tc.stones[1]));
                    // Unless bit 4 is set, the reserve unit is counted in moves, so the label is
                    // switched to Moves.
                    if ((tc.flags & 4) == 0)
                        ((TextView) v.findViewById(R.id.reserveUnitTxt)).setText(R.string.Moves);
                }
                asymTimeCheckBox.setChecked(tc.dual);
                View.OnClickListener toggler =
                        new ToggleRowListener(tc, asymTimeCheckBox, topRow, mainTxtWhite, resTxtWhite, resUntWhite);
                asymTimeCheckBox.setOnClickListener(toggler); // first time call with null v
                // Runs the toggler once by hand so the white row's visibility matches the current
                // dual setting before the user clicks.
                toggler.onClick(null);
            }

            // Hides the pickers whose flag bit is clear, so only the fields this time control uses
            // can be edited.
            if (!mainBW)
                v.findViewById(R.id.mainTimePicker).setVisibility(View.GONE);
            if (!resBW) {
                v.findViewById(R.id.reserveTimePicker).setVisibility(View.GONE);
                v.findViewById(R.id.reserveUnitPicker).setVisibility(View.GONE);
            }

            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            // The confirm listener gets the edit fields together with the mainBW and resBW
            // choices, so on OK it can read back only the fields that were shown.
            adb.setTitle(simpleTime ? R.string.EngineTimeSettings : R.string.AdjustTimeSettings)
                    .setInverseBackgroundForced(true).setView(v).setPositiveButton(android.R.string.ok,
                    new GameSetupConfirmListener(tc, simpleTime, mainTxtBlack, resTxtBlack,
                            resUntBlack, asymTimeCheckBox, mainBW, mainTxtWhite, resBW,
                            resTxtWhite, resUntWhite, this, tc))
                    .setNegativeButton(android.R.string.cancel, null);

            adb.show();
        }
        // Recorded even when the dialog was skipped or cancelled, so clickedOk still adopts the
        // spinner's time system, and the label shows it.
        selectedTimeControl = tc;
        updateTimeLabel(tc);
    }

    public final void updateDefaultKomi() { // adapt komi to handicap and rules
        // A komi is whole when it equals its rounded value; for example, 7.0 is whole and 6.5 is
        // not.
        boolean wholeKomi = draftSettings.komi == Math.round(draftSettings.komi);
        // With handicap, komi drops to 0 or 0.5 and keeps its whole or half form. For example, 6.5
        // with handicap 2 becomes 0.5.
        if (draftSettings.handicap > 0) {
            draftSettings.komi = wholeKomi ? 0.f : .5f;
        }
        else if (!wholeKomi) {
            if (rulesSpinner.getSelectedItemPosition() == Ruleset.CHINESE.ordinal())
                draftSettings.komi = 7.5f;
            else if (rulesSpinner.getSelectedItemPosition() == Ruleset.JAPANESE.ordinal())
                draftSettings.komi = 6.5f;
        }
        else
            draftSettings.komi = 7f;
    }

    /**
     * Update information line that shows selected time control and engine
     */
    public void updateTimeLabel(TimeControl timeControl) {
        String strTime = "";

        if (timeControl != null) {
            // Mask 0x18 tests bits 8 and 16. When either is set and one side is an engine, the
            // label starts with the engine label, for example "Engine " followed by the time
            // control text.
            if ((timeControl.flags & 0x18) != 0
                    && (blackPlayerSpinner.getSelectedItemPosition() > 0
                    || whitePlayerSpinner.getSelectedItemPosition() > 0))
                strTime += engineLabel + " ";
            strTime += timeControl.toString();
        }

        timeTextView.setText(strTime);
    }

    @SuppressLint("SetTextI18n")
    public final void updateKomiLabel() {
        // Shows the float as Java prints it, for example "6.5" followed by the suffix that
        // onCreate builds with a leading space.
        komiTextView.setText(draftSettings.komi + komiSuffix);
    }

    public final void showKomiSelector(final int rulesIdx) {
        LayoutInflater inflater = LayoutInflater.from(this); // need context
        View v = inflater.inflate(R.layout.komi_selector, null);
        final EditText komiEditText = v.findViewById(R.id.editKomiField);
        // Komi defaults are reapplied only when the rules actually change, so reopening the same
        // rules keeps a komi the user typed. A whole komi is reset to 7; a half komi takes the
        // Chinese or Japanese default.
        if (rulesIdx != selectedRulesIndex) {
            selectedRulesIndex = rulesIdx;

            if (draftSettings.komi == Math.round(draftSettings.komi))
                draftSettings.komi = 7;
            else if (selectedRulesIndex == Ruleset.CHINESE.ordinal())
                draftSettings.komi = 7.5f;
            else if (selectedRulesIndex == Ruleset.JAPANESE.ordinal())
                draftSettings.komi = 6.5f;

            // After the rule-based reset, this applies the handicap adjustment, so a game with
            // handicap still ends at 0 or 0.5.
            updateDefaultKomi();
        }
        komiEditText.setText(String.valueOf(draftSettings.komi));
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setInverseBackgroundForced(true).setView(v)
                .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int which) {
                try {
                    float komiVal = Float.parseFloat(komiEditText.getText().toString());
                    // Rounds to the nearest half point; for example, 6.3 gives round(12.6) = 13,
                    // which is 6.5. On a parse failure the komi stays unchanged, but the label is
                    // refreshed in both cases.
                    draftSettings.komi = (float)(Math.round(2*komiVal)) / 2;
                }
                catch (NumberFormatException nfe) {
                    MainActivity.logDebugLine(nfe.getMessage());
                }
                updateKomiLabel();
            }
        });
        // Show the dialog
        adb.show();
    }

    @SuppressLint("SetTextI18n")
    public final void showBoardSizeDialog() {
        final EditText szEditText = new EditText(this);
        szEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        szEditText.setText(draftSettings.boardWidth + "x" + draftSettings.boardHeight);
        new AlertDialog.Builder(this).setTitle(R.string.TypeBoardSize).setView(szEditText)
                .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int which) {
                        // Splits on any non-digit, so "19x13" gives width 19 and height 13. "19"
                        // or "19x" gives a square 19 board, because trailing empty strings are
                        // dropped.
                        String[] valStrings = szEditText.getText().toString().split("\\D");
                        // Input that starts with a non-digit, such as "x9", yields an empty first
                        // part and is ignored.
                        if (valStrings.length > 0 && valStrings[0].length() > 0) {
                            try {
                                int wval = Integer.parseInt(valStrings[0]);
                                // Both sides must lie in 1..52, or neither is written. A number
                                // too large for int throws and is only logged.
                                if (wval >= 1 && wval <= 52) {
                                    int hval = valStrings.length > 1 && valStrings[1].length() > 0
                                            ? Integer.parseInt(valStrings[1]) : wval; // else square
                                    if (hval >= 1 && hval <= 52) {
                                        draftSettings.boardWidth = wval;
                                        draftSettings.boardHeight = hval;
                                    }
                                }
                            }
                            catch (NumberFormatException nfe) {
                                MainActivity.logDebug(nfe.getMessage());
                            }
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    public final void showPlayerNameDialog(final int colorIdx) {

        final EditText plNamEditText = new EditText(this);
        plNamEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        // colorIdx is a Stone ordinal and selects both the stored name and the dialog title.
        plNamEditText.setText(draftSettings.playerNames[colorIdx]);
        new AlertDialog.Builder(this).setTitle(colorIdx == blackOrdinal ? R.string.BlackPlayerName : R.string.WhitePlayerName)
                .setView(plNamEditText).setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int which) {
                        draftSettings.playerNames[colorIdx] = plNamEditText.getText().toString();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    public void clickedCancel(@SuppressWarnings("UnusedParameters") View view) {
        Intent data = new Intent();
        // Only the draft is dropped here; originalSettings was not changed by this screen.
        setResult(RESULT_CANCELED, data);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newgame);

        originalSettings = MainActivity.instance.settings;
        // Without shared settings there is nothing to edit, so the screen closes at once.
        if (originalSettings == null) {
            finish();
            return;
        }

        draftSettings = new Settings(originalSettings);

        whitePlayerSpinner = findViewById(R.id.wpSpinner);
        blackPlayerSpinner = findViewById(R.id.bpSpinner);
        // Position 0 is always the human entry, so the array has one more slot than there are
        // engines. With no engines it holds only the User entry.
        String[] engineList = (draftSettings.engines == null || draftSettings.engines.size() == 0) ? new String[1] : new String[draftSettings.engines.size() + 1];
        if (draftSettings.engines != null)
            for (int e = 0; e < draftSettings.engines.size(); ++e)
                engineList[1 + e] = draftSettings.engines.get(e).name;
        engineList[0] = getResources().getString(R.string.User);

        ArrayAdapter<String> engineAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, engineList);
        engineAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        blackPlayerSpinner.setAdapter(engineAdapter);
        blackPlayerSpinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, @SuppressWarnings("unused") View view, int blackPlayerIdx, @SuppressWarnings("unused") long l) {
                // Choosing an engine opens its level dialog; choosing User asks for the player's
                // name. Both are skipped when the code made the selection.
                if (blackPlayerIdx > 0) {
                    if (!skipBlackSelect)
                        showEngineLevelDialog(blackPlayerIdx);
                    // Only one side may be an engine. The other side is set back to User with its
                    // skip flag raised, so its listener does not open a name dialog.
                    if (whitePlayerSpinner.getSelectedItemPosition() > 0) {
                        skipWhiteSelect = true; // avoid entering the action on selecting player white
                        whitePlayerSpinner.setSelection(0); // only one side can be played by an engine
                    }
                } else if (!skipBlackSelect)
                    showPlayerNameDialog(blackOrdinal);
                skipBlackSelect = false;
            }

            @Override
            public void onNothingSelected(@SuppressWarnings("unused") AdapterView<?> adapterView) {
            }
        });

        whitePlayerSpinner.setAdapter(engineAdapter);
        whitePlayerSpinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, @SuppressWarnings("unused") View view, int whitePlayerIdx, @SuppressWarnings("unused") long l) {
                if (whitePlayerIdx > 0) {
                    if (!skipWhiteSelect)
                        showEngineLevelDialog(whitePlayerIdx);
                    if (blackPlayerSpinner.getSelectedItemPosition() > 0) {
                        skipBlackSelect = true;
                        blackPlayerSpinner.setSelection(0);
                    }
                } else if (!skipWhiteSelect)
                    showPlayerNameDialog(whiteOrdinal);
                skipWhiteSelect = false;
            }

            @Override
            public void onNothingSelected(@SuppressWarnings("unused") AdapterView<?> adapterView) {
            }
        });
        skipBlackSelect = skipWhiteSelect = false;
        // Restores the saved engine side. The skip flag is raised first because this selection
        // comes from code, not a click, so no level dialog opens on start-up.
        if (engineList.length > 1 && draftSettings.computerPlayer == blackOrdinal) {
            skipBlackSelect = true; // because not started from within click actions
            blackPlayerSpinner.setSelection(draftSettings.currentEngine + 1);
        }
        else
        if (engineList.length > 1 && draftSettings.computerPlayer == whiteOrdinal) {
            skipWhiteSelect = true;
            whitePlayerSpinner.setSelection(draftSettings.currentEngine + 1);
        }

        boardSizeSpinner = findViewById(R.id.szSpinner);
        // Because && binds tighter than ||, any non-square board or any square size other than 9,
        // 13 or 19 selects the custom entry. For example, 19x13 gives position 3 and 13x13 gives
        // position 1.
        if (draftSettings.boardWidth != draftSettings.boardHeight
                || draftSettings.boardHeight != 9 && draftSettings.boardHeight != 13 && draftSettings.boardHeight != 19)
            boardSizeSpinner.setSelection(3);
        else if (draftSettings.boardHeight == 9)
            boardSizeSpinner.setSelection(0);
        else if (draftSettings.boardHeight == 13)
            boardSizeSpinner.setSelection(1);
        else
            boardSizeSpinner.setSelection(2);
        boardSizeSpinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(@SuppressWarnings("unused") AdapterView<?> adapterView, @SuppressWarnings("unused") View view, int pos, @SuppressWarnings("unused") long rowId) {
                // Only the custom entry needs a dialog; the standard sizes are applied from the
                // spinner position in clickedOk.
                if (pos == 3)
                    showBoardSizeDialog();
            }

            @Override
            public void onNothingSelected(@SuppressWarnings("unused") AdapterView<?> adapterView) {
            }
        });

        MySpinner handicapSpnr = findViewById(R.id.haSpinner);
        // The spinner position is the number of handicap stones.
        handicapSpnr.setSelection(draftSettings.handicap);
        handicapSpnr.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(@SuppressWarnings("unused") AdapterView<?> adapterView, @SuppressWarnings("unused") View view, int handicapIdx, @SuppressWarnings("unused") long l) {
                // A handicap change recomputes the default komi at once and updates the komi
                // label.
                draftSettings.handicap = handicapIdx;
                updateDefaultKomi();
                updateKomiLabel();
            }

            @Override
            public void onNothingSelected(@SuppressWarnings("unused") AdapterView<?> adapterView) {
            }
        });

        rulesSpinner = findViewById(R.id.ruSpinner);
        // Setting selectedRulesIndex here, before the listener is attached, stops a first
        // selection event for the saved rules from resetting komi.
        rulesSpinner.setSelection(selectedRulesIndex = draftSettings.ruleSet.ordinal()); // Make sure the right rules name is used.
        rulesSpinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(@SuppressWarnings("unused") AdapterView<?> adapterView, @SuppressWarnings("unused") View view, int rulesIdx, @SuppressWarnings("unused") long l) {
                showKomiSelector(rulesIdx);
            }

            @Override
            public void onNothingSelected(@SuppressWarnings("unused") AdapterView<?> adapterView) {
            }
        });

        MySpinner timeControlSpnr = findViewById(R.id.tsSpinner);
        timeControlSpnr.setSelection(draftSettings.timeSystem.ordinal());
        timeControlSpnr.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(@SuppressWarnings("unused") AdapterView<?> adapterView, @SuppressWarnings("unused") View view, int tcIdx, @SuppressWarnings("unused") long l) {
                // Every selection, including choosing the same entry again, runs the time dialog
                // logic.
                showTimeSettings(tcIdx);
            }

            @Override
            public void onNothingSelected(@SuppressWarnings("unused") AdapterView<?> adapterView) {
            }
        });

        komiTextView = findViewById(R.id.komiTextView);
        komiSuffix = " " + getResources().getString(R.string.komi);
        engineLabel = getResources().getString(R.string.Engine);
        updateKomiLabel();
        timeTextView = findViewById(R.id.timeTextView);
        // The label shows the saved time system, while selectedTimeControl stays null until the
        // spinner fires.
        updateTimeLabel(draftSettings.timeSystem);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // MainActivity.applyLocale runs each time the screen resumes.
        MainActivity.applyLocale(this);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {

        // The locale call is repeated before the superclass saves the instance state.
        MainActivity.applyLocale(this);

        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
