// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.ConfigurationSection;

/** Root section that can be turned into text and back. */
public abstract class FileConfiguration extends ConfigurationSection {

    public abstract String saveToString();

    /** Writes UTF-8 text, creating parent folders. */
    public void save(File file) throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) Files.createDirectories(dir.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
