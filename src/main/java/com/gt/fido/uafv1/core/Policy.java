/*
 * Converts an authenticator policy between JSON and objects: accepted is a list of MatchCriteria
 * groups and disallowed is a flat MatchCriteria list. parse requires a non-empty accepted array
 * whose entries are themselves arrays, and runs every criterion through MatchCriteria.parse. It
 * fails as a whole, returning null, as soon as one criterion is invalid. getJSONObject rebuilds
 * the same nesting.
 */
package com.gt.fido.uafv1.core;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Policy {
    private final String JK_accepted = "accepted";
    private final String JK_disallowed="disallowed";

    public Policy(){

    }

    /**
     * Text that is not a JSON object returns null.
     */
    public Policy parse(String str){
        try {
            return parse(new JSONObject(str));
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public Policy parse(JSONObject jo){
        try {
            // A missing accepted key throws JSONException here, so parse returns null; the else
            // branch refuses an empty array.
            JSONArray jAccepted = jo.getJSONArray(JK_accepted);
            if(jAccepted!=null && jAccepted.length()>0) {
                accepted=new ArrayList<>();
                for (int i = 0; i < jAccepted.length(); i++) {
                    // Every accepted entry must itself be an array; an inner empty array is kept
                    // as a zero-length group.
                    JSONArray ja = jAccepted.getJSONArray(i);
                    MatchCriteria[] mca = new MatchCriteria[ja.length()];
                    for (int j = 0; j < ja.length(); j++) {
                        mca[j] = new MatchCriteria().parse(ja.getJSONObject(j));
                        // The exception message includes the rejected criterion's JSON, and the
                        // catch prints it before returning null.
                        if (mca[j]==null) throw new FidoException("Invalid MatchCriteria: "+ ja.getJSONObject(j).toString());
                    }
                    accepted.add(mca);
                }
            }
            else throw new FidoException("[accepted] should not be empty!");

            // disallowed is optional; a missing or empty array leaves the field null.
            JSONArray ja=jo.optJSONArray(JK_disallowed);
            if (ja!= null && ja.length()>0){
                disallowed=new MatchCriteria[ja.length()];
                for (int i = 0; i < ja.length(); i++) {
                    // As in accepted, a single bad criterion fails the whole policy.
                    disallowed[i]=new MatchCriteria().parse(ja.getJSONObject(i));
                    if (disallowed[i]==null) throw new FidoException("Invalid MatchCriteria: "+ ja.getJSONObject(i).toString());
                }
            }

            return this;
        }catch (JSONException | FidoException e){
            e.printStackTrace();
            return null;
        }
    }

    public JSONObject getJSONObject(){
        // With no accepted groups, null is returned, and toString then returns null through its
        // NullPointerException handler.
        if (accepted==null||accepted.size()==0) return null;
        try {
            JSONObject jo = new JSONObject();
            // These local arrays shadow the fields; this.accepted and this.disallowed are the
            // sources.
            JSONArray accepted=new JSONArray();
            for (MatchCriteria[] mca:this.accepted) {
                JSONArray mcaja = new JSONArray();
                for (MatchCriteria mc:mca) {
                    mcaja.put(mc.getJSONObject());
                }
                accepted.put(mcaja);
            }
            jo.put(JK_accepted,accepted);
            if (disallowed!=null){
                JSONArray disallowed=new JSONArray();
                for (MatchCriteria o:this.disallowed) {
                    disallowed.put(o.getJSONObject());
                }
                jo.put(JK_disallowed,disallowed);
            }

            return jo;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public String toString(){
        try {
            return this.getJSONObject().toString();
        }catch (NullPointerException npe){
            npe.printStackTrace();
            return null;
        }
    }

    private ArrayList<MatchCriteria[]> accepted;

    public ArrayList<MatchCriteria[]> getAccepted() {
        return accepted;
    }

    private MatchCriteria[] disallowed;

    public MatchCriteria[] getDisallowed() {
        return disallowed;
    }

    /**
     * The setters return this for chaining and store the given references without validating or
     * copying them.
     */
    public Policy setAccepted(ArrayList<MatchCriteria[]> accepted) {
        this.accepted = accepted;
        return this;
    }

    public Policy setDisallowed(MatchCriteria[] disallowed) {
        this.disallowed = disallowed;
        return this;
    }
}
