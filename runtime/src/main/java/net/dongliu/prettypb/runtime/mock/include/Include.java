/*
 * Empty outer class that marks proto package include.
 */
package net.dongliu.prettypb.runtime.mock.include;

import net.dongliu.prettypb.runtime.include.ProtoOutClass;

@ProtoOutClass(protoPackage = "include")
public class Include {
}
