package com.gt.fido.uafv1.core.AuthenticatorCommands;

import com.gt.fido.uafv1.core.metadata.DisplayPNGCharacteristicsDescriptor;

/**
 * GetInfo response. The array is preallocated with a single slot, so it must be replaced to hold
 * more authenticators.
 */
public class RespGetInfo {
    public int status_code;   // 4 bytes
    public byte   api_version;  // 1 byte
    public AUTHENTICATOR_INFO[] authenticator_infos = new AUTHENTICATOR_INFO[1]; // list_len:uint8_t, followed by the list sequence

    public static class AUTHENTICATOR_INFO{
        public byte  authenticator_index;   // 1 byte
        /**
         * A length of 0xFFFFFFFF marks the field as absent.
         */
        public byte[] aaid;                  // 4 bytes length,  0xFFFFFFFF means invalid. NULL TERMINATED!
        public AUTHENTICATOR_METADATA authenticator_metadata;
        public short[] attestation_type;      // list_len:uint8_t, followed by the list sequence
        public byte[] assertion_scheme;      // 4 bytes length,  0xFFFFFFFF means invalid. NULL TERMINATED!
        public byte[] tc_display_content_type; // 4 bytes length,  0xFFFFFFFF means empty. NULL TERMINATED!
        public byte[][] supported_extension_id;   // 4 bytes length,  0xFFFFFFFF means invalid. NULL TERMINATED!
        public DisplayPNGCharacteristicsDescriptor[] tc_display_png_characteristics;

        /**
         * Metadata is always allocated, so it is never null on a new instance.
         */
        public AUTHENTICATOR_INFO(){
            authenticator_metadata = new AUTHENTICATOR_METADATA();
        }
    }

    public static class AUTHENTICATOR_METADATA{
        public short   authenticatorType;
        public short   authenticationAlg;
        public byte    maxKeyHandles;
        public int     userVerification;
        public short   keyProtection;
        public short   matcherProtection;
        public short   transactionConfirmationDisplay;
    }

}
