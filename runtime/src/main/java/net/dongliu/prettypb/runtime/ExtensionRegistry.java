package net.dongliu.prettypb.runtime;

import java.util.HashMap;
import java.util.Map;

import net.dongliu.prettypb.runtime.include.ExtensionField;

/**
 * The extensions a decoder knows, by the class they extend and their field number. Filled before
 * decoding starts.
 */
public class ExtensionRegistry {
    private final Map<Class<?>, Map<Integer, ExtensionField<?>>> extensions = new HashMap<>();

    public void add(ExtensionField<?> extensionField) {
        extensions.computeIfAbsent(extensionField.getExtendedClass(), c -> new HashMap<>())
                .put(extensionField.getIdx(), extensionField);
    }

    /**
     * @return the extension, or null when none is known
     */
    public ExtensionField<?> find(Class<?> extendedClass, int idx) {
        return extensions.getOrDefault(extendedClass, Map.of()).get(idx);
    }
}
