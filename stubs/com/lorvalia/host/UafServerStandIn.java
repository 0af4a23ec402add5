package com.lorvalia.host;

import android.content.Context;

import com.gt.fido.uafv1.core.AuthenticationRequest;
import com.gt.fido.uafv1.core.DeregisterAuthenticator;
import com.gt.fido.uafv1.core.DeregistrationRequest;
import com.gt.fido.uafv1.core.FinalChallengeParams;
import com.gt.fido.uafv1.core.GetUAFRequest;
import com.gt.fido.uafv1.core.MatchCriteria;
import com.gt.fido.uafv1.core.Operation;
import com.gt.fido.uafv1.core.OperationHeader;
import com.gt.fido.uafv1.core.Policy;
import com.gt.fido.uafv1.core.RegistrationRequest;
import com.gt.fido.uafv1.core.Registry;
import com.gt.fido.uafv1.core.ReturnUAFRequest;
import com.gt.fido.uafv1.core.SendUAFResponse;
import com.gt.fido.uafv1.core.ServerChallenge;
import com.gt.fido.uafv1.core.ServerResponse;
import com.gt.fido.uafv1.core.ServerStatusCode;
import com.gt.fido.uafv1.core.TLVStructure;
import com.gt.fido.uafv1.core.Transaction;
import com.gt.fido.uafv1.core.Version;
import com.lorvalia.uafv1.client.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the FIDO UAF server that StandardServerConnector talks to: the relying party's
 * sign-in service, which can't be had here. It listens on the host, port and path of
 * R.string.UAF_SERVER_URL and answers in the shapes ReturnUAFRequest and ServerResponse parse:
 * - POST /Get, op Reg or Auth: a request with a fresh challenge, the app's facet ID as appID and
 *   a policy accepting AAID 0019#1005; op Dereg: the user's registered keys, or 1404 if none.
 * - POST /Send/Reg keeps the reported registrations per user; POST /Send/Auth accepts assertions
 *   of registered keys. Each answer to a challenge must carry a challenge this server gave.
 * Tests start and stop it: new UafServerStandIn(context).start(), then stop().
 */
public class UafServerStandIn {
    private static final String AAID = "0019#1005";

    private final HttpServer mServer;
    private final String mPath;
    private final SecureRandom mRandom = new SecureRandom();
    private final Set<String> mChallenges = new HashSet<>();
    private final Map<String, List<DeregisterAuthenticator>> mRegistrations = new HashMap<>();
    // The facet ID the app last reported in gt_extra; empty until then, which the UAF client
    // reads as its own facet ID.
    private String mAppID = "";

    public UafServerStandIn(Context context) throws IOException {
        URL url = new URL(context.getString(R.string.UAF_SERVER_URL));
        mPath = url.getPath();
        mServer = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        mServer.createContext(mPath, this::handle);
    }

    public UafServerStandIn start() {
        mServer.start();
        return this;
    }

    public void stop() {
        mServer.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String cmd = exchange.getRequestURI().getPath().substring(mPath.length());
        String answer;
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject context = body.optJSONObject("context");
            JSONObject extra = (context == null) ? null : context.optJSONObject("gt_extra");
            if (extra != null)
                mAppID = "android:apk-key-hash:" + extra.getString("apk_signing_key");

            if (cmd.equals("/Get"))
                answer = get(new GetUAFRequest().parse(body)).toString();
            else if (cmd.equals("/Send/Reg") || cmd.equals("/Send/Auth"))
                answer = send(cmd.equals("/Send/Reg"), new SendUAFResponse().parse(body)).toString();
            else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer = status(ServerStatusCode.BAD_REQUEST).toString();
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/fido+uaf");
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private ReturnUAFRequest get(GetUAFRequest req) {
        Operation op = req.getOp();
        String userName = req.getUserName();
        ReturnUAFRequest ret = new ReturnUAFRequest().setOp(op).setStatusCode(ServerStatusCode.OK);
        OperationHeader header = new OperationHeader(new Version(1, 0), op, mAppID, null);
        if (op == Operation.Dereg) {
            List<DeregisterAuthenticator> keys = mRegistrations.remove(userName);
            if (keys == null)
                return ret.setStatusCode(ServerStatusCode.NOT_FOUND);
            return ret.setUafRequest(new DeregistrationRequest(header, keys.toArray(new DeregisterAuthenticator[0])).getJSONObject());
        }

        byte[] random = new byte[32];
        mRandom.nextBytes(random);
        String challenge = base64url(random);
        mChallenges.add(challenge);
        ArrayList<MatchCriteria[]> accepted = new ArrayList<>();
        accepted.add(new MatchCriteria[]{new MatchCriteria(AAID, null)});
        Policy policy = new Policy().setAccepted(accepted);
        if (op == Operation.Reg)
            return ret.setUafRequest(new RegistrationRequest(header, challenge, userName, policy).getJSONObject());

        Transaction[] transaction = null;
        if (req.getTransaction() != null)
            transaction = new Transaction[]{new Transaction("text/plain",
                    base64url(req.getTransaction().getBytes(StandardCharsets.UTF_8)), null)};
        return ret.setUafRequest(new AuthenticationRequest(header, new ServerChallenge(challenge), transaction, policy).getJSONObject());
    }

    private ServerResponse send(boolean reg, SendUAFResponse resp) throws Exception {
        String userName = (resp.getContext() == null) ? null : resp.getContext().optString("userName", null);
        List<DeregisterAuthenticator> keys = new ArrayList<>();
        List<ServerResponse.AuthnrInfo> infos = new ArrayList<>();
        JSONArray responses = resp.getUafResponse();
        for (int i = 0; i < responses.length(); i++) {
            JSONObject response = responses.getJSONObject(i);
            // Of the final challenge parameters only the challenge is checked, and only that this
            // server issued it, unlike a FIDO UAF server, which also checks the appID and facet ID
            // they carry.
            String challenge = new FinalChallengeParams().parse(response.getString("fcParams")).getChallenge().toString();
            if (!mChallenges.remove(challenge))
                return status(ServerStatusCode.BAD_REQUEST);

            JSONArray assertions = response.getJSONArray("assertions");
            for (int j = 0; j < assertions.length(); j++) {
                // Each assertion's TLV is read only for its AAID and key ID tags, and no signature
                // or attestation is checked, unlike a FIDO UAF server, which verifies the
                // attestation at registration and the signature against the registered public key
                // at authentication.
                TLVStructure tlv = new TLVStructure().parse(Base64.getUrlDecoder().decode(assertions.getJSONObject(j).getString("assertion")), 0);
                String aaid = new String(tlv.findTag(Registry.TAG_AAID).getValue(), StandardCharsets.UTF_8);
                String keyID = base64url(tlv.findTag(Registry.TAG_KEYID).getValue());
                if (reg) {
                    if (!AAID.equals(aaid))
                        return status(ServerStatusCode.UNKNOWN_AAID);
                    keys.add(new DeregisterAuthenticator(aaid, keyID));
                    infos.add(new ServerResponse.AuthnrInfo(aaid, keyID, userName, "OK", ServerStatusCode.OK));
                } else if (!isRegistered(aaid, keyID)) {
                    return status(ServerStatusCode.UNAUTHORIZED);
                }
            }
        }
        if (!reg)
            return status(ServerStatusCode.OK);
        if (userName == null || keys.isEmpty())
            return status(ServerStatusCode.BAD_REQUEST);
        mRegistrations.computeIfAbsent(userName, u -> new ArrayList<>()).addAll(keys);
        ServerResponse ok = status(ServerStatusCode.OK);
        return ok.setExtraInfo(infos.toArray(new ServerResponse.AuthnrInfo[0]));
    }

    private boolean isRegistered(String aaid, String keyID) {
        for (List<DeregisterAuthenticator> keys : mRegistrations.values())
            for (DeregisterAuthenticator key : keys)
                if (key.getAaid().toString().equals(aaid) && key.getKeyID().toString().equals(keyID))
                    return true;
        return false;
    }

    private static ServerResponse status(int code) {
        ServerResponse resp = new ServerResponse();
        resp.setStatusCode(code);
        return resp;
    }

    private static String base64url(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }
}
