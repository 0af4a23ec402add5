/*
 * Declares two enum constants, FINGER and DEVICELOCK, with no fields or methods.
 */
package com.gt.fido.crypto;

public enum BioType {
	FINGER,
	DEVICELOCK;
}
