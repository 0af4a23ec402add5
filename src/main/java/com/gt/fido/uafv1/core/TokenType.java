/*
 * Token types; Token.parse matches the "type" string against these names exactly.
 */
package com.gt.fido.uafv1.core;

public enum TokenType {
	HTTP_COOKIE, OAUTH, OAUTH2, SAML1_1, SAML2, JWT, OPENID_CONNECT;
}
