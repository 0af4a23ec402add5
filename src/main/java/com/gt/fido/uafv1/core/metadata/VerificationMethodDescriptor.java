package com.gt.fido.uafv1.core.metadata;

import org.json.JSONObject;

/**
 * Describes one user verification method the Authenticator supports. 
 * 
 * The userVerification field indicates which verification 
 * method is meant. Depending on the method, one of several 
 * accuracy descriptors may be present: CodeAccuracyDescriptor, 
 * BiometricAccuracyDescriptor or PatternAccuracyDescriptor. 
 */
public class VerificationMethodDescriptor {
    private final String JK_userVerification = "userVerification";
    private final String JK_caDesc  = "caDesc";
    private final String JK_baDesc = "baDesc";
    private final String JK_paDesc = "paDesc";
    
	
	/** One of the USER_VERIFY_* constants defined in [FIDOUAFProtocol]. */
	private long userVerification;
	
	/** If the AAID is capable of doing code verification. */
	private CodeAccuracyDescriptor caDesc;
	
	/** If the AAID is capable of doing biometric verification. */
	private BiometricAccuracyDescriptor baDesc;
	
	/** If the AAID is capable of doing some sort of verification based on a sequence of 
	   motions. */
	private PatternAccuracyDescriptor paDesc; 
    
    public VerificationMethodDescriptor parse (String s) {            
        try {
            JSONObject o = new JSONObject(s);
            // Delegates to the JSONObject overload on this same instance, so both overloads fill
            // the same fields.
            return parse(o);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }	
	
    /**
     * Only userVerification is required. The three accuracy descriptors are each optional and stay
     * null when absent. Several may be present at once, because nothing here checks them against
     * userVerification.
     */
    public VerificationMethodDescriptor parse (JSONObject o) {            
        try {
            // getLong throws when the key is absent or not numeric, so the method returns null.
            userVerification = o.getLong(JK_userVerification);
            if (o.has(JK_caDesc)) {
                JSONObject jo = o.getJSONObject(JK_caDesc);
                caDesc = new CodeAccuracyDescriptor().parse(jo);
            }                       
            if (o.has(JK_baDesc)) {
                JSONObject jo = o.getJSONObject(JK_baDesc);
                baDesc = new BiometricAccuracyDescriptor().parse(jo);
            }            
            // PatternAccuracyDescriptor.parse returns null when minComplexity is missing. In that
            // case paDesc is null even though paDesc was present, and this descriptor still parses
            // successfully.
            if (o.has(JK_paDesc)) {
                JSONObject jo = o.getJSONObject(JK_paDesc);
                paDesc = new PatternAccuracyDescriptor().parse(jo);
            }            
            return this;
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
    
	public long getUserVerification() {
		return userVerification;
    }
	
	public CodeAccuracyDescriptor getCaDesc() {
		return caDesc;
    }

	public BiometricAccuracyDescriptor getBaDesc() {
		return baDesc;
    }
	
	public PatternAccuracyDescriptor getPaDesc() {
		return paDesc;
    }
	
}
