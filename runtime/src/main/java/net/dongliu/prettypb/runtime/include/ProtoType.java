package net.dongliu.prettypb.runtime.include;

/**
 * Proto scalar and composite types, with the Java type each is kept in.
 */
public enum ProtoType {
    /** int */
    Int32,
    /** int */
    UInt32,
    /** long */
    UInt64,
    /** int */
    Fixed32,
    /** boolean */
    Bool,
    /** java.lang.String */
    String,
    /** byte[] */
    Bytes,
    /** an enum with getValue() and static valueOf(int) */
    Enum,
    /** a ProtoBean */
    Message,
}
