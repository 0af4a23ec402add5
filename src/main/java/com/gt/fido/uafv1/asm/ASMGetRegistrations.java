/*
 * Handles an ASM GetRegistrations request, checking the authenticator index and ASM version and
 * then returning every registration loaded from the shared database. The status starts as the
 * generic ASM error and becomes OK only after the registrations are attached. The request's args
 * are never read, so the result is not filtered by app.
 */
package com.gt.fido.uafv1.asm;

import com.gt.fido.uafv1.asm.db.DbOp;
import com.gt.fido.uafv1.authenticator.UafAuthenticator;
import com.gt.fido.uafv1.core.ASMRequest;
import com.gt.fido.uafv1.core.ASMResponse;
import com.gt.fido.uafv1.core.AppRegistration;
import com.gt.fido.uafv1.core.FidoException;
import com.gt.fido.uafv1.core.GetRegistrationsOut;
import com.gt.fido.uafv1.core.Version;

class ASMGetRegistrations {
    public ASMGetRegistrations() {
    }
    
    public ASMResponse process(ASMRequest request) {
        ASMResponse response = new ASMResponse();
        // Any exception below leaves this error status, and no response data is attached.
        response.setStatusCode(ASMResponse.StatusCode.UAF_ASM_STATUS_ERROR);
        
        try {
            UafAuthenticator authenticator = new UafAuthenticator();
            
            //check whether Authenticator index in request is OK
            byte authenticatorIndex = authenticator.getAuthenticatorIndex();
            if(request.getAuthenticatorIndex() != authenticatorIndex) {
                throw new FidoException("Authenticator Index not matched!");
            }
            
            //check asm version
            Version asmVersion = request.getAsmVersion();
            if(asmVersion == null || asmVersion.equals(new Version(1,0)) == false) {
                throw new FidoException("AsmVersion is not supported: " + asmVersion);
            }
            
            DbOp db = AsmContext.getDb();
            // The result is not filtered by the request's app ID.
            AppRegistration[] regs = db.loadAllRegistrations();
            GetRegistrationsOut out = new GetRegistrationsOut(regs);
            response.setResponseData(out);
            // Set only after the response data is attached, so an OK status always comes with a
            // GetRegistrationsOut.
            response.setStatusCode(ASMResponse.StatusCode.UAF_ASM_STATUS_OK);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return response;
    }
}
