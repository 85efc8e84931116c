/*
 * Stand-in for the SSJ server runtime (a host product that no registry serves): an XML reader moving from tag to tag.
 */
package org.idoox.xml;

public interface Tokenizer {
    int START_TOKEN = 2;
    int END_TOKEN = 3;
    int END_DOCUMENT = 4;

    /** Moves to the next start tag, end tag or the end of the document; gives its state. */
    int next() throws Exception;

    int currentState();

    /** Fills the token from the start tag the tokenizer stands on. */
    void readToken(Token token);
}
