/*
 * Collects fixed strings: the UTF-8 charset name, HTTP content types, and the intent action, MIME
 * types and extra key used for ASM and app messaging.
 */
package com.gt.fido.uafv1.core;

public class FidoConst {
    public static final String UTF_8 = "UTF-8";
    public static final String HTTP_CONTENT_TYPE = "application/fido+uaf; charset=utf-8";
    public static final String TRUST_CONTENT_TYPE = "application/fido.trusted-apps+json; charset=utf-8";




    /**
     * INTENT VALUES for the ASM - FIDO User-Agent communication
     */
    public static final String ASM_INTENT_ACTION    = "org.fidoalliance.intent.FIDO_OPERATION";
    /**
     * The ASM and app intents use the same action string, so only these MIME types tell the two
     * message kinds apart.
     */
    public static final String ASM_INTENT_MIMETYPE  = "application/fido.uaf_asm+json";
    public static final String ASM_INTENT_EXTRA     = "message";


    /**
     * INTENT VALUES for the App - FIDO User-Agent communication
     */
    public static final String APP_INTENT_ACTION = "org.fidoalliance.intent.FIDO_OPERATION";
    public static final String APP_INTENT_MIMETYPE = "application/fido.uaf_client+json";

    public static final String CONTENT_TYPE_TEXT = "text/plain";
    public static final String CONTENT_TYPE_PNG = "image/png";



}
