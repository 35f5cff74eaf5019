// Stand-in for Forge 1.20.1 (net.minecraftforge.common.ForgeConfigSpec): a declared set of config values with
// defaults, comments, ranges and validators, backed by a night-config CommentedConfig (the TOML file once loaded).
// Loading fills in missing values and comments, clamps out-of-range numbers, resets wrong types to defaults,
// drops invalid list elements, removes unknown entries, and saves the file when anything changed.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.FileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Corrects a config in place against the declared values. It removes unknown keys, clamps numbers,
 * resets wrong types to defaults and drops invalid list elements, then saves a file-backed config
 * if anything changed. Values read their result lazily from whichever config was set last.
 */
public class ForgeConfigSpec {
    private static final Logger LOG = LogManager.getLogger("ForgeConfigSpec");

    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private final Set<List<String>> valuePaths = new HashSet<>();
    private final Set<List<String>> sectionPaths = new HashSet<>();
    private volatile CommentedConfig config;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = List.copyOf(values);
        this.sectionComments = sectionComments;
        for (ConfigValue<?> value : this.values) {
            value.spec = this;
            valuePaths.add(value.path);
            for (int i = 1; i < value.path.size(); i++) sectionPaths.add(value.path.subList(0, i));
        }
        // Forge leaves a spec without any config until setConfig is called; here the defaults are
        // written at once to an in-memory TOML config, so get and set work before any file is
        // loaded.
        CommentedConfig memory = CommentedConfig.of(LinkedHashMap::new, TomlFormat.instance());
        correct(memory);
        this.config = memory;
    }

    /**
     * Takes a loaded config (normally the mod's TOML file), corrects it against the spec and saves it if it
     * changed; values are then read from it.
     */
    public synchronized void setConfig(CommentedConfig config) {
        int changes = correct(config);
        this.config = config;
        values.forEach(ConfigValue::clearCache);
        if (changes > 0 && config instanceof FileConfig file) file.save();
    }

    public boolean isLoaded() {
        // True only for a file-backed config, so this stub's in-memory config and any other
        // non-file config count as not loaded; Forge answers true once any config has been set.
        return config instanceof FileConfig;
    }

    /** Writes the current values (including ones changed by set) to the file. */
    public synchronized void save() {
        if (config instanceof FileConfig file) file.save();
    }

    private int correct(CommentedConfig target) {
        int changes = removeUnknown(target, List.of());
        for (ConfigValue<?> value : values) {
            Object raw = target.get(value.path);
            Object corrected = value.correct(raw);
            if (corrected != raw) {
                if (raw != null) {
                    LOG.warn("Incorrect config value {} = {}, corrected to {}", String.join(".", value.path), raw, corrected);
                }
                target.set(value.path, corrected);
                changes++;
            }
            String comment = value.fullComment();
            if (comment != null && !comment.equals(target.getComment(value.path))) {
                target.setComment(value.path, comment);
                changes++;
            }
        }
        for (Map.Entry<List<String>, String> section : sectionComments.entrySet()) {
            if (target.get(section.getKey()) instanceof Config
                    && !Objects.equals(section.getValue(), target.getComment(section.getKey()))) {
                target.setComment(section.getKey(), section.getValue());
                changes++;
            }
        }
        return changes;
    }

    private int removeUnknown(Config target, List<String> prefix) {
        int removed = 0;
        for (String key : new ArrayList<>(target.valueMap().keySet())) {
            List<String> path = new ArrayList<>(prefix);
            path.add(key);
            Object value = target.valueMap().get(key);
            if (sectionPaths.contains(path) && value instanceof Config section) {
                removed += removeUnknown(section, path);
            } else if (!valuePaths.contains(path)) {
                LOG.warn("Removing unknown config entry {}", String.join(".", path));
                target.remove(List.of(key));
                removed++;
            }
        }
        return removed;
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder push(String name) {
            currentPath.add(name);
            String sectionComment = takeComment();
            if (sectionComment != null) sectionComments.put(List.copyOf(currentPath), sectionComment);
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) throw new IllegalArgumentException("Attempted to pop more than pushed");
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(List.of(name)), defaultValue, takeComment()));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(List.of(name)), defaultValue, takeComment(), min, max));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(path(List.of(name)), defaultValue, takeComment(), min, max));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(List<String> path,
                List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return add(new ListValue<>(path(path), defaultValue, takeComment(), elementValidator));
        }

        public ForgeConfigSpec build() {
            if (!currentPath.isEmpty()) throw new IllegalStateException("Unclosed section " + currentPath);
            return new ForgeConfigSpec(values, Map.copyOf(sectionComments));
        }

        private <V extends ConfigValue<?>> V add(V value) {
            for (ConfigValue<?> existing : values) {
                if (existing.path.equals(value.path)) throw new IllegalArgumentException("Duplicate config key " + value.path);
            }
            values.add(value);
            return value;
        }

        private List<String> path(List<String> relative) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(relative);
            return List.copyOf(full);
        }

        private String takeComment() {
            String taken = comment;
            comment = null;
            return taken;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        private final T defaultValue;
        private final String comment;
        private ForgeConfigSpec spec;
        private volatile T cached;

        ConfigValue(List<String> path, T defaultValue, String comment) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
        }

        public List<String> getPath() {
            return path;
        }

        /** The current value (the default until the spec is built). */
        @Override
        public T get() {
            T value = cached;
            if (value != null) return value;
            // Before build this answers the default, whereas Forge's get rejects a value whose
            // spec has not been built.
            if (spec == null) return defaultValue;
            Object raw = spec.config.get(path);
            value = raw == null ? defaultValue : convert(raw);
            cached = value;
            return value;
        }

        public T getDefault() {
            return defaultValue;
        }

        /** Changes the value in memory; save() writes it to the file. */
        public void set(T value) {
            Objects.requireNonNull(value, "value");
            spec.config.set(path, toRaw(value));
            cached = null;
        }

        public void save() {
            spec.save();
        }

        void clearCache() {
            cached = null;
        }

        /** Answers raw itself when it is valid, otherwise the corrected value to store. */
        Object correct(Object raw) {
            return raw != null && defaultValue.getClass().isInstance(raw) ? raw : toRaw(defaultValue);
        }

        Object toRaw(T value) {
            return value;
        }

        @SuppressWarnings("unchecked")
        T convert(Object raw) {
            return (T) raw;
        }

        String fullComment() {
            return comment;
        }

        String withRange(Object min, Object max) {
            String range = "Range: " + min + " ~ " + max;
            return comment == null ? range : comment + "\n" + range;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(List<String> path, double defaultValue, String comment, double min, double max) {
            super(path, defaultValue, comment);
            this.min = min;
            this.max = max;
        }

        @Override
        Object correct(Object raw) {
            if (!(raw instanceof Number number) || Double.isNaN(number.doubleValue())) return getDefault();
            double value = number.doubleValue();
            double clamped = Math.max(min, Math.min(max, value));
            return raw instanceof Double && clamped == value ? raw : (Object) clamped;
        }

        @Override
        Double convert(Object raw) {
            return ((Number) raw).doubleValue();
        }

        @Override
        String fullComment() {
            return withRange(min, max);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(List<String> path, int defaultValue, String comment, int min, int max) {
            super(path, defaultValue, comment);
            this.min = min;
            this.max = max;
        }

        @Override
        Object correct(Object raw) {
            if (!(raw instanceof Integer || raw instanceof Long)) return getDefault();
            long value = ((Number) raw).longValue();
            long clamped = Math.max(min, Math.min(max, value));
            return raw instanceof Integer && clamped == value ? raw : (Object) (int) clamped;
        }

        @Override
        Integer convert(Object raw) {
            return ((Number) raw).intValue();
        }

        @Override
        String fullComment() {
            return withRange(min, max);
        }
    }

    private static final class ListValue<T> extends ConfigValue<List<? extends T>> {
        private final Predicate<Object> elementValidator;

        ListValue(List<String> path, List<? extends T> defaultValue, String comment, Predicate<Object> elementValidator) {
            super(path, defaultValue, comment);
            this.elementValidator = elementValidator;
        }

        /** Invalid elements are dropped; a non-list, or a list with no valid element left, becomes the default. */
        @Override
        Object correct(Object raw) {
            if (!(raw instanceof List<?> list)) return toRaw(getDefault());
            List<Object> kept = new ArrayList<>();
            for (Object element : list) {
                if (elementValidator.test(element)) kept.add(element);
            }
            if (kept.size() == list.size()) return raw;
            return kept.isEmpty() ? toRaw(getDefault()) : kept;
        }

        @Override
        Object toRaw(List<? extends T> value) {
            return new ArrayList<>(value);
        }
    }
}
