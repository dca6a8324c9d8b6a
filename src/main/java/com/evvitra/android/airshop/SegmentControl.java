/*
 * Turns the buttons declared as children in a layout into a segmented control. Each segment gets a
 * background that depends on where it sits in the row, and it is redrawn whenever its selected
 * state changes. In radio mode there is at most one selection, held as an index. Otherwise each
 * segment toggles on its own through a boolean array. onFinishInflate must run before any
 * selection method, because it builds the arrays those methods read, and every change is reported
 * to the optional listeners.
 */
package com.evvitra.android.airshop;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Row of child buttons that behaves as a segmented selection control.
 */
public class SegmentControl extends LinearLayout {

	/**
	 * whichSegment is the child index of the segment, and isSelected is that segment's state after
	 * the change.
	 */
	public static interface SelectionChangeListener {
		public void choiceChanged(View parent, int whichSegment, boolean isSelected);
	}

	public static interface LongClickListener {
		public void longClicked(View parent, int whichSegment, boolean isSelected);
	}

	public static enum ButtonShape { LEFT, MIDDLE, RIGHT, SINGLE }

	/**
	 * Index of the selected segment in radio mode, or -1 when none is selected.
	 */
	private int selectedPos = -1;
	private boolean allowNone = false;
	private boolean isSmall = false;
	private boolean isRadio = true;
	private boolean isSquare = false;
	private float textSize = -1;
	private Drawable[] drawables;
	private Drawable[] selectedDrawables;
	private Button[] buttons;
	/**
	 * Per-segment flags, used by isSelected only when isRadio is false.
	 */
	private boolean[] selecteds;
	private SelectionChangeListener changeListener;
	private LongClickListener longClickListener;

    public SegmentControl(Context context) {
        super(context);
    }

    public SegmentControl(Context context, AttributeSet set) {
        super(context,set);
		int[] attrs = {
		    android.R.attr.textSize,
		    R.attr.small,
		    R.attr.radio,
		    R.attr.square
		};
		// a.getIndex returns a position in the attrs array, so cases 0 to 3 match its four entries
		// in order.
		TypedArray a = context.obtainStyledAttributes(set, attrs);
		for (int i = 0; i < a.getIndexCount(); i++) {
			int attr = a.getIndex(i);
			switch (attr)
			{
			case 0: textSize = a.getDimension(attr, -1); break;
			case 1: isSmall = a.getBoolean(attr, isSmall); break;
			case 2: isRadio = a.getBoolean(attr, isRadio); break;
			case 3: isSquare = a.getBoolean(attr, isSquare); break;
			}
		}
		a.recycle();
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
    	Bundle bundle = new Bundle();
    	// The parent's state is nested under its own key, so this view's selection can sit beside
    	// it in one Bundle.
    	bundle.putParcelable("parent", super.onSaveInstanceState());
    	bundle.putInt("selection", selectedPos);
    	return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
    	Bundle bundle = (Bundle)state;
    	super.onRestoreInstanceState(bundle.getParcelable("parent"));
    	// Goes through setSelection, so a restored selection fires the change listener. In radio
    	// mode a saved -1 fails the range check and changes nothing.
    	setSelection(bundle.getInt("selection"));
    }

	private Drawable getDrawable(ButtonShape shape) {
		Resources r = getResources();
		return r.getDrawable(getDrawableId(shape));
	}

	private int getDrawableId(ButtonShape shape) {
		switch (shape) {
		// SINGLE ignores isSmall and has no small variant.
		case SINGLE:
			return R.drawable.single_btn_default;
		case RIGHT:
			return isSmall ? R.drawable.right_btn_default_small : R.drawable.right_btn_default;
		case LEFT:
			return isSmall ? R.drawable.left_btn_default_small : R.drawable.left_btn_default;
		case MIDDLE:
			return isSmall ? R.drawable.mid_btn_default_small : R.drawable.mid_btn_default;
		default:
			return isSmall ? R.drawable.mid_btn_default_small : R.drawable.mid_btn_default;
		}
	}

	private Drawable getSelectedDrawable(ButtonShape shape) {
		Resources r = getResources();
		return r.getDrawable(getSelectedDrawableId(shape));
	}

	private int getSelectedDrawableId(ButtonShape shape) {
		switch (shape) {
		case SINGLE:
			return R.drawable.single_btn_default_active;
		case RIGHT:
			return isSmall ? R.drawable.right_btn_default_small_active : R.drawable.right_btn_default_active;
		case LEFT:
			return isSmall ? R.drawable.left_btn_default_small_active : R.drawable.left_btn_default_active;
		case MIDDLE:
			return isSmall ? R.drawable.mid_btn_default_small_active : R.drawable.mid_btn_default_active;
		default:
			return isSmall ? R.drawable.mid_btn_default_small_active : R.drawable.mid_btn_default_active;
		}
	}
	
	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		int count = getChildCount();
		drawables = new Drawable[count];
		selectedDrawables = new Drawable[count];
		for (int i = 0; i < count; i++) {
			ButtonShape shape = null;
			// Shape choice, for example: three children give LEFT, MIDDLE, RIGHT. With isSquare
			// every segment is MIDDLE. A single child is always SINGLE, even when isSquare is set.
			if (count == 1) {
				shape = ButtonShape.SINGLE;
			} 
			else {
				if (isSquare) {
					shape = ButtonShape.MIDDLE;
				} else {
					if (i == 0) {
						shape = ButtonShape.LEFT;
					} 
					else if (i == (count-1)) {
						shape = ButtonShape.RIGHT;
					}
					else {
						shape = ButtonShape.MIDDLE;
					}
				}
			}
			drawables[i] = getDrawable(shape);
			selectedDrawables[i] = getSelectedDrawable(shape);
		}
		// One params object is shared by all buttons, and its weight of 1 splits the spare width
		// equally between them.
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT, 1.0f);
		buttons = new Button[count];
		selecteds = new boolean[count];
		for (int i = 0; i < count; i++) {
			// Every child must be a Button, otherwise this cast throws.
			Button button = (Button)getChildAt(i);
			// An explicit textSize attribute takes precedence. Without one, small controls drop to
			// 11.
			if (textSize != -1) {
				button.setTextSize(textSize);
			} else if (isSmall) {
				button.setTextSize(11);
			}
			
			button.setSingleLine();
			button.setEllipsize(TruncateAt.END);
			button.setOnClickListener(new SegmentControlOnClickListener(i));
			button.setOnLongClickListener(new SegmentControlOnLongClickListener(i));
			button.setLayoutParams(params);
			buttons[i] = button;
			updateButtonImage(i);		
		}			
	}
	
	private void updateButtonImage(int pos) 
	{
		boolean selected = isSelected(pos);
		// Positions outside the button range are ignored.
		if (pos >= 0 && pos < buttons.length) {
			buttons[pos].setBackgroundDrawable(selected 
				? selectedDrawables[pos] : drawables[pos]);
			if (selected) {
				ColorStateList colorList = getResources().getColorStateList(R.color.active_segmented_button_text);
				if(colorList != null)
				{
					buttons[pos].setTextColor(colorList);
				}
			} else {
				ColorStateList colorList = getResources().getColorStateList(R.color.segmented_button_text);
				if (colorList != null) {
					buttons[pos].setTextColor(colorList);
				}
			}
		}
	}
	
	private void notifyChanged(int pos) {
		if (changeListener != null) {
			changeListener.choiceChanged(this, pos, isSelected(pos));
		}
	}

	/**
	 * pos is not range-checked, so an index outside the buttons throws.
	 */
	public void setEnabled(int pos, boolean enabled) {
		buttons[pos].setEnabled(enabled);
		// Disabling clears the selection and redraws without notifying.
		if (!enabled) {
			if (isRadio && selectedPos == pos) {
				selectedPos = -1;
			}
			selecteds[pos] = false;
			updateButtonImage(pos);
		}
	}
	
	public void setSelection(int pos)
	{
		if (pos >= 0 && pos < buttons.length) {
			// Non-radio mode flips the flag and notifies on every call.
			if (!isRadio) {
				selecteds[pos] = !selecteds[pos];
				updateButtonImage(pos);
				notifyChanged(pos);
			}
			else if (allowNone && selectedPos == pos) {
				selectedPos = -1;
				updateButtonImage(pos);
				notifyChanged(pos);
			}
			else if (pos != selectedPos) {
				int oldSelectedPos = selectedPos;
				selectedPos = pos;
				if (oldSelectedPos >= 0) {
					updateButtonImage(oldSelectedPos);
				}
				updateButtonImage(selectedPos);
				notifyChanged(pos);
			}
		}
	}
	
	private void notifyLongClicked(int position) {
		if (longClickListener != null) {
			longClickListener.longClicked(this, position, isSelected(position));
		}
	}

	public void unselectAll() {
		// Cleared first, so in radio mode every redraw below sees no selection. The listener fires
		// only for segments whose flag was true.
		selectedPos = -1;
		for (int i = 0; i < buttons.length; i++) {
			setSelected(i, false);
		}
	}
	
	public void setSelected(int pos, boolean value) {
		// No range check. The redraw always happens, but the listener fires only on an actual
		// change.
		boolean oldValue = selecteds[pos];
		selecteds[pos] = value;
		updateButtonImage(pos);
		if (oldValue != value) {
			notifyChanged(pos);
		}
	}

	public int getSelectedPosition() {
		return selectedPos;
	}

	public boolean isSelected(int pos) {
		// Radio mode ignores the selecteds array entirely.
		if (isRadio) {
			return selectedPos == pos;
		}
		else if (pos >= 0 && pos < selecteds.length) {
			return selecteds[pos];
		}
		else {
			return false;
		}
	}

	public boolean hasSelection() {
		if (isRadio) {
			return selectedPos != -1;
		}
		else {
			int count = selecteds.length;
			for (int i = 0; i < count; i++) {
				if (selecteds[i]) {
					return true;
				}
			}
			return false;
		}
	}

	public void setSelectionChangeListener(SelectionChangeListener listener) {
		changeListener = listener;
	}
	
	public void setLongClickListener(LongClickListener listener) {
		longClickListener = listener;
	}

	/**
	 * Holds the segment index captured when the button was wired up in onFinishInflate.
	 */
	private class SegmentControlOnClickListener implements View.OnClickListener {

		private int pos;

		public SegmentControlOnClickListener(int position) {
			pos = position;
		}

		@Override
		public void onClick(View v) {
			setSelection(pos);
		}

	}

	private class SegmentControlOnLongClickListener implements View.OnLongClickListener {

		private int pos;

		public SegmentControlOnLongClickListener(int position) {
			pos = position;
		}

		@Override
		public boolean onLongClick(View v) {
			notifyLongClicked(pos);
			// Returning true consumes the long press, so no click selection follows it.
			return true;
		}

	}

}
