/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.gt.fido.uafv1.asm;

class ASMOpenSettings {
}
