/*
 * Stand-in for the SSJ server runtime (a host product that no registry serves): makes tokenizers over a stream.
 */
package org.idoox.xml;

import java.io.InputStream;

import com.idoox.xml.ReaderTokenizer;

public class TokenizerFactory {
    public Tokenizer getTokenizer(InputStream in) throws Exception {
        return new ReaderTokenizer(in);
    }

    public void releaseTokenizer(Tokenizer tokenizer) {
    }
}
