/*
 * Defines the extendable Salary message of proto package include: two optional unsigned 32-bit
 * fields, count and level, with presence flags, plus extension support. Every Extendable method
 * forwards to one ExtendableImpl that each instance builds from two static ranges. Extension
 * values therefore live in that per-instance delegate, while the range objects are shared by all
 * instances. toString prints only the flagged regular fields and leaves extensions out.
 */
package net.dongliu.prettypb.runtime.mock.include;

import java.util.List;
import java.util.Map;

import net.dongliu.prettypb.runtime.include.Extendable;
import net.dongliu.prettypb.runtime.include.ExtendableImpl;
import net.dongliu.prettypb.runtime.include.ExtensionField;
import net.dongliu.prettypb.runtime.include.ExtensionRange;
import net.dongliu.prettypb.runtime.include.ProtoBean;
import net.dongliu.prettypb.runtime.include.ProtoField;
import net.dongliu.prettypb.runtime.include.ProtoType;

@ProtoBean(name = "Salary", protoPackage = "include")
public class Salary implements Extendable {

    @ProtoField(idx = 1, type = ProtoType.UInt32, name = "count")
    private int count;

    @ProtoField(idx = 2, type = ProtoType.UInt32, name = "level")
    private int level;

    private boolean _count;

    private boolean _level;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        if (!_count) _count = true;
        this.count = count;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        if (!_level) _level = true;
        this.level = level;
    }

    public boolean hasCount() {
        return _count;
    }

    public boolean hasLevel() {
        return _level;
    }

    /**
     * Shared by every Salary; whether the upper bounds (1001 and 3001) count as inside the range
     * is up to ExtensionRange.
     */
    private static ExtensionRange _ext0 = new ExtensionRange(100, 1001);

    private static ExtensionRange _ext1 = new ExtensionRange(2000, 3001);


    /**
     * Created per instance, so extensions set on one Salary are held apart from those of another;
     * both static ranges are handed to it at construction.
     */
    private Extendable _extendable = new ExtendableImpl(
            _ext0
            , _ext1
    );


    @Override
    public List<ExtensionRange> getExtensionRangeList() {
        return _extendable.getExtensionRangeList();
    }

    @Override
    public boolean tagInExtensions(int tag) {
        return _extendable.tagInExtensions(tag);
    }

    @Override
    public <T> boolean hasExtension(ExtensionField<T> tag) {
        return _extendable.hasExtension(tag);
    }

    @Override
    public <T> T getExtension(ExtensionField<T> tag) {
        return _extendable.getExtension(tag);
    }

    @Override
    public Map<ExtensionField, Object> getAllExtensions() {
        return _extendable.getAllExtensions();
    }

    /**
     * Stores the value only in the delegate; neither count nor level nor their flags change.
     */
    @Override
    public <T> void setExtension(ExtensionField<T> tag, T value) {
        _extendable.setExtension(tag, value);
    }

    /**
     * Leaves extension values out; with count set to 5 and level unset the output is
     * "Salary{\ncount: 5\n}".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Salary{\n");
        if (_count)
            sb.append("count: ").append(count).append("\n");
        if (_level)
            sb.append("level: ").append(level).append("\n");
        sb.append("}");
        return sb.toString();
    }

}
