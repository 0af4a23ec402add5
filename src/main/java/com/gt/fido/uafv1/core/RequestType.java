/*
 * Names six request kinds, from GetInfo through OpenSettings.
 */
package com.gt.fido.uafv1.core;

public enum RequestType {
    GetInfo,
    Register,
    Authenticate,
    Deregister,
    GetRegistrations,
    OpenSettings,
}
