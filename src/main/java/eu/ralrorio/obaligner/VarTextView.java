/*
 * A TextView with a fault state that turns its text yellow or white and adds state_fault to its
 * drawable state so selectors can react. setFaultState acts only on a real change and then
 * refreshes the drawable state, which calls onCreateDrawableState.
 */
package eu.ralrorio.obaligner;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

public class VarTextView extends TextView {

	protected static int[] STATE_FAULT = { R.attr.state_fault };
	
	private boolean faultState = false;
	
	public VarTextView(Context context, AttributeSet a) {
		super(context, a);
	}
	
	public void setFaultState(boolean set) {
		if (set != faultState) {
			faultState = set;
			if(faultState)
				this.setTextColor(Color.YELLOW); //Static relationship with state_fault selector
			else
				this.setTextColor(Color.WHITE); //Static relationship with state_fault selector
			refreshDrawableState();
		}
	}
	
	@Override
	protected int[] onCreateDrawableState(int extraSpace)
	{
	    // One extra slot is reserved for state_fault.
	    final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
	    if(faultState)
	        mergeDrawableStates(drawableState, STATE_FAULT);
	    return drawableState;
	}
}
