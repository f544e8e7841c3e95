// Stand-in for the host platform's expression Type: each type has a QName (record fields carry it as
// a string) and converts values to its storage form (String, Integer, Boolean, Double, Map, Long).
package com.torneno.core.expr.portable;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.type.AppianTypeLong;

import java.util.List;
import java.util.function.Function;
import javax.xml.namespace.QName;

public final class Type {
    private static final String XSD = "http://www.w3.org/2001/XMLSchema";
    private static final String HOST = "urn:torneno:types";

    public static final Type STRING = new Type(XSD, "string", AppianTypeLong.STRING, Object::toString);
    public static final Type INTEGER = new Type(XSD, "int", AppianTypeLong.INTEGER,
        value -> value instanceof Number n ? n.intValue() : Integer.valueOf(value.toString().trim()));
    public static final Type BOOLEAN = new Type(XSD, "boolean", AppianTypeLong.BOOLEAN,
        value -> value instanceof Number n ? n.intValue() != 0 : Boolean.valueOf(value.toString().trim()));
    public static final Type DOUBLE = new Type(XSD, "double", AppianTypeLong.DOUBLE,
        value -> value instanceof Number n ? n.doubleValue() : Double.valueOf(value.toString().trim()));
    public static final Type MAP = new Type(HOST, "Map", AppianTypeLong.MAP, value -> value);
    public static final Type DOCUMENT = new Type(HOST, "Document", AppianTypeLong.DOCUMENT,
        value -> value instanceof Number n ? n.longValue() : Long.valueOf(value.toString().trim()));
    private static final List<Type> TYPES = List.of(STRING, INTEGER, BOOLEAN, DOUBLE, MAP, DOCUMENT);

    private final QName qName;
    private final Long typeId;
    private final Function<Object, Object> toStorage;

    private Type(String namespace, String localPart, Long typeId, Function<Object, Object> toStorage) {
        this.qName = new QName(namespace, localPart);
        this.typeId = typeId;
        this.toStorage = toStorage;
    }

    public static Type getType(String qName) {
        return TYPES.stream().filter(type -> type.getQNameAsString().equals(qName)).findFirst().orElse(null);
    }

    public QName getQName() {
        return qName;
    }

    public String getQNameAsString() {
        return qName.toString();
    }

    public Long getTypeId() {
        return typeId;
    }

    public Object castStorage(Value value, AppianScriptContext context) {
        return value.getValue() == null ? null : toStorage.apply(value.getValue());
    }

    public Value valueOf(Object value) {
        return new Value(this, value == null ? null : toStorage.apply(value));
    }
}
