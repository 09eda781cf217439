/*
 * Copies the values typed into a time-setup dialog into a TimeControl when its confirm button is
 * pressed, then passes nextSettings to the activity's updateTimeLabel. The constructor only
 * captures the fields and flags, and onClick reads them at click time. Simple mode writes slot 2;
 * otherwise slot 0 takes the black fields and slot 1 the white fields.
 */
package app.board;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import nl.evmera.gridmaster.NewGameActivity;

public class GameSetupConfirmListener implements DialogInterface.OnClickListener {
    public final boolean simpleTime;
    public final EditText blackMainTime;
    public final EditText blackReserveTime;
    public final EditText blackReserveUnits;
    public final CheckBox asymmetricBox;
    public final EditText whiteMainTime;
    public final EditText whiteReserveTime;
    public final EditText whiteReserveUnits;
    public final boolean reserveTimeShown;
    public final boolean mainTimeShown;
    public final TimeControl settings;
    public final NewGameActivity activity;
    public final TimeControl nextSettings;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Marked changed on every confirm, even when no field was edited.
        settings.changed = true;
        if (simpleTime) {
            // Simple time writes only slot 2 and leaves dual and slots 0 and 1 untouched.
            settings.seconds[2] = settings.parseClock(blackMainTime.getText().toString());
            settings.periods[2] = settings.parseClock(blackReserveTime.getText().toString());
            settings.stones[2] = settings.parseBounded(blackReserveUnits.getText().toString(), 0, 999, 0);
        } else {
            settings.dual = asymmetricBox.isChecked();
            // When mainTimeShown or reserveTimeShown is off, the matching slots keep their
            // previous values.
            if (mainTimeShown) {
                settings.seconds[0] = settings.parseClock(blackMainTime.getText().toString());
                if (settings.dual) {
                    settings.seconds[1] = settings.parseClock(whiteMainTime.getText().toString());
                }
            }
            if (reserveTimeShown) {
                settings.periods[0] = settings.parseClock(blackReserveTime.getText().toString());
                settings.stones[0] = settings.parseBounded(blackReserveUnits.getText().toString(), 0, 999, 0);
                if (settings.dual) {
                    settings.periods[1] = settings.parseClock(whiteReserveTime.getText().toString());
                    settings.stones[1] = settings.parseBounded(whiteReserveUnits.getText().toString(), 0, 999, 0);
                }
            }
            // Without dual, slot 1 mirrors slot 0 after both sections are handled, so it also
            // takes over slot 0 values kept from before when a section was hidden.
            if (!settings.dual) {
                settings.seconds[1] = settings.seconds[0];
                settings.periods[1] = settings.periods[0];
                settings.stones[1] = settings.stones[0];
            }
        }
        activity.updateTimeLabel(nextSettings);
    }

    /**
     * Parameter order differs from field order: mainTimeShown follows asymmetricBox, and
     * whiteMainTime sits between it and reserveTimeShown, so callers must pass the arguments in
     * this order.
     */
    public GameSetupConfirmListener(TimeControl settings, boolean simpleTime, EditText blackMainTime, EditText blackReserveTime, EditText blackReserveUnits, CheckBox asymmetricBox, boolean mainTimeShown, EditText whiteMainTime, boolean reserveTimeShown, EditText whiteReserveTime, EditText whiteReserveUnits, NewGameActivity activity, TimeControl nextSettings) {
        this.settings = settings;
        this.simpleTime = simpleTime;
        this.blackMainTime = blackMainTime;
        this.blackReserveTime = blackReserveTime;
        this.blackReserveUnits = blackReserveUnits;
        this.asymmetricBox = asymmetricBox;
        this.mainTimeShown = mainTimeShown;
        this.whiteMainTime = whiteMainTime;
        this.reserveTimeShown = reserveTimeShown;
        this.whiteReserveTime = whiteReserveTime;
        this.whiteReserveUnits = whiteReserveUnits;
        this.activity = activity;
        this.nextSettings = nextSettings;
    }
}
