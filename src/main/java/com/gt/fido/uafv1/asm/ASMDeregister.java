/*
 * Handles an ASM deregister request by finding the keyhandle stored under the request's keyID,
 * deleting the registration from the database and then telling UafAuthenticator to deregister. The
 * status starts as the deregister-exception code and becomes OK only when the database delete
 * removes at least one row. A failed authenticator deregister is only logged and does not change
 * the status.
 */
package com.gt.fido.uafv1.asm;

import android.util.Log;

import com.gt.fido.uafv1.asm.db.DbOp;
import com.gt.fido.uafv1.authenticator.UafAuthenticator;
import com.gt.fido.uafv1.core.ASMRequest;
import com.gt.fido.uafv1.core.ASMResponse;
import com.gt.fido.uafv1.core.AuthenticatorCommands.CmdDereg;
import com.gt.fido.uafv1.core.DeregisterIn;
import com.gt.fido.uafv1.core.FidoException;
import com.gt.fido.uafv1.core.Version;
import com.gt.rpclientsdk.RPCode;

class ASMDeregister {
    final String TAG = this.getClass().getSimpleName();
    
    public ASMDeregister() {
    }
    
    public ASMResponse process(ASMRequest request) {
        ASMResponse response = new ASMResponse();
        response.setStatusCode(RPCode.ASM_DEREG_EXCEPTION);
        
        try {
            UafAuthenticator authenticator = new UafAuthenticator();
            //check whether Authenticator index in request is OK
            byte authenticatorIndex = authenticator.getAuthenticatorIndex();
            if(request.getAuthenticatorIndex() != authenticatorIndex) {
                // An index mismatch or an unsupported version throws into the catch, which leaves
                // the exception status in place.
                throw new FidoException("Authenticator Index not matched!");
            }
            
            //check asm version
            Version asmVersion = request.getAsmVersion();
            if(asmVersion == null || asmVersion.equals(new Version(1,0)) == false) {
                throw new FidoException("AsmVersion is not supported: " + asmVersion);
            }
            
            DeregisterIn in = (DeregisterIn) request.getArgs();
            
            DbOp db = AsmContext.getDb();
            
            //call authenticator do Dereg
            CmdDereg dereg = new CmdDereg();
            dereg.authenticator_index = request.getAuthenticatorIndex();
            dereg.appid = in.getAppID().getBytes();
            // The keyID is looked up by its string form; a null result means the ASM has no
            // registration for it.
            dereg.keyhandle = db.findKeyHandleByKeyid(in.getKeyID().toString());
            dereg.keyhandle_access_token = (new KHAccessToken()).genToken(in.getAppID());
            
            if(dereg.keyhandle == null) {
                //TODO: inform upper layer user interface that something wrong here
                Log.w(TAG, "keyId not registered in ASM: " + in.getKeyID().toString());
                // Returns with the exception status, and neither the database nor the
                // authenticator is changed.
                return response;
            }
            
            // The database delete runs before the authenticator call, so a later authenticator
            // failure still leaves the registration removed.
            if(db.deleteRegistration(in.getAppID(), in.getKeyID().toString()) > 0) {
                response.setStatusCode(ASMResponse.StatusCode.UAF_ASM_STATUS_OK);
            }
            
            // The catch does not reset the status, so an exception here keeps the OK already set.
            if(authenticator.doDereg(dereg).status_code != RPCode.SUCC) {
                //TODO: inform upper layer user interface that something wrong here
                Log.w(TAG, "Authenticator failed to do Deregister. keyID = " + in.getKeyID().toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return response;
    }
}
