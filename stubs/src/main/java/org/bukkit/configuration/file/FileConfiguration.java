/*
 * Stand-in for the Bukkit configuration, not the real API: the top-level values of one YAML file,
 * read by key.
 */
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class FileConfiguration {
    private final Map<?, ?> values;

    public FileConfiguration(Map<?, ?> values) {
        this.values = values == null ? Collections.emptyMap() : values;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<String>();
        Object value = values.get(path);
        if (value instanceof List) {
            for (Object item : (List<?>) value) if (item != null) list.add(item.toString());
        }
        return list;
    }

    public String getString(String path, String def) {
        Object value = values.get(path);
        return value == null ? def : value.toString();
    }
}
