/*
 * Holds a bean's extension values in a map keyed by ExtensionField, together with the fixed ranges
 * its extension numbers may take.
 */
package net.dongliu.prettypb.runtime.include;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The extension values of one bean, and the ranges its extensions may take.
 */
public class ExtendableImpl implements Extendable {

    private final List<ExtensionRange> extensionRangeList;

    /**
     * Keys are matched by identity, since ExtensionField does not override equals, so lookups need
     * the same instance that was used to set the value.
     */
    private final Map<ExtensionField, Object> extensions = new LinkedHashMap<>();

    public ExtendableImpl(ExtensionRange... extensionRanges) {
        // Arrays.asList gives a fixed-size list backed by the varargs array.
        this.extensionRangeList = Arrays.asList(extensionRanges);
    }

    @Override
    public List<ExtensionRange> getExtensionRangeList() {
        return extensionRangeList;
    }

    @Override
    public boolean tagInExtensions(int tag) {
        // Linear scan; with no ranges every tag is rejected.
        for (ExtensionRange range : extensionRangeList) {
            if (range.contains(tag)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public <T> boolean hasExtension(ExtensionField<T> tag) {
        return extensions.containsKey(tag);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getExtension(ExtensionField<T> tag) {
        return (T) extensions.get(tag);
    }

    @Override
    public Map<ExtensionField, Object> getAllExtensions() {
        // Returns the live map, so changes through it alter this bean's extensions.
        return extensions;
    }

    @Override
    public <T> void setExtension(ExtensionField<T> tag, T value) {
        extensions.put(tag, value);
    }
}
