/*
 * Stand-in for the SSJ server runtime and tools (a host product that no registry serves): an attachment of the request.
 */
package org.idoox.wasp.types;

public class RequestMessageAttachment extends MessageAttachment {
}
