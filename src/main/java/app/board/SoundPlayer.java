/*
 * Plays a click either from a SoundPool, which loads two samples, or through the view's system
 * click effect, depending on mode. applySettings turns stored settings into a volume, a pitch
 * factor, the mode and the beep flag.
 */
package app.board;

import android.media.AudioManager;
import android.media.SoundPool;
import android.view.SoundEffectConstants;
import android.view.View;

import app.util.LogBuilder;
import nl.evmera.gridmaster.R;

public class SoundPlayer {
    public View view = null;
    public SoundPool soundPool = null;
    public int ticSoundId = 0;
    public int beepSoundId = 0;

    public float volume = 1.0f;
    public float pitch = 1.0f;
    public int mode = 0; // 0 - SoundPool, 1 - view.playSoundEffect
    public boolean enabled = false;

    public long lastTime = 0;

    public SoundPlayer(View view) {
        this.view = view;
        if (mode != 0)
            view.setSoundEffectsEnabled(volume > 0);

        // At most two streams at once.
        soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        ticSoundId = soundPool.load(view.getContext(), R.raw.tic1, 1);
        beepSoundId = soundPool.load(view.getContext(), R.raw.beep, 1);
    }

    public void playSound() {
        // A volume of 0 silences both modes.
        if (volume > 0.0f)
        if (mode == 0) {
            // Equal left and right volume, priority 0, loop 0 so the sample plays once, and pitch
            // as the playback rate.
            soundPool.play(ticSoundId, volume, volume, 0, 0, pitch);
        } else {
            view.playSoundEffect(SoundEffectConstants.CLICK);
        }
    }

    /** Frees the SoundPool and its samples; the activity's onDestroy calls it. */
    public void release() {
        soundPool.release();
    }

    public void applySettings(Settings s) {
        mode = s.soundId;
        int vol = s.soundVolume;
        // each step lowers the volume by about 10 dB; 5 and up (3 and up in mode 1) mutes
        if (vol >= 5 || mode != 0 && vol > 2) {
            volume = 0.0f;
        } else {
            // 3.162 is about the square root of 10, so the volume is 10^(-vol/2): vol 0 gives 1.0,
            // vol 1 gives about 0.316, and vol 2 gives 0.1.
            volume = (float) Math.pow(3.162f, -s.soundVolume);
            LogBuilder.start("soundVolume=").append(volume).toString();
        }
        // Each step is a semitone ratio: setting 6 gives 1.0, setting 5 about 1.059, and setting 0
        // about 1.414, so lower settings play higher.
        pitch = (float) Math.pow(1.0594600439f, 6 - s.soundPitch);
        LogBuilder.start("soundPitch=").append(pitch).toString();
        this.enabled = s.clockBeeps;
    }
}
