/*
 * Empty outer class that marks proto package prettypb.mock2.
 */
package net.dongliu.prettypb.runtime.mock2;

import net.dongliu.prettypb.runtime.include.ProtoOutClass;

@ProtoOutClass(protoPackage = "prettypb.mock2")
public class MockData {
}
