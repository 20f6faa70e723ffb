/*
 * Shows text as an indicator lamp: one on/off flag picks bright green glowing text or faint grey
 * text. Both constructors apply the off style and fixed padding, and each state change restyles at
 * once.
 */
package eu.ralrorio;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class LampTextView extends AppCompatTextView {

    private final int switchedOnTextColor    = Color.rgb(127, 255, 0);
    /**
     * Alpha 64 of 255 leaves off text about a quarter opaque.
     */
    private final int switchedOffTextColor   = Color.argb(64, 127, 127, 127);
    private boolean _switchedOn = false;

    public LampTextView(Context context) {

        super(context);

        SetColors();
        SetPadding();
    }

    public LampTextView(Context context, AttributeSet attrs) {

        super(context, attrs);

        SetColors();
        SetPadding();
    }

    public boolean getSwitchedOn() { return _switchedOn; }

    public void setSwitchedOn(boolean value) {

        _switchedOn = value;

        SetColors();
    }

    private void SetColors() {
        if (_switchedOn) {
            setTextColor(switchedOnTextColor);
            // Zero offsets centre the radius-15 shadow, giving a same-colour glow.
            setShadowLayer(15, 0, 0, switchedOnTextColor);
        }
        else {
            setTextColor(switchedOffTextColor);
            // Radius 0 removes the glow.
            setShadowLayer(0, 0, 0, switchedOffTextColor);
        }
    }

    private void SetPadding() {
        // Values are raw pixels.
        setPadding(4, 4, 4, 4);
    }
}
