/*
 * Filters a client's discovered authenticators against a UAF policy and against app registrations.
 * checkAppRegs keeps authenticators registered for the header's app ID. checkPolicy and
 * checkAuthPolicy first drop any authenticator that matches a disallowed criterion. They then try
 * each accepted criteria array in turn, giving one authenticator per criterion, and collect the
 * arrays that can be fully filled. Every property test goes through matchCriteria; the
 * authentication path wraps it in matchAuthCriteria, which limits key ID matches to one
 * application's registrations and stores the chosen key IDs on the AvailAuthnr it tests.
 */
package com.gt.fido.uafv1.client;

import com.gt.fido.uafv1.core.AAID;
import com.gt.fido.uafv1.core.AppRegistration;
import com.gt.fido.uafv1.core.AuthenticatorInfo;
import com.gt.fido.uafv1.core.KeyID;
import com.gt.fido.uafv1.core.MatchCriteria;
import com.gt.fido.uafv1.core.OperationHeader;
import com.gt.fido.uafv1.core.Policy;
import com.gt.fido.uafv1.core.Registry;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Keeps no state of its own; the only objects it changes are the AvailAuthnr entries passed to
 * checkAuthPolicy.
 */
public class PolicyChecker {

	/**
	 * Check the consent about the UAFOperationHeader
	 * @param opHeader <strong>UAFOperationHeader</strong>.
	 * @param allAppRegInfo
	 * @return list of registered information about app
	 */
	public ArrayList<DiscoveredInfo> checkAppRegs(OperationHeader opHeader, ArrayList<DiscoveredInfo> allAppRegInfo){
		// Null inputs give null, while an empty list or no match gives an empty list, so callers
		// must handle both.
		if(opHeader==null || allAppRegInfo==null)
			return null;
		ArrayList<DiscoveredInfo> result = new ArrayList<DiscoveredInfo>();
		String appID = opHeader.getAppID();
		for(DiscoveredInfo info: allAppRegInfo){
			if(info.appRegs==null)
				continue;
			for(AppRegistration appReg: info.appRegs){
				// App IDs are compared exactly and case-sensitively; the break below keeps an info
				// from being added once per matching registration.
				if(appReg.getAppID().equals(appID)){
					result.add(info);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Check the Policy about the AuthenticatorInfo list
	 * @param policy <strong>Policy</strong>.
	 * @param allAuthnrInfo AuthenticatorInfo list
	 * @return AuthenticatorInfo list which follow Policy
	 */
	public ArrayList<DiscoveredInfo[]> checkPolicy(Policy policy, ArrayList<DiscoveredInfo> allAuthnrInfo){
		// Null input, an empty list, nothing left after the disallowed pass, or no fillable
		// accepted array all give null rather than an empty list.
		if(policy==null || allAuthnrInfo==null)
			return null;
		if(allAuthnrInfo.size()==0)
			return null;
		// Removing from a copy leaves the caller's list unchanged and lets the loop iterate
		// allAuthnrInfo without a ConcurrentModificationException.
		ArrayList<DiscoveredInfo> newAllAuthnrInfo = new ArrayList<DiscoveredInfo>(allAuthnrInfo);
		if(policy.getDisallowed()!=null){
			MatchCriteria[] denieds = policy.getDisallowed();
			for(DiscoveredInfo info: allAuthnrInfo){
				if(checkDisallowed(denieds, info)){
					newAllAuthnrInfo.remove(info);
				}
			}
		}
		if(newAllAuthnrInfo.size()==0)
			return null;
		ArrayList<DiscoveredInfo[]> result = new ArrayList<DiscoveredInfo[]>();
		ArrayList<MatchCriteria[]> accepteds = policy.getAccepted();
		// Each accepted entry is an AND-set of criteria and the outer list holds the alternatives.
		// Example: accepted [[A],[B,C]], with x matching only A and y matching only B, gives
		// [[x]], because no authenticator is free for C.
		for(MatchCriteria[] accepted: accepteds){
			DiscoveredInfo[] allow = checkAccepted(accepted, newAllAuthnrInfo);
			if(allow!=null)
				result.add(allow);
		}
		if(result.size()==0)
			return null;
		return result;
	}

	/**
	 * Returns one authenticator per criterion, or null if any criterion has no match. Each
	 * authenticator fills one slot at most: the first one not yet taken that matches.
	 */
	private DiscoveredInfo[] checkAccepted(MatchCriteria[] accepted, ArrayList<DiscoveredInfo> newAllAuthnrInfo) {
		// More criteria than authenticators can never be filled, since no authenticator fills two
		// slots.
		if(accepted.length>newAllAuthnrInfo.size())
			return null;
		DiscoveredInfo[] result = new DiscoveredInfo[accepted.length];
		for(int i=0; i<accepted.length; i++){
			for(DiscoveredInfo info: newAllAuthnrInfo){
				// Example: criteria [A,B], with x matching both and y matching B: slot 0 takes x,
				// and slot 1 skips x as taken and takes y.
				if(matchCriteria(accepted[i], info) && !Arrays.asList(result).contains(info)){
					result[i] = info;
					break;
				}
			}
		}
		// A null slot means that criterion found no free authenticator, so the whole array fails.
		for(int i=0; i<result.length; i++){
			if(result[i]==null)
				return null;
		}
		return result;
	}

	/**
	 * True if info matches at least one denied criterion; an empty denied array excludes nothing.
	 */
	private boolean checkDisallowed(MatchCriteria[] denieds, DiscoveredInfo info){
		for(MatchCriteria c: denieds){
			if(matchCriteria(c, info))
				return true;
		}
		return false;
	}

	/**
	 * Every non-null field of c must hold, and within a list field any one listed value is enough;
	 * a null field is not checked. A NullPointerException anywhere, for example from a null authnr
	 * or a null attestation type array, makes the result false, so under checkDisallowed such an
	 * entry is not excluded.
	 */
	private boolean matchCriteria(MatchCriteria c, DiscoveredInfo info) {
		try{
			AuthenticatorInfo authnr = info.authnr;
			AppRegistration[] appRegs = info.appRegs;
			if(c.getAaid()!=null){
				boolean ok = false;
				for(AAID id: c.getAaid()){
					if(id.equals(authnr.getAaid())){
						ok = true;
						break;
					}
				}
				if(!ok)
					return false;
			}
			if(c.getVendorID()!=null){
				boolean ok = false;
				// Vendor IDs are compared with the vendor code taken from the authenticator's
				// AAID.
				String vid = authnr.getAaid().getVcode();
				for(String id: c.getVendorID()){
					if(id.equals(vid)){
						ok = true;
						break;
					}
				}
				if(!ok)
					return false;
			}
			// Any listed key equal to any key ID in any of the authenticator's registrations, for
			// whatever app, satisfies this test.
			if(c.getKeyIDs()!=null){
				if(appRegs==null){
					return false;
				}
				boolean ok = false;
				KeyID[] keyIds = c.getKeyIDs();
				for(KeyID key: keyIds){
					for(AppRegistration appReg: appRegs){
						KeyID[] registeredKeyIDs = appReg.getKeyIDs();
						if(registeredKeyIDs!=null){
							for(KeyID registeredKey: registeredKeyIDs){
								if(key.equals(registeredKey)){
									ok = true;
									break;
								}
							}
						}
						if(ok)
							break;
					}
					if(ok)
						break;
				}
				if(!ok){
					return false;
				}
			}
			if(c.getUserVerification()!=null){
				int wantedUv = c.getUserVerification();
				int authnrUv = authnr.getUserVerification();
				boolean ok = false;
				// without the USER_VERIFY_ALL flag on either side any common bit matches, otherwise the values must be equal
				if((authnrUv&Registry.USER_VERIFY_ALL)==0 && (wantedUv&Registry.USER_VERIFY_ALL)==0 && (wantedUv&authnrUv)!=0){
					ok = true;
				} else if(wantedUv==authnrUv){
					ok = true;
				}
				if(!ok)
					return false;
			}
			// Bitmask fields pass on any shared bit. Example: wanted 6 and authenticator 4 give
			// 6&4=4 and pass; authenticator 1 gives 0 and fails.
			if(c.getKeyProtection()!=null){
				int wantedKp = c.getKeyProtection();
				int authnrKp = authnr.getKeyProtection();
				if((wantedKp & authnrKp)==0)
					return false;
			}
			if(c.getMatcherProtection()!=null){
				int wantedMp = c.getMatcherProtection();
				int authnrMp = authnr.getMatcherProtection();
				if((wantedMp & authnrMp)==0)
					return false;
			}
			if(c.getAttachmentHint()!=null){
				int wantedHint = c.getAttachmentHint();
				int authnrHint = authnr.getAttachmentHint();
				if((wantedHint & authnrHint)==0)
					return false;
			}
			if(c.getTcDisplay()!=null){
				int wantedTc = c.getTcDisplay();
				int authnrTc = authnr.getTcDisplay();
				if((wantedTc&authnrTc)==0)
					return false;
			}
			// The algorithm and the assertion scheme must each equal one listed value; attestation
			// types pass when the two arrays share any value.
			if(c.getAuthenticationAlgorithms()!=null){
				int alg = authnr.getAuthenticationAlgorithm();
				int[] algs = c.getAuthenticationAlgorithms();
				boolean ok = false;
				for(int a: algs){
					if(a==alg){
						ok = true;
						break;
					}
				}
				if(!ok)
					return false;
			}
			if(c.getAssertionSchemes()!=null){
				String scheme = authnr.getAssertionScheme();
				String[] schemes = c.getAssertionSchemes();
				boolean ok = false;
				for(String t: schemes){
					if(t.equals(scheme)){
						ok = true;
						break;
					}
				}
				if(!ok)
					return false;
			}
			if(c.getAttestationTypes()!=null){
				short[] wantedTypes = c.getAttestationTypes();
				short[] authnrTypes = authnr.getAttestationTypes();
				boolean ok = false;
				for(short wantedType: wantedTypes){
					for(short authnrType: authnrTypes){
						if(wantedType==authnrType){
							ok = true;
							break;
						}
					}
					if(ok)
						break;
				}
				if(!ok)
					return false;
			}
			if(c.getAuthenticatorVersion()!=null && c.getAaid().length==1){
				c.getAaid()[0].equals(authnr.getAaid());
			}

			c.getExts();
			return true;
		}catch(NullPointerException e){
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Follows the same flow as checkPolicy, but only authenticators with at least one registration
	 * are candidates, applicationId selects the registrations used for key IDs, and identical
	 * result arrays are kept once.
	 */
	public ArrayList<AvailAuthnr[]> checkAuthPolicy(String applicationId, Policy policy, ArrayList<AvailAuthnr> allAuthnrInfo){
		if(policy==null || allAuthnrInfo==null)
			return null;
		if(allAuthnrInfo.size()==0)
			return null;
		ArrayList<AvailAuthnr> newAllAuthnrInfo = new ArrayList<AvailAuthnr>();
		for(AvailAuthnr authnr: allAuthnrInfo){
			if(authnr.getAppRegs()!=null 
					&& authnr.getAppRegs().length>0)
				newAllAuthnrInfo.add(authnr);
		}
		if(policy.getDisallowed()!=null){
			MatchCriteria[] denieds = policy.getDisallowed();
			// Iterates the full input while removing from the filtered list; removing an
			// authenticator already skipped for lacking registrations does nothing.
			for(AvailAuthnr info: allAuthnrInfo){
				if(checkAuthDisallowed(applicationId, denieds, info)){
					newAllAuthnrInfo.remove(info);
				}
			}
		}
		if(newAllAuthnrInfo.size()==0)
			return null;
		ArrayList<AvailAuthnr[]> result = new ArrayList<AvailAuthnr[]>();
		ArrayList<MatchCriteria[]> accepteds = policy.getAccepted();
		for(MatchCriteria[] accepted: accepteds){
			AvailAuthnr[] allow = checkAuthAccepted(applicationId, accepted, newAllAuthnrInfo);
			// Two accepted alternatives that pick the same authenticators in the same order give
			// one entry.
			if(allow!=null && !isDupAuthnrSet(result, allow))
				result.add(allow);
		}
		if(result.size()==0)
			return null;
		return result;
	}

	private AvailAuthnr[] checkAuthAccepted(String applicationId, MatchCriteria[] accepted, ArrayList<AvailAuthnr> newAllAuthnrInfo) {
		if(accepted.length>newAllAuthnrInfo.size())
			return null;
		AvailAuthnr[] result = new AvailAuthnr[accepted.length];
		// As in checkAccepted, each authenticator fills one slot at most.
		ArrayList<AvailAuthnr> taken = new ArrayList<AvailAuthnr>();
		for(int i=0; i<accepted.length; i++){
			for(AvailAuthnr info: newAllAuthnrInfo){
				if(!taken.contains(info) && matchAuthCriteria(applicationId, accepted[i], info)){
					taken.add(info);
					// The match runs first, so info already holds the key IDs that
					// matchAuthCriteria set when the new AvailAuthnr is built from it.
					result[i] = new AvailAuthnr(info);
					break;
				}
			}
		}
		for(int i=0; i<result.length; i++){
			if(result[i]==null)
				return null;
		}
		return result;
	}

	private boolean checkAuthDisallowed(String applicationId, MatchCriteria[] denieds, AvailAuthnr info){
		for(MatchCriteria c: denieds){
			if(matchAuthCriteria(applicationId, c, info))
				return true;
		}
		return false;
	}

	/**
	 * Besides returning the match result, this sets the key IDs on authnr, and it does so during
	 * the disallowed check as well.
	 */
	private boolean matchAuthCriteria(String applicationId, MatchCriteria c,
			AvailAuthnr authnr) {
		try{
			// The authenticator's own properties are matched as in checkPolicy; the key IDs are
			// matched below against this application's registrations only.
			DiscoveredInfo info = new DiscoveredInfo();
			info.authnr = authnr.getAuthnrInfo();
			info.appRegs = authnr.getAppRegs();
			if(!matchCriteria(c, info))
				return false;
			// Repeats the AAID test against AvailAuthnr's own getAaid rather than the
			// AuthenticatorInfo's.
			if(c.getAaid()!=null){
				boolean ok = false;
				for(AAID id: c.getAaid()){
					if(id.equals(authnr.getAaid())){
						ok = true;
						break;
					}
				}
				if(!ok)
					return false;
			}
			if(c.getKeyIDs()!=null){
				if(authnr.getAppRegs()==null){
					return false;
				}
				boolean ok = false;
				KeyID[] keyIds = c.getKeyIDs();
				for(KeyID key: keyIds){
					for(AppRegistration appReg: authnr.getAppRegs()){
						if(!applicationId.equals(appReg.getAppID()))
							continue;//registed this application?
						if(appReg.getKeyIDs()!=null){
							for(KeyID registeredKey: appReg.getKeyIDs()){
								if(key.equals(registeredKey)){
									ok = true;
									// Stores the value of the matched key; the breaks then stop at
									// the first key found.
									authnr.setKeyIds(registeredKey.getValue());
									break;
								}
							}
						}
						if(ok)
							break;
					}
					if(ok)
						break;
				}
				if(!ok){
					return false;
				}
			} else {
				// With no key criterion, the key IDs of this app's registrations are stored; if
				// several registrations carry applicationId, the last one wins, and with none,
				// setKeyIds is not called.
				for(AppRegistration appReg : authnr.getAppRegs()){
					if(applicationId.equals(appReg.getAppID())){
						authnr.setKeyIds(appReg.getKeyIDStrings());
					}
				}
			}
			return true;
		}catch(NullPointerException e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Arrays count as duplicates only when they have the same length and equal elements at each
	 * index, so [a,b] and [b,a] differ.
	 */
	private boolean isDupAuthnrSet(ArrayList<AvailAuthnr[]> authnrSets,
			AvailAuthnr[] allow) {
		for(AvailAuthnr[] item: authnrSets){
			if(item.length!=allow.length)
				continue;
			boolean same = true;
			for(int i=0; i<item.length; i++){
				same = same && item[i].equals(allow[i]);
			}
			if(same)
				return true;
		}
		return false;
	}

}
