package com.gt.fido.uafv1.core.metadata;

import com.gt.fido.uafv1.core.AAID;
import com.gt.fido.uafv1.core.FidoException;
import com.gt.fido.uafv1.core.Version;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * The Metadata Statement is a declaration of the FIDO 
 * capabilities and other relevant information of a particular 
 * FIDO Authenticator. It is issued by the authenticator 
 * vendor, or an external party on behalf of the vendor, and is 
 * used by the FIDO Server and FIDO Authenticator during the 
 * registration and authentication processes. For a formal 
 * definition of the Metadata statement please see the 
 * [FIDOMetadataService] specification.  
 * 
 * @see "FIDO Alliance [FIDOMetadataService]"
 * @see "FIDO Alliance [FIDOMetadata]"
 */
public class MetadataStatement {

    public static final boolean FAULT_TOLERANCE = true;
    
    private final String JK_aaid = "aaid";
    private final String JK_description = "description";
    private final String JK_authenticatorVersion = "authenticatorVersion";
    private final String JK_upv = "upv";
    private final String JK_assertionScheme = "assertionScheme";
    private final String JK_authenticationAlgorithm = "authenticationAlgorithm";
    private final String JK_publicKeyAlgAndEncoding = "publicKeyAlgAndEncoding";
    private final String JK_attestationTypes = "attestationTypes";
    private final String JK_userVerificationDetails = "userVerificationDetails";
    private final String JK_keyProtection = "keyProtection";
    private final String JK_matcherProtection = "matcherProtection";
    private final String JK_attachmentHint = "attachmentHint";
    private final String JK_isSecondFactorOnly = "isSecondFactorOnly";
    private final String JK_tcDisplay = "tcDisplay";
    private final String JK_tcDisplayContentType = "tcDisplayContentType";
    private final String JK_tcDisplayPNGCharacteristics = "tcDisplayPNGCharacteristics";
    private final String JK_attestationRootCertificates = "attestationRootCertificates";
    private final String JK_icon = "icon";
    
    /** 
	 * This is the AAID value related to this metadata statement. 
	 * It can be used as the key to link the structure with 
	 * entries in the FIDO Metadata Service. 
	 */
	private AAID aaid;       
	
    /** The description of this authenticator or product. */
	private String description;      
                                         
	/** Version number of the underlying authenticator. */
	private short authenticatorVersion;     
    
	/** This descriptor contains a list of supported 
	 *  UAF protocol versions. For a formal definition of this data 
	 *  type please refer to the FIDO UAF Protocol [FIDOUAFProtocol] 
	 *  specification. Each Element of this list MUST 
	 *  contain major=1 for the requirements of this version. The authenticator 
	 *  MUST negotiate the highest available 
	 *  minor number based on the values from this list and the 
	 *  version list provided in the AppID, or if no list is provided, 
	 *  the ServerKeyValidationResponse.possibleVersionList. 
	 *  
	 *  If this list is empty, then the only valid versions are 
	 *  (major=1, minor=0) and (major=1, minor=1). */
	private Version[] upv;                   
                                               
    /**
     * This field contains an identifier indicating which assertion scheme came with the authenticator, 
     * e.g. "UAFV1TLV" - UAF Protocol TLV Assertion Scheme.
     */
    private String assertionScheme;        
	
	/** 
     * The authentication algorithm which is supported by the 
     * Authenticator.
     */
	private short authenticationAlgorithm;  
	
	/** The public key algorithm and encoding scheme which is 
	 * implemented by the Authenticator. The newly 
	 * registered keys are encoded using this format.
	 */
	private short publicKeyAlgAndEncoding; 
		
	/** List of supported attestation types */
	private short[] attestationTypes;        

	/** This specification defines different ways how the 
	 * Authenticator can verify the user. These ways 
	 * differ in security level and absolute FAR, FRR rates. FIDO 
	 * relying parties want to know which user verification 
	 * methods are supported by a particular Authenticator. 
	 * This is reflected in the userVerificationDetails field 
	 * which contains a sequence of the VerificationMethodANDCombinations 
	 * descriptors. */
	private VerificationMethodANDCombinations[] userVerificationDetails; 
	
	/**Indicates the key protection types supported by the 
	 * Authenticator. More than one method may be indicated. */
	private short keyProtection;             
	
	/** Indicates the matcher protection types supported by the 
	 * Authenticator. More than one method may be indicated. */
	private short matcherProtection;
    
    /** 
     * This descriptor describes additional intended use cases 
     * for which the authenticator is safeguarding the keys. 
     * More than one attachment value can be specified.
     */
	private long attachmentHint;             
    
	/** 
	 * Indicates if this authenticator can only be used as a second 
	 * factor. 
	 */
	private boolean isSecondFactorOnly;
	
	/** This field indicates which transaction confirmation display 
	 * types are supported by this Authenticator. 
	 * If this field equals 0, then this Authenticator cannot be 
	 * used as transaction confirmation device.
	 *  */
	private short tcDisplay;
	
	/** Supported MIME content type for the display content. 
	 * Must be ignored if tcDisplay=0.  */
	private String tcDisplayContentType;
	
	/** If the tcDisplay field includes the PRIVILEGED_SOFTWARE display capability, then the characteristics of this 
	 * display are described by the following field. The Authenticator 
	 * MUST support all specified formats. Must be ignored 
	 * if tcDisplay does not include the PRIVILEGED_SOFTWARE capability. See DisplayPNGCharacteristicsDescriptor 
	 * for further details. */
	private DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics;
	
	/** A list of trusted root certificates (base-64 encoded per [RFC4648], section 4) of the vendor and/or issuing party. This 
	 * MAY be used by the authenticator to verify the attestation 
	 * certificate (e.g. in order to find the corresponding 
	 * attestation trust ) or an attestation CA (to get the corresponding 
	 * CRL). */
	private String[] attestationRootCertificates;
	
	/** This field contains a PNG image encoded in a data url as 
	 * specified in [RFC2397]. The image properties SHOULD 
	 * be similar to FIDO UAF Protocol [FIDOUAFProtocol], section 'A.3 
	 * Dimensions and scale of icons'. The UAF client in the 
	 * FIDO User Device SHOULD use this icon if it needs to 
	 * display information related to the Authenticator. */
	private String icon;
	
	/** The raw statement - used for transportation and signature
	 * purposes.
	 * @see "[FIDOMetadata]"
	 */
	private String rawData;
	
	/**
	 * Parse statement passed in by string.
	 * 
	 * @param s The metadata statement string
	 * 
	 * @return MetadataStatement object or null
	 */
	public MetadataStatement parse (String s) {		
		// A malformed JSON string is caught here and reported as a null return. Errors thrown
		// while reading fields are caught inside parse(JSONObject) instead, so every failure
		// reaches the caller as null rather than as an exception.
		try {
			JSONObject jo = new JSONObject(s);
			// rawData is stored before the field parse, so it stays set even when parse(jo) then
			// fails and null is returned. Calling parse(JSONObject) directly never sets rawData.
			rawData = s;
			return parse(jo);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return null;		
	}
	
    /**
     * Parse statement passed in by JSON object.
     * 
     * @param o The metadata statement object
     * 
     * @return MetadataStatement object or null
     */
    public MetadataStatement parse (JSONObject o) {     
        // This fills the fields of this instance and returns it, not a new object. On failure the
        // fields already read stay assigned, the exception is printed, and null is returned.
        // Callers must check for null and must not reuse a half-filled instance.
        try {
            // getString, getInt, getLong, getBoolean and getJSONArray throw JSONException when the
            // key is absent, so each of these keys is mandatory. A missing one makes the whole
            // statement parse to null.
            String aaidStr = o.getString(JK_aaid);
            aaid = new AAID(aaidStr);
            
            description = o.getString(JK_description);
            // The (short) cast keeps only the low 16 bits, so values outside -32768..32767 wrap
            // silently. For example, 70000 becomes 4464. The same applies to every other (short)
            // cast in this method.
            authenticatorVersion = (short) o.getInt(JK_authenticatorVersion);
            JSONArray upvArray = o.getJSONArray(JK_upv);
            // An empty upv array is accepted and leaves upv null, not an empty array. The field
            // comment above states that an empty list means versions 1.0 and 1.1, and callers must
            // apply that meaning to null.
            if (upvArray != null && upvArray.length() > 0) {
                upv = new Version [upvArray.length()];
                for (int i = 0; i < upvArray.length(); i++) {
                    // Whatever Version.parse returns is stored as it is, so an element can be null
                    // if that parse reports failure by returning null.
                    upv[i] = new Version().parse(upvArray.getJSONObject(i));
                }
            }
            assertionScheme = o.getString(JK_assertionScheme);
            authenticationAlgorithm = (short) o.getInt(JK_authenticationAlgorithm);
            publicKeyAlgAndEncoding = (short) o.getInt(JK_publicKeyAlgAndEncoding);
            
            JSONArray attestationTypesArray = o.getJSONArray(JK_attestationTypes);
            // getJSONArray has already thrown if the key is missing, so this branch only rejects
            // an array that is present but empty. Here, unlike upv, an empty list is an error.
            if (attestationTypesArray != null && attestationTypesArray.length() > 0) {
                attestationTypes = new short [attestationTypesArray.length()];
                for (int i = 0; i < attestationTypesArray.length(); i++) {
                    // getInt throws if an element is not numeric, which fails the whole statement.
                    attestationTypes[i] = (short)attestationTypesArray.getInt(i);   
                }
            }
            else {
                throw new FidoException ("attestationTypes can not be empty");
            }
            
            JSONArray vmanc = o.getJSONArray(JK_userVerificationDetails);
            // As with attestationTypes, an empty list is rejected here, so a parsed statement
            // always has at least one AND-combination.
            if (vmanc != null && vmanc.length() > 0) {
                userVerificationDetails = new VerificationMethodANDCombinations[vmanc.length()];
                for (int i = 0; i < vmanc.length(); i++) {
                    // Each element must itself be a JSON array, one AND-combination of method
                    // descriptors. An object in this position throws.
                    JSONArray a = vmanc.getJSONArray(i);
                    // VerificationMethodANDCombinations.parse returns null on an empty or
                    // malformed inner array instead of throwing. That null is stored here and does
                    // not fail the statement.
                    userVerificationDetails[i] = new VerificationMethodANDCombinations().parse(a);
                }
            }
            else {
                throw new FidoException ("userVerificationDetails can not be empty");
            }
            
            keyProtection = (short)o.getInt(JK_keyProtection);       
            matcherProtection = (short)o.getInt(JK_matcherProtection);
            // attachmentHint is read as a long without truncation, unlike the short-typed fields
            // around it.
            attachmentHint = o.getLong(JK_attachmentHint);
            isSecondFactorOnly = o.getBoolean(JK_isSecondFactorOnly);
            tcDisplay = (short)o.getInt(JK_tcDisplay);
            
            // has() makes this key optional. When it is absent the field stays null.
            if (o.has(JK_tcDisplayContentType)) { 
                //optional
                tcDisplayContentType = o.getString(JK_tcDisplayContentType);
            }
            // optJSONArray returns null when the key is absent or not an array, so this list is
            // optional. A missing or empty list leaves the field null.
            JSONArray tcddp = o.optJSONArray(JK_tcDisplayPNGCharacteristics);
            if (tcddp != null && tcddp.length() > 0) {
                tcDisplayPNGCharacteristics = new DisplayPNGCharacteristicsDescriptor[tcddp.length()];
                for (int i = 0; i < tcddp.length(); i++) {
                    // Each element must be a JSON object, or getJSONObject throws and the
                    // statement parses to null.
                    JSONObject jo = tcddp.getJSONObject(i);
                    tcDisplayPNGCharacteristics[i] = new DisplayPNGCharacteristicsDescriptor().parse(jo);
                }
            }
            // This key is read with getJSONArray, so it must be present, but an empty array is
            // accepted and leaves the field null.
            JSONArray attestationRootCertsArray = o.getJSONArray(JK_attestationRootCertificates);
            if (attestationRootCertsArray != null && attestationRootCertsArray.length() > 0) {
                attestationRootCertificates = new String [attestationRootCertsArray.length()];
                for (int i = 0; i < attestationRootCertsArray.length(); i++) {
                    attestationRootCertificates[i] = attestationRootCertsArray.getString(i);
                }
            }
            // icon is read with getString, so it is mandatory as well.
            icon = o.getString(JK_icon);            
            return this;            
        }
        catch (Exception e) {
            // All exceptions are caught here, including FidoException, JSONException and runtime
            // errors from nested parsers. None of them propagate to the caller.
            e.printStackTrace();
        }
        return null;
    }
	
	public AAID getAaid() {
		return aaid;
    }
    
	public String getDescription() {
		return description;
    }

	public short getAuthenticatorVersion() {
		return authenticatorVersion;
    }

	public Version[] getUpv() {
		return upv;
    }

	public String getAssertionScheme() {
		return assertionScheme;
    }

	public short getAuthenticationAlgorithm() {
		return authenticationAlgorithm;
    }

	public short getPublicKeyAlgAndEncoding() {
		return publicKeyAlgAndEncoding;
    }

	public short[] getAttestationTypes() {
		return attestationTypes;
    }

	public VerificationMethodANDCombinations[] getUserVerificationDetails() {
		return userVerificationDetails;
    }

	public short getKeyProtection() {
		return keyProtection;
    }

	public short getMatcherProtection() {
		return matcherProtection;
    }

	public long getAttachmentHint() {
		return attachmentHint;
    }

	public boolean isSecondFactorOnly() {
		return isSecondFactorOnly;
    }

	public short getTcDisplay() {
		return tcDisplay;
    }

	public String getTcDisplayContentType() {
		return tcDisplayContentType;
    }

	public DisplayPNGCharacteristicsDescriptor[] getTcDisplayPNGCharacteristics() {
		return tcDisplayPNGCharacteristics;
    }

	public String[] getAttestationRootCertificates() {
		return attestationRootCertificates;
    }

	public String getIcon() {
		return icon;
    }

	public String getRawData() {
		return rawData;
    }

	public void setAaid(AAID aaid) {
		this.aaid = aaid;
    }

	public void setDescription(String description) {
		this.description = description;
    }

	public void setAuthenticatorVersion(short authenticatorVersion) {
		this.authenticatorVersion = authenticatorVersion;
    }

	public void setUpv(Version[] upv) {
		this.upv = upv;
    }

	public void setAssertionScheme(String assertionScheme) {
		this.assertionScheme = assertionScheme;
    }

	public void setAuthenticationAlgorithm(short authenticationAlgorithm) {
		this.authenticationAlgorithm = authenticationAlgorithm;
    }

	public void setPublicKeyAlgAndEncoding(short publicKeyAlgAndEncoding) {
		this.publicKeyAlgAndEncoding = publicKeyAlgAndEncoding;
    }


	public void setUserVerificationDetails(
			VerificationMethodANDCombinations[] userVerificationDetails) {
		this.userVerificationDetails = userVerificationDetails;
    }

	public void setKeyProtection(short keyProtection) {
		this.keyProtection = keyProtection;
    }

	public void setMatcherProtection(short matcherProtection) {
		this.matcherProtection = matcherProtection;
    }

	public void setAttachmentHint(long attachmentHint) {
		this.attachmentHint = attachmentHint;
    }

	public void setSecondFactorOnly(boolean isSecondFactorOnly) {
		this.isSecondFactorOnly = isSecondFactorOnly;
    }

	public void setTcDisplay(short tcDisplay) {
		this.tcDisplay = tcDisplay;
    }

	public void setTcDisplayContentType(String tcDisplayContentType) {
		this.tcDisplayContentType = tcDisplayContentType;
    }

	public void setTcDisplayPNGCharacteristics(
			DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics) {
		this.tcDisplayPNGCharacteristics = tcDisplayPNGCharacteristics;
    }

	public void setAttestationRootCertificates(String[] attestationRootCertificates) {
		this.attestationRootCertificates = attestationRootCertificates;
    }

	public void setIcon(String icon) {
		this.icon = icon;
    }

	public void setRawData(String rawData) {
		this.rawData = rawData;
    }		
}
