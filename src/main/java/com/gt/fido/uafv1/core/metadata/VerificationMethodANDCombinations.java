/*
 * Turns one JSON array of verification method objects into descriptors that must all hold
 * together.
 */
package com.gt.fido.uafv1.core.metadata;

import com.gt.fido.uafv1.core.FidoException;

import org.json.JSONArray;
import org.json.JSONObject;

/** 
 * A VerificationMethodANDCombinations is true, if and only if all of its leaf VerificationMethodDescriptor is true. 
 */
public class VerificationMethodANDCombinations {
    
    private VerificationMethodDescriptor[] descriptors;

	
    /**
     * MetadataStatement.parse calls this per inner array of userVerificationDetails; any
     * exception, including one for an empty or null array, prints a stack trace and returns null.
     */
    public VerificationMethodANDCombinations parse (JSONArray jarray) {            
        try {
            if (jarray != null && jarray.length() > 0) {
                descriptors = new VerificationMethodDescriptor[jarray.length()]; 
                for (int m = 0; m < jarray.length(); m++) {
                    JSONObject o = jarray.getJSONObject(m);
                    // A descriptor whose own parse fails is stored as null without stopping the
                    // loop.
                    descriptors[m] = new VerificationMethodDescriptor().parse(o);
                }
            }
            else  {
                throw new FidoException ("VerificationMethodANDCombinations can not be empty!");
            }
            return this;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
	public VerificationMethodDescriptor[] getDescriptors() {
		return descriptors;
    }
}
