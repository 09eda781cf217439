package app.board;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import nl.evmera.gridmaster.NewGameActivity;

/**
 * Writes a setup dialog's inputs into settings, then refreshes the activity's time label from
 * nextSettings.
 */
public class GameSetupConfirmListener implements DialogInterface.OnClickListener {
    public final boolean customMode;
    public final EditText widthInput;
    public final EditText heightInput;
    public final EditText minesInput;
    public final CheckBox advancedBox;
    public final EditText secondSizeInput;
    public final EditText secondMinesInput;
    public final EditText secondExtraInput;
    public final boolean hasSecondOption;
    public final boolean hasWidthOption;
    public final TimeControl settings;
    public final NewGameActivity activity;
    public final TimeControl nextSettings;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Marked as changed before any parsing, even when every value ends up the same.
        settings.changed = true;
        if (customMode) {
            // Custom mode writes only slot 2 and leaves dual and slots 0 and 1 untouched.
            settings.seconds[2] = settings.parseClock(widthInput.getText().toString());
            settings.periods[2] = settings.parseClock(heightInput.getText().toString());
            settings.stones[2] = settings.parseBounded(minesInput.getText().toString(), 0, 999, 0);
        } else {
            settings.dual = advancedBox.isChecked();
            // When hasWidthOption or hasSecondOption is off, the matching slots keep their
            // previous values.
            if (hasWidthOption) {
                settings.seconds[0] = settings.parseClock(widthInput.getText().toString());
                if (settings.dual) {
                    settings.seconds[1] = settings.parseClock(secondSizeInput.getText().toString());
                }
            }
            if (hasSecondOption) {
                settings.periods[0] = settings.parseClock(heightInput.getText().toString());
                settings.stones[0] = settings.parseBounded(minesInput.getText().toString(), 0, 999, 0);
                if (settings.dual) {
                    settings.periods[1] = settings.parseClock(secondMinesInput.getText().toString());
                    settings.stones[1] = settings.parseBounded(secondExtraInput.getText().toString(), 0, 999, 0);
                }
            }
            // This runs after the reads above, so without dual, slot 1 mirrors the values just
            // entered for slot 0.
            if (!settings.dual) {
                settings.seconds[1] = settings.seconds[0];
                settings.periods[1] = settings.periods[0];
                settings.stones[1] = settings.stones[0];
            }
        }
        activity.updateTimeLabel(nextSettings);
    }

    public GameSetupConfirmListener(TimeControl settings, boolean customMode, EditText widthInput, EditText heightInput, EditText minesInput, CheckBox advancedBox, boolean hasWidthOption, EditText secondSizeInput, boolean hasSecondOption, EditText secondMinesInput, EditText secondExtraInput, NewGameActivity activity, TimeControl nextSettings) {
        this.settings = settings;
        this.customMode = customMode;
        this.widthInput = widthInput;
        this.heightInput = heightInput;
        this.minesInput = minesInput;
        this.advancedBox = advancedBox;
        this.hasWidthOption = hasWidthOption;
        this.secondSizeInput = secondSizeInput;
        this.hasSecondOption = hasSecondOption;
        this.secondMinesInput = secondMinesInput;
        this.secondExtraInput = secondExtraInput;
        this.activity = activity;
        this.nextSettings = nextSettings;
    }
}
