package net.dongliu.prettypb.runtime.include;

/**
 * Field numbers from start to end, end exclusive: (100, 1001) is "extensions 100 to 1000".
 */
public class ExtensionRange {
    private final int start;
    private final int end;

    public ExtensionRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public boolean contains(int tag) {
        return tag >= start && tag < end;
    }
}
