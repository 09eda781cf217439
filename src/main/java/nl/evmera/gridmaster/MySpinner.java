/*
 * A Spinner that also calls a separately stored listener on every setSelection, even when the
 * position does not change, passing null parent and view and an id of 0.
 */
package nl.evmera.gridmaster;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class MySpinner extends Spinner {

    public MySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnItemSelectedListener onItemSelectedListener;

    public void setOnItemSelectedEvenIfUnchangedListener(OnItemSelectedListener listener) {
        this.onItemSelectedListener = listener;
    }

    @Override
    public void setSelection(int position) {
        // The stored listener is called after the base selection, whether or not the position
        // changed.
        super.setSelection(position);

        if (this.onItemSelectedListener != null) {
            this.onItemSelectedListener.onItemSelected(null, null, position, 0);
        }
    }


}
