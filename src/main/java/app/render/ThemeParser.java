package app.render;

import com.ixledex.font.TypefaceFont;
import com.ixledex.io.ITagParser;
import com.ixledex.io.ParserUtils;
import com.ixledex.math.Vec2i;
import com.ixledex.math.Vec4i;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.serialize.UiIO;
import com.ixledex.texture.Texture;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.Style;
import com.ixledex.ui.Theme;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Insets;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;

/**
 * Parses the theme file format into a Theme:
 * {@code <font name url size/>} adds a font, {@code <sprite name url [size="w,h" area="x,y,w,h"]
 * [scale9="top,left,bottom,right"]/>} a sprite (area in pixels of a texture of the given size),
 * and {@code <style name>} with {@code <field name value/>} children a style whose fields are set
 * on each widget using it, as in UI files.
 */
public final class ThemeParser implements ITagParser {

	/** Style made of the field tags read inside a style tag. */
	private static final class ThemeStyle extends Style {
		private final Array names = new Array();
		private final Array values = new Array();

		ThemeStyle(String name) {
			super(name);
		}

		@Override
		public void apply(UI ui, Widget widget) {
			for (int i = 0; i < names.size(); i++) {
				WidgetTagParser.setAttribute(widget, (String)names.get(i), (String)values.get(i), ui);
			}
		}
	}

	private final AssetManager assets;
	private final Theme theme;
	private ThemeStyle style;

	public ThemeParser(AssetManager assets, Theme theme) {
		this.assets = assets;
		this.theme = theme;
	}

	public final Class[] getAttributeClasses() {
		return new Class[] {UiIO.UiAttribute.class};
	}

	public final Enum getTag(String name) {
		return UiIO.UiTag.find(name);
	}

	public final void parseEnd() {
	}

	public final void parseTag(Enum item, ITagParser.TagAttributes attrib) {
		final String name = attrib.getAttribValue(UiIO.UiAttribute.name);
		switch ((UiIO.UiTag)item) {
		case font:
			final String size = attrib.getAttribValue(UiIO.UiAttribute.size);
			theme.addFont(name, new TypefaceFont(attrib.getAttribValue(UiIO.UiAttribute.url), size == null ? 16 : UI.scale(ParserUtils.parseInt(size))));
			break;
		case sprite:
			theme.addSprite(name, readSprite(attrib));
			break;
		case style:
			style = new ThemeStyle(name);
			break;
		case field:
			if (style != null) {
				style.names.add(name);
				style.values.add(attrib.getAttribValue(UiIO.UiAttribute.value));
			}
			break;
		default:
			break;
		}
	}

	private Sprite readSprite(ITagParser.TagAttributes attrib) {
		final Texture texture = assets.textures.get(attrib.getAttribValue(UiIO.UiAttribute.url));
		final String scale9 = attrib.getAttribValue(UiIO.UiAttribute.scale9);
		final Insets insets = new Insets();
		if (scale9 != null) {
			final Vec4i v = ParserUtils.parseVec4i(scale9);
			insets.top = v.x;
			insets.left = v.y;
			insets.bottom = v.z;
			insets.right = v.w;
		}
		final String area = attrib.getAttribValue(UiIO.UiAttribute.area);
		final String size = attrib.getAttribValue(UiIO.UiAttribute.size);
		if (area == null || size == null) {
			return new Sprite(texture, insets);
		}
		final Vec4i a = ParserUtils.parseVec4i(area);
		final Vec2i s = ParserUtils.parseVec2i(size);
		return new Sprite(texture, a.z, a.w, (float)a.x / s.x, (float)a.y / s.y, (float)(a.x + a.z) / s.x, (float)(a.y + a.w) / s.y, insets);
	}

	public final void parseTagContains(Enum item, ITagParser.TagContains contains) {
	}

	public final void parseTagEnd(Enum item, ITagParser.TagAttributes attrib) {
		if (item == UiIO.UiTag.style && style != null) {
			theme.addStyle(style);
			style = null;
		}
	}
}
