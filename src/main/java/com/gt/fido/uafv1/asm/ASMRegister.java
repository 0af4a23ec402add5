/*
 * Handles an ASM register request by checking it, building a register command for UafAuthenticator
 * and saving the returned keyhandle. The request must match this authenticator's index and ASM
 * version 1.0. On success the Base64url assertion is attached, and the keyhandle is stored in the
 * shared database under a keyID derived from its SHA-256 hash, which ASMAuthenticate and
 * ASMDeregister later use to find it. A failure to save, or a missing keyhandle, turns the result
 * into the exception status.
 */
package com.gt.fido.uafv1.asm;

import android.util.Log;

import com.gt.common.Base64Util;
import com.gt.fido.crypto.TokenApi;
import com.gt.fido.uafv1.asm.db.DbOp;
import com.gt.fido.uafv1.authenticator.UafAuthenticator;
import com.gt.fido.uafv1.core.ASMRequest;
import com.gt.fido.uafv1.core.ASMResponse;
import com.gt.fido.uafv1.core.AuthenticatorCommands.CmdRegister;
import com.gt.fido.uafv1.core.AuthenticatorCommands.RespRegister;
import com.gt.fido.uafv1.core.FidoException;
import com.gt.fido.uafv1.core.RegisterIn;
import com.gt.fido.uafv1.core.RegisterOut;
import com.gt.fido.uafv1.core.Version;
import com.gt.rpclientsdk.RPCode;

class ASMRegister {
    final String TAG = this.getClass().getSimpleName();
    
    public ASMRegister() {
    }
    
    public ASMResponse process(ASMRequest request) {
        ASMResponse response = new ASMResponse();
        // Status starts at 20616 and is overwritten by the authenticator status before the
        // keyhandle check; anything that throws sets it back to 20616.
        response.setStatusCode(RPCode.ASM_REG_EXCEPTION);
        
        try {
            UafAuthenticator authenticator = new UafAuthenticator();
            
            //check whether Authenticator index in request is OK
            byte authenticatorIndex = authenticator.getAuthenticatorIndex();
            // A mismatch throws into the catch, which returns the exception status.
            if(request.getAuthenticatorIndex() != authenticatorIndex) {
                throw new FidoException("Authenticator Index not matched!");
            }
            
            //check asm version
            Version asmVersion = request.getAsmVersion();
            // Only version 1.0 is accepted; null or any other version throws.
            if(asmVersion == null || asmVersion.equals(new Version(1,0)) == false) {
                throw new FidoException("AsmVersion is not supported: " + asmVersion);
            }
            
            // The args must be a RegisterIn, otherwise a ClassCastException gives the exception
            // status.
            RegisterIn in = (RegisterIn) request.getArgs();
            CmdRegister cmdregister = new CmdRegister();
            cmdregister.authenticator_index = request.getAuthenticatorIndex();
            // App ID, final challenge and username are passed as the bytes of their strings in the
            // platform default charset.
            cmdregister.appid = in.getAppID().getBytes();
            cmdregister.final_challenge = in.getFinalChallenge().getBytes();
            cmdregister.username = in.getUsername().getBytes();
            // The attestation type is passed through from the request unchanged.
            cmdregister.attestation_type = in.getAttestationType();
            
            // The access token is derived from the app ID, the same way as for authenticate and
            // deregister, which lets the authenticator tie keyhandles to the app.
            cmdregister.keyhandle_access_token = new KHAccessToken().genToken(in.getAppID());
            cmdregister.userverify_token = null;
            
            //call authenticator doRegister
            RespRegister registerresult = authenticator.doRegister(cmdregister);
            // A non-SUCC authenticator code is returned as is, with no response data and nothing
            // saved.
            response.setStatusCode(registerresult.status_code);
            //connect with spec interface output
            if(registerresult.status_code == RPCode.SUCC) {
                // The raw assertion bytes are Base64url-encoded and labelled with the UAFV1TLV
                // assertion scheme.
                String assertion = Base64Util.urlEncode(registerresult.authenticator_assertion);
                
                RegisterOut out = new RegisterOut(assertion, "UAFV1TLV");
                response.setResponseData(out);
                
                if(registerresult.keyhandle != null){
                    // store the keyhandle under keyID = B64U(SHA-256(keyhandle))
                    String keyID = Base64Util.urlEncode(TokenApi.getSHA256(registerresult.keyhandle));
                    // A DB_ERROR result throws, so the caller sees the exception status even
                    // though the authenticator completed registration.
                    if (AsmContext.getDb().addRegistration(in.getAppID(), keyID, registerresult.keyhandle) == DbOp.DB_ERROR)
                        throw new FidoException("Failed to save the registration");
                    Log.d(TAG, "saved Registration: appID=" + in.getAppID() + ", keyID=" + keyID);
                } else {
                    // Response data and SUCC status were already set before this throw; the catch
                    // sets the status back to 20616, so the caller does not use that data.
                    throw new FidoException("Authenticator return OK, but keyhandle is null.");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            response.setStatusCode(RPCode.ASM_REG_EXCEPTION);
        }
        
        return response;
    }
}
