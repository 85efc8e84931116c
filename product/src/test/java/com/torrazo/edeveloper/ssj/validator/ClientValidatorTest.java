/*
 * Plays the SSJ server side of a call: each check stores an SsjSecurityHelper for one
 * authentication way in the call context, passes a hand-built message to ClientValidator.validate,
 * and reads back the WSSEConf the validator stores under "securityConfiguration". The tests show
 * which received tokens become external tokens for each way, and when a message without its
 * signature or encrypted key is refused.
 */
package com.torrazo.edeveloper.ssj.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.idoox.config.Configurator;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.systinet.wasp.security.ws.WSSecurityException;
import org.systinet.wasp.security.ws.conf.EncryptedKeyConf;
import org.systinet.wasp.security.ws.conf.MessageConf;
import org.systinet.wasp.security.ws.conf.SecurityTokenConf;
import org.systinet.wasp.security.ws.conf.SignatureConf;
import org.systinet.wasp.security.ws.conf.WSSEConf;
import org.systinet.wasp.webservice.Current;

import com.torrazo.edeveloper.ssj.utils.SsjSecurityHelper;

/** The tests play the SSJ server, which hands the validator the security found in a response. */
class ClientValidatorTest {

    /**
     * The current call's context data, shared by the validator and the test; cleared before each
     * test so no security info or configuration carries over.
     */
    private Map data;

    @BeforeEach
    void freshCall() {
        data = Current.getCallContext().getContextData();
        data.clear();
    }

    private static SecurityTokenConf token(String id) {
        SecurityTokenConf token = (SecurityTokenConf) Configurator.newRuntimeConfigurable().narrow(SecurityTokenConf.class);
        token.setWsuId(id);
        return token;
    }

    /** A message signed with token "sig" and encrypted for token "enc" (either may be left out). */
    private static MessageConf message(boolean signed, boolean encrypted) {
        // The token "other" comes first, so the validator has to find tokens by id, not by
        // position; "sig" is at index 1 and "enc" at 2.
        SecurityTokenConf[] tokens = {token("other"), token("sig"), token("enc")};
        return new MessageConf() {
            public SignatureConf[] getSignatures() {
                // Each signature or encrypted key is a nested lambda whose inner call yields the
                // id of the token it refers to; an absent one is null, not an empty array.
                return signed ? new SignatureConf[] {() -> () -> "sig"} : null;
            }

            public EncryptedKeyConf[] getEncryptedKeys() {
                return encrypted ? new EncryptedKeyConf[] {() -> () -> "enc"} : null;
            }

            public SecurityTokenConf[] getSecurityTokens() {
                return tokens;
            }
        };
    }

    private WSSEConf validate(int way, MessageConf message) throws Exception {
        // The helper goes under the key the validator looks up; without it nothing is set, as the
        // last test shows.
        data.put("MG_RESPONSE_SECURITY_INFO", new SsjSecurityHelper(0, way, true, new byte[] {1}));
        new ClientValidator().validate(message);
        return (WSSEConf) data.get("securityConfiguration");
    }

    @Test
    void eachAuthenticationWayGivesItsExternalTokens() throws Exception {
        MessageConf message = message(true, true);
        SecurityTokenConf[] signed = validate(1, message).getExternalSecurityTokens().getSecurityTokens();
        // Way 1 keeps the received "sig" token object itself, now typed X509v3 and renamed
        // EXT_TOKEN_SERVER, and leaves the second slot empty.
        assertSame(message.getSecurityTokens()[1], signed[0]);
        assertEquals("X509v3", signed[0].getType());
        assertEquals(ClientValidator.EXT_TOKEN_SERVER, signed[0].getWsuId());
        assertNull(signed[1]);

        WSSEConf asymmetric = validate(2, message(true, true));
        assertEquals("X509v3", asymmetric.getExternalSecurityTokens().getSecurityTokens()[0].getType());
        assertEquals(Boolean.FALSE, asymmetric.getIgnoreTimestampHeaderExpiration()); // timestamps required: expiry checked

        MessageConf both = message(true, true);
        // Way 3 fills both slots in order: the signing token, then the encryption token.
        SecurityTokenConf[] two = validate(3, both).getExternalSecurityTokens().getSecurityTokens();
        assertSame(both.getSecurityTokens()[1], two[0]);
        assertSame(both.getSecurityTokens()[2], two[1]);

        // The symmetric way and the way without security both turn off the certificate check; the
        // symmetric way has no external token.
        WSSEConf symmetric = validate(4, message(false, false));
        assertEquals(Boolean.TRUE, symmetric.getDisableCertCheck());
        assertNull(symmetric.getExternalSecurityTokens().getSecurityTokens()[0]);

        WSSEConf none = validate(0, message(false, false));
        assertEquals(Boolean.TRUE, none.getDisableCertCheck());
    }

    @Test
    void missingSignaturesOrKeysAreRefusedAndNoSecurityInfoSetsNothing() throws Exception {
        // Way 1 without signatures and way 2 without encrypted keys both fail with the
        // SECURITY_TOKEN_UNAVAILABLE code.
        assertSame(WSSecurityException.SECURITY_TOKEN_UNAVAILABLE,
                assertThrows(WSSecurityException.class, () -> validate(1, message(false, true))));
        assertSame(WSSecurityException.SECURITY_TOKEN_UNAVAILABLE,
                assertThrows(WSSecurityException.class, () -> validate(2, message(true, false))));
        // With the security info removed from the context, validate leaves the configuration
        // unset.
        data.clear();
        new ClientValidator().validate(message(true, true));
        assertNull(data.get("securityConfiguration"));
    }
}
