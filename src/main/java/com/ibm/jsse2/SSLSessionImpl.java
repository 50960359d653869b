package com.ibm.jsse2;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Principal;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLPermission;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;
import javax.net.ssl.SSLSessionContext;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.cert.CertificateException;

/**
 * Implements the SSL session interface, and exposes some JSSE-specific
 * session management functions to the rest of the implementation.
 */
final class SSLSessionImpl implements SSLSession, CipherSuiteConstants {
    static final SSLSessionImpl NULL_SESSION = new SSLSessionImpl();

    private final SessionId sessionId;

    private X509Certificate[] peerCerts;
    private byte flags;
    private SessionContext sessionContext;

    private boolean resumable;
    private boolean invalidated;

    private final long creationTime = System.currentTimeMillis();
    private long lastAccessedTime = 0;

    // session parameters
    private final ProtocolVersion protocolInfo;
    private final CipherSuite params;

    private byte[] sessionBytes;

    private final String peerHost;
    private final int peerPort;
    private X509Certificate[] localCerts; // own certificate chain
    private Principal peerPrincipal;
    private Principal localPrincipal;

    private SSLSessionImpl() {
        this(ProtocolVersion.NULL_VERSION, CipherSuite.NULL_SUITE,
                new SessionId(false, null), null, -1);
    }

    // package private
    SSLSessionImpl(ProtocolVersion protocolVersion, CipherSuite cipherSuite,
                   SecureRandom generator, String host, int port) {
        this(protocolVersion, cipherSuite,
                new SessionId(secureRandomEnabled, generator),
                host, port);
    }

    /**
     * Constructs a new session for the given session ID and peer endpoint.
     *
     * @param protocolVersion the protocol version of this session
     * @param cipherSuite the cipher suite used on this connection
     * @param sessionId the ID for this session
     * @param host the name of the host with which this session was established
     *			or {@code null} if not known
     * @param port the port with which this session was established
     *			or {@code -1} if not known
     */
    SSLSessionImpl(ProtocolVersion protocolVersion, CipherSuite cipherSuite,
                   SessionId sessionId, String host, int port) {
        this.protocolInfo = protocolVersion;
        this.sessionId = sessionId;
        this.peerCerts = null;
        this.flags = 0;
        this.params = cipherSuite;
        this.sessionBytes = null;
        this.peerHost = host;
        this.peerPort = port;
        synchronized (SSLSessionImpl.class) {
            this.serialNumber = ++sessionCounter;
        }
        if ((debugLog!=null) && Debug.isOn(strings[4])) {
            System.out.println(strings[9] + this);
        }
    }

    // package private
    void setSessionBytes(byte[] sessionBytes) {
        if (this.sessionBytes == null) {
            this.sessionBytes = sessionBytes;
        }
    }

    // package private
    byte[] getSessionBytes() {
        return sessionBytes;
    }

    // package private
    void setPeerCerts(X509Certificate[] peerCerts) {
        if (this.peerCerts == null) {
            this.peerCerts = peerCerts;
        }
    }

    // package private
    void setLocalCerts(X509Certificate[] localCerts) {
        this.localCerts = localCerts;
    }

    // package private
    void setPeerPrincipal(Principal principal) {
        if (peerPrincipal == null) {
            peerPrincipal = principal;
        }
    }

    // package private
    void setLocalPrincipal(Principal principal) {
        localPrincipal = principal;
    }

    // see if this session is usable at this time
    // (e.g. not invalidated)
    boolean isUsable() {
        return sessionId != null && sessionId.getLength() != 0
                && invalidated == false;
    }

/**
 * Returns true if this session has an ID and has not been invalidated.
 **/
    public synchronized boolean isValid() {
        return isUsable();
    }

/**
 * Returns the session ID.
 **/
    public byte[] getId() {
        return sessionId.getBytes();
    }

    /**
     * @return true if this session may be rejoined using a session ID
     */
    boolean isResumable() {
        return this.resumable;
    }

    // package private
    void setResumable(boolean resumable) {
        this.resumable = resumable;
    }

    /**
     * Returns the context in which this session is bound.
     *
     * <P> Note that the session context is bound once, and is fixed
     * thereafter.  That is, once this context has been set you may not
     * rebind a session to a different one.
     *
     **/
    public SSLSessionContext getSessionContext() {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null)
            sm.checkPermission(new SSLPermission(strings[8]));
        return sessionContext;
    }

    // package private
    SessionId getSessionId() {
        return sessionId;
    }

    // return the internal session parameters
    // package private
    CipherSuite getParams() {
        return params;
    }

    /**
     * Returns the name of the cipher suite in use on this session.
     **/
    public String getCipherSuite() {
        return getParams().name;
    }

    // package private
    ProtocolVersion getProtocolInfo() {
        return protocolInfo;
    }

    /**
     * Returns the protocol version being used.
     **/
    public String getProtocol() {
        return getProtocolInfo().name;
    }

    // the flags in this session
    // package private
    byte getFlags() {
        return flags;
    }

    /**
     * Returns the hash code of the session ID.
     **/
    @Override
    public int hashCode() {
        return sessionId.hashCode();
    }

    /**
     * Returns true if the other session has the same session ID.
     **/
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof SSLSessionImpl) {
            SSLSessionImpl other = (SSLSessionImpl) obj;
            return (sessionId != null && sessionId.equals(other.getSessionId()));
        } else {
            return false;
        }
    }

    /**
     * Returns the identity of the peer which was established as part
     * of defining the session.
     *
     * @return an ordered array of peer certificates,
     * with the peer's own certificate first followed by any
     * certificate authorities.
     * @exception SSLPeerUnverifiedException on error.
     **/
    public Certificate[] getPeerCertificates()
            throws SSLPeerUnverifiedException {
        if (this.params.keyExchange == KX_KRB5
                || this.params.keyExchange == KX_KRB5_EXPORT) {
            throw new SSLPeerUnverifiedException(strings[7]);
        }
        if (peerCerts == null) {
            throw new SSLPeerUnverifiedException(strings[6]);
        }

        return peerCerts.clone();
    }

    /**
     * Returns the identity of this host which was established as part
     * of defining the session.
     *
     * @return an ordered array of local certificates,
     * with this host's own certificate first followed by any
     * certificate authorities.  If no local certs were set this returns null.
     **/
    public Certificate[] getLocalCertificates() {
        return (localCerts == null) ? null :
                localCerts.clone();
    }

    /**
     * Returns the identity of the peer which was established as part of
     * defining the session.
     *
     * @return an ordered array of peer X.509 certificates,
     * with the peer's own certificate first followed by any
     * certificate authorities.
     * @exception SSLPeerUnverifiedException on error.
     * @see #getPeerCertificates
     **/
    public javax.security.cert.X509Certificate[] getPeerCertificateChain()
            throws SSLPeerUnverifiedException {
        if (this.params.keyExchange == KX_KRB5
                || this.params.keyExchange == KX_KRB5_EXPORT) {
            throw new SSLPeerUnverifiedException(strings[7]);
        }
        if (peerCerts == null) {
            throw new SSLPeerUnverifiedException(strings[6]);
        }

        javax.security.cert.X509Certificate[] myCerts =
                new javax.security.cert.X509Certificate[peerCerts
                        .length];

        for (int i = 0; i < myCerts.length; i++) {
            try {
                myCerts[i] = javax.security.cert.X509Certificate
                        .getInstance(peerCerts[i].getEncoded());
            } catch (CertificateEncodingException ce) {
                throw new SSLPeerUnverifiedException(ce.getMessage());
            } catch (CertificateException ce) {
                throw new SSLPeerUnverifiedException(ce.getMessage());
            }
        }
        return myCerts;
    }

    /**
     * Returns the identity of the peer which was established as part
     * of defining the session.
     *
     * @return an ordered array of peer certificates,
     * with the peer's own certificate first followed by any
     * certificate authorities.
     * @exception SSLPeerUnverifiedException on error.
     **/
    public X509Certificate[] getPeerCertificateChainX509()
            throws SSLPeerUnverifiedException {
        if (this.params.keyExchange == KX_KRB5
                || this.params.keyExchange == KX_KRB5_EXPORT) {
            throw new SSLPeerUnverifiedException(strings[7]);
        }
        if (peerCerts != null)
            return peerCerts.clone();
        else
            throw new SSLPeerUnverifiedException(strings[6]);
    }

    /**
     * Returns the principal which was established as part
     * of defining the session.
     *
     * @return the principal which was established as part
     * of defining the session
     * @exception SSLPeerUnverifiedException on error.
     **/
    public Principal getPeerPrincipal()
            throws SSLPeerUnverifiedException {
        if (this.params.keyExchange == KX_KRB5
                || this.params.keyExchange == KX_KRB5_EXPORT) {
            if (this.peerPrincipal == null) {
                throw new SSLPeerUnverifiedException(strings[6]);
            } else
                return (KerberosPrincipal) peerPrincipal;
        } else {
            if (peerCerts == null) {
                throw new SSLPeerUnverifiedException(strings[6]);
            } else
                return
                        peerCerts[0].getSubjectX500Principal();
        }
    }

    /**
     * Returns the principal which was established as part
     * of defining the session on this side.
     *
     * @return the principal which was established as part
     * of defining the session
     **/
    public Principal getLocalPrincipal() {
        if (this.params.keyExchange == KX_KRB5
                || this.params.keyExchange == KX_KRB5_EXPORT) {
            return (this.localPrincipal == null) ? null
                    : (KerberosPrincipal) localPrincipal;
        } else {
            return (this.localCerts == null) ? null
                    : localCerts[0].getSubjectX500Principal();
        }
    }

/**
 * Returns the time at which this session representation was created,
 * in milliseconds since the epoch.
 **/
    public long getCreationTime() {
        return creationTime;
    }

    /**
     * Returns the last time this session was accessed, or the creation
     * time if no access time has been set.
     *
     * @return the last time this session was accessed.
     */
    public long getLastAccessedTime() {
        return lastAccessedTime != 0 ? lastAccessedTime : creationTime;
    }

    // package private
    void setLastAccessedTime(long time) {
        lastAccessedTime = time;
    }

    /**
     * Returns the address of the connection peer.
     * @return the address of the connection peer, or <code>null</code>
     * if the host name cannot be resolved
     */
    public InetAddress getPeerInetAddress() {
        try {
            return InetAddress.getByName(peerHost);
        } catch (UnknownHostException e) {
        }
        return null;
    }

    /**
     * Returns the hostname of the connection peer, or null if not known.
     */
    public String getPeerHost() {
        return peerHost;
    }

    /**
     * Returns the port for the connection peer, or -1 if not known.
     */
    public int getPeerPort() {
        return peerPort;
    }

    // package private
    void setSessionContext(SessionContext sessionContext) {
        /*
         * Once a context has been set, it is never changed.
         */
        if (this.sessionContext == null) {
            this.sessionContext = sessionContext;
        }
    }

    public synchronized void invalidate() {
        //
        // No-op the invalidation call for the dummy session.
        //
        if (this == NULL_SESSION) {
            return;
        }

        //
        // Remove ourselves from the session context.
        //
        invalidated = true;
        if ((debugLog!=null) && Debug.isOn(strings[4])) {
            System.out.println(strings[5] + this);
        }
        if (sessionContext != null) {
            sessionContext.invalidateSession(sessionId);
            sessionContext = null;
        }
    }

    // key/value storage in the session
    private Hashtable<ValueKey, Object> values = new Hashtable<>();

/**
 * Assigns a session value.  Replaces old value associated with
 * that name, notifying any binding listener in the process of
 * removing the old value, and then of adding the new one.
 *
 * @exception IllegalArgumentException if either argument is null.
 * @param name the name of the value being assigned
 * @param value the value being assigned.
 **/
    public void putValue(String name, Object value) {
        Object oldValue;

        if (name == null || value == null)
            throw new IllegalArgumentException(strings[1]);

        ValueKey key = new ValueKey(name);
        oldValue = values.put(key, value);

        // notify the replaced value first, then the new one
        if (oldValue instanceof SSLSessionBindingListener) {
            SSLSessionBindingEvent e;

            e = new SSLSessionBindingEvent(this, name);
            ((SSLSessionBindingListener) oldValue).valueUnbound(e);
        }
        // invoke any binding listener
        if (value instanceof SSLSessionBindingListener) {
            SSLSessionBindingEvent e;

            e = new SSLSessionBindingEvent(this, name);
            ((SSLSessionBindingListener) value).valueBound(e);
        }
    }

/**
 * Retrieves a session value.
 *
 * @exception IllegalArgumentException if name is null
 * @param name the name of the value being retrieved
 **/
    public Object getValue(String name) {
        if (name == null)
            throw new IllegalArgumentException(strings[0]);
        ValueKey key = new ValueKey(name);
        return values.get(key);
    }

/**
 * Removes a session value, notifying any binding listener.
 *
 * @exception IllegalArgumentException if name is null
 * @param name the name of the value being removed
 **/
    public void removeValue(String name) {
        if (name == null)
            throw new IllegalArgumentException(strings[0]);

        // remove old binding, if any
        ValueKey key = new ValueKey(name);
        Object oldValue = values.remove(key);

        if (oldValue instanceof SSLSessionBindingListener) {
            SSLSessionBindingEvent e;

            e = new SSLSessionBindingEvent(this, name);
            ((SSLSessionBindingListener) oldValue).valueUnbound(e);
        }
    }

/**
 * Returns a list of session value names in the default namespace.
 **/
    public String[] getValueNames() {
        Vector<String> v = new Vector<>();
        Object key = ValueKey.getDefaultNamespace();
        Enumeration<ValueKey> e = values.keys();

        while (e.hasMoreElements()) {
            ValueKey k = e.nextElement();

            if (key.equals(k.getNamespace()))
                v.addElement(k.getName());
        }
        String s[] = new String[v.size()];
        v.copyInto(s);
        return s;
    }

    public int getPacketBufferSize() {
        return 16665;
    }

    public int getApplicationBufferSize() {
        return 16384;
    }

    @Override
    public String toString() {
        return strings[3] + serialNumber + strings[2] + getCipherSuite() + "";
    }

    /**
     * Upon finalizing, removes all values so that binding listeners
     * are notified.
     */
    @Override
    public void finalize() {
        String[] vNames = getValueNames();
        for (int i = 0; i < vNames.length; i++) {
            removeValue(vNames[i]);
        }
    }

    private int serialNumber;

    private static int sessionCounter;

    private static boolean secureRandomEnabled = true;

    private static final Debug debugLog = Debug.getInstance(xorToString(xorToChars("")));

    private static final byte ZERO = (byte) 0;

    private static String[] strings = {
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
    };

    // first decoding step: single-character strings get an extra XOR
    private static char[] xorToChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x7b;
        }
        return chars;
    }

    // second decoding step: XOR each character with a repeating five-value key
    private static String xorToString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 34;
                    break;
                case 1:
                    key = 72;
                    break;
                case 2:
                    key = 5;
                    break;
                case 3:
                    key = 97;
                    break;
                default:
                    key = 123;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
