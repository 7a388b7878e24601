package com.calroto.transport.thrift.scrlk.badging;

import c.a.a.b.h;
import c.a.a.b.k;
import c.a.a.b.m;
import c.a.a.b.n;
import c.a.a.g;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("all") public class BadgingException extends g implements c.a.a.c_2, Serializable, Cloneable, Comparable {
    private static final m STRUCT_DESC = new m("BadgingException");

    private static final c.a.a.b.d_2 CODE_FIELD_DESC = new c.a.a.b.d_2("code", (byte)8, (short)1);
    private static final c.a.a.b.d_2 MESSAGE_FIELD_DESC = new c.a.a.b.d_2("message", (byte)11, (short)2);

    private static final Map<Class<? extends c.a.a.c.a_2>, c.a.a.c.b_2> SCHEMES = new HashMap<Class<? extends c.a.a.c.a_2>, c.a.a.c.b_2>();

    static {
        SCHEMES.put(c.a.a.c.c_2.class, new BadgingExceptionStandardSchemeFactory());
        SCHEMES.put(c.a.a.c.d_2.class, new BadgingExceptionTupleSchemeFactory());
    }

    /**
     * 
     * @see ErrorCode
     */
    public ErrorCode code;
    public String message;
    public static final Map<_Fields, c.a.a.a.b_2> metaDataMap;

    private _Fields optionals[] = {_Fields.MESSAGE};
    public enum _Fields {
        CODE((short)1, "code"),
        MESSAGE((short)2, "message");

        private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

        static {
            for (_Fields field : EnumSet.allOf(_Fields.class)) {
                byName.put(field.getFieldName(), field);
            }
        }

        public static _Fields findByThriftId(int fieldId) {
            switch(fieldId) {
                case 1:
                    return CODE;
                case 2:
                    return MESSAGE;
                default:
                    return null;
            }
        }

        public static _Fields findByThriftIdOrThrow(int fieldId) {
            _Fields fields = findByThriftId(fieldId);
            if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
            return fields;
        }

        public static _Fields findByName(String name) {
            return byName.get(name);
        }

        private final short thriftId;
        private final String fieldName;

        _Fields(short thriftId, String fieldName) {
            this.thriftId = thriftId;
            this.fieldName = fieldName;
        }

        public short getThriftFieldId() {
            return thriftId;
        }

        public String getFieldName() {
            return fieldName;
        }
    }

    static {
        Map<_Fields, c.a.a.a.b_2> tmpMap = new EnumMap<_Fields, c.a.a.a.b_2>(_Fields.class);
        tmpMap.put(_Fields.CODE, new c.a.a.a.b_2("code", (byte)3, 
                new c.a.a.a.a_2((byte)16, ErrorCode.class)));
        tmpMap.put(_Fields.MESSAGE, new c.a.a.a.b_2("message", (byte)2, 
                new c.a.a.a.c_2((byte)11)));
        metaDataMap = Collections.unmodifiableMap(tmpMap);
        c.a.a.a.b_2.a(BadgingException.class, metaDataMap);
    }

    @Override
    public int compareTo(Object other) {
        return compareTo((BadgingException)other);
    }

    public boolean isSetCode() {
        return this.code != null;
    }

    public void setCodeIsSet(boolean set) {
        if (!set) {
            this.code = null;
        }
    }

    @Override public String getMessage() {
        return this.message;
    }

    public boolean isSetMessage() {
        return this.message != null;
    }

    public void setMessageIsSet(boolean set) {
        if (!set) {
            this.message = null;
        }
    }

    @Override
    public boolean equals(Object that) {
        if (that == null)
            return false;
        if (that instanceof BadgingException)
            return this.deepEquals((BadgingException)that);
        return false;
    }

    public boolean deepEquals(BadgingException that) {
        if (that == null)
            return false;

        boolean this_present_code = this.isSetCode();
        boolean that_present_code = that.isSetCode();
        if (this_present_code || that_present_code) {
            if (!(this_present_code && that_present_code))
                return false;
            if (!this.code.equals(that.code))
                return false;
        }

        boolean this_present_message = this.isSetMessage();
        boolean that_present_message = that.isSetMessage();
        if (this_present_message || that_present_message) {
            if (!(this_present_message && that_present_message))
                return false;
            if (!this.message.equals(that.message))
                return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    public int compareTo(BadgingException other) {
        if (!getClass().equals(other.getClass())) {
            return getClass().getName().compareTo(other.getClass().getName());
        }

        int lastComparison = 0;
        BadgingException typedOther = (BadgingException)other;

        lastComparison = Boolean.valueOf(isSetCode()).compareTo(typedOther.isSetCode());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetCode()) {
            lastComparison = c.a.a.d_2.a(this.code, typedOther.code);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetMessage()).compareTo(typedOther.isSetMessage());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetMessage()) {
            lastComparison = c.a.a.d_2.a(this.message, typedOther.message);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        return 0;
    }

    @Override
    public void a(h iprot) throws g {
        SCHEMES.get(iprot.B()).b().b(iprot, this);
    }

    @Override
    public void b(h oprot) throws g {
        SCHEMES.get(oprot.B()).b().a(oprot, this);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("BadgingException(");

        sb.append("code:");
        if (this.code == null) {
            sb.append("null");
        } else {
            sb.append(this.code);
        }
        if (isSetMessage()) {
            sb.append(", ");
            sb.append("message:");
            if (this.message == null) {
                sb.append("null");
            } else {
                sb.append(this.message);
            }
        }
        sb.append(")");
        return sb.toString();
    }

    public void validate() {
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        try {
            b(new c.a.a.b.c_2(new c.a.a.d.a_2(out)));
        } catch (g te) {
            throw new IOException(te);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException {
        try {
            a(new c.a.a.b.c_2(new c.a.a.d.a_2(in)));
        } catch (g te) {
            throw new IOException(te);
        }
    }

    private static class BadgingExceptionTupleSchemeFactory implements c.a.a.c.b_2 {
        @Override
        public BadgingExceptionTupleScheme b() {
            return new BadgingExceptionTupleScheme();
        }
    }

    private static class BadgingExceptionTupleScheme extends c.a.a.c.d_2<BadgingException> {

        @Override
        public void a(h oprot, BadgingException struct) throws g {
            n tupleProtocol = (n) oprot;
            BitSet captor = new BitSet();
            if (struct.isSetCode()) {
                captor.set(0);
            }
            if (struct.isSetMessage()) {
                captor.set(1);
            }
            tupleProtocol.a(captor, 2);
            if (struct.isSetCode()) {
                tupleProtocol.a(struct.code.getValue());
            }
            if (struct.isSetMessage()) {
                tupleProtocol.a(struct.message);
            }
        }

        @Override
        public void b(h iprot, BadgingException struct) throws g {
            n tupleProtocol = (n) iprot;
            BitSet captor = tupleProtocol.b(2);
            if (captor.get(0)) {
                struct.code = ErrorCode.findByValue(tupleProtocol.t());
                struct.setCodeIsSet(true);
            }
            if (captor.get(1)) {
                struct.message = tupleProtocol.w();
                struct.setMessageIsSet(true);
            }
        }
    }

    private static class BadgingExceptionStandardSchemeFactory implements c.a.a.c.b_2 {
        @Override
        public BadgingExceptionStandardScheme b() {
            return new BadgingExceptionStandardScheme();
        }
    }

    private static class BadgingExceptionStandardScheme extends c.a.a.c.c_2 {

        @Override
        public void a(h oprot, c.a.a.c_2 struct) throws g {
            write(oprot, (BadgingException) struct);
        }

        @Override
        public void b(h iprot, c.a.a.c_2 struct) throws g {
            read(iprot, (BadgingException) struct);
        }

        public void read(h iprot, BadgingException struct) throws g {
            iprot.g();
            while (true) {
                c.a.a.b.d_2 schemeField = iprot.i();
                // field type 0 marks the end of the struct
                if (schemeField.b == 0) {
                    iprot.h();
                    struct.validate();
                    return;
                }
                switch (schemeField.c) {
                    case 1:
                        if (schemeField.b == 8) {
                            struct.code = ErrorCode.findByValue(iprot.t());
                            struct.setCodeIsSet(true);
                        } else { 
                            k.a(iprot, schemeField.b);
                        }
                        break;
                    case 2:
                        if (schemeField.b == 11) {
                            struct.message = iprot.w();
                            struct.setMessageIsSet(true);
                        } else { 
                            k.a(iprot, schemeField.b);
                        }
                        break;
                    default:
                        k.a(iprot, schemeField.b);
                }
                iprot.j();
            }
        }

        public void write(h oprot, BadgingException struct) throws g {
            struct.validate();

            oprot.a(STRUCT_DESC);
            if (struct.code != null) {
                oprot.a(CODE_FIELD_DESC);
                oprot.a(struct.code.getValue());
                oprot.b();
            }
            if (struct.message != null && struct.isSetMessage()) {
                oprot.a(MESSAGE_FIELD_DESC);
                oprot.a(struct.message);
                oprot.b();
            }
            oprot.c();
            oprot.a();
        }
    }
}
