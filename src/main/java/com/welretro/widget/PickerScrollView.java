/*
 * Draws a vertical list of text entries with one selected entry centred on a light blue band, and
 * turns vertical drags into steps of that selection. setData, addData and setSelected change the
 * list or the index and reset the drag offset. onTouchEvent moves offset and selected together
 * while a finger is down, and onDraw places every row from both values. The index is -1 only while
 * the list is empty, and getSelectedData returns null then.
 */
package com.welretro.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker. The selected item is drawn in the centre on a marked band, the others above and
 * below it. Dragging moves the selection one item per row height, and releasing settles on the
 * selected item. The first item is selected as soon as data arrives.
 */
public class PickerScrollView extends View {

	/**
	 * One entry: the value handed back to the caller and the text shown for it.
	 */
	public static class PickerData {
		public Object dataVal;
		public String textVal;
	}

	private List<PickerData> data = new ArrayList<PickerData>();
	private int selected = -1;
	/**
	 * Pixels by which an unfinished drag shifts the rows. It stays within half a row of zero
	 * during a drag, and onDraw adds it to every row's position.
	 */
	private float offset = 0;
	private float lastY;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float textSize;

	public PickerScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		textSize = 18 * context.getResources().getDisplayMetrics().scaledDensity;
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setData(List<PickerData> data) {
		// The list is copied, so later changes to the caller's list don't reach the picker.
		this.data = new ArrayList<PickerData>(data);
		selected = this.data.isEmpty() ? -1 : 0;
		offset = 0;
		invalidate();
	}

	public void addData(PickerData pickerData) {
		data.add(pickerData);
		if (selected < 0) {
			selected = 0;
		}
		invalidate();
	}

	public void setSelected(int index) {
		if (index >= 0 && index < data.size()) {
			selected = index;
			offset = 0;
			invalidate();
		}
	}

	public PickerData getSelectedData() {
		return selected < 0 ? null : data.get(selected);
	}

	private float rowHeight() {
		return textSize * 2;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float row = rowHeight();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastY = event.getY();
				return true;
			case MotionEvent.ACTION_MOVE:
				offset += event.getY() - lastY;
				lastY = event.getY();
				// dragging down brings earlier items to the centre, dragging up later ones
				while (offset > row / 2 && selected > 0) {
					selected--;
					offset -= row;
				}
				// Example with a 36 px row, index 0 of three items and an offset of -120: the loop
				// steps to index 1 with -84, then to index 2 with -48. Index 2 is the last item,
				// so the loop stops and the clamp below holds the offset at -18.
				while (offset < -row / 2 && selected < data.size() - 1) {
					selected++;
					offset += row;
				}
				offset = Math.max(-row / 2, Math.min(row / 2, offset));
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Releasing drops the leftover offset, so the selected row snaps back onto the
				// centre band.
				offset = 0;
				invalidate();
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float row = rowHeight();
		float centerY = getHeight() / 2f;
		paint.setColor(Color.rgb(0xBB, 0xDE, 0xFB));
		canvas.drawRect(0, centerY - row / 2, getWidth(), centerY + row / 2, paint);
		for (int i = 0; i < data.size(); i++) {
			float y = centerY + (i - selected) * row + offset;
			// Rows lying more than a full row beyond the top or bottom edge are skipped.
			if (y < -row || y > getHeight() + row) {
				continue;
			}
			boolean isSelected = i == selected;
			paint.setColor(isSelected ? Color.BLACK : Color.GRAY);
			paint.setTextSize(isSelected ? textSize : textSize * 0.8f);
			paint.setTypeface(isSelected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			// The baseline sits a third of the text size below the row centre so the glyphs look
			// vertically centred. String.valueOf draws a null text as "null".
			canvas.drawText(String.valueOf(data.get(i).textVal), getWidth() / 2f, y + paint.getTextSize() / 3, paint);
		}
	}
}
