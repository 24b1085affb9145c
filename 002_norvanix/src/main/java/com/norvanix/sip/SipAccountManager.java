/*
 * Gives the SIP stack's digest authentication the login and password of one client's account for
 * any challenge.
 */
package com.norvanix.sip;

import com.norvanix.sdk.rtmp.RtmpClientConfig;

import gov.nist.javax.sip.clientauthutils.AccountManager;
import gov.nist.javax.sip.clientauthutils.UserCredentials;

import javax.sip.ClientTransaction;

/**
 * The digest credentials of a client's SIP account.
 */
public class SipAccountManager implements AccountManager {
    private final RtmpClientConfig config;

    public SipAccountManager(RtmpClientConfig config) {
        this.config = config;
    }

    @Override
    public UserCredentials getCredentials(ClientTransaction challengedTransaction, String realm) {
        // Built again for each challenge and reads the config each time, so a changed password
        // applies on the next challenge.
        return new UserCredentials() {
            public String getUserName() { return config.getLogin(); }
            public String getPassword() { return config.getPassword(); }
            // Echoes the challenge's realm as the domain, whatever domain the config holds.
            public String getSipDomain() { return realm; }
        };
    }
}
