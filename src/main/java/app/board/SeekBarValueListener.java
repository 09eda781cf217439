/*
 * Keeps a text label in step with a slider whose integer progress 0..progressSteps maps linearly
 * onto minValue..maxValue. The constructor derives the step, chooses integer or decimal display
 * and the label width, then sets the slider's range and position. Each progress change recomputes
 * value and rewrites the padded label.
 */
package app.board;

import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarValueListener implements SeekBar.OnSeekBarChangeListener {
  public final TextView label;
  public final SeekBar slider;
  public final float minValue;
  public float value;
  public final float step;
  public final boolean integerValued;
  public int digitWidth;

  public SeekBarValueListener(TextView label, SeekBar slider, float value, float minValue, float maxValue, int progressSteps) {
    this.label = label;
    this.slider = slider;
    this.minValue = minValue;
    // For example, min 0, max 10 and 20 steps give a step of 0.5, so a value of 3 sits at progress
    // 6 and is shown as a decimal.
    step = (maxValue - minValue) / progressSteps;
    this.value = value;
    integerValued = Math.abs(this.value - Math.round(this.value)) < 1E-6f
        && Math.abs(step - Math.round(step)) < 1E-6f;
    // The width counts the digits of maxValue, adds one for a minus sign and two for a decimal
    // point and digit; in the example above, "3.0" is padded to " 3.0" at width 4.
    digitWidth = maxValue < 100 ? 2 : maxValue < 1000 ? 3 : maxValue < 10000 ? 4 : 5;
    if (minValue < 0) digitWidth++;
    if (!integerValued) digitWidth+=2; // digit + decimal point
    if (slider != null) {
      slider.setMax(progressSteps);
      slider.setOnSeekBarChangeListener(this);
      slider.setProgress(Math.round((this.value - this.minValue) / step));
    }
    updateLabel();
  }

  public final void updateLabel() {
    if (label != null) {
      StringBuilder s;
      if (integerValued)
        s = new StringBuilder(String.valueOf(Math.round(value)));
      else
        s = new StringBuilder(String.valueOf(value));
      while (s.length() < digitWidth)
        s.insert(0," "); // pad
      label.setText(s.toString());
    }
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    value = minValue + progress * step;
    updateLabel();
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {}

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {}
}
