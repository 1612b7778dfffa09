/*
 * Shows an object's toString() text over the inherited button background, tinted by interaction
 * state. Text set through setTextObject or setText is picked up by the next visible update, which
 * copies the string into textValue and calls measureText. measureText fills textWidth and
 * textHeight from the last font and raises a resize, so updateMinViewport can size the widget
 * around the text. renderGL places the cached text box inside the viewport with textAnchor and
 * draws it with alignAnchor, using static scratch objects shared by every Label.
 */
package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.font.FontPacket;
import com.ixledex.font.IFont;
import com.ixledex.font.TextArea;
import com.ixledex.font.TextSize;
import com.ixledex.math.Area;
import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.SpriteRenderer;
import com.ixledex.ui.UI;

import java.util.Objects;

public class Label extends Button implements IScrollable {
	protected static final String emptyString = "";

	/**
	 * The scratch objects below are shared by every Label; each call overwrites them before
	 * reading them, so they carry no state from one call to the next.
	 */
	private static final FontPacket fontPacket = new FontPacket();
	
	private static final Point textOffset = new Point();
	private static final Size  sizeScratch = new Size();
	private static final Size  viewportSize = new Size();
	
	private static final Area textBounds  = new Area();

	private static final TextSize textSizeScratch = new TextSize(0, 0, 0, 0);
	private static final TextArea  textAreaScratch = new TextArea(0, 0, 0, 0, 0, 0);
	
	/**
	 * Base RGBA tint. setColor writes into this array in place and getColor returns it, so a
	 * caller that changes the returned array changes the drawn color.
	 */
	private final float[] color = { 1f, 1f, 1f, 1f };
	private float[] colorOver = null;
	private float[] colorFocus = null;
	private float[] colorPress = null;
	
	/**
	 * textObject is what callers set; textValue is the last measured string, which update compares
	 * against to decide whether to re-measure.
	 */
	private Object textObject;
	private String textValue = emptyString;
	
	private Anchor textAnchor = Anchor.BotLeft;
	private Anchor alignAnchor = Anchor.BotLeft;

	/**
	 * fitToContents lets updateMinViewport grow to the measured text; remeasureText makes the next
	 * visible update measure even when the string is unchanged, as after setAlignOnBaseLine.
	 */
	private boolean fitToContents;
	private boolean remeasureText;

	private int textHeight;
	private int textWidth;
	
	public Label() {
		super();

		setStyle("label-default");

		fitToContents = true;
		fontName = "default";
	}

	/**
	 * @param textObject object whose toString() is displayed
	 */
	public Label(Object textObject) {
		this();
		
		setTextObject(textObject);
	}

	@Override
	protected void onFontChanged () {
		super.onFontChanged();
		measureText();
	}

	/**
	 * Measures textValue at the render font size, then lets alignAnchor turn that raw size into a
	 * box whose width and height are cached for layout and drawing.
	 */
	private final void measureText () {
		// compute text size for alignment
		if (lastFont != null)
		{
			int fontSize = getFontSizeForRender(lastFont);
			fontPacket.set(textValue, null, null, null, fontSize, null, false, false);
			lastFont.getTextSize(textSizeScratch, fontPacket, false);
			alignAnchor.getTextArea(textAreaScratch, textSizeScratch);
			
			textWidth = textAreaScratch.getWidth();
			textHeight = textAreaScratch.getHeight();
		} else {
			textWidth = 0;
			textHeight = 0;
		}
		// Raised even without a font, so a zeroed size still reaches layout.
		notifyEvent(NotifyEvent.resizeSync);
	}

	/**
	 * Renders the text over the background, using the color of the current state.
	 */
	@Override
	protected void renderGL (UI ui) {
		super.renderGL(ui);
		if (RENDER_FOREGROUND)
		{
			IFont font = lastFont;
			String text= textValue;
			// Nothing is drawn until a font is available, and nothing is drawn for empty text.
			if (font == null || text.length() == 0) return;
			
			// Pressed wins over focus, and focus over hover; a state applies only when its color
			// was set, otherwise the next one down or the base color is used.
			float[] color = this.color;
			if (isDownOrMouseDown() && colorPress != null) color = colorPress;
			else if (hasFocus() && colorFocus != null) color = colorFocus;
			else if (isMouseOver() && colorOver != null) color = colorOver;
	
			final Viewport v = getViewportInternal();

			// textBounds clips drawing to the widget viewport, and textAnchor computes where the
			// cached text box sits inside the viewport size; that offset is added to the viewport
			// origin.
			textBounds.set(getViewport());
			sizeScratch.set(textWidth, textHeight);
			v.getSize(viewportSize);
			textAnchor.getCenteringOffset(textOffset, viewportSize, sizeScratch);
			{
				SpriteRenderer sr = ui.getSpriteRenderer();
				// When isEnabledHerited is false, getDisableFade is passed as the extra alpha
				// factor.
				sr.renderText(font, getFontSizeForRender(font), false, false, text, alignAnchor, v.x + textOffset.x, v.y + textOffset.y, textBounds,
					color, isEnabledHerited() ? 1f : getDisableFade());
			}
		}
	}

	/** align text on baseline */
	public final void setAlignOnBaseLine (boolean value) {
		// Switching anchors changes the measured box, but measuring waits for the next update
		// through remeasureText, while the resize event is queued to the UI thread.
		if (value != isAlignOnBaseLine()) {
			alignAnchor = value ? Anchor.LineLeft : Anchor.BotLeft;
			remeasureText = true;
			notifyEventInUiThread(NotifyEvent.resizeSync);
		}
	}
	
	public final void setColor (Color4 color) {
		this.color[0] = color.r;
		this.color[1] = color.g;
		this.color[2] = color.b;
		this.color[3] = color.a;
	}

	public final void setColorFocus (Color4 color) {
		if (color != null) {
			this.colorFocus = new float[] {color.r, color.g, color.b, color.a};
		} else colorFocus = null;
	}

	public final void setColorOver (Color4 color) {
		if (color != null) {
			this.colorOver = new float[] {color.r, color.g, color.b, color.a};
		} else colorOver = null;
	}

	public final void setColorPress (Color4 color) {
		if (color != null) {
			this.colorPress = new float[] {color.r, color.g, color.b, color.a};
		} else colorPress = null;
	}

	public final void setFitToContents (boolean value) {
		if (fitToContents != value) {
			fitToContents = value;
			notifyEventInUiThread(NotifyEvent.resizeSync);
		}
	}

	/**
	 * Null-safe comparison: setting the same name again leaves fontChangeId alone, and a new name
	 * resets it to 0.
	 */
	public void setFontName (String font) {
		if ( !Objects.equals(fontName,font) ) {
			fontName = font;
			fontChangeId = 0;
		}
	}

	public final void setFontSize (int value) {
		this.fontSize = value;
	}

	public final void setText (String text) {
		setTextObject(text);
	}

	/** anchor on parent viewport */
	public final void setTextAnchor (Anchor anchor) {
		textAnchor = anchor;
	}

	public final String getFontName() { return fontName; }

	public final float[] getColor() { return color; }

	public final float[] getColorOver() { return colorOver; }

	public final float[] getColorPress() { return colorPress; }

	public final int getFontSize() { return fontSize; }

	/** return value in pixel if only visible on horizontal aspect */
	@Override
	public final int getStepForHorizontalScrolling () { return -1; }

	/** return value in pixel if only visible on vertical aspect */
	@Override
	public final int getStepForVerticalScrolling () {
		// One scroll step is one render font size, or -1 when no font is loaded yet.
		IFont font = lastFont;
		return font != null ? getFontSizeForRender(font) : -1;
	}

	public final String getText () {
		Object textObject = this.getTextObject();
		String string;
		// A null object, or one whose toString returns null, reads as the empty string.
		return textObject == null || ( string = textObject.toString() ) == null ? emptyString : string;
	}

	public final Anchor getTextAnchor () { return textAnchor; }

	public final Object getTextObject () { return textObject; }

	public final boolean isAlignOnBaseLine () { return alignAnchor == Anchor.LineLeft; }

	public final boolean isFitToContents () { return fitToContents; }

	/**
	 * @param textObject object whose toString() is displayed
	 */
	public final void setTextObject (Object textObject) {
		// Equal objects are ignored; the new text is measured by the next visible update, not
		// here.
		if (!Objects.equals(textObject, this.textObject))
		{
			this.textObject = textObject;
			notifyEventInUiThread(NotifyEvent.resizeSync);
		}
	}
	
	@Override
	public void update(UI ui, long lastFPSTime) {
		// Hidden labels neither re-measure nor run the inherited update.
		if (isVisibleHerited())
		{
			String text = getText();
			if (remeasureText || !textValue.equals(text)) {
				remeasureText = false;
				textValue = text;
				measureText();
			}
			super.update(ui, lastFPSTime);
		}
	}

	/**
	 *  set minimal viewport, prefered viewport for the component<br>
	 *  modify <b>viewport</b> content to set minimal viewport dimension
	 */
	@Override
	protected void updateMinViewport (Viewport viewport) {
		// Client size is the background sprite minus its scale-9 borders, taken only on axes that
		// auto-pack and 0 otherwise.
		int clientWidth = 0;
		int clientHeight = 0;

		final Sprite refBackground = getRefBackground();
		
		if (refBackground != null) {
			if (isAutoPackWidth()) clientWidth = refBackground.getWidth() - refBackground.getScale9Width();
			if (isAutoPackHeight()) clientHeight = refBackground.getHeight() - refBackground.getScale9Height();
		}
		
		// Example: a 40 wide background with a scale-9 width of 10 gives 30; with fitToContents
		// and 52 wide text the minimum width is 52, and without it the width is 30.
		viewport.set(0, 0
			,fitToContents ? MathFunc.max(clientWidth, textWidth) : clientWidth
			,fitToContents ? MathFunc.max(clientHeight, textHeight) : clientHeight);
	}
}
