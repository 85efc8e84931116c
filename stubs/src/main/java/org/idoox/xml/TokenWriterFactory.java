/*
 * Stand-in for the SSJ server runtime (a host product that no registry serves): makes XML writers over a stream.
 */
package org.idoox.xml;

import java.io.OutputStream;

import com.idoox.xml.XmlWriter;

public class TokenWriterFactory {
    public XmlWriter getTokenWriter(OutputStream out) throws Exception {
        return new XmlWriter(out);
    }

    public void releaseTokenWriter(XmlWriter writer) throws Exception {
        writer.flush();
    }
}
