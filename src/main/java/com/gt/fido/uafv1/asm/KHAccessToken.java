/*
 * Builds a key-handle access token by passing the app id, a stored random ASM token and the fixed
 * application id, concatenated, to TokenApi.getSHA256; the ASM token is made once from 16 random
 * bytes and reused.
 */
package com.gt.fido.uafv1.asm;

import com.gt.common.Base64Util;
import com.gt.fido.crypto.TokenApi;

public class KHAccessToken {
    private final String PREF_ASM_TOKEN = "PREF_ASM_TOKEN";

    public byte[] genToken(String appId) {
        String token = appId + getASMToken() + AsmContext.getBuildConfigApplicationID();
        return TokenApi.getSHA256(token);
    }

    private String getASMToken() {
        String asmToken = AsmContext.getPreferenceString(PREF_ASM_TOKEN);
        if ((asmToken == null) || asmToken.isEmpty()) {
            byte[] asmTokenBytes = TokenApi.genRandomBytes(16);
            asmToken = Base64Util.rootCertEncode(asmTokenBytes);
            AsmContext.savePreference(PREF_ASM_TOKEN, asmToken);
        }
        return asmToken;
    }
}
