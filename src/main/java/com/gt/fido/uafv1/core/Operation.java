/*
 * UAF operation names; JSON parsers match them exactly and case-sensitively.
 */
package com.gt.fido.uafv1.core;

public enum Operation {
    Reg, Auth, Dereg;
}
