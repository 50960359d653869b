/*
 * Checks that DelegatingKeyManager sends every call to the first X509ExtendedKeyManager it is
 * given, adapts a plain X509KeyManager without engine alias support, and answers null when it is
 * given neither. Each stub answers with its own name and chain and with the shared key, so the
 * results show which manager served each call.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Proxy;
import java.net.Socket;
import java.security.KeyPairGenerator;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DelegatingKeyManagerTest {
    /**
     * Made once before the tests; every stub returns this same key, so assertSame checks that it
     * came through unchanged.
     */
    private static PrivateKey key;

    static final class NamedKeyManager extends X509ExtendedKeyManager {
        final String name;
        /**
         * Each stub has its own empty array, so assertSame on the chain tells the stubs apart.
         */
        final X509Certificate[] chain = new X509Certificate[0];

        NamedKeyManager(String name) {
            this.name = name;
        }

        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return new String[] {name};
        }

        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            return name;
        }

        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return new String[] {name};
        }

        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return name;
        }

        public X509Certificate[] getCertificateChain(String alias) {
            return chain;
        }

        public PrivateKey getPrivateKey(String alias) {
            return key;
        }

        public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
            return name;
        }

        public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
            return name;
        }
    }

    // Every call answered by the named manager (null: by none), the engine calls with engineAlias
    private static void assertServedBy(NamedKeyManager served, String engineAlias, DelegatingKeyManager km) {
        // With no manager, every call is expected to return null, aliases included.
        String alias = served == null ? null : served.name;
        String[] aliases = served == null ? null : new String[] {alias};
        assertArrayEquals(aliases, km.getClientAliases("RSA", null));
        assertEquals(alias, km.chooseClientAlias(new String[] {"RSA"}, null, null));
        assertArrayEquals(aliases, km.getServerAliases("RSA", null));
        assertEquals(alias, km.chooseServerAlias("RSA", null, null));
        assertSame(served == null ? null : served.chain, km.getCertificateChain(alias));
        assertSame(served == null ? null : key, km.getPrivateKey(alias));
        // Engine calls are checked separately, because an adapted plain manager is expected to
        // give null for them.
        assertEquals(engineAlias, km.chooseEngineClientAlias(new String[] {"RSA"}, null, null));
        assertEquals(engineAlias, km.chooseEngineServerAlias("RSA", null, null));
    }

    @BeforeAll
    static void makeKey() throws Exception {
        // Any private key will do, since only its identity is compared.
        key = KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate();
    }

    @Test
    void theFirstExtendedKeyManagerServesEveryCall() {
        NamedKeyManager first = new NamedKeyManager("first");
        // A bare KeyManager comes first and a second stub comes last. The test expects the first
        // stub to answer, so the bare one is passed over and the later one goes unused.
        KeyManager[] kms = {new KeyManager() {
        }, first, new NamedKeyManager("second")};
        assertServedBy(first, "first", new DelegatingKeyManager(kms));
    }

    @Test
    void aPlainX509KeyManagerIsAdapted() {
        final NamedKeyManager plain = new NamedKeyManager("plain");
        // The proxy implements X509KeyManager only, which hides the stub's extended type, and
        // forwards each call to the stub by reflection.
        KeyManager proxy = (KeyManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {X509KeyManager.class}, (p, method, args) -> method.invoke(plain, args));
        assertServedBy(plain, null, new DelegatingKeyManager(new KeyManager[] {proxy}));
    }

    @Test
    void withoutAnX509KeyManagerEveryCallAnswersNull() {
        // Both a null array and an array without any X509 manager are expected to give null from
        // every call.
        assertServedBy(null, null, new DelegatingKeyManager(null));
        assertServedBy(null, null, new DelegatingKeyManager(new KeyManager[] {new KeyManager() {
        }}));
    }
}
