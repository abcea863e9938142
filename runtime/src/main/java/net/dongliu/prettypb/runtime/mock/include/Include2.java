/*
 * Groups the Salary2 message of proto package include inside an outer class marked as its proto
 * holder. Salary2 has two optional unsigned 32-bit fields, count and level. Each setter raises a
 * private flag, and the has methods and toString read those flags rather than the values, so an
 * explicit zero still counts as set.
 */
package net.dongliu.prettypb.runtime.mock.include;

import net.dongliu.prettypb.runtime.include.ProtoBean;
import net.dongliu.prettypb.runtime.include.ProtoField;
import net.dongliu.prettypb.runtime.include.ProtoOutClass;
import net.dongliu.prettypb.runtime.include.ProtoType;

@ProtoOutClass(protoPackage = "include")
public class Include2 {

    @ProtoBean(name = "Salary2", protoPackage = "include")
    public static class Salary2 {

        @ProtoField(idx = 1, type = ProtoType.UInt32, name = "count")
        private int count;

        @ProtoField(idx = 2, type = ProtoType.UInt32, name = "level")
        private int level;

        /**
         * Presence flag for count; the int alone cannot tell an unset field from one set to 0.
         */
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
         * Prints only the flagged fields, one per line; with neither set the result is
         * "Salary2{\n}".
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("Salary2{\n");
            if (_count)
                sb.append("count: ").append(count).append("\n");
            if (_level)
                sb.append("level: ").append(level).append("\n");
            sb.append("}");
            return sb.toString();
        }
    }


}
