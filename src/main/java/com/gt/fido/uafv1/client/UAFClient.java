package com.gt.fido.uafv1.client;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import com.lorvalia.uafv1.client.R;
import com.gt.common.SdkLog;
import com.gt.fido.uafv1.asm.GTAsm;
import com.gt.fido.uafv1.core.AAID;
import com.gt.fido.uafv1.core.ASMRequest;
import com.gt.fido.uafv1.core.ASMResponse;
import com.gt.fido.uafv1.core.AppRegistration;
import com.gt.fido.uafv1.core.AuthenticateIn;
import com.gt.fido.uafv1.core.AuthenticateOut;
import com.gt.fido.uafv1.core.AuthenticationRequest;
import com.gt.fido.uafv1.core.AuthenticationResponse;
import com.gt.fido.uafv1.core.AuthenticatorInfo;
import com.gt.fido.uafv1.core.AuthenticatorRegistrationAssertion;
import com.gt.fido.uafv1.core.AuthenticatorSignAssertion;
import com.gt.fido.uafv1.core.DeregisterAuthenticator;
import com.gt.fido.uafv1.core.DeregisterIn;
import com.gt.fido.uafv1.core.DeregistrationRequest;
import com.gt.fido.uafv1.core.DiscoveryData;
import com.gt.fido.uafv1.core.FidoException;
import com.gt.fido.uafv1.core.FidoUtil;
import com.gt.fido.uafv1.core.FinalChallengeParams;
import com.gt.fido.uafv1.core.GetInfoOut;
import com.gt.fido.uafv1.core.GetRegistrationsOut;
import com.gt.fido.uafv1.core.Operation;
import com.gt.fido.uafv1.core.OperationHeader;
import com.gt.fido.uafv1.core.Policy;
import com.gt.fido.uafv1.core.RegisterIn;
import com.gt.fido.uafv1.core.RegisterOut;
import com.gt.fido.uafv1.core.RegistrationRequest;
import com.gt.fido.uafv1.core.RegistrationResponse;
import com.gt.fido.uafv1.core.Registry;
import com.gt.fido.uafv1.core.RequestType;
import com.gt.fido.uafv1.core.ServerChallenge;
import com.gt.fido.uafv1.core.TLVStructure;
import com.gt.fido.uafv1.core.UAFIntentType;
import com.gt.fido.uafv1.core.UAFMessage;
import com.gt.fido.uafv1.core.Version;
import com.gt.rpclientsdk.RPCode;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Android UAF 1.0 client.
 * The UAFClient supports DISCOVER, CHECK_POLICY, and UAF operations (Reg, Auth, Dereg).
 * <p/>
 * After discovery, UAFClient stores the available authenticator info (AvailAuthnr[]) in the
 * application preferences. Authentication and Deregistration read this stored list.
 */
public class UAFClient {
    /**
     * Serves as the only entry in the supported-versions list that discovery reports, and as the
     * upv that a deregistration header must equal exactly.
     */
    private final Version MY_VERSION = new Version(1, 0);
    /**
     * Flattened into the "componentName" extra of every result intent, and its package name
     * selects the app whose signing certificate yields the facetID. It is built during field
     * initialization, so AppContext must already hold a context when a UAFClient is constructed.
     */
    private final ComponentName MY_COMPONENT =
            new ComponentName(AppContext.getContext().getPackageName(), getClass().getName());
    /**
     * Preference key for the JSON array of available authenticators. Because it is derived from
     * the class name, every instance reads and writes the same stored entry.
     */
    private final String PREF_AVAIL_AUTHNRS = getClass().getName() + "_PREF_AVAIL_AUTHNRS";
    private String TAG = getClass().getSimpleName();
    /**
     * Filled by the most recent do_Discover call; each call replaces the whole list, so it never
     * mixes results from two discoveries.
     */
    private ArrayList<DiscoveredInfo> mAuthnrs = new ArrayList<DiscoveredInfo>();
    /**
     * Captured once at construction; processRequest pushes it back into AppContext before handling
     * each request.
     */
    private Context mContext = AppContext.getContext();

    public UAFClient() {
    }

    /**
     * All FIDO operations are made through the 'processRequest' method.
     *
     * @param uaf_intent the Intent containing request information
     * @return the errorCode
     */
    public int processRequest(Intent uaf_intent) {
        // Stays CLI_UNKNOWN only if no branch assigns a code; most branches overwrite it, and the
        // catch block resets it.
        int resultCode = RPCode.CLI_UNKNOWN;

        UAFIntentType uaf_intent_type = null;
        String message = null;
        String channelBindings = null;
        String origin = null;

        try {
            // Re-installs the context captured at construction, in case AppContext was pointed
            // elsewhere since then.
            AppContext.setContext(mContext);

            String action = uaf_intent.getAction();
            // A wrong action is raised as an exception rather than returned, so the finally block
            // still stamps a result type and error code on the intent.
            if (!"org.fidoalliance.intent.FIDO_OPERATION".equals(action)) {
                throw new FidoException("UAFClient received invalid action: " + action);
            }

            // Enum.valueOf throws for a missing or unknown name; the catch maps that to
            // CLI_UNKNOWN, and because uaf_intent_type stays null the finally block labels the
            // reply UAF_OPERATION_RESULT.
            uaf_intent_type = UAFIntentType.valueOf(uaf_intent.getStringExtra("UAFIntentType"));

            if (UAFIntentType.DISCOVER == uaf_intent_type) {
                Log.i(TAG, "do DISCOVER");
                // Passing true makes discovery write the discoveryData JSON into this caller's
                // intent; internal calls pass false.
                resultCode = do_Discover(uaf_intent, true);
            } else if (UAFIntentType.CHECK_POLICY == uaf_intent_type) {
                Log.i(TAG, "do CHECK_POLICY");
                resultCode = do_CheckPolicy(uaf_intent);
            } else if (UAFIntentType.UAF_OPERATION == uaf_intent_type) {
                message = uaf_intent.getStringExtra("message"); // String
                channelBindings = uaf_intent.getStringExtra("channelBindings"); // String
                origin = uaf_intent.getStringExtra("origin"); // String

                if (DEBUG.DEBUG) {
                    Log.d(TAG, "message= " + message);
                    Log.d(TAG, "channelBinding= " + channelBindings);
                    Log.d(TAG, "origin= " + origin);
                }

                if (message == null) {
                    throw new FidoException("UAF message null");
                }

                // A null parse result or a missing op is turned into a FidoException, so the
                // caller sees CLI_UNKNOWN rather than a handler-specific code.
                UAFMessage uafMessage = (new UAFMessage()).parse(message);
                if (uafMessage == null) {
                    throw new FidoException("UAFMessage parse error!");
                }

                Operation op = uafMessage.getOp();
                if (op == null) {
                    throw new FidoException("UAFMessage header.op error!");
                }

                // Each handler returns its own RPCode and writes any response message into
                // uaf_intent itself.
                if (op.equals(Operation.Reg)) {
                    Log.i(TAG, "do Operation.Reg");
                    resultCode = do_Registration(uaf_intent, uafMessage);
                } else if (op.equals(Operation.Auth)) {
                    Log.i(TAG, "do Operation.Auth");
                    resultCode = do_Authentication(uaf_intent, uafMessage);
                } else if (op.equals(Operation.Dereg)) {
                    Log.i(TAG, "do Operation.Dereg");
                    resultCode = do_Deregistration(uaf_intent, uafMessage);
                } else {
                    Log.w(TAG, "Unknown UAF operation request!");
                    throw new FidoException("Unknown uaf operation type!");
                }
            } else if (UAFIntentType.UAF_OPERATION_COMPLETION_STATUS == uaf_intent_type) {
                Log.i(TAG, "do UAF_OPERATION_COMPLETION_STATUS");
                uaf_intent.getStringExtra("message"); // String, mandatory
                uaf_intent.getShortExtra("responseCode", (short) 0);
                // TODO: implementation
                resultCode = RPCode.CLI_UNKNOWN;
            } else {
                Log.e(TAG, "unhandled intent type: " + uaf_intent_type);
                // An intent type that parses but is not handled above gets CLI_PROTOCOL instead of
                // CLI_UNKNOWN.
                resultCode = RPCode.CLI_PROTOCOL;
            }
        } catch (Exception e) {
            // The handlers mostly return codes; this catch covers exceptions escaping them, such
            // as a malformed request reaching a handler and failing outside its own checks.
            resultCode = RPCode.CLI_UNKNOWN;
            SdkLog.t(TAG, e);
        } finally {
            // The reply type mirrors the request: DISCOVER becomes DISCOVER_RESULT, CHECK_POLICY
            // becomes CHECK_POLICY_RESULT, and everything else, including an unparseable type,
            // becomes UAF_OPERATION_RESULT.
            if (UAFIntentType.DISCOVER == uaf_intent_type) {
                uaf_intent.putExtra("UAFIntentType",
                                    UAFIntentType.DISCOVER_RESULT.name());
            } else if (UAFIntentType.CHECK_POLICY == uaf_intent_type) {
                uaf_intent.putExtra("UAFIntentType",
                                    UAFIntentType.CHECK_POLICY_RESULT.name());
            } else {
                uaf_intent.putExtra("UAFIntentType",
                                    UAFIntentType.UAF_OPERATION_RESULT.name());
            }

            // Extras are written into the caller's own intent object, so the caller reads the
            // outcome from the intent it passed in as well as from the return value.
            uaf_intent.putExtra("errorCode", resultCode);
            uaf_intent.putExtra("componentName", MY_COMPONENT.flattenToString());

            if (DEBUG.DEBUG) {
                Log.d(TAG, "Returned from UAFClient to RPClient:");
                Log.d(TAG, "message=" + uaf_intent.getStringExtra("message"));
                Log.d(TAG, "responseCode(resultCode)=" + resultCode);
            }

            // Returning from finally means this method never propagates an exception; every
            // failure ends up as a result code.
            return resultCode;
        }
    }

    /**
     * Connect the ASM, collect its authenticators and save them to local storage.
     * During Authentication and Deregistration, the stored list is read back.
     *
     * @param intent          receives the discovery data
     * @param actualDiscovery true: put the discovery data into the intent; false: only refresh the authenticator list
     */
    private int do_Discover(Intent intent, boolean actualDiscovery) {
        // Each failure stage sets its own code before throwing, and the catch keeps it; for
        // example, an empty authenticator list ends as CLI_DIS_NO_AUTHENTICATOR and a null reply
        // as CLI_DIS_RESP_NULL.
        int resultCode = RPCode.CLI_DIS_UNKNOWN;

        // Cleared before any request, so a failed discovery leaves an empty list; callers test its
        // size to detect failure.
        mAuthnrs = new ArrayList<DiscoveredInfo>();

        try {
            // The intent is only a carrier: GTAsm is invoked directly below, not through Android
            // dispatch, and writes its reply into the same "message" extra.
            Intent i_asm = new Intent("org.fidoalliance.intent.FIDO_OPERATION");
            i_asm.setType("application/fido.uaf_asm+json");

            // 1). send ASM request: get_info
            ASMRequest asmReq = new ASMRequest();
            String str_req = asmReq.getInfo().toString();
            i_asm.putExtra("message", str_req);

            // 2). execute ASM
            GTAsm asm = new GTAsm();
            int asmResultCode = asm.processRequest(i_asm);
            // For GTAsm.processRequest, RESULT_OK is the success value. Any other value means the
            // request failed.
            if (asmResultCode != Activity.RESULT_OK) {
                resultCode = RPCode.CLI_DIS_ASM_ERROR;
                throw new FidoException("GTAsm failed for GET_INFO request! asmResultCode: " + asmResultCode);
            }

            // 3). process ASMResponse intent
            String str_resp = i_asm.getStringExtra("message");

            // Parsing is typed by RequestType.GetInfo, which lets getResponseObject below be cast
            // to GetInfoOut.
            ASMResponse resp = (new ASMResponse()).parse(RequestType.GetInfo, str_resp);
            if (resp == null) {
                resultCode = RPCode.CLI_DIS_RESP_NULL;
                throw new FidoException("GTAsm return invalid ASMResponse: " + str_resp);
            }
            int asmStatusCode = resp.getStatusCode();
            // The ASM status is copied into the result first, so a non-success status is reported
            // to the caller unchanged.
            resultCode = asmStatusCode;
            if (asmStatusCode != RPCode.SUCC) {
                Log.e(TAG, "ASM statusCode = " + asmStatusCode);
                throw new FidoException("GTAsm return error status: " + asmStatusCode);
            }

            GetInfoOut getInfo = (GetInfoOut) resp.getResponseObject();

            AuthenticatorInfo[] as = getInfo.getAuthenticators();

            // A null or empty array is treated like no authenticators and nothing is saved, which
            // leaves any earlier stored list untouched.
            if (as == null || as.length == 0) {
                resultCode = RPCode.CLI_DIS_NO_AUTHENTICATOR;
                throw new FidoException("GTAsm return NO_SUITABLE_AUTHENTICATOR");
            }

            for (AuthenticatorInfo a : as) {
                DiscoveredInfo info = new DiscoveredInfo();
                // Each entry takes its component name from a new GTAsm instance, so every
                // discovered entry points at the same ASM component.
                info.asmComponentName = new GTAsm().getComponentName();
                info.authnr = a;

                mAuthnrs.add(info);

                String s = String.format("Available authnr=%s, index=%d, userEnrolled=%b",
                                         a.getAaid(),
                                         a.getAuthenticatorIndex(),
                                         a.isUserEnrolled());
                Log.d(TAG, s);
            }

            // This stored form is what authentication and deregistration later load; only its
            // size-nonzero case writes anything.
            saveAvailableAuthenticators(mAuthnrs);

            // discovery data returned to the caller
            Version[] supportedVersionArray = new Version[]{ MY_VERSION };
            String clientVendor = mContext.getString(R.string.uaf_client_vendor);
            Version clientVersion = MY_VERSION;

            DiscoveryData d = new DiscoveryData(supportedVersionArray,
                                                clientVendor,
                                                clientVersion,
                                                as);
            // With false, the intent is never touched, which is why internal callers can pass
            // null.
            if (actualDiscovery) {
                intent.putExtra("discoveryData", d.toString());
            }
            resultCode = RPCode.SUCC;
        } catch (Exception e) {
            SdkLog.t(TAG, e);
        }

        return resultCode;
    }

    /**
     * Connect an ASM and get the list of registrations of an authenticator.
     *
     * @param asm                the ASM component, or null
     * @param authenticatorIndex requested authenticator's index
     */
    private AppRegistration[] do_GetRegistrations(ComponentName asm, int authenticatorIndex) {
        // Returns null on every failure path: transport failure, unparseable reply, non-OK status,
        // or no response object. Callers treat null as having no registrations.
        AppRegistration[] regs = null;

        try {
            ASMRequest req = new ASMRequest();
            // The index is narrowed to a byte, so values above 127 wrap; for example, 200 becomes
            // -56.
            String str_req = req.getRegistrations((byte) authenticatorIndex).toString();

            Intent i_asm = new Intent("org.fidoalliance.intent.FIDO_OPERATION");
            i_asm.setType("application/fido.uaf_asm+json");

            // A null component leaves the intent unaddressed; the call goes to a local GTAsm
            // either way.
            if (asm != null) {
                i_asm.setComponent(asm);
                Log.d(TAG, "GetRegistrationsTask to asmComponent: " + asm);
            }

            i_asm.putExtra("message", str_req);

            GTAsm asmEntry = new GTAsm();
            int asmResultCode = asmEntry.processRequest(i_asm);
            if (asmResultCode != Activity.RESULT_OK) {
                // This exception is caught below, so the method returns null instead of failing
                // its caller.
                throw new Exception("GTAsm failed for GetRegistration request!");
            }

            String str_resp = i_asm.getStringExtra("message");
            Log.d(TAG, "ASM.GetRegistration: " + str_resp);

            ASMResponse resp = new ASMResponse().parse(RequestType.GetRegistrations, str_resp);
            if (resp == null) {
                return null;
            }
            int statusCode = resp.getStatusCode();
            if (statusCode != ASMResponse.StatusCode.UAF_ASM_STATUS_OK) {
                Log.e(TAG, "GetRegistrationsTask.onASMResult: statusCode=" + statusCode);
                return null;
            }

            GetRegistrationsOut rego = (GetRegistrationsOut) resp.getResponseObject();
            if (rego == null) {
                Log.d(TAG, "GetRegistrationsTask return null");
                return null;
            }

            regs = rego.getAppRegs();
        } catch (Exception e) {
            SdkLog.t(TAG, e);
        }

        return regs;
    }

    /**
     * Check the server's policy against locally available authenticator list
     *
     * @param intent
     * @return
     */
    private int do_CheckPolicy(Intent intent) {

        // Each validation stage returns a distinct CLI_CHK_ code, and any exception becomes
        // CLI_CHK_EXCEPTION; only a full pass reaches SUCC.
        try {
            String message = intent.getStringExtra("message");
            if (message == null || message.isEmpty()) {
                return RPCode.CLI_CHK_NULL_MESSSAGE;
            }

            // convert: message to uafMessage
            UAFMessage uafMessage = (new UAFMessage()).parse(message);

            // Both a failed parse and a message without a JSON object count as a parse failure.
            if (uafMessage == null || uafMessage.getJSONObject() == null) {
                return RPCode.CLI_CHK_PARSE_FAIL;
            }

            OperationHeader header = uafMessage.getHeader();
            if (header == null) {
                if (DEBUG.DEBUG) {
                    Log.e(TAG, "bad uafMessage: " + uafMessage.toString());
                }
                return RPCode.CLI_CHK_BAD_HEADER;
            }

            RegistrationRequest regReq = null;
            AuthenticationRequest authReq = null;

            // convert: uafMessage to xxRegistration/Authentication request
            if (header.getOp() == Operation.Reg) { // from RP; registration operation
                regReq = new RegistrationRequest().parse(uafMessage.getUAFObject());
                if (regReq == null) {
                    if (DEBUG.DEBUG) {
                        Log.e(TAG, "bad RegistrationRequest: " + uafMessage.getJSONObject().toString());
                    }
                    return RPCode.CLI_CHK_BAD_REGREQ;
                }
            } else if (header.getOp() == Operation.Auth) { // from RP; authentication operation
                authReq = new AuthenticationRequest().parse(uafMessage.getUAFObject());
                if (authReq == null) {
                    if (DEBUG.DEBUG) {
                        Log.e(TAG, "bad AuthenticationRequest: " + uafMessage.getJSONObject().toString());
                    }
                    return RPCode.CLI_CHK_BAD_AUTHREQ;
                }
            } else { // illegal UAFMessage
                Log.e(TAG, "bad Operation type for checkPolicy");
                return RPCode.CLI_CHK_BAD_OPTYPE;
            }

            // DISCOVERY
            do_Discover(null, false);
            if (mAuthnrs == null || mAuthnrs.size() == 0) {
                return RPCode.CLI_CHK_NO_AUTHENTICATOR;
            }

            // GetRegistrations
            ComponentName asmComponentName = mAuthnrs.get(0).asmComponentName;
            int authenticatorIndex = mAuthnrs.get(0).authnr.getAuthenticatorIndex();
            AppRegistration[] appRegs = do_GetRegistrations(asmComponentName, authenticatorIndex);
            mAuthnrs.get(0).appRegs = appRegs;

            PolicyChecker pc = new PolicyChecker();

            ArrayList<DiscoveredInfo[]> matchedInfo = null;
            // Registration matches the policy against every discovered authenticator, while
            // authentication first narrows the list with checkAppRegs using the request header and
            // then matches the policy on that narrower list.
            if (header.getOp() == Operation.Reg) {
                matchedInfo = pc.checkPolicy(regReq.getPolicy(), mAuthnrs);
            } else {
                ArrayList<DiscoveredInfo> list = pc.checkAppRegs(authReq.getHeader(), mAuthnrs);
                matchedInfo = pc.checkPolicy(authReq.getPolicy(), list);
            }

            // A null result from checkPolicy means no authenticator combination satisfied the
            // policy.
            if (matchedInfo == null) {
                return RPCode.CLI_CHK_NO_SUITABLE_AUTHENTICATOR;
            }

            // debug
            StringBuilder sb = new StringBuilder("Accepted: \n");
            for (DiscoveredInfo[] di : matchedInfo) {
                for (DiscoveredInfo i : di) {
                    sb.append(i.authnr.getAaid().toString());
                    sb.append(" ");
                }
                sb.append("\n");
            }
            Log.d(TAG, sb.toString());
        } catch (Exception e) {
            SdkLog.t(TAG, e);
            return RPCode.CLI_CHK_EXCEPTION;
        }

        return RPCode.SUCC;
    }

    /**
     * Drive registration
     *
     * @param intent
     * @param uafMessage RegistrationRequest
     * @return int statusCode
     */
    private int do_Registration(Intent intent, UAFMessage uafMessage) {
        // The flow is parse, optional facetID and conformance checks, discovery, one ASM Register
        // call, then a response message plus a RegisteredInfo record written into the intent.
        DEBUG.writeln("RegReq:", uafMessage.getUafProtocolMessage());

        String channelBindings = intent.getStringExtra("channelBindings");
        intent.getStringExtra("origin");

        // 1). convert RegistrationRequest
        RegistrationRequest regReq = new RegistrationRequest().parse(uafMessage.getUAFObject());
        // A missing challenge is rejected here because the challenge is required to build the
        // final challenge parameters.
        if (regReq == null || regReq.getChallenge() == null) {
            return RPCode.CLI_REG_BAD_REGREQ;
        }

        // 2). check facetID
        String facetID = getFacetID();
        if (DEBUG.ENABLE_FACETID_CHECK) {
            OperationHeader header = regReq.getHeader();
            FacetIDChecker facetIDChecker = new FacetIDChecker(mContext);
            int ret = facetIDChecker.check_bg(header, facetID);
            // check_bg signals a pass with ACCEPTED. Any other value is a failure code that is
            // only logged.
            if (ret != FacetIDChecker.ACCEPTED) {
                Log.e(TAG, "RegReq facetID assertion fail: " + ret);
                return RPCode.CLI_REG_UNTRUSTED_FACETID;
            }
        }

        // 3). check conformance
        if (DEBUG.ENABLE_CONFORMITY_CHECK) {
            ConformityChecker checker = new ConformityChecker();
            int ret = checker.check_RegReq(uafMessage);
            if (ret != ConformityChecker.PASS) {
                Log.e(TAG, "RegReq conformance test fail: " + ret);
                return RPCode.CLI_REG_CONFORMACE_CHECK;
            }
        }

        // 4). get appID, challenge and username
        do_Discover(null, false);
        if (mAuthnrs == null || mAuthnrs.size() == 0) {
            return RPCode.CLI_REG_NO_AUTHENTICATOR;
        }

        // An empty appID falls back to the facetID, so the registration is filed under the app's
        // own identity; deregistration applies the same fallback.
        String appID = regReq.getHeader().getAppID();
        if (appID == null || appID.isEmpty()) {
            appID = getFacetID();
        }

        ServerChallenge challenge = regReq.getChallenge();

        // The same fc string is passed to the ASM in RegisterIn and placed in the
        // RegistrationResponse, so the server receives exactly what the authenticator was given.
        FinalChallengeParams fc = new FinalChallengeParams(appID, challenge, facetID, channelBindings);
        String username = regReq.getUsername();

        // 5). register selected authenticator
        AuthenticatorInfo asmInfo = mAuthnrs.get(0).authnr;

        // The first attestation type listed by the authenticator is used, so that array must
        // contain at least one element.
        short attestationType = asmInfo.getAttestationTypes()[0];
        int authIdx = asmInfo.getAuthenticatorIndex();

        RegisterIn regIn = new RegisterIn(appID, username, fc.toString(), attestationType);
        ASMRequest asmReq = new ASMRequest();
        String asmRequest = asmReq.register((byte) authIdx, regIn).toString();

        DEBUG.writeln("AsmRegReq:", asmRequest);

        Intent i_asm = new Intent("org.fidoalliance.intent.FIDO_OPERATION");
        i_asm.setType("application/fido.uaf_asm+json");
        i_asm.putExtra("message", asmRequest);
        // The component comes from the discovered entry, which is the same one the authenticator
        // index was taken from.
        i_asm.setComponent(mAuthnrs.get(0).asmComponentName);

        // 6). receive ASM output
        GTAsm asm = new GTAsm();
        int asmResultCode = asm.processRequest(i_asm);
        String asmResponse = i_asm.getStringExtra("message");
        DEBUG.writeln("AsmRegResp:", asmResponse);

        // 7). process ASM output and construct UAF reg reponse
        if (asmResultCode != Activity.RESULT_OK || asmResponse == null) {
            Log.e(TAG, "ASM module return failed. (should not happen!)");
            return RPCode.CLI_REG_ASM_ERROR;
        }

        ASMResponse asmRegResponse = (new ASMResponse()).parse(RequestType.Register, asmResponse);
        asmRegResponse.getErrorCode();

        int statusCode = asmRegResponse.getStatusCode();

        // A non-success ASM status is returned as the client's own result code.
        if (statusCode != RPCode.SUCC) {
            Log.e(TAG, "RegistrationTask: ASMResponse.statusCode=" + statusCode);
            return statusCode;
        }

        RegisterOut registerOut = (RegisterOut) asmRegResponse.getResponseObject();

        AuthenticatorRegistrationAssertion ara =
                new AuthenticatorRegistrationAssertion(registerOut.getAssertionScheme(), registerOut.getAssertion());

        // The request header is reused, so the response carries the same appID, op and version the
        // server sent.
        RegistrationResponse regRespMsg = new RegistrationResponse(regReq.getHeader(),
                fc.toString(),
                ara);

        // debug message
        if (DEBUG.DEBUG) {
            // The assertion is parsed as TLV only as a debug aid; any exception is swallowed, so
            // this block never changes the outcome.
            try {
                byte[] a = FidoUtil.base64decode_url(ara.getAssertion());
                TLVStructure tlv = new TLVStructure();
                tlv.parse(a, 0);
            } catch (Exception e) {
                // ignored: debug parsing only
            }
        }

        // 8). attach the registration info to the response
        RegisteredInfo rec = new RegisteredInfo();
        // The AAID, key ID, ASM component and authenticator index are sent next to the response.
        // A later authentication can hand them back as "RegisteredInfo" and skip GetRegistrations.
        rec.setAaid(asmInfo.getAaid().toString());
        // The key ID is taken from the registration assertion itself: it is base64url-decoded,
        // parsed as TLV from offset 0, and the value of the TAG_KEYID element is re-encoded as
        // base64url.
        rec.setKeyID(FidoUtil.base64encode_url(new TLVStructure().parse(FidoUtil.base64decode_url(ara.getAssertion()), 0)
                .findTag(Registry.TAG_KEYID).getValue()));
        rec.setAsmComponent(mAuthnrs.get(0).asmComponentName.flattenToString());
        rec.setAuthenticatorIndex(authIdx);

        String regResponse = regRespMsg.toJSONArrayString();

        // The response JSON and the RegisteredInfo string travel together in one UAFMessage, which
        // replaces the request in the caller's "message" extra.
        intent.putExtra("message", (new UAFMessage(regResponse, rec.toString())).toString());
        DEBUG.writeln("RegResp:", regResponse);

        return RPCode.SUCC;
    }

    /**
     * Get application's facetID
     *
     * @return
     */
    private String getFacetID() {
        // The package comes from MY_COMPONENT, meaning the app hosting this client, not the app
        // that sent the request.
        String packageName = MY_COMPONENT.getPackageName();
        // A null result from the lookup is logged and passed on unchanged to the final challenge.
        String facetID = getFacetIDAndroid(mContext, packageName);
        Log.d(TAG, "facetID = " + facetID);

        return facetID;
    }

    /**
     * FacetID of an Android app: base64 of the SHA-1 hash of its signing certificate.
     *
     * @param context     context used to read the package info
     * @param packageName android app package name
     * @return the facetID, or null on failure
     */
    public static String getFacetIDAndroid(Context context, String packageName) {
        try {
            PackageInfo packageInfo =
                    context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // Only the first signing certificate is hashed; apps with several signers get a
            // facetID from that one alone.
            Signature signature = packageInfo.signatures[0];
            byte[] b = signature.toByteArray();

            InputStream input = new ByteArrayInputStream(b);

            CertificateFactory cf = CertificateFactory.getInstance("X509");

            // The signature bytes are parsed as an X.509 certificate so that its canonical
            // encoding can be hashed.
            X509Certificate c = (X509Certificate) cf.generateCertificate(input);

            MessageDigest md = MessageDigest.getInstance("SHA1");
            // The SHA-1 digest covers the whole encoded certificate, not only its public key.
            byte[] publicKey = md.digest(c.getEncoded());

            // NO_PADDING and NO_WRAP give unpadded base64 on one line, so the 20-byte SHA-1 digest
            // becomes 27 characters after the prefix.
            return "android:apk-key-hash:" +
                   Base64.encodeToString(publicKey, Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (PackageManager.NameNotFoundException e) {
            SdkLog.t("getFacetIDAndroid", e);
        } catch (CertificateEncodingException e) {
            SdkLog.t("getFacetIDAndroid", e);
        } catch (CertificateException e) {
            SdkLog.t("getFacetIDAndroid", e);
        } catch (NoSuchAlgorithmException e) {
            SdkLog.t("getFacetIDAndroid", e);
        } catch (NullPointerException e) {
            SdkLog.t("getFacetIDAndroid", e);
        }

        return null;
    }

    /**
     * The flow is parse, optional facetID and conformance checks, discovery, key selection, one
     * ASM Authenticate call, then the signed response written into the intent. Keys come either
     * from GetRegistrations plus a policy check, or directly from a RegisteredInfo record attached
     * to the request.
     */
    private int do_Authentication(Intent intent, UAFMessage uafMessage) {
        DEBUG.writeln("AuthReq:", uafMessage.getUafProtocolMessage());

        // 1). get channelBindings and origin
        String channelBindings = intent.getStringExtra("channelBindings");
        intent.getStringExtra("origin");

        // 2). convert AuthenticationRequest
        AuthenticationRequest authReq = (new AuthenticationRequest()).parse(uafMessage.getUAFObject());
        // Unlike registration, a missing challenge is not rejected here.
        if (authReq == null) {
            return RPCode.CLI_AUTH_BAD_AUTHREQ;
        }

        // 3). check facetID
        String facetID = getFacetID();
        if (DEBUG.ENABLE_FACETID_CHECK) {
            OperationHeader header = authReq.getHeader();
            FacetIDChecker facetIDChecker = new FacetIDChecker(mContext);
            int ret = facetIDChecker.check_bg(header, facetID);
            if (ret != FacetIDChecker.ACCEPTED) {
                Log.e(TAG, "AuthReq facetID assertion fail: " + ret);
                return RPCode.CLI_AUTH_UNTRUSTED_FACETID;
            }
        }

        // 4). check conformance
        if (DEBUG.ENABLE_CONFORMITY_CHECK) {
            ConformityChecker checker = new ConformityChecker();
            int ret = checker.check_AuthReq(uafMessage);
            if (ret != ConformityChecker.PASS) {
                Log.e(TAG, "AuthReq conformance test fail: " + ret);
                return RPCode.CLI_AUTH_CONFORMACE_CHECK;
            }
        }

        // 5). DISCOVERY
        do_Discover(null, false);
        if (mAuthnrs == null || mAuthnrs.size() == 0) {
            return RPCode.CLI_AUTH_NO_AUTHENTICATOR;
        }

        // 6). select the authenticator and keys
        ArrayList<AvailAuthnr> availAuthnrs = readAvailableAuthenticators();
        ComponentName asmComponentName = mAuthnrs.get(0).asmComponentName;
        // Component and index are taken from the fresh discovery, not from the stored record.
        int authenticatorIndex = mAuthnrs.get(0).authnr.authenticatorIndex;

        // The presence of a "RegisteredInfo" additional value from an earlier registration
        // response decides which path selects the key.
        RegisteredInfo registeredInfo =
                (new RegisteredInfo()).parse(uafMessage.getStringAdditional("RegisteredInfo"));

        if (registeredInfo == null) {
            // A. perform GetRegistrations based on available authenticator to get local keys
            AppRegistration[] regs = do_GetRegistrations(asmComponentName, authenticatorIndex);
            mAuthnrs.get(0).appRegs = regs;
            if (mAuthnrs.get(0).appRegs == null) {
                Log.w(TAG, "No Registered Authenticator available!");
                return RPCode.CLI_AUTH_NO_AUTHENTICATOR;
            }

            // The fetched registrations and the discovered properties are copied onto the stored
            // entry so that checkAuthPolicy can match the server policy against them.
            availAuthnrs.get(0).setAppRegs(mAuthnrs.get(0).appRegs);
            availAuthnrs.get(0).setAuthnrInfo(mAuthnrs.get(0).authnr);

            // B. policy check
            String appID = authReq.getHeader().getAppID();
            Policy server_policy = authReq.getPolicy();

            PolicyChecker pc = new PolicyChecker();
            // The candidates only decide whether authentication may proceed; the ASM request below
            // still uses entry 0 of availAuthnrs.
            ArrayList<?> candidates = pc.checkAuthPolicy(appID, server_policy, availAuthnrs);
            if (candidates == null || candidates.size() == 0) {
                Log.w(TAG, "No matched Authenticator during PolicyCheck");
                return RPCode.CLI_AUTH_NO_SUITABLE_AUTHENTICATOR;
            }
        } else {
            // With RegisteredInfo, GetRegistrations and the policy check are skipped, and entry 0
            // is filled from the record plus the freshly discovered component and index.
            String[] keyIDs = { registeredInfo.getKeyID() };
            availAuthnrs.get(0).setAsmComponent(asmComponentName);
            availAuthnrs.get(0).setAuthenticatorIndex(authenticatorIndex);
            availAuthnrs.get(0).setAaid(registeredInfo.getAaid());
            availAuthnrs.get(0).setKeyIds(keyIDs);
        }

        // 7). get appID, challenge and transaction
        String appID = authReq.getHeader().getAppID();
        // Same appID-to-facetID fallback as registration, so the appID matches the one the key was
        // registered under.
        if (appID == null || appID.isEmpty()) {
            appID = getFacetID();
        }
        
        ServerChallenge challenge = authReq.getChallenge();

        // As in registration, fc is sent to the ASM and also echoed in the response.
        FinalChallengeParams fc = new FinalChallengeParams(appID, challenge, facetID, channelBindings);

        // 8). authenticate
        AuthenticateIn authIn = new AuthenticateIn(appID, availAuthnrs.get(0).getKeyIds(), fc.toString(),
                authReq.getTransaction());
        ASMRequest asmReq = new ASMRequest();
        // The index is narrowed to a byte, as in the other ASM requests.
        String asmRequest = asmReq.authenticate((byte) availAuthnrs.get(0).getAuthenticatorIndex(), authIn).toString();

        DEBUG.writeln("AsmAuthReq:", asmRequest);

        Intent i_asm = new Intent("org.fidoalliance.intent.FIDO_OPERATION");
        i_asm.setType("application/fido.uaf_asm+json");
        i_asm.putExtra("message", asmRequest);
        // The target component comes from entry 0, which both branches set from the discovered
        // ASM.
        i_asm.setComponent(availAuthnrs.get(0).getAsmComponent());
        GTAsm asm = new GTAsm();
        int asmResultCode = asm.processRequest(i_asm);
        String asmResponse = i_asm.getStringExtra("message");

        DEBUG.writeln("AsmAuthResp:", asmResponse);

        // 9). construct and send back the process results
        if (asmResultCode != Activity.RESULT_OK || asmResponse == null) {
            Log.d(TAG, "Fail of ASM_authenticate, chech point: " + 720);
            return RPCode.CLI_AUTH_ASM_ERROR;
        }

        // Unlike registration, a reply that cannot be parsed is caught here with its own code.
        ASMResponse asmauthResponse = (new ASMResponse()).parse(RequestType.Authenticate, asmResponse);
        if (asmauthResponse == null) {
            Log.e(TAG, "ASM returned data parse error");
            return RPCode.CLI_AUTH_ASM_RESPONSE_NULL;
        }

        int statusCode = asmauthResponse.getStatusCode();
        // A non-OK ASM status is passed through as the client's result code.
        if (statusCode != ASMResponse.StatusCode.UAF_ASM_STATUS_OK) {
            Log.e(TAG, "AuthenticationTask: ASMResponse.statusCode=" + statusCode);
            return statusCode;
        }

        AuthenticateOut authenticateOut = (AuthenticateOut) asmauthResponse.getResponseObject();

        AuthenticatorSignAssertion signAssertion =
                new AuthenticatorSignAssertion(authenticateOut.getAssertionScheme(), authenticateOut.getAssertion());

        // The request header is reused, so the response carries the server's appID and version.
        AuthenticationResponse authRespMsg = new AuthenticationResponse(authReq.getHeader(),
                fc.toString(),
                signAssertion);

        // debug message
        if (DEBUG.DEBUG) {
            // This is a debug-only TLV parse; exceptions are ignored and the result is unused.
            try {
                byte[] a = FidoUtil.base64decode_url(signAssertion.getAssertion());
                TLVStructure tlv = new TLVStructure();
                tlv.parse(a, 0);
            } catch (Exception e) {
                // ignored: debug parsing only
            }
        }

        String responseString = authRespMsg.toJSONArrayString();
        // Unlike registration, no additional RegisteredInfo is attached to the authentication
        // response.
        intent.putExtra("message", (new UAFMessage(responseString, null)).toString());
        DEBUG.writeln("AuthResp:", responseString);

        return RPCode.SUCC;
    }

    /**
     * Deregistration runs no discovery: it matches each requested AAID against the stored
     * authenticator list and sends one ASM Deregister request per match. With
     * DEBUG.DEREGISTER_ASM_CHECK off, ASM failures and unmatched AAIDs still end in SUCC.
     */
    private int do_Deregistration(Intent intent, UAFMessage uafMessage) {

        DEBUG.writeln("DeregReq:", uafMessage.getUafProtocolMessage());

        intent.getStringExtra("channelBindings");
        intent.getStringExtra("origin");

        // Only a failed parse is rejected here; later steps assume the header and authenticators
        // array are present.
        DeregistrationRequest deregReq = (new DeregistrationRequest()).parse(uafMessage.getUAFObject());
        if (deregReq == null) {
            return RPCode.CLI_DEREG_BAD_DEREGREQ;
        }

        // 1). validate UPV
        {
            // verify header
            OperationHeader header = deregReq.getHeader();
            // Deregistration alone verifies the header: upv must equal MY_VERSION (1.0) and op
            // must be Dereg, or CLI_DEREG_BAD_VERSION is returned.
            Version _upv = header.getUpv();
            Operation _op = header.getOp();

            if (!_upv.equals(MY_VERSION) || !_op.equals(Operation.Dereg)) {
                return RPCode.CLI_DEREG_BAD_VERSION;
            }
        }

        // 2). check conformance
        if (DEBUG.ENABLE_CONFORMITY_CHECK) {
            ConformityChecker checker = new ConformityChecker();
            int ret = checker.check_DeregReq(deregReq);
            if (ret != ConformityChecker.PASS) {
                Log.e(TAG, "DeregReq conformance test fail: " + ret);
                return RPCode.CLI_DEREG_CONFORMACE_CHECK;
            }
        }

        // 3). get appID
        String appID = deregReq.getHeader().getAppID();
        // The appID fallback matches registration, so keys registered under the facetID are found.
        if (appID == null || appID.isEmpty()) {
            appID = getFacetID();
        }

        // 4). for each registrations, perform process
        DeregisterAuthenticator[] deregAuthenticators = deregReq.getAuthenticators();
        // The list comes from the last saved discovery, so a client that never discovered anything
        // has nothing stored and returns CLI_DEREG_NO_AUTHENTICATOR.
        ArrayList<AvailAuthnr> availAuthnrs = readAvailableAuthenticators();

        if (availAuthnrs == null) {
            return RPCode.CLI_DEREG_NO_AUTHENTICATOR;
        }

        // These are reassigned inside the loop before each use, so no value carries over between
        // requests.
        byte authenticationIndex = 0;
        ComponentName asm = null;
        String keyID = null;
        // Each requested authenticator is handled independently; one whose AAID matches no stored
        // entry is skipped without changing the final result.
        for (DeregisterAuthenticator da : deregAuthenticators) {
            AAID aaid = da.getAaid();
            keyID = da.getKeyID().toString();

            // Matching is by AAID only, so the first stored entry with that AAID supplies the
            // index and component.
            AvailAuthnr authnr = findAvailAuthnrByAaid(availAuthnrs, aaid);
            if (authnr == null) {
                Log.e(TAG, "No matched authenticator to deregister!");
                continue;
            }

            authenticationIndex = (byte) authnr.getAuthenticatorIndex();
            asm = authnr.getAsmComponent();

            // 5). deregister selected registration
            DeregisterIn deregIn = new DeregisterIn(appID, keyID);
            ASMRequest asmReq = new ASMRequest();
            String asmRequest = asmReq.deregister(authenticationIndex, deregIn).toString();

            DEBUG.writeln("AsmDeregReq:", asmRequest);

            Intent i_asm = new Intent("org.fidoalliance.intent.FIDO_OPERATION");
            i_asm.setType("application/fido.uaf_asm+json");
            i_asm.putExtra("message", asmRequest);
            i_asm.setComponent(asm);

            // 6). send ASM Request
            GTAsm asmEntry = new GTAsm();
            // The reply is not parsed; only the transport result code is checked.
            int asmResultCode = asmEntry.processRequest(i_asm);

            if (asmResultCode == Activity.RESULT_OK) {
                Log.i(TAG, "Authenticator deregistered: " + aaid.toString());
            } else {
                // A failed ASM call aborts the loop only when DEBUG.DEREGISTER_ASM_CHECK is set;
                // otherwise the remaining authenticators are still processed.
                if (DEBUG.DEREGISTER_ASM_CHECK) {
                    return RPCode.CLI_DEREG_ASM_ERROR;
                }
            }
        }

        // Also reached when no requested authenticator matched a stored entry.
        return RPCode.SUCC;
    }

    /**
     * save the available authentciator list to local as a json format
     */
    private void saveAvailableAuthenticators(ArrayList<DiscoveredInfo> discoveredInfos) {
        // An empty or null list returns early, so a failed discovery never overwrites the
        // previously saved list.
        if (discoveredInfos == null || discoveredInfos.size() == 0) {
            return;
        }

        try {
            JSONArray jsonAuthnrs = new JSONArray();

            // Only component, index and AAID are stored; registrations and other properties are
            // dropped, which is why authentication copies them back onto entry 0 after loading.
            for (DiscoveredInfo info : discoveredInfos) {
                AvailAuthnr availAuthnr = new AvailAuthnr();
                availAuthnr.setAsmComponent(info.asmComponentName);
                availAuthnr.setAuthenticatorIndex(info.authnr.getAuthenticatorIndex());
                availAuthnr.setAaid(info.authnr.getAaid().toString());
                jsonAuthnrs.put(availAuthnr.getJSONObject());
            }

            // The whole list is written as a single JSON array string, replacing any previous
            // value under the same key.
            AppContext.savePreference(PREF_AVAIL_AUTHNRS, jsonAuthnrs.toString());
            if (DEBUG.DEBUG) {
                Log.d(TAG, "saveAvailableAuthenticators: " + jsonAuthnrs.toString());
            }
        } catch (Exception e) {
            SdkLog.t(TAG, e);
        }
    }

    /**
     * read the available authentciator list from local as a json format
     */
    private ArrayList<AvailAuthnr> readAvailableAuthenticators() {
        JSONArray jso = null;
        try {
            String str_availAuthnrs = AppContext.getPreferenceString(PREF_AVAIL_AUTHNRS);
            // A missing preference yields null rather than an empty list, so callers can tell
            // nothing was ever saved.
            if (str_availAuthnrs == null) {
                return null;
            }

            jso = new JSONArray(str_availAuthnrs);

            ArrayList<AvailAuthnr> availAuthnrArrayList = new ArrayList<AvailAuthnr>();
            for (int i = 0; i < jso.length(); i++) {
                AvailAuthnr i_authnr = (new AvailAuthnr()).parse(jso.getJSONObject(i));
                // A malformed entry is skipped instead of failing the whole read, so later entries
                // shift down one index.
                if (i_authnr == null) {
                    Log.e(TAG, "bad format of AvailAuthnr(" + i + "): " + jso.getJSONObject(i));
                    continue;
                } else {
                    availAuthnrArrayList.add(i_authnr);
                }
            }

            return availAuthnrArrayList;
        } catch (JSONException e) {
            SdkLog.t(TAG, e);
            return null;
        }
    }

    /**
     * find AvailAuthnr in List by AAID
     */
    private AvailAuthnr findAvailAuthnrByAaid(ArrayList<AvailAuthnr> availAuthnrs, AAID aaid) {

        // The stored AAID string is compared with aaid.toString(); the first match is returned, so
        // later duplicates are never reached.
        for (AvailAuthnr authnr : availAuthnrs) {
            if (authnr.getAaid().equals(aaid.toString())) {
                return authnr;
            }
        }

        Log.e(TAG, "findAvailAuthnrByAaid: not found!");
        return null;
    }
}
