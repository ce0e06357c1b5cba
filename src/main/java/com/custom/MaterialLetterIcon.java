/*
 * Shows either a photo through ImageView's own drawing or a filled shape holding the first
 * letterCount characters of a text, uppercased and centred in white. setText switches to letters
 * and clears any drawable; setImageBitmap switches back to the photo. The other setters store
 * their value and call invalidate so onDraw repaints with it.
 */
package com.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Contact icon: the first letters of a text on a filled circle or square, or a photo set with setImageBitmap.
 * The shape is black until a colour is set.
 */
public class MaterialLetterIcon extends ImageView {

	private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint letterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Rect textBounds = new Rect();

	private int shapeColor = Color.BLACK;
	private int letterCount = 1;
	/**
	 * True draws a circle sized by the shorter side; false fills the whole view as a rectangle.
	 */
	private boolean oval = true;
	private String text = "";
	/**
	 * Until setText is called, onDraw leaves all drawing to ImageView.
	 */
	private boolean showLetters = false;

	public MaterialLetterIcon(Context context) {
		this(context, null);
	}

	public MaterialLetterIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
		shapePaint.setStyle(Paint.Style.FILL);
		shapePaint.setColor(shapeColor);
		letterPaint.setColor(Color.WHITE);
		letterPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setLetterCount(int letterCount) {
		this.letterCount = letterCount;
		invalidate();
	}

	public void setOval(boolean oval) {
		this.oval = oval;
		invalidate();
	}

	/** Draws the first letters of text; a photo shown before is dropped. */
	public void setText(String text) {
		this.text = text == null ? "" : text;
		showLetters = true;
		super.setImageDrawable(null);
		invalidate();
	}

	public int getShapeColor() {
		return shapeColor;
	}

	public void setShapeColor(int shapeColor) {
		this.shapeColor = shapeColor;
		shapePaint.setColor(shapeColor);
		invalidate();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		showLetters = false;
		super.setImageBitmap(bm);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!showLetters) {
			super.onDraw(canvas);
			return;
		}
		int w = getWidth();
		int h = getHeight();
		// For a 100x60 view, size is 60, so the circle is centred at (50, 30) with radius 30.
		float size = Math.min(w, h);
		if (oval) {
			canvas.drawCircle(w / 2f, h / 2f, size / 2f, shapePaint);
		} else {
			canvas.drawRect(0, 0, w, h, shapePaint);
		}
		String letters = text.trim();
		// The text is trimmed first, so " anna " with letterCount 2 becomes "an" and then "AN".
		if (letters.length() > letterCount) {
			letters = letters.substring(0, letterCount);
		}
		// Blank text, or a letterCount of 0, leaves the shape with no letters.
		if (letters.length() == 0) {
			return;
		}
		letters = letters.toUpperCase();
		letterPaint.setTextSize(size / 2f);
		letterPaint.getTextBounds(letters, 0, letters.length(), textBounds);
		// drawText takes the baseline as y, so adding half the letters' measured height moves them
		// down to sit roughly around the centre.
		canvas.drawText(letters, w / 2f, h / 2f + textBounds.height() / 2f, letterPaint);
	}
}
