package com.ixledex.serialize;

import com.ixledex.io.JsonTagParser;
import com.ixledex.io.Stream;
import com.ixledex.io.XmlTagParser;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.ui.Theme;

import app.render.ThemeParser;

import java.io.IOException;

/** Theme parsing utility class
 */
public final class ThemeIO {

    public static final String XML_EXT = "theme.xml", JSON_EXT = "theme.json";

    private ThemeIO() {}

    /** Reads theme from given Stream into given Theme
     * @param input Stream
     * @param assets AssetManager
     * @param theme The theme instance to read into
     * @throws IOException
     */
    public static void read(Stream input, AssetManager assets, Theme theme) throws IOException {
        final ThemeParser parser = new ThemeParser(assets, theme);
        boolean isJson = false;
        try {
            // Case-insensitive suffix test, e.g. "Dark.THEME.JSON" is parsed as JSON. Any path not
            // ending in "theme.json" is parsed as XML.
            if( input.getPath().toLowerCase().endsWith(JSON_EXT) ) {
                isJson = true;
            }
            if( isJson ) {
                JsonTagParser.parse(parser, input.open());
            } else {
                XmlTagParser.parse(parser, input.open());
            }
        } finally {
            // The stream is closed even when parsing throws.
            input.close();
        }
    }
}
