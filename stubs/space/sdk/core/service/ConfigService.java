// Stand-in for the host SDK's settings: only the members the plug-in calls, kept in config.properties.
package space.sdk.core.service;

import com.google.inject.Singleton;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Properties;

@Singleton
public class ConfigService {

    private final Path file = Path.of("config.properties");
    private final Properties values = new Properties();

    public ConfigService() throws IOException {
        try (Reader reader = Files.newBufferedReader(file)) {
            values.load(reader);
        } catch (NoSuchFileException ignored) {
            // No settings saved yet.
        }
    }

    public ConfigService setup(String key, String value) {
        values.putIfAbsent(key, value);
        return this;
    }

    public void save() {
        try (Writer writer = Files.newBufferedWriter(file)) {
            values.store(writer, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getValue(String key) {
        return values.getProperty(key);
    }

    public String getValue(String key, String defaultValue) {
        return values.getProperty(key, defaultValue);
    }
}
