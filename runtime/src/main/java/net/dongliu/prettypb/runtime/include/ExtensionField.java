package net.dongliu.prettypb.runtime.include;

/**
 * One extension: the bean class it extends, its field number, its proto type and the class of its
 * value (the enum or bean class for Enum and Message).
 */
public class ExtensionField<T> {
    private final Class<?> extendedClass;
    private final int idx;
    private final ProtoType type;
    private final Class<T> valueClass;

    public ExtensionField(Class<?> extendedClass, int idx, ProtoType type, Class<T> valueClass) {
        this.extendedClass = extendedClass;
        this.idx = idx;
        this.type = type;
        this.valueClass = valueClass;
    }

    public Class<?> getExtendedClass() {
        return extendedClass;
    }

    public int getIdx() {
        return idx;
    }

    public ProtoType getType() {
        return type;
    }

    public Class<T> getValueClass() {
        return valueClass;
    }
}
