/*
 * Stand-in for the toggle switch widget library, which no registry here serves. Written from the
 * app's calls only: a two-position switch (0 off, 1 on) that a tap flips, showing its label, its
 * state and a colour for each state.
 */
package belka.us.androidtoggleswitch.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class BaseToggleSwitch extends Button {

    public interface OnToggleSwitchChangeListener {
        void onToggleSwitchChangeListener(int position, boolean isChecked);
    }

    private final CharSequence label;
    private int position;
    private OnToggleSwitchChangeListener listener;

    public BaseToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        label = getText();
        show();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setCheckedTogglePosition(1 - position, true);
            }
        });
    }

    public int getCheckedTogglePosition() {
        return position;
    }

    /** Moves the switch; the listener hears of it only when notify is true. */
    public void setCheckedTogglePosition(int position, boolean notify) {
        this.position = position;
        show();
        if (notify && listener != null) {
            listener.onToggleSwitchChangeListener(position, true);
        }
    }

    public void setOnToggleSwitchChangeListener(OnToggleSwitchChangeListener listener) {
        this.listener = listener;
    }

    private void show() {
        setText(label + ": " + (position == 1 ? "ON" : "OFF"));
        setBackgroundColor(position == 1 ? Color.rgb(46, 125, 50) : Color.rgb(117, 117, 117));
        setTextColor(Color.WHITE);
    }
}
