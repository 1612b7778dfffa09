/*
 * Splits a text stream into tokens separated by spaces and tabs, reading one line at a time. line,
 * lineLength and position form a cursor shared by every read. hasMoreTokens pulls lines until a
 * non-blank character is found, and each typed next call goes through nextString, which calls
 * hasMoreTokens first.
 */
package com.ixledex.model.reader;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileTokenizer implements Closeable {
	private final Stream source;

	private BufferedReader reader;

	private String line;
	private int lineLength;
	private int position;

	public FileTokenizer (Stream stream) {
		source = stream;
		setReader(stream.getStream());

		line = null;
		lineLength = 0;
		position = 0;
	}

	private void skipWhitespace () {
		while (hasLineRemaining() && (line.charAt(position) == ' ' || line.charAt(position) == '\t'))
			++position;
	}

	private final void setReader (InputStream stream) {
		// A null stream leaves reader null, and open uses that to decide whether to reopen the
		// source.
		reader = stream == null ? null
			: new BufferedReader(new InputStreamReader(stream));
	}

	private final boolean hasLineRemaining () {
		return line != null && position < lineLength;
	}

	@Override
	public final void close () {
		source.close();
		setReader(null);
	}

	public final boolean hasMoreTokens () throws IOException {
		skipWhitespace();

		// Blank and whitespace-only lines are skipped here; at end of stream line keeps its
		// exhausted value, so the result is false.
		for (; !hasLineRemaining();) {
			String newLine = reader.readLine();

			if (newLine == null)
				break;

			line = newLine;
			lineLength = line.length();
			position = 0;

			skipWhitespace();
		}

		return hasLineRemaining();
	}

	public final void ignoreLine () {
		// Dropping the line makes the next hasMoreTokens read a fresh one, discarding the rest of
		// this line.
		line = null;
	}

	public final void ignoreToken () throws IOException {
		nextString();
	}

	public final boolean isOpened () {
		return source.getStream() != null;
	}

	public final float nextFloat () throws IOException {
		return ParserUtils.parseFloat(nextString());
	}

	public final int nextInt () throws IOException {
		return ParserUtils.parseInt(nextString());
	}

	public String nextString () throws IOException {
		if (!hasMoreTokens())
			throw new IllegalStateException();

		final int start = position;
		int end = start;

		// end tracks the last character consumed, so for "ab c" at position 0 the token is "ab"
		// and position stops on the space.
		while (hasLineRemaining() && line.charAt(position) != ' ' && line.charAt(position) != '\t') {
			end = position;
			++position;
		}

		return line.substring(start, end + 1);
	}

	/**
	 * A token starting with a quote grows one raw character at a time, spaces included, until it
	 * also ends with a quote; the quotes are then stripped. The length check keeps a lone quote
	 * from counting as both ends. A token that does not start with a quote is returned unchanged.
	 */
	public final String nextStringWithSpace (String s) throws IOException {
		if (s == null)
			s = nextString();

		// append raw characters of the current line until the closing quote is reached
		for (;;) {
			final boolean startWith = s.startsWith("\"");
			final boolean endWith = s.length() > 1 && s.endsWith("\"");

			if (!startWith)
				return s;

			if (startWith && endWith)
				return s.substring(1, s.length() - 1);

			s += line.charAt(position++);
		}
	}

	public final void open () {
		// A stream handed in already open (an asset's input) is read as it is; closing it first
		// would leave only its path to reopen.
		if (reader == null)
			setReader(source.open());
	}
}
