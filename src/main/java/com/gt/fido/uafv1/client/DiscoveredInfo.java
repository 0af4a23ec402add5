/*
 * Plain mutable holder that pairs an ASM component with one authenticator's info and its app
 * registrations; all fields are public and start as null.
 */
package com.gt.fido.uafv1.client;

import android.content.ComponentName;

import com.gt.fido.uafv1.core.AppRegistration;
import com.gt.fido.uafv1.core.AuthenticatorInfo;

/**
 * DiscoveredInfo is a [Result Data Object].
 */
public class DiscoveredInfo {
    public ComponentName asmComponentName;

    public AuthenticatorInfo authnr;
    public AppRegistration[] appRegs;
}
