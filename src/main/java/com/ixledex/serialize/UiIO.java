/*
 * Loads a UI description from XML or JSON into a widget tree and defines the tag, attribute and
 * value names that description uses. read picks the JSON parser when the path ends with ui.json,
 * ignoring case, and XML otherwise, and closes the stream even if parsing fails. free clears
 * caches held by WidgetTagParser.
 */
package com.ixledex.serialize;

import com.ixledex.io.JsonTagParser;
import com.ixledex.io.Stream;
import com.ixledex.io.XmlTagParser;
import com.ixledex.io.log.Log;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.ui.widget.Widget;

import app.render.WidgetTagParser;

import java.io.IOException;

/** ui.xml and ui.json parsing utility class
 */
public final class UiIO {

    public static final String XML_EXT = "ui.xml", JSON_EXT = "ui.json";

    public enum UiAttribute {
        classId, xml, name, type, value, with, url, sprite, scale9, size, area, spritePath
    }
    public enum UiTag {
        ui_xml,
        theme,
        widget, popup, menupopup, tooltip, layout,
        font, sprite, style,
        field, method, constraint
        ;
        /**
         * Unknown or null names give null rather than an exception.
         */
        public static UiTag find(String name){
            UiTag rv = null;
            try {
                rv = UiTag.valueOf(name);
            } catch(Throwable t){}
            return rv;
        }
    }
    public enum UiValue { 
        None,
        vertical, horizontal, transparent, green, red, blue, magenta, cyan, yellow, black, white
        ;
        /**
         * Never returns null: unknown names map to None, with a logged stack trace unless the name
         * contains ';', e.g. "red" gives red, "a;b" gives None silently and "pink" gives None with
         * a log.
         */
        public static UiValue find(String name){
            UiValue rv;
            try {
                rv = UiValue.valueOf(name);
            } catch(Throwable t){
                if( null == name || !name.contains(";") ) {
                    Log.printStack(t);
                }
                rv = UiValue.None;
            }
            return rv;
        }
    }

    public static final void free() {
        WidgetTagParser.clearCaches();
    }

    /** Reads the UI .ui.xml or .ui.json file description */
    public static Widget read(Stream input, AssetManager assets) throws IOException {
        final WidgetTagParser parser = new WidgetTagParser(assets);

        boolean isJson = false;
        try {
            if( input.getPath().toLowerCase().endsWith(JSON_EXT) ) {
                isJson = true;
            }
            if( isJson ) {
                JsonTagParser.parse(parser, input.open());
            } else {
                XmlTagParser.parse(parser, input.open());
            }
        } finally {
            input.close();
        }
        // Returns the parser's root field as it stands after parsing.
        return parser.root;
    }
}
