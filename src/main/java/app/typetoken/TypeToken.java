/*
 * Wraps a reflective Type in canonical form together with its raw class and a cached hash.
 * Equality compares the canonical types through TypeUtil.
 */
package app.typetoken;

import java.lang.reflect.Type;
import java.util.Objects;

import app.types.TypeUtil;

public final class TypeToken {
    public final Type type;
    public final Class rawType;
    public final int typeHash;

    /**
     * A null type fails at once with NullPointerException. The hash of the canonical type is
     * computed once here and returned by every hashCode call.
     */
    public TypeToken(Type type2) {
        this.type = TypeUtil.canonicalize((Type) Objects.requireNonNull(type2));
        this.rawType = TypeUtil.getRawType(this.type);
        this.typeHash = this.type.hashCode();
    }

    @Override
    public final boolean equals(Object o) {
        return (o instanceof TypeToken) && TypeUtil.equal(this.type, ((TypeToken) o).type);
    }

    @Override
    public final int hashCode() {
        return this.typeHash;
    }

    @Override
    public final String toString() {
        return TypeUtil.typeToString(this.type);
    }
}
