/*
 * Stand-in for the SSJ server runtime (a host product that no registry serves): the base of the SOAP handlers the server calls.
 */
package org.systinet.wasp.handler;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.GenericHandler;
import javax.xml.rpc.handler.MessageContext;

public abstract class WaspGenericHandler extends GenericHandler {
    /** An incoming message: the request on the server, the response on the client. */
    public boolean handleInput(MessageContext context) {
        return true;
    }

    /** An outgoing message: the response on the server, the request on the client. */
    public boolean handleOutput(MessageContext context) {
        return true;
    }

    @Override
    public QName[] getHeaders() {
        return new QName[0];
    }
}
