package nl.pelvovik.lpf.plugins.plugin;

/**
 * A plugin's name, author and version, as its {@link nl.pelvovik.lpf.plugins.annotations.PluginInfo} gives them.
 */
public final class PluginConfig {

    private final String name;
    private final String author;
    private final Version version;

    private PluginConfig(String name, String author, Version version) {
        this.name = name;
        this.author = author;
        this.version = version;
    }

    public static PluginConfig createConfig(String name, String author, Version version) {
        return new PluginConfig(name, author, version);
    }

    public String getName() {
        return name;
    }

    public String getAuthor() {
        return author;
    }

    public Version getVersion() {
        return version;
    }

    /**
     * Nothing in @PluginInfo turns event registration off, so a plugin's @PluginEvent methods are
     * always registered when it loads.
     */
    public boolean shouldRegisterEvents() {
        return true;
    }
}
