package com.gt.fido.uafv1.core.metadata;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains specific details on verification via pattern. 
 */
public class PatternAccuracyDescriptor {	   
		private final String JK_minComplexity = "minComplexity";
		private final String JK_maxRetries = "maxRetries";
		private final String JK_blockSlowdown = "blockSlowdown";
	    
		/** The minimal pattern complexity. The fact that a 
		 * particular Authenticator indicates a 
		 * complexity does not necessarily mean that it actually 
		 * enforces such a policy. */
		private Long minComplexity;  
		
		/** Maximum number of retries. 0 if no limitation. */
		private Short maxRetries;       
			
		/** Mandatory delay between failed auth attemps. */
		private Short blockSlowdown;   
	    
	    /**
	     * A malformed string is printed and yields null.
	     */
	    public PatternAccuracyDescriptor parse (String s) {            
	        try {
	            JSONObject o = new JSONObject(s);
	            return parse(o);
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
	        return null;
	    }
	    
	    /**
	     * Only minComplexity is required. A missing value throws, is caught below, and makes this
	     * method return null.
	     */
	    public PatternAccuracyDescriptor parse (JSONObject o) {            
	        try {
	            minComplexity  = o.getLong(JK_minComplexity);
	            // The optional fields stay null, not 0, when absent. So null means "not stated",
	            // which is distinct from maxRetries 0, meaning no limit. Values are cut to 16 bits
	            // by the cast.
	            if (o.has(JK_maxRetries)) maxRetries = (short)o.getInt(JK_maxRetries);
	            if (o.has(JK_blockSlowdown)) blockSlowdown = (short)o.getInt(JK_blockSlowdown);
	            return this;
	        }
	        catch (Exception e){
	            e.printStackTrace();
	        }
	        return null;
	    }
	    
		public Long getMinComplexity() {
			return minComplexity;
	    }
	    
		public Short getMaxRetries() {
			return maxRetries;
	    }
	    
		public Short getBlockSlowdown() {
			return blockSlowdown;
	    }
}
