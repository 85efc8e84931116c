/*
 * Stand-in for the SSJ server runtime (a host product that no registry serves): the schema and the construct (element) being read or written.
 */
package org.idoox.wasp.serialization;

import javax.xml.namespace.QName;

import org.idoox.xml.schema.Member;
import org.idoox.xml.schema.Schema;
import org.idoox.xml.schema.Type;

public abstract class SchemaContext {
    private Schema schema;
    private Member current;

    /** The construct that leave() puts back. */
    public static final class State {
        final Member member;

        State(Member member) {
            this.member = member;
        }
    }

    public void setSchema(Schema schema, boolean resolved) {
        this.schema = schema;
    }

    public Schema getSchema() {
        return schema;
    }

    public Type getSchemaType(QName name) {
        Type type = schema == null ? null : schema.getSchemaType(name);
        return type != null ? type : new Type(name, (short) 0);
    }

    public State putSchemaConstruct(Member member) {
        State old = new State(current);
        current = member;
        return old;
    }

    public Member getSchemaConstruct() {
        return current;
    }

    public void leave(State state) {
        current = state.member;
    }
}
