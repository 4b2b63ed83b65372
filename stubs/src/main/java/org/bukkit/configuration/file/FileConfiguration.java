// Stand-in for the Paper API: a configuration kept in a file, with optional defaults.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;

public abstract class FileConfiguration extends ConfigurationSection {

    private ConfigurationSection defaults;

    protected FileConfiguration() {
    }

    @Override
    public ConfigurationSection getDefaults() {
        return defaults;
    }

    /** Values read where this configuration has none at a path. */
    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }

    /** The configuration as text. */
    public abstract String saveToString();

    /** Replaces the contents with those read from the text. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            writer.write(saveToString());
        }
    }

    public void save(String file) throws IOException {
        save(new File(file));
    }

    /** Loads the file (UTF-8); a missing file throws FileNotFoundException. */
    public void load(File file) throws IOException, InvalidConfigurationException {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            load(reader);
        }
    }

    public void load(String file) throws IOException, InvalidConfigurationException {
        load(new File(file));
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder contents = new StringBuilder();
        char[] buffer = new char[8192];
        int read;
        while ((read = reader.read(buffer)) != -1) {
            contents.append(buffer, 0, read);
        }
        loadFromString(contents.toString());
    }
}
