/*
 * Keeps named fonts, sprites and styles in three maps so UI code can look them up by the name
 * constants declared here. Each add method bumps the counter for its map, and add(Theme) bumps all
 * three. Holders of a cached lookup can compare the getXChangeId values to detect changes. Font
 * lookup falls back to a suffixed name chosen by useSdFont.
 */
package com.ixledex.ui;

import com.ixledex.font.IFont;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Theme
{
	/**
	 * These are the lookup keys for getFont, getSprite and getStyle. fontDefault is a bare name,
	 * so when it is missing getFont tries "defaultSd" or "defaultBmf".
	 */
	public static final String	fontDefault = "default",
			spriteWhite = "white-default",
			styleButton = "button-default",
			styleButtonDown = "buttonDown-default",
			styleButtonLeft = "buttonLeft-default",
			styleButtonPin = "buttonPin-default",
			styleButtonRight = "buttonRight-default",
			styleButtonUp = "buttonUp-default",
			styleCheckButtonCheck = "checkButton-default",
			styleCheckButtonRadio = "radioButton-default",
			styleComboBox = "comboBox-default",
			styleLabel = "label-default",
			styleLabelList = "labelList-default",
			styleLabelListPreSelected = "labelListPreSelected-default",
			styleLabelListSelected = "labelListSelected-default",
			styleLabelTree = "labelTree-default",
			styleLabelTreeSelected = "labelTreeSelected-default",
			styleLabelWithBorder = "labelWithBorder-default",
			styleLabelWithButton = "labelWithButton-default",
			styleList = "list-default",
			styleMenuBack = "menuBack-default",
			styleMenuBackOff = "menuBackOff-default",
			styleMenuCheckButton = "menuCheckButton-default",
			styleMenuNoSubmenu = "menuNoSubmenu-default",
			styleMenuRadioButton = "menuRadioButton-default",
			styleMenuSeparator = "menuSeparator-default",
			styleMenuSubmenu = "menuSubmenu-default",
			styleMenuText = "menuText-default",
			stylePanelWithBackground = "panelWithBackground-default",
			stylePanelWithBorder = "panelWithBorder-default",
			styleScrollBarH = "scrollBarH-default",
			styleScrollBarV = "scrollBarV-default",
			styleSliderHorizontal = "sliderHorizontal-default",
			styleSliderVertical = "sliderVertical-default",
			styleTabPaneContents = "tabPaneContents-default",
			styleTabPaneTabs = "tabPaneTabs-default",
			styleTabPaneTitle = "tabPaneTitle-default",
			styleTabPaneTitleSelected = "tabPaneTitleSelected-default",
			styleTextArea = "textArea-default",
			styleTextField = "textField-default",
			styleTree = "tree-default",
			styleTreeFile = "treeFile-default",
			styleTreeFolderClose = "treeFolderClose-default",
			styleTreeFolderOpen = "treeFolderOpen-default",
			styleTreeNode = "treeNode-default",
			styleTreeNodeSelected = "treeNodeSelected-default";

	/**
	 * Raw maps keyed by name; their values are IFont, Sprite and Style respectively, and the
	 * getters cast them back.
	 */
	private final HashMap	fonts = new HashMap(),
			sprites = new HashMap(),
			styles = new HashMap();
	/**
	 * Incremented on each change; compare them for equality only, since they can wrap after int
	 * overflow.
	 */
	private int styleChangeId;
	private int fontChangeId;
	private int spriteChangeId;
	private boolean useSdFont = true;

	public final void add(Theme theme)
	{
		// putAll replaces entries with the same name, so the merged theme wins on conflicts. All
		// three counters advance even if the other theme is empty.
		fonts.putAll(theme.fonts);
		sprites.putAll(theme.sprites);
		styles.putAll(theme.styles);
		styleChangeId++;
		fontChangeId++;
		spriteChangeId++;
	}

	public final void addFont(String name, IFont font)
	{
		// A null font removes the name instead of storing null, and the counter still advances.
		if(font == null)
			fonts.remove(name);
		else
			fonts.put(name, font);
		fontChangeId++;
	}

	public final void addSprite(String name, Sprite sprite)
	{
		sprites.put(name, sprite);
		spriteChangeId++;
	}

	public final void addStyle(Style style)
	{
		styles.put(style.getName(), style);
		styleChangeId++;
	}

	public final IFont getFont(String name)
	{
		IFont font = (IFont)fonts.get(name);
		// The exact name is tried first, and the suffixed variant only when it is absent. For
		// example, getFont("label") with useSdFont true looks up "labelSd". Returns null if
		// neither exists.
		if(font == null)
		{
			if (useSdFont)
				font = (IFont) fonts.get(name + "Sd");
			else
				font = (IFont) fonts.get(name + "Bmf");
		}
		return font;
	}

	public final int getFontChangeId()
	{
		return fontChangeId;
	}

	public final IFont getFontIfLoaded(String name)
	{
		IFont font = this.getFont(name);
		// Returns null both when the font is missing and when isLoadedOrLoad reports false.
		return font == null || !font.isLoadedOrLoad() ? null : font;
	}

	public final Iterable getFonts()
	{
		// values() is a live view of the map, so later adds and removals show through it.
		return fonts.values();
	}

	public final Sprite getSprite(String name)
	{
		return (Sprite)sprites.get(name);
	}

	public final int getSpriteChangeId()
	{
		return this.spriteChangeId;
	}

	public final String getSpriteName(Sprite sprite)
	{
		Iterator iter = sprites.entrySet().iterator();
		// Linear scan by reference identity, not equals. If the same sprite is stored under
		// several names, the one the HashMap iterates first is returned.
		while(iter.hasNext())
		{
			Map.Entry entry = (Map.Entry)iter.next();
			if(entry.getValue() == sprite) return (String)entry.getKey();
		}
		return null;
	}

	public final Iterable getSprites()
	{
		return sprites.values();
	}

	public final Style getStyle(String name)
	{
		return (Style)styles.get(name);
	}

	public final int getStyleChangeId()
	{
		return styleChangeId;
	}

	public final Iterable getStyles()
	{
		return styles.values();
	}

	public final boolean isUseSdFont()
	{
		return useSdFont;
	}

	public void setUseSdFont(boolean sdFont)
	{
		// This affects only the fallback in getFont; no change counter is incremented.
		useSdFont = sdFont;
	}
}
