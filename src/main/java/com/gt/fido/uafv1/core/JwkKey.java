/*
 * Holds a P-256 elliptic-curve key as JWK fields kty, crv, x and y.
 */
package com.gt.fido.uafv1.core;

public class JwkKey {
    private String kty = "EC";
    private String crv = "P-256";
    private String x;
    private String y;

}
