package app.board;

import android.os.CountDownTimer;

import nl.evmera.gridmaster.SettingsActivity;

/**
 * countdown timer that notifies the settings screen when it runs out
 */
public class FinishTimer extends CountDownTimer {
  public final SettingsActivity activity;
  public FinishTimer(SettingsActivity activity, long millisFuture, long countDownInterval) {
    super(millisFuture, countDownInterval);
    this.activity = activity;
  }
  @Override
  public void onTick(long millisUntilFinished) {}
  @Override
  public void onFinish() {
    // When time runs out, the engine dialog on the settings screen is dismissed.
    activity.dismissEngineDialog();
  }
}
