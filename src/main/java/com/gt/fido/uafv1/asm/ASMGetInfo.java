/*
 * Builds the ASM GetInfo response from what UafAuthenticator reports. get_AuthenticatorInfo_vSE
 * asks the authenticator for its info, copies fields from the first reported authenticator and
 * from the authenticator's own getters into one AuthenticatorInfo, and stores it in a one-element
 * array. process wraps that array in a GetInfoOut only when the status is SUCC and the slot was
 * filled.
 */
package com.gt.fido.uafv1.asm;

import com.gt.fido.uafv1.authenticator.UafAuthenticator;
import com.gt.fido.uafv1.core.AAID;
import com.gt.fido.uafv1.core.ASMResponse;
import com.gt.fido.uafv1.core.AuthenticatorCommands.RespGetInfo;
import com.gt.fido.uafv1.core.AuthenticatorInfo;
import com.gt.fido.uafv1.core.GetInfoOut;
import com.gt.fido.uafv1.core.Version;
import com.gt.rpclientsdk.RPCode;

/**
 * Calculate AuthenticatorInfo from Authenticator interface, and return value to ASM
 */
class ASMGetInfo {

	public ASMGetInfo() {
	}

	public ASMResponse process() throws Exception {

		// A one-element array serves as an out parameter that the helper fills.
		AuthenticatorInfo[] asmoutput = new AuthenticatorInfo[1];
		
		int sCode = get_AuthenticatorInfo_vSE(asmoutput); 
		
		//connect with spec output 
		ASMResponse asmresponse;
		if ( sCode == RPCode.SUCC && asmoutput[0] != null) {	
			GetInfoOut getInfoOut = new GetInfoOut(asmoutput);
			asmresponse = new ASMResponse(sCode, getInfoOut, null);
		} else {
			// The response then carries the status code with no data.
			asmresponse = new ASMResponse(sCode, null, null);
		}
		
		return asmresponse;
	}
	
	/**
	 * 
	 * @param asmoutput
	 * @return status_code
	 */
	private int get_AuthenticatorInfo_vSE(AuthenticatorInfo[] asmoutput) {

		UafAuthenticator authenticator = new UafAuthenticator();

		RespGetInfo respgetinfo = authenticator.doGetInfo();
		
		AuthenticatorInfo info = new AuthenticatorInfo();

		// Only entry 0 of authenticator_infos is read, so the response describes a single
		// authenticator; an empty array throws ArrayIndexOutOfBoundsException out of process.
		info.authenticatorIndex = respgetinfo.authenticator_infos[0].authenticator_index;
		// The ASM version is fixed at 1.0, matching the only version the other ASM handlers
		// accept.
		info.asmVersions = new Version[]{new Version(1, 0)};
		info.isUserEnrolled = authenticator.isUserEnrolled();
		info.hasSettings = authenticator.hasSettings();
		info.aaid = new AAID(authenticator.getAAID());	//String
		info.assertionScheme = new String(respgetinfo.authenticator_infos[0].assertion_scheme);
		info.authenticationAlgorithm = respgetinfo.authenticator_infos[0].authenticator_metadata.authenticationAlg;
		info.attestationTypes = respgetinfo.authenticator_infos[0].attestation_type;
		info.userVerification = respgetinfo.authenticator_infos[0].authenticator_metadata.userVerification;
		info.keyProtection = respgetinfo.authenticator_infos[0].authenticator_metadata.keyProtection;
		info.matcherProtection = respgetinfo.authenticator_infos[0].authenticator_metadata.matcherProtection;
		info.attachmentHint = authenticator.getAttachmentHint();	//String
		
		info.isSecondFactorOnly = authenticator.isSecondFactorOnly();
		// Bit 0x02 of authenticatorType decides the roaming flag; for example a type of 0x03 sets
		// it and 0x01 does not.
		info.isRoamingAuthenticator = (respgetinfo.authenticator_infos[0].authenticator_metadata.authenticatorType & 0x02) != 0;
		info.supportedExtensionIDs = new String[0];	//TODO: this is not return by Spec interface
		info.tcDisplay = respgetinfo.authenticator_infos[0].authenticator_metadata.transactionConfirmationDisplay;
		// Byte fields are turned into Strings with the platform default charset.
		info.tcDisplayContentType = new String(respgetinfo.authenticator_infos[0].tc_display_content_type);
		info.tcDisplayPNGCharacteristics = respgetinfo.authenticator_infos[0].tc_display_png_characteristics;
		
		info.title = authenticator.getTitle();
		info.description = authenticator.getDescription();	//String
		info.icon = authenticator.getIcon();

		asmoutput[0] = info;
		
		// The method returns SUCC whenever it returns; failures inside it surface as exceptions
		// from process.
		return RPCode.SUCC;
	}

}
