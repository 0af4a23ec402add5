package com.gt.fido.uafv1.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Client error codes with fixed short values; UNKNOWN uses 255 as a catch-all.
 */
public enum ErrorCode {
    /**
     * No further error information available.
     */
    NO_ERROR((short) 0),
    /**
     * The user cannot be found, or interacted with to start an operation.
     * A return of WAIT_USER_ACTION indicates that an Operation may be started,
     * eventually.
     */
    WAIT_USER_ACTION((short) 1),
    /**
     * The operation is not supported over this protocol (e.g., The Intent URL)
     */
    INSECURE_TRANSPORT((short) 2),
    /**
     * The user cancelled/declined the operation.
     */
    USER_CANCELLED((short) 3),
    /**
     * The FIDO Client could not find a common supported version with the server
     */
    UNSUPPORTED_VERSION((short) 4),
    /**
     * The FIDO Client cannot serve the request due to failure in finding any matching authenticator
     */
    NO_SUITABLE_AUTHENTICATOR((short) 5),
    /**
     * JSON-related syntax errors
     */
    PROTOCOL_ERROR((short) 6),
    /**
     * untrustedFacetID
     */
    UNTRUSTED_FACET_ID((short) 7),
    UNKNOWN((short) 255);

    /**
     * Reverse lookup from code value to constant, filled once when the enum loads.
     */
    private static final Map<Short, ErrorCode> map = new HashMap<Short, ErrorCode>();

    static {
        for (ErrorCode errorCode : ErrorCode.values()) {
            map.put(errorCode.getValue(), errorCode);
        }
    }

    private short value;

    ErrorCode(short value) {
        this.value = value;
    }

    public short getValue() {
        return value;
    }

    /**
     * Returns null, not UNKNOWN, for a value no constant has. This overloads valueOf by parameter
     * type, so Enum.valueOf(String) still looks up by name.
     */
    public static ErrorCode valueOf(short value) {
        return map.get(value);
    }
}
