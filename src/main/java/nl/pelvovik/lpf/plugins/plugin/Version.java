package nl.pelvovik.lpf.plugins.plugin;

import java.util.regex.Pattern;

import nl.pelvovik.lpf.exceptions.InvalidPluginException;

/**
 * A plugin's version, dotted numbers such as 1.0.2.
 */
public final class Version {

    private static final Pattern DOTTED_NUMBERS = Pattern.compile("\\d+(\\.\\d+)*");

    private final String version;

    private Version(String version) {
        this.version = version;
    }

    /**
     * @param version text such as 1.0.2
     * @return the version
     * @throws InvalidPluginException if the text is not dotted numbers
     */
    public static Version getVersion(String version) throws InvalidPluginException {
        if (!DOTTED_NUMBERS.matcher(version).matches())
            throw new InvalidPluginException("\"" + version + "\" is not a version of dotted numbers.");
        return new Version(version);
    }

    @Override
    public String toString() {
        return version;
    }
}
