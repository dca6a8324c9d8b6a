/*
 * Button that holds an integer position set and read by callers; the class itself never uses the
 * value.
 */
package com.evvitra.android.airshop;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class PositionedButton extends Button {
    
    private int position;
    
    public PositionedButton(Context context) {
        super(context);
    }
    
    public PositionedButton(Context context, AttributeSet attrs) {
    	super(context, attrs);
    }

    public void setPosition(int i) {
        this.position = i;
    }
    
    public int getPosition() {
        return this.position;
    }
}
