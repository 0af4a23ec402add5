package com.gt.fido.uafv1.core;

/**
 * Status bytes reported by an authenticator for a command; values 0 to 7 are fixed by position and
 * must not be renumbered, since peers compare the raw byte.
 */
public interface AuthnrStatusCode {
    // Operation completed successfully.
    public static final byte UAF_CMD_STATUS_OK = 0;
    // Generic error
    public static final byte UAF_CMD_STATUS_ERR_UNKNOWN = 1;
    // In case of Sign operation, the public key has been blacklisted by the server - the server is requested to unenroll the user.
    public static final byte UAF_CMD_STATUS_ACCESS_DENIED = 2;
    // Operation was attempted for a user not enrolled for the Authenticator.
    public static final byte UAF_CMD_STATUS_USER_NOT_ENROLLED = 3;
    // SignCmd could not be displayed, and hence the user could not be verified.
    public static final byte UAF_CMD_STATUS_CANNOT_RENDER_TRANSACTION_CONTENT = 4;
    // User explicitly cancelled the operation, cannot perform the same operation for the next retryWaitSeconds as returned in the authenticator metadata.
    public static final byte UAF_CMD_STATUS_USER_CANCELLED = 5;
    // This command is not supported by the Authenticator.
    public static final byte UAF_CMD_STATUS_CMD_NOT_SUPPORTED = 6;
    // The Authenticator does not support generating the attestation requested by the FIDO Server - either in general, or under the circumstances needed
    // (e.g., when the policy requires an anonymity set, but the Authenticator hasn't been provisioned with one, or the policy only permits attestation with a biometric sensor, but the user has only entered a passcode).
    public static final byte UAF_CMD_STATUS_ATTESTATION_NOT_SUPPORTED = 7;
}
