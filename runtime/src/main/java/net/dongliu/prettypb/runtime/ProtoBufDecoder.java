/*
 * Turns protobuf bytes into an annotated bean by reflection. fromBytes wraps checked failures as
 * RuntimeException. read creates the bean with its no-argument constructor and maps field numbers
 * to fields. It then reads tags until the input ends and checks required fields last. readValue
 * checks the wire type for each value and reads it. For a nested message it recurses over that
 * message's own bytes with the same registry.
 */
package net.dongliu.prettypb.runtime;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dongliu.prettypb.runtime.include.Extendable;
import net.dongliu.prettypb.runtime.include.ExtensionField;
import net.dongliu.prettypb.runtime.include.ProtoField;
import net.dongliu.prettypb.runtime.include.ProtoType;

/**
 * Reads protobuf bytes into a bean, driven by its @ProtoField annotations. Fields not on the wire
 * keep their initial values; unknown field numbers are skipped unless they are extensions of an
 * Extendable bean that the ExtensionRegistry knows.
 */
public class ProtoBufDecoder {

    /**
     * @throws RuntimeException on malformed bytes or when a required field without default is absent
     */
    public static <T> T fromBytes(Class<T> cls, byte[] data, ExtensionRegistry extensionRegistry) {
        try {
            // The stream covers the whole array, so decoding stops only at its end.
            return read(cls, CodedInputStream.newInstance(data), extensionRegistry);
        } catch (IOException | ReflectiveOperationException e) {
            // IOException from malformed or truncated input and reflection failures are both
            // rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T read(Class<T> cls, CodedInputStream in, ExtensionRegistry extensionRegistry)
            throws IOException, ReflectiveOperationException {
        Constructor<T> constructor = cls.getDeclaredConstructor();
        // setAccessible allows private no-argument constructors. A class without one fails with
        // NoSuchMethodException, which fromBytes wraps.
        constructor.setAccessible(true);
        T bean = constructor.newInstance();
        // Field number to field; if two fields declared the same idx, the later one in the list
        // would win.
        Map<Integer, Field> fields = new HashMap<>();
        for (Field field : ProtoBufEncoder.protoFields(cls)) {
            fields.put(field.getAnnotation(ProtoField.class).idx(), field);
        }
        int tag;
        // readTag returns 0 at the end of the input, which ends the loop.
        while ((tag = in.readTag()) != 0) {
            // A tag is the field number shifted left 3 bits, or'ed with the wire type. For
            // example, field 2 length-delimited is 2 << 3 | 2 = 18, and this yields 2.
            int idx = WireFormat.getTagFieldNumber(tag);
            Field field = fields.get(idx);
            if (field != null) {
                ProtoField protoField = field.getAnnotation(ProtoField.class);
                if (protoField.repeated()) {
                    // The element class comes from the declared List<X>, so repeated fields must
                    // be declared with a parameterized List.
                    Class<?> elementType = (Class<?>) ((ParameterizedType) field.getGenericType())
                            .getActualTypeArguments()[0];
                    // An existing list is reused, so each occurrence of the field on the wire
                    // appends one element.
                    List<Object> list = (List<Object>) field.get(bean);
                    if (list == null) {
                        list = new ArrayList<>();
                        field.set(bean, list);
                    }
                    list.add(readValue(in, tag, protoField.type(), elementType, extensionRegistry));
                } else {
                    // A later occurrence of a single field replaces the earlier value. Only this
                    // branch sets the presence flag that the required check reads.
                    field.set(bean, readValue(in, tag, protoField.type(), field.getType(), extensionRegistry));
                    ProtoBufEncoder.flag(field).setBoolean(bean, true);
                }
                // Known fields never reach the extension lookup below.
                continue;
            }
            ExtensionField<Object> extensionField = null;
            // An unknown number is read as an extension only if the bean is Extendable, its range
            // covers the number, and the registry knows an extension for this class and number.
            if (bean instanceof Extendable && ((Extendable) bean).tagInExtensions(idx)) {
                extensionField = (ExtensionField<Object>) extensionRegistry.find(cls, idx);
            }
            if (extensionField != null) {
                ((Extendable) bean).setExtension(extensionField, readValue(in, tag,
                        extensionField.getType(), extensionField.getValueClass(), extensionRegistry));
            } else {
                // skipField consumes the value by its wire type, so the next readTag starts at the
                // next field.
                in.skipField(tag);
            }
        }
        // Required fields are checked only after the whole input is read, because fields may
        // arrive in any order. A required field with a default is exempt.
        for (Field field : fields.values()) {
            ProtoField protoField = field.getAnnotation(ProtoField.class);
            if (protoField.required() && !protoField.hasDefault() && !ProtoBufEncoder.flag(field).getBoolean(bean)) {
                throw new RuntimeException("Required field absent: " + protoField.name());
            }
        }
        return bean;
    }

    private static Object readValue(CodedInputStream in, int tag, ProtoType type, Class<?> cls,
                                    ExtensionRegistry extensionRegistry)
            throws IOException, ReflectiveOperationException {
        // Fixed32 uses the 4-byte wire type, String, Bytes and Message are length-delimited, and
        // every other type is read as a varint.
        int wireType = switch (type) {
            case Fixed32 -> WireFormat.WIRETYPE_FIXED32;
            case String, Bytes, Message -> WireFormat.WIRETYPE_LENGTH_DELIMITED;
            default -> WireFormat.WIRETYPE_VARINT;
        };
        // A mismatched wire type throws, naming the field number, rather than reading the bytes
        // the wrong way.
        if (WireFormat.getTagWireType(tag) != wireType) {
            throw new RuntimeException("Wrong wire type for field " + WireFormat.getTagFieldNumber(tag));
        }
        return switch (type) {
            case Int32 -> in.readInt32();
            case UInt32 -> in.readUInt32();
            case UInt64 -> in.readUInt64();
            case Fixed32 -> in.readFixed32();
            case Bool -> in.readBool();
            case String -> in.readString();
            case Bytes -> in.readByteArray();
            // The enum constant comes from a static valueOf(int) on the target class, invoked
            // without an instance. A class without that method fails with NoSuchMethodException.
            case Enum -> cls.getMethod("valueOf", int.class).invoke(null, in.readEnum());
            // The nested bytes get their own stream, so the nested read loop ends at the end of
            // those bytes and not at the end of the outer input.
            case Message -> read(cls, CodedInputStream.newInstance(in.readByteArray()), extensionRegistry);
        };
    }
}
