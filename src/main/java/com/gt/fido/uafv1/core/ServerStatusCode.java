package com.gt.fido.uafv1.core;

/**
 * Status codes are the HTTP code plus 1000, e.g. 200 becomes 1200 and 404 becomes 1404; codes 1480
 * to 1498 have no HTTP counterpart.
 */
public interface ServerStatusCode {
    Integer OK = 1200; // Success
    Integer ACCEPTED = 1202; // Accepted
    Integer BAD_REQUEST = 1400; // Generic Bad Request
    Integer UNAUTHORIZED = 1401; // User or Authenticator is not authorized to perform the action
    Integer FORBIDDEN = 1403; // Operation not allowed
    Integer NOT_FOUND = 1404; // Resource not found
    Integer REQUEST_TIMEOUT = 1408; // Request timeout
    Integer UNKNOWN_AAID = 1480; // AAID in Authenticator Registration is unknown.
    Integer UNKNOWN_KEYID = 1481; // keyID in Authenticator Reregistration is unknown.
    Integer CHANNEL_BINDING_REFUSED = 1490; // FacetID unknown or invalid channelBinding in request.
    Integer REQUEST_INVALID = 1491; // Invalid request is sent.
    Integer UNACCEPTABLE_AUTHENTICATOR = 1492; // One or more of the authenticators referenced sent in a policy in the request is not accepted by the Relying Party.
    Integer REVOKED_AUTHENTICATOR = 1493; // Authenticator (AAID + keyID) is revoked.
    Integer UNACCEPTABLE_KEY = 1494; // Key algorithm is not accepted by the Relying Party.
    Integer UNACCEPTABLE_ALGORITHM = 1495; // Authenticator algorithm is unacceptable.
    Integer UNACCEPTABLE_ATTESTATION = 1496; // Attestation not accepted by the Relying Party in the Registration response.
    Integer UNACCEPTABLE_CLIENT_CAPABILITIES = 1497; // The FIDO Client capabilities are not acceptable by the Relying Party.
    Integer UNACCEPTABLE_CONTENT = 1498; // Content of the Authenticator Registration or Reregistration is not acceptable by the Relying Party.
    Integer INTERNAL_SERVER_ERROR = 1500; // Internal server error
}
