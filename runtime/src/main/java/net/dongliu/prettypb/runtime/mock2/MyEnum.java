/*
 * Maps the MyEnum proto enum to Java constants, each keeping its wire number.
 */
package net.dongliu.prettypb.runtime.mock2;

import net.dongliu.prettypb.runtime.include.ProtoEnum;

@ProtoEnum(name = "MyEnum", protoPackage = "prettypb.mock2")
public enum MyEnum {

    good(0),

    bad(1),;

    private int value;

    private MyEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Converts a wire number to its constant: 0 is good, 1 is bad, and anything else throws
     * IllegalArgumentException.
     */
    public static MyEnum valueOf(int value) {
        switch (value) {
            case 0:
                return good;
            case 1:
                return bad;
            default:
                throw new IllegalArgumentException();
        }
    }


}
