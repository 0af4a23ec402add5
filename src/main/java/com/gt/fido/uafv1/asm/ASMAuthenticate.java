/*
 * Handles an ASM authenticate request by checking it, resolving keyIDs to stored keyhandles and
 * passing a sign command to UafAuthenticator. The request must target this authenticator's index
 * and ASM version 1.0, otherwise it fails. The response status carries the authenticator's code,
 * and on success the Base64url-encoded assertion is attached. Keyhandles come from the shared
 * database returned by AsmContext.getDb.
 */
package com.gt.fido.uafv1.asm;

import com.gt.common.Base64Util;
import com.gt.fido.uafv1.asm.db.DbOp;
import com.gt.fido.uafv1.authenticator.UafAuthenticator;
import com.gt.fido.uafv1.core.ASMRequest;
import com.gt.fido.uafv1.core.ASMResponse;
import com.gt.fido.uafv1.core.AuthenticateIn;
import com.gt.fido.uafv1.core.AuthenticateOut;
import com.gt.fido.uafv1.core.AuthenticatorCommands.CmdSign;
import com.gt.fido.uafv1.core.AuthenticatorCommands.RespSign;
import com.gt.fido.uafv1.core.FidoException;
import com.gt.fido.uafv1.core.Transaction;
import com.gt.fido.uafv1.core.Version;
import com.gt.rpclientsdk.RPCode;

import java.util.ArrayList;

class ASMAuthenticate {
    final String TAG = this.getClass().getSimpleName();
    
    public ASMAuthenticate() {
    }
    
    /**
     * Status starts at 20617 and is set back to it if anything throws. Otherwise it is replaced by
     * the authenticator's status code.
     */
    public ASMResponse process(ASMRequest request) {
        ASMResponse response = new ASMResponse();
        response.setStatusCode(RPCode.ASM_AUTH_EXCEPTION);
        
        try {
            UafAuthenticator authenticator = new UafAuthenticator();
            //check whether Authenticator index in request is OK
            byte authenticatorIndex = authenticator.getAuthenticatorIndex();
            // An index from the request that differs from the authenticator's own index throws, so
            // process returns the exception status.
            if(request.getAuthenticatorIndex() != authenticatorIndex) {
                throw new FidoException("Authenticator Index not matched!");
            }
                
            //check asm version
            Version asmVersion = request.getAsmVersion();
            // Only version 1.0 is accepted; a null or any other version throws.
            if(asmVersion == null || asmVersion.equals(new Version(1,0)) == false) {
                throw new FidoException("AsmVersion is not supported: " + asmVersion);
            }
            
            // The args must be an AuthenticateIn; any other type throws ClassCastException, which
            // the catch turns into the exception status.
            AuthenticateIn in = (AuthenticateIn) request.getArgs();
            
            Transaction[] transaction = in.getTransaction();
            byte[] tc = null;
            
            // only the first transaction is used
            if(transaction != null && transaction.length > 0) {
                // The transaction content is Base64url-decoded into raw bytes; with no
                // transactions, tc stays null.
                tc = Base64Util.urlDecode(transaction[0].content);
            }

            /////////////////////////////////////////////////////
            //call authenticator to do authenticate.
            DbOp db = AsmContext.getDb();
            // Stays empty when the request carries no keyIDs, so the sign command then has no
            // keyhandles.
            ArrayList<byte[]> keyhandles = new ArrayList<byte[]>(); 

            // if keyIDs are given, every one of them must map to a stored keyhandle
            if(in.getKeyIDs() != null) {
                String[] keyIDs = in.getKeyIDs();
                byte[] khbyte = null;
                
                for(String keyID: keyIDs) {
                    khbyte = db.findKeyHandleByKeyid(keyID);
                    if(khbyte != null) {
                        keyhandles.add(khbyte);
                    }
                    else {
                        throw new FidoException("in ASMAuthenticate: KeyHandle not found for keyId: " + keyID);
                    }
                }
            }
            
            CmdSign cmdsign = new CmdSign();
            cmdsign.authenticator_index = request.getAuthenticatorIndex();
            cmdsign.appid = in.getAppID().getBytes();
            // App ID and final challenge are sent as the bytes of their strings in the platform
            // default charset.
            cmdsign.final_challenge = in.getFinalChallenge().getBytes();
            cmdsign.transaction_content = tc; //can be null
            // The access token is derived from the app ID.
            cmdsign.keyhandle_access_token = (new KHAccessToken()).genToken(in.getAppID());
            cmdsign.userverify_token = null;
            cmdsign.keyhandles = keyhandles;
            
            RespSign respsign = authenticator.doSign(cmdsign);
            // The authenticator's status is copied before the success check, so any non-SUCC code
            // is returned unchanged with no response data.
            response.setStatusCode(respsign.status_code);
            
            //connect with authenticator output
            if(respsign.status_code == RPCode.SUCC) {
                // A SUCC status with no assertion throws, and the response reports 20617.
                if(respsign.authenticator_assertion == null) {
                    throw new FidoException("username selection dialog not yet implement");
                }
                else {
                    // The assertion bytes are Base64url-encoded and labelled with the UAFV1TLV
                    // assertion scheme.
                    String assertion = Base64Util.urlEncode(respsign.authenticator_assertion);
                    AuthenticateOut out = new AuthenticateOut(assertion, "UAFV1TLV");
                    response.setResponseData(out);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            response.setStatusCode(RPCode.ASM_AUTH_EXCEPTION);
        }
        
        return response;
    }
}
