/*
 * Turns an annotated bean into protobuf wire bytes by reflection. toBytes sets up a
 * CodedOutputStream over a byte buffer and passes it to write. write walks the bean's @ProtoField
 * fields in ascending idx order, then its extensions sorted by idx, and sends each value to
 * writeValue. A Message value recurses through toBytes and is written as a length-delimited byte
 * array. protoFields and flag supply the fields and their presence flags.
 */
package net.dongliu.prettypb.runtime;

import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.dongliu.prettypb.runtime.include.Extendable;
import net.dongliu.prettypb.runtime.include.ExtensionField;
import net.dongliu.prettypb.runtime.include.ProtoField;
import net.dongliu.prettypb.runtime.include.ProtoType;

/**
 * Writes a bean as protobuf bytes, driven by its @ProtoField annotations. A singular field is
 * written when its "_" flag is set and its value is non-null, a repeated one when its list is
 * non-empty; an Extendable bean's extensions follow its fields.
 */
public class ProtoBufEncoder {

    /**
     * @throws RuntimeException when a required field without default is not set
     */
    public static byte[] toBytes(Object bean) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            CodedOutputStream out = CodedOutputStream.newInstance(bos);
            write(bean, out);
            // flush moves the stream's buffered bytes into bos; without it toByteArray could
            // return a partial result.
            out.flush();
            return bos.toByteArray();
        } catch (IOException | ReflectiveOperationException e) {
            // Only checked I/O and reflection errors are wrapped here. The RuntimeException for a
            // missing required field passes through unchanged, even when it is thrown inside a
            // nested message.
            throw new RuntimeException(e);
        }
    }

    private static void write(Object bean, CodedOutputStream out)
            throws IOException, ReflectiveOperationException {
        // Only fields declared on the bean's own class are seen, because protoFields uses
        // getDeclaredFields.
        for (Field field : protoFields(bean.getClass())) {
            ProtoField protoField = field.getAnnotation(ProtoField.class);
            Object value = field.get(bean);
            // Repeated fields are checked first, so flag is never looked up for them. A null or
            // empty list writes nothing and is never treated as a missing required field.
            if (protoField.repeated()) {
                if (value != null) {
                    for (Object element : (List<?>) value) {
                        writeValue(out, protoField.idx(), protoField.type(), element);
                    }
                }
            } else if (flag(field).getBoolean(bean) && value != null) {
                writeValue(out, protoField.idx(), protoField.type(), value);
            } else if (protoField.required() && !protoField.hasDefault()) {
                throw new RuntimeException("Required field not set: " + protoField.name());
            }
        }
        if (bean instanceof Extendable) {
            Map<ExtensionField, Object> extensions = ((Extendable) bean).getAllExtensions();
            List<ExtensionField> extensionFields = new ArrayList<>(extensions.keySet());
            // Extensions go out after all fields, in ascending idx whatever order they were set
            // in; their ranges are not checked here.
            extensionFields.sort(Comparator.comparingInt(ExtensionField::getIdx));
            for (ExtensionField extensionField : extensionFields) {
                writeValue(out, extensionField.getIdx(), extensionField.getType(),
                        extensions.get(extensionField));
            }
        }
    }

    private static void writeValue(CodedOutputStream out, int idx, ProtoType type, Object value)
            throws IOException, ReflectiveOperationException {
        switch (type) {
            case Int32 -> out.writeInt32(idx, (Integer) value);
            case UInt32 -> out.writeUInt32(idx, (Integer) value);
            case UInt64 -> out.writeUInt64(idx, (Long) value);
            case Fixed32 -> out.writeFixed32(idx, (Integer) value);
            case Bool -> out.writeBool(idx, (Boolean) value);
            case String -> out.writeString(idx, (String) value);
            case Bytes -> out.writeByteArray(idx, (byte[]) value);
            // The enum's number comes from its getValue method, looked up reflectively on the
            // value's runtime class.
            case Enum -> out.writeEnum(idx, (Integer) value.getClass().getMethod("getValue").invoke(value));
            // The nested bean is encoded on its own, then written as one length-delimited field
            // under idx.
            case Message -> out.writeByteArray(idx, toBytes(value));
        }
    }

    /**
     * The class's @ProtoField fields in idx order, made accessible.
     */
    static List<Field> protoFields(Class<?> cls) {
        List<Field> fields = new ArrayList<>();
        for (Field field : cls.getDeclaredFields()) {
            if (field.isAnnotationPresent(ProtoField.class)) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        // Sorting by idx makes the write order follow field numbers rather than declaration order.
        fields.sort(Comparator.comparingInt(f -> f.getAnnotation(ProtoField.class).idx()));
        return fields;
    }

    /**
     * The presence flag of a singular field: field "name" has flag "_name".
     */
    static Field flag(Field field) throws NoSuchFieldException {
        // A singular field with no matching flag field raises NoSuchFieldException, which toBytes
        // wraps in a RuntimeException.
        Field flag = field.getDeclaringClass().getDeclaredField("_" + field.getName());
        flag.setAccessible(true);
        return flag;
    }
}
