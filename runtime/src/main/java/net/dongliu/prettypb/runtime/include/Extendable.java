package net.dongliu.prettypb.runtime.include;

import java.util.List;
import java.util.Map;

/**
 * A bean with extension ranges, whose extension values are kept beside its fields.
 */
public interface Extendable {

    List<ExtensionRange> getExtensionRangeList();

    boolean tagInExtensions(int tag);

    <T> boolean hasExtension(ExtensionField<T> tag);

    <T> T getExtension(ExtensionField<T> tag);

    Map<ExtensionField, Object> getAllExtensions();

    <T> void setExtension(ExtensionField<T> tag, T value);
}
