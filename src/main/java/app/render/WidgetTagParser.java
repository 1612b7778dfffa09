/*
 * Builds a widget tree from UI XML tags: parseTag runs as each tag opens and parseTagEnd as it
 * closes, so calls must follow document order. Widget, popup, menupopup and tooltip tags create a
 * widget and push it on widgetStack. The matching end tag pops it and attaches it to the new top
 * as a child, popup, menu popup or tooltip, while the first widget stays in root. A layout tag
 * creates a layout, installs it on the top widget and remembers it. Field and method tags apply a
 * named setter, method or public field to the top widget, the last layout or the top widget's
 * constraint. Tag and colour enums are routed through lazily built ordinal tables, and reflection
 * lookups sit in static caches shared by all instances.
 */
package app.render;

import com.ixledex.font.Anchor;
import com.ixledex.io.ITagParser;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.math.Color4;
import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.math.Vec2i;
import com.ixledex.math.Vec4i;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.serialize.UiIO;
import com.ixledex.texture.Texture;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.Theme;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.ILayout;
import com.ixledex.ui.widget.Insets;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.Orientation;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

/** Parses the UI XML file format, building the widget tree and its layouts. Fields and methods named in the file are applied
 * to the widgets, layouts and constraints by reflection. */
public final class WidgetTagParser implements ITagParser {

	/**
	 * Public method arrays keyed by class, filled by getPublicMethods and kept until clearCaches.
	 */
	private static final HashMap methodCache = new HashMap();
	/**
	 * Parameter types keyed by Method, so repeated setter matching skips getParameterTypes.
	 */
	private static final HashMap paramTypeCache = new HashMap();
	/**
	 * Parameter-type arrays keyed by Constructor, used only by getConstructorParamTypes.
	 */
	private static final HashMap constructorCache = new HashMap();
	private final UI ui;
	/**
	 * Set from the first widget tag. It stays set after that widget is popped, since the root is
	 * never attached to a parent.
	 */
	public Widget root;
	/**
	 * Most recently created layout; field and method tags nested under a layout tag target it.
	 */
	private ILayout layout;
	/**
	 * Open widgets, innermost on top; the top is the parent for nested tags.
	 */
	private final Array widgetStack = new Array();

	public WidgetTagParser (AssetManager manager) {
		// Each parser owns a UI with a fresh Theme. It is passed to constructors that take a UI
		// and supplies the textures for Sprite values.
		this.ui = new UI(new Theme(), manager);
	}

	protected static final Object createInstance (String className, UI ui, String value) {
		try {
			Class clazz = ParserUtils.forName(className);
			// With no value the class needs a public no-argument constructor; the tag handlers
			// here always pass null.
			if (value == null) return clazz.newInstance();
			// Find a constructor with a single value param.
			Constructor constructor = null;
			Constructor[] constructors = clazz.getConstructors();
			for (int i = 0, n = constructors.length; i < n; i++) {
				// The first public constructor with one parameter wins. getConstructors returns no
				// fixed order, so with several candidates this code does not decide which one is
				// used.
				if (getConstructorParamTypes(constructors[i]).length == 1) {
					constructor = constructors[i];
					break;
				}
			}
			boolean hasUI = false;
			if (constructor == null) {
				// If not found, find a constructor with a UI and single value param.
				for (int i = 0, n = constructors.length; i < n; i++) {
					Constructor c = constructors[i];
					Class[] paramTypes = getConstructorParamTypes(c);
					// The second choice is a two-parameter constructor whose first parameter
					// accepts a UI; the parser's own UI is then passed first.
					if (paramTypes.length == 2 && paramTypes[0].isAssignableFrom(UI.class)) {
						hasUI = true;
						constructor = c;
						break;
					}
				}
			}
			// The string is converted to the chosen parameter type with no attribute name, so Size
			// and Insets values are not scaled here. For example, "10" for a constructor taking
			// int becomes Integer 10.
			Object param = parseValue(value, getConstructorParamTypes(constructor)[hasUI ? 1 : 0], ui, null);
			if (hasUI)
				return constructor.newInstance(ui, param);
			else
				return constructor.newInstance(param);
		} catch (Throwable ex) {
			// Any failure, including reflection and parse errors, is logged and rethrown
			// unchecked, so a bad tag stops the parse.
			Log.printStack(ex);
			throw new RuntimeException(ex);
		}
	}

	/** @param propertyType A primitive type (eg int, float), one of its wrapper types (eg Integer, Float), or a class
	 *           specific to this UI system (eg Color4, Point, Sprite). */
	private static final Object parseValue (String value, Class propertyType, UI ui, String attribName) {
		Object param = value;
		// The literal "null" yields null for every type, and a String target keeps the text
		// unchanged.
		if ("null".equals(value))
			param = null;
		else if (propertyType != String.class) if (propertyType == boolean.class || propertyType == Boolean.class)
			param = ParserUtils.parseBool(value);
		else if (propertyType == short.class || propertyType == Short.class)
			param = (short)ParserUtils.parseInt(value);
		else if (propertyType == int.class || propertyType == Integer.class)
			param = ParserUtils.parseInt(value);
		else if (propertyType == float.class || propertyType == Float.class)
			param = ParserUtils.parseFloat(value);
		else if (propertyType == Point.class) {
			Vec2i point = ParserUtils.parseVec2i(value);
			param = new Point(point.x, point.y);
		} else if (propertyType == Size.class) {
			Vec2i size = ParserUtils.parseVec2i(value);
			// Only the size, minSize, maxSize and insets attributes are scaled, and only positive
			// parts. For example, a parsed pair (-1, 100) becomes (-1, UI.scale(100)).
			if (isSizeAttribute(attribName)) {
				if (size.x > 0) size.x = UI.scale(size.x);
				if (size.y > 0) size.y = UI.scale(size.y);
			}
			param = new Size(size.x, size.y);
		} else if (propertyType == Color4.class) {
			// colorOrdinals maps named values to fixed case numbers; for example, a value found as
			// UiValue.red maps to 6 and yields red. None, horizontal and vertical (1 to 3), and
			// unlisted values (0), fall through to parseColor4.
			switch (getColorOrdinals()[UiIO.UiValue.find(value).ordinal()]) {
			case 12:
				param = Color4.white.clone();
				break;
			case 11:
				param = Color4.black.clone();
				break;
			case 4:
				param = Color4.transparent.clone();
				break;
			case 6:
				param = Color4.red.clone();
				break;
			case 5:
				param = Color4.green.clone();
				break;
			case 7:
				param = Color4.blue.clone();
				break;
			case 10:
				param = Color4.yellow.clone();
				break;
			case 9:
				param = Color4.cyan.clone();
				break;
			case 8:
				param = Color4.magenta.clone();
				break;
			default:
				param = ParserUtils.parseColor4(value);
			}
		} else if (propertyType == Anchor.class)
			param = Anchor.valueOf(value);
		else if (propertyType == Sprite.class) {
			// The value is an asset name looked up in this UI's texture assets.
			Texture texture = ui.getAssets().textures.get(value);
			param = new Sprite(texture);
		} else if (propertyType == Orientation.class)
			param = Orientation.valueOf(value);
		else if (propertyType == Insets.class) {
			Vec4i value4 = ParserUtils.parseVec4i(value);
			// For the size attribute names, all four parts are scaled, negative ones included,
			// unlike the positive-only scaling of Size.
			if (isSizeAttribute(attribName))
				param = new Insets(UI.scale(value4.x), UI.scale(value4.y), UI.scale(value4.z), UI.scale(value4.w));
			else
				param = new Insets(value4.x, value4.y, value4.z, value4.w);
		} else if (propertyType == Stream.class)
			param = new Stream(value);
		else
			throw new RuntimeException("Class not recognized: " + propertyType);
		return param;
	}

	protected static final String resolveClassName (String className) {
		// Rewrites the nine-character prefix tested here into the com.ixledex package, since
		// substring(9) drops exactly that prefix. Other names and null pass through unchanged.
		if (className != null && className.startsWith("acmedevs."))
			className = "com.ixledex." + className.substring(9);
		return className;
	}

	/** Clears the reflection caches. */
	public static final void clearCaches () {
		// Cached entries otherwise live as long as the class, so this is the only way to release
		// them.
		methodCache.clear();
		paramTypeCache.clear();
		constructorCache.clear();
	}

	/** Tries to invoke "setter" pattern with the property name on the object, else sets the field, and logs stack */
	protected static final boolean setProperty (Object object, String propertyName, Object param) {
		try {
			// For example, propertyName "visible" gives setVisible. An empty name throws here and
			// goes to the field fallback, which then also fails.
			String methodName = "set" + Character.toUpperCase(propertyName.charAt(0)) + propertyName.substring(1);
			Method setter = null;
			Method[] methods = getPublicMethods(object.getClass());
			for (int i = 0, n = methods.length; i < n; i++) {
				Method method = methods[i];
				if (!method.getName().equals(methodName)) continue;
				Class[] paramTypes = getMethodParamTypes(method);
				if (paramTypes.length != 1) continue;
				// A null param matches any one-parameter setter. Otherwise the declared type must
				// accept the runtime class, so a boxed Integer does not match a setter declared
				// with primitive int and falls through to the field.
				if (param != null && !paramTypes[0].isAssignableFrom(param.getClass())) continue;
				setter = method;
				break;
			}
			// A missing setter throws here and falls back to the field.
			setter.invoke(object, param);
			return true;
		} catch (Throwable ignored0) {
			try {
				// getField finds public fields only, inherited ones included, and Field.set
				// unboxes values for primitive fields.
				Field field = object.getClass().getField(propertyName);
				field.set(object, param);
				return true;
			} catch (Throwable ignored1) {
				// Both causes are logged before returning false, since either could explain the
				// miss.
				Log.printStack(ignored0);
				Log.printStack(ignored1);
			}
		}
		return false;
	}

	/** Tries to invoke "setter" pattern with the attribute name on the object, else sets the field, and logs stack.
	 * A null value calls a method without parameter.
	 * @param value the string that represent the attribute value
	 * @param attribName the name of attribute to set */
	protected static final boolean setAttribute (Object object, String attribName, String value, UI ui) {
		// A null value means calling a method with no parameters rather than setting null.
		boolean remove = value == null;
		try {
			String methodName = "set" + Character.toUpperCase(attribName.charAt(0)) + attribName.substring(1);
			Method method = null;
			Method[] methods = getPublicMethods(object.getClass());
			for (int i = 0, n = methods.length; i < n; i++) {
				Method m = methods[i];
				if (m.getName().equals(methodName)) {
					// An exact setX match of the right arity wins at once. A method named after
					// the attribute itself is only a fallback, kept from the first such match. For
					// example, attribute pack with no value calls setPack() if present, else
					// pack().
					if (matchesArity(m, remove)) {
						method = m;
						break;
					}
				} else if (method == null) {
					if (m.getName().contentEquals(attribName)) {
						if (matchesArity(m, remove))
							method = m;
					}
				}
			}
			// A missing method throws here and falls back to the field.
			if (remove)
				method.invoke(object);
			else
				method.invoke(object, parseValue(value, getMethodParamTypes(method)[0], ui, attribName));
			return true;
		} catch (Throwable ignored0) {
			try {
				Field field = object.getClass().getField(attribName);
				// The field fallback parses with the field's type and the attribute name, so size
				// scaling applies here too.
				field.set(object, parseValue(value, field.getType(), ui, attribName));
				return true;
			} catch (Throwable ignored) {
				Log.printStack(ignored0);
				Log.printStack(ignored);
			}
		}
		return false;
	}

	private static boolean matchesArity (Method method, boolean remove) {
		Class[] paramTypes = getMethodParamTypes(method);
		// Zero parameters when removing, exactly one otherwise; no other arity matches.
		return (paramTypes.length == 1 && !remove) || (paramTypes.length == 0 && remove);
	}

	private static final Class[] getConstructorParamTypes (Constructor constructor) {
		Class[] paramTypes = (Class[])constructorCache.get(constructor);
		if (paramTypes == null) {
			paramTypes = constructor.getParameterTypes();
			constructorCache.put(constructor, paramTypes);
		}
		return paramTypes;
	}

	private static final Class[] getMethodParamTypes (Method method) {
		Class[] paramTypes = (Class[])paramTypeCache.get(method);
		if (paramTypes == null) {
			paramTypes = method.getParameterTypes();
			paramTypeCache.put(method, paramTypes);
		}
		return paramTypes;
	}

	private static final synchronized Method[] getPublicMethods (Class type) {
		Method[] methods = (Method[])methodCache.get(type);
		if (methods == null) {
			// getMethods includes inherited public methods, so setters declared on superclasses
			// are found.
			methods = type.getMethods();
			methodCache.put(type, methods);
		}
		return methods;
	}

	private static final String expandWidgetClass (String className) {
		// A leading dot means a class in the widget package, e.g. ".Button" becomes
		// com.ixledex.ui.widget.Button.
		if (className != null && className.charAt(0) == '.') return "com.ixledex.ui.widget" + className;
		return className;
	}

	private static final boolean invokeSetter (Object object, String methodName, Object param) {
		try {
			// A null param selects a zero-argument method named methodName instead of a
			// one-argument setter.
			boolean remove = param == null;
			Method setter = null;
			Method[] methods = getPublicMethods(object.getClass());
			for (int i = 0, n = methods.length; i < n; i++) {
				Method method = methods[i];
				if (!method.getName().equals(methodName)) continue;
				Class[] paramTypes = getMethodParamTypes(method);
				int length = paramTypes.length;
				// Keeps a method only if it has no parameters when removing, or one parameter that
				// accepts param's class otherwise. Method tags pass the raw string, so the target
				// must take a parameter a String can be assigned to.
				if ((!remove || length != 0) && (remove || (length != 1 || !paramTypes[0].isAssignableFrom(param.getClass()))))
					continue;
				setter = method;
				break;
			}
			// A missing method throws here and is logged.
			if (remove)
				setter.invoke(object);
			else
				setter.invoke(object, param);
			return true;
		} catch (Throwable ex) {
			Log.printStack(ex);
		}
		return false;
	}

	public final Class[] getAttributeClasses () {
		// Attribute names in parsed tags are resolved against UiAttribute.
		return new Class[] {UiIO.UiAttribute.class};
	}

	public final Enum getTag (String name) {
		return UiIO.UiTag.find(name);
	}

	public final void parseEnd () {
	}

	public final void parseTag (Enum item, ITagParser.TagAttributes attributes) {
		UiIO.UiTag curTag = (UiIO.UiTag)item;
		TagAttributes attrib = (TagAttributes)attributes;
		// Case numbers come from tagOrdinals: 3 to 6 are widget, popup, menupopup and tooltip, 7
		// is layout, 11 field, 12 method and 13 constraint.
		switch (getTagOrdinals()[curTag.ordinal()]) {
		case 3:
		case 4:
		case 5:
		case 6:

			String xmlName = attrib.getAttribValue(UiIO.UiAttribute.xml);
			String className = attrib.getAttribValue(UiIO.UiAttribute.classId);
			className = expandWidgetClass(className);
			className = resolveClassName(className);
			String name = attrib.getAttribValue(UiIO.UiAttribute.name);
			Widget popup;
			// classId takes priority over xml when both are given. A classId starting with a dot
			// is first expanded into the widget package, then its prefix is resolved.
			if (className != null) {
				popup = (Widget)createInstance(className, ui, null);
			} else if (xmlName != null) {
				Stream xmlFile = new Stream(xmlName);
				try {
					// The xml attribute names another UI file, read as a whole subtree with this
					// UI's assets; read errors stop the parse unchecked.
					popup = UiIO.read(xmlFile, ui.getAssets());
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			} else
				throw new RuntimeException("missing xml or classId attribute");

			popup.setName(name);
			// The first widget-like tag must be a plain widget and becomes root; popup, menupopup
			// and tooltip are only accepted inside an open widget.
			if (widgetStack.isEmpty()) {
				if (curTag != UiIO.UiTag.widget) throw new RuntimeException("Root must be a widget");
				root = popup;

			}
			// The root is pushed too, so nested tags see it as their parent until its end tag pops
			// it.
			widgetStack.push(popup);
			break;
		case 7:
			Widget widget = (Widget)widgetStack.peek();
			className = attrib.getAttribValue(UiIO.UiAttribute.classId);
			className = expandWidgetClass(className);
			className = resolveClassName(className);
			ILayout currentLayout = (ILayout)createInstance(className, ui, null);
			// Installed reflectively through a one-parameter setLayout whose type accepts the
			// layout; a failure is only logged.
			invokeSetter(widget, "setLayout", currentLayout);
			this.layout = currentLayout;
			break;
		case 12:
			String methodName = attrib.getAttribValue(UiIO.UiAttribute.name);
			String param = attrib.getAttribValue(UiIO.UiAttribute.value);
			// The target is chosen by the tag from getTagAt(1). A widget-like tag targets the top
			// widget, a layout the last layout, and a constraint the top widget's constraint;
			// other tags are ignored.
			switch (getTagOrdinals()[((UiIO.UiTag)attrib.getTagAt(1)).ordinal()]) {
			case 3:
			case 4:
			case 5:
			case 6:
				// The value stays a raw string here, unlike field tags, so the method must accept
				// a String, or take no parameter when the value is absent.
				invokeSetter(parentWidget(), methodName, param);
				break;
			case 7:
				invokeSetter(layout, methodName, param);
				break;
			case 13:
				Object constraintObject = parentWidget().getConstraint();
				invokeSetter(constraintObject, methodName, param);
			default:
			}
			break;
		case 11:
			String propertyName = attrib.getAttribValue(UiIO.UiAttribute.name);
			String value = attrib.getAttribValue(UiIO.UiAttribute.value);
			switch (getTagOrdinals()[((UiIO.UiTag)attrib.getTagAt(1)).ordinal()]) {
			case 3:
			case 4:
			case 5:
			case 6:
				// setAttribute converts the string to the setter's or field's type, scaling size
				// attributes.
				setAttribute(parentWidget(), propertyName, value, ui);
				break;
			case 7:
				setAttribute(layout, propertyName, value, ui);
				break;
			case 13:
				Object constraintObject = parentWidget().getConstraint();
				setAttribute(constraintObject, propertyName, value, ui);
				break;

			}
			break;

		// ui_xml, theme, font, sprite, style and unmapped tags (0) need no action here.
		case 1:
		case 2:
		case 8:
		case 9:
		case 10:
		default:

		}
	}

	public final void parseTagContains (Enum item, ITagParser.TagContains contain) {

	}

	public final void parseTagEnd (Enum item, ITagParser.TagAttributes attributes) {

		final UiIO.UiTag curTag = (UiIO.UiTag)item;
		switch (getTagOrdinals()[curTag.ordinal()]) {

		case 3:
		case 4:
		case 5:
		case 6:

			// Each widget-like end tag pops the widget its start tag pushed, so these tags must be
			// properly nested.
			Widget popup = (Widget)widgetStack.pop();
			if (!widgetStack.isEmpty()) {
				Widget parentWidget = parentWidget();
				switch (getTagOrdinals()[curTag.ordinal()]) {
				case 3:
					// Children are added by a reflective add call matched against the parent's
					// runtime class; popups, menu popups and tooltips use direct setters.
					invokeSetter(parentWidget(), "add", popup);
					break;
				case 4:
					parentWidget.setPopup(popup);
					break;
				case 5:
					// A menupopup tag must produce a MenuPopup, or this cast throws
					// ClassCastException.
					parentWidget.setMenuPopup((MenuPopup)popup);
					break;
				case 6:
					parentWidget.setTooltip(popup);
					break;
				}
			}
			break;
		}
	}

	private Widget parentWidget () {
		// Peeks without popping, so the innermost open widget stays on the stack.
		return (Widget)widgetStack.peek();
	}

	private static int[] tagOrdinals;

	/**
	 * Maps each UiTag ordinal to a fixed case number, so the switches still work if the enum is
	 * reordered. A constant missing at run time throws NoSuchFieldError, is skipped and stays 0,
	 * which reaches the default branch.
	 */
	private static final int[] getTagOrdinals () {

		if (tagOrdinals != null) return tagOrdinals;

		int[] tagOrdinals = new int[UiIO.UiTag.values().length];

		try {
			tagOrdinals[UiIO.UiTag.constraint.ordinal()] = 13;
		} catch (NoSuchFieldError e) {
		}
		try {
			tagOrdinals[UiIO.UiTag.field.ordinal()] = 11;
		} catch (NoSuchFieldError e) {
		}
		try {
			tagOrdinals[UiIO.UiTag.font.ordinal()] = 8;
		} catch (NoSuchFieldError e) {
		}
		try {
			tagOrdinals[UiIO.UiTag.layout.ordinal()] = 7;
		} catch (NoSuchFieldError e) {
		}
		try {
			tagOrdinals[UiIO.UiTag.menupopup.ordinal()] = 5;
		} catch (NoSuchFieldError e) {
		}
		try {
			tagOrdinals[UiIO.UiTag.method.ordinal()] = 12;
		} catch (NoSuchFieldError e) {
		}
		try {
			tagOrdinals[UiIO.UiTag.popup.ordinal()] = 4;
		} catch (NoSuchFieldError e) {
		}
		try {
			tagOrdinals[UiIO.UiTag.sprite.ordinal()] = 9;
		} catch (NoSuchFieldError e) {
		}
		try {
			tagOrdinals[UiIO.UiTag.style.ordinal()] = 10;
		} catch (NoSuchFieldError e) {
		}
		try {
			tagOrdinals[UiIO.UiTag.theme.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			tagOrdinals[UiIO.UiTag.tooltip.ordinal()] = 6;
		} catch (NoSuchFieldError e) {
		}
		try {
			tagOrdinals[UiIO.UiTag.ui_xml.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			tagOrdinals[UiIO.UiTag.widget.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
		// The fully built table is stored, so later calls return it at once.
		return WidgetTagParser.tagOrdinals = tagOrdinals;
	}

	private static final boolean isSizeAttribute (String attribName) {
		// Attribute names whose Size or Insets values are scaled by UI.scale in parseValue.
		return "size".equals(attribName) || "minSize".equals(attribName) || "maxSize".equals(attribName)
				|| "insets".equals(attribName);
	}

	private static int[] colorOrdinals;

	/**
	 * Same scheme for UiValue, used only for Color4 parsing; colours take case numbers 4 to 12.
	 */
	private static int[] getColorOrdinals () {
		if (colorOrdinals != null) return colorOrdinals;

		int[] colorOrdinal = new int[UiIO.UiValue.values().length];

		try {
			colorOrdinal[UiIO.UiValue.None.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			colorOrdinal[UiIO.UiValue.black.ordinal()] = 11;
		} catch (NoSuchFieldError e) {
		}
		try {
			colorOrdinal[UiIO.UiValue.blue.ordinal()] = 7;
		} catch (NoSuchFieldError e) {
		}
		try {
			colorOrdinal[UiIO.UiValue.cyan.ordinal()] = 9;
		} catch (NoSuchFieldError e) {
		}
		try {
			colorOrdinal[UiIO.UiValue.green.ordinal()] = 5;
		} catch (NoSuchFieldError e) {
		}
		try {
			colorOrdinal[UiIO.UiValue.horizontal.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
		try {
			colorOrdinal[UiIO.UiValue.magenta.ordinal()] = 8;
		} catch (NoSuchFieldError e) {
		}
		try {
			colorOrdinal[UiIO.UiValue.red.ordinal()] = 6;
		} catch (NoSuchFieldError e) {
		}
		try {
			colorOrdinal[UiIO.UiValue.transparent.ordinal()] = 4;
		} catch (NoSuchFieldError e) {
		}
		try {
			colorOrdinal[UiIO.UiValue.vertical.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			colorOrdinal[UiIO.UiValue.white.ordinal()] = 12;
		} catch (NoSuchFieldError e) {
		}
		try {
			colorOrdinal[UiIO.UiValue.yellow.ordinal()] = 10;
		} catch (NoSuchFieldError e) {
		}
		return WidgetTagParser.colorOrdinals = colorOrdinal;
	}
}
