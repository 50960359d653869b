/*
 * Gives the handshake one X509ExtendedKeyManager however the application supplied its key
 * managers. The constructor picks the first X509KeyManager in the array: an extended one is used
 * as it is, and a plain one is wrapped in KeyManagerAdapter. Each method then forwards to that
 * delegate, or returns null when the array held none. The two engine methods also return null when
 * the delegate does not implement them.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

class DelegatingKeyManager extends X509ExtendedKeyManager {

    /**
     * Debug output is printed only when this is non-null and the named option is on.
     */
    private static final Debug debug = Debug.getInstance(toXorText(toXorChars("")));

    /**
     * Stays null when the constructor finds no X509KeyManager; every method tests for that and
     * returns null.
     */
    private X509ExtendedKeyManager delegate;

    /**
     * Forwards the six X509KeyManager methods one for one; the engine-based methods are inherited
     * from X509ExtendedKeyManager, which returns null from them.
     */
    static class KeyManagerAdapter extends X509ExtendedKeyManager {
        private X509KeyManager delegate;

        KeyManagerAdapter(X509KeyManager delegate) {
            this.delegate = delegate;
        }

        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return (this.delegate.getClientAliases(keyType, issuers));
        }

        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            return (this.delegate.chooseClientAlias(keyType, issuers, socket));
        }

        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return (this.delegate.getServerAliases(keyType, issuers));
        }

        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return (this.delegate.chooseServerAlias(keyType, issuers, socket));
        }

        public X509Certificate[] getCertificateChain(String alias) {
            return (this.delegate.getCertificateChain(alias));
        }

        public PrivateKey getPrivateKey(String alias) {
            return (this.delegate.getPrivateKey(alias));
        }
    }

    DelegatingKeyManager(KeyManager[] kms) {
        // A null array, or one with no X509KeyManager, leaves delegate null; other KeyManager
        // types are skipped.
        for (int i = 0; ((kms != null) && (i < kms.length)); i++) {
            if (!(kms[i] instanceof X509KeyManager)) {
                continue;
            }

            // Only the first matching entry is used, because both branches return, and any later
            // key managers are ignored.
            if (kms[i] instanceof X509ExtendedKeyManager) {
                this.delegate = (X509ExtendedKeyManager) kms[i];
                if ((debug != null) && Debug.isOn(strings[0])) {
                    System.out.println(strings[3] + kms[i].getClass().getName());
                }
                return;
            } else {
                // A plain X509KeyManager is wrapped so it can serve as an extended one
                if ((debug != null) && Debug.isOn(strings[1])) {
                    System.out.println(strings[4]);
                }
                // Wrapping gives the plain manager the extended type, so the engine methods can be
                // called on it without further type checks.
                this.delegate = new KeyManagerAdapter((X509KeyManager) kms[i]);
                if ((debug != null) && Debug.isOn(strings[0])) {
                    System.out.println(strings[2] + kms[i].getClass().getName());
                }
                return;
            }
        }
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
        if (this.delegate != null) {
            return (this.delegate.getClientAliases(keyType, issuers));
        }
        // Returning null when there is no delegate means no aliases are available.
        return (null);
    }

    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        if (this.delegate != null) {
            return (this.delegate.chooseClientAlias(keyType, issuers, socket));
        }
        return (null);
    }

    @Override
    public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
        if (this.delegate != null) {
            // A delegate built against an interface lacking this method throws AbstractMethodError
            // at call time; that is caught here and treated as no alias chosen.
            try {
                return (this.delegate.chooseEngineClientAlias(keyType, issuers, engine));
            } catch (AbstractMethodError e) {
                // The delegate does not implement this method
                return (null);
            }
        }
        return (null);
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
        if (this.delegate != null) {
            return (this.delegate.getServerAliases(keyType, issuers));
        }
        return (null);
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        if (this.delegate != null) {
            return (this.delegate.chooseServerAlias(keyType, issuers, socket));
        }
        return (null);
    }

    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
        if (this.delegate != null) {
            // Same handling as chooseEngineClientAlias: a missing implementation in the delegate
            // gives null.
            try {
                return (this.delegate.chooseEngineServerAlias(keyType, issuers, engine));
            } catch (AbstractMethodError e) {
                // The delegate does not implement this method
                return (null);
            }
        }
        return (null);
    }

    public X509Certificate[] getCertificateChain(String alias) {
        if (this.delegate != null) {
            return (this.delegate.getCertificateChain(alias));
        }
        return (null);
    }

    public PrivateKey getPrivateKey(String alias) {
        if (this.delegate != null) {
            return (this.delegate.getPrivateKey(alias));
        }
        return (null);
    }

    // A single character is masked with a fixed key; other input is returned as is.
    private static char[] toXorChars(String s) {
        char[] temp = s.toCharArray();
        if (temp.length == 1)
            temp[0] = (char) (temp[0] ^ 0x25);
        return temp;
    }

    // Each character is masked with a key chosen by its position modulo 5
    private static String toXorText(char[] s) {
        // Each character is XORed with a key chosen by its index modulo 5; XOR is its own inverse,
        // so masking twice gives back the input.
        int i = 0;
        while (i < s.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 39;
                    break;
                case 1:
                    key = 29;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 13;
                    break;
                default:
                    key = 37;
                    break;
            }
            s[i] = (char) (s[i] ^ key);
            i++;
        }
        // The result is interned, so equal texts share one instance.
        return (new String(s)).intern();
    }

    /**
     * Read by the constructor's debug output; it is initialised after debug in textual order, and
     * the constructor only reads it at run time.
     */
    private static String strings[] = {
        toXorText(toXorChars("")), toXorText(toXorChars("")), toXorText(toXorChars("")),
        toXorText(toXorChars("")), toXorText(toXorChars(""))
    };
}
