/*
 * Maps the Hair proto enum of package prettypb.mock2 to Java constants, each carrying its wire
 * number.
 */
package net.dongliu.prettypb.runtime.mock2;

import net.dongliu.prettypb.runtime.include.ProtoEnum;

@ProtoEnum(name = "Hair", protoPackage = "prettypb.mock2")
public enum Hair {

    black(0),

    golden(1),

    ;

    private int value;

    private Hair(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Turns a wire number back into a constant: 0 gives black, 1 gives golden, and any other
     * number throws IllegalArgumentException.
     */
    public static Hair valueOf(int value) {
        switch (value) {
            case 0:
                return black;
            case 1:
                return golden;
            default:
                throw new IllegalArgumentException();
        }
    }
}
