/*
 * Stand-in for the SSJ server runtime and tools (a host product that no registry serves): an attachment of a SOAP message as a service parameter.
 */
package org.idoox.wasp.types;

import java.io.InputStream;

public class MessageAttachment {
    private InputStream data;

    public Object getData() {
        return data;
    }

    public void setData(InputStream data) {
        this.data = data;
    }
}
