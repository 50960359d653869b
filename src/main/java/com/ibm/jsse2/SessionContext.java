package com.ibm.jsse2;

import javax.net.ssl.SSLSessionContext;

// The context that holds sessions; it is handed to a session by whoever creates it.
interface SessionContext extends SSLSessionContext {
    void invalidateSession(SessionId sessionId);
}
