/*
 * Shared precompiled regex patterns; the private constructor throws, so no instance can exist.
 */
package nl.pelvovik.lpf.tools;

import java.util.regex.Pattern;

public final class Matching
{
	public final static Pattern MATCH_NEWLINE = Pattern.compile("([\r\n])+");
	/**
	 * Accepts 3 to 64 letters, digits, underscores or whitespace characters.
	 */
	public final static Pattern MATCH_64 = Pattern
			.compile("[a-zA-Z0-9_\\s]{3,64}");
	public final static Pattern MATCH_NON = Pattern.compile("\\W");
	public final static Pattern COLOR = Pattern.compile("\\d+,\\d+,\\d+");
	public final static Pattern MATCH_FLAG = Pattern
			.compile("[^a-zA-Z0-9_]");

	private Matching() throws IllegalAccessException
	{
		throw new IllegalAccessException("No");
	}
}
