/*
 * Defines a Thrift-serializable exception that carries an ErrorCode and an optional text message,
 * and can be encoded with either a field-tagged standard scheme or a compact tuple scheme. read
 * and write look up the factory registered in SCHEMES under the protocol's scheme class, and the
 * scheme they get copies the two fields between the protocol and the instance. Each field counts
 * as present only when it is non-null, so equality, ordering, toString and both encoders all treat
 * null as unset. Java serialization goes through the same write and read, using a compact protocol
 * over the object streams.
 */
package com.calroto.transport.thrift.scrlk.badging;

import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.TException;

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

/**
 * Throwable and TBase at once; getMessage returns the Thrift message field, so callers catching
 * this exception see the field rather than a Throwable detail message.
 */
@SuppressWarnings("all") public class BadgingException extends TException implements org.apache.thrift.TBase, Serializable, Cloneable, Comparable {
    /**
     * Struct descriptor the standard scheme writes when it begins the struct.
     */
    private static final TStruct STRUCT_DESC = new TStruct("BadgingException");

    /**
     * The wire ids 1 and 2 here must match findByThriftId and the cases the standard reader
     * switches on; changing one without the others breaks decoding.
     */
    private static final org.apache.thrift.protocol.TField CODE_FIELD_DESC = new org.apache.thrift.protocol.TField("code", org.apache.thrift.protocol.TType.I32, (short)1);
    private static final org.apache.thrift.protocol.TField MESSAGE_FIELD_DESC = new org.apache.thrift.protocol.TField("message", org.apache.thrift.protocol.TType.STRING, (short)2);

    /**
     * read and write index this map by the protocol's getScheme(); a scheme class not registered
     * below makes get return null and the call fail with a NullPointerException.
     */
    private static final Map<Class<? extends org.apache.thrift.scheme.IScheme>, org.apache.thrift.scheme.SchemeFactory> SCHEMES = new HashMap<Class<? extends org.apache.thrift.scheme.IScheme>, org.apache.thrift.scheme.SchemeFactory>();

    static {
        SCHEMES.put(org.apache.thrift.scheme.StandardScheme.class, new BadgingExceptionStandardSchemeFactory());
        SCHEMES.put(org.apache.thrift.scheme.TupleScheme.class, new BadgingExceptionTupleSchemeFactory());
    }

    /**
     * 
     * @see ErrorCode
     */
    public ErrorCode code;
    /**
     * Optional in the metadata; null means unset, and both encoders then omit it.
     */
    public String message;
    public static final Map<_Fields, org.apache.thrift.meta_data.FieldMetaData> metaDataMap;

    private _Fields optionals[] = {_Fields.MESSAGE};
    public enum _Fields implements org.apache.thrift.TFieldIdEnum {
        CODE((short)1, "code"),
        MESSAGE((short)2, "message");

        /**
         * Built once from every constant so findByName is a single map lookup.
         */
        private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

        static {
            for (_Fields field : EnumSet.allOf(_Fields.class)) {
                byName.put(field.getFieldName(), field);
            }
        }

        /**
         * Returns null for any id other than 1 or 2, which callers use to recognise unknown
         * fields.
         */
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

        /**
         * For callers that need a hard failure: id 3, for example, throws IllegalArgumentException
         * with "Field 3 doesn't exist!".
         */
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
        // EnumMap keeps entries in constant order; the map is made unmodifiable and registered
        // under this class so Thrift metadata lookups by class find these field descriptions.
        Map<_Fields, org.apache.thrift.meta_data.FieldMetaData> tmpMap = new EnumMap<_Fields, org.apache.thrift.meta_data.FieldMetaData>(_Fields.class);
        // DEFAULT requirement, so validate has no required-field check to make for code.
        tmpMap.put(_Fields.CODE, new org.apache.thrift.meta_data.FieldMetaData("code", org.apache.thrift.TFieldRequirementType.DEFAULT, 
                new org.apache.thrift.meta_data.EnumMetaData(org.apache.thrift.protocol.TType.ENUM, ErrorCode.class)));
        tmpMap.put(_Fields.MESSAGE, new org.apache.thrift.meta_data.FieldMetaData("message", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
                new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
        metaDataMap = Collections.unmodifiableMap(tmpMap);
        org.apache.thrift.meta_data.FieldMetaData.addStructMetaDataMap(BadgingException.class, metaDataMap);
    }

    @Override
    public _Fields fieldForId(int fieldId) {
        return _Fields.findByThriftId(fieldId);
    }

    @Override
    public BadgingException deepCopy() {
        // Copying references is enough because enum constants and Strings are immutable.
        BadgingException copy = new BadgingException();
        copy.code = this.code;
        copy.message = this.message;
        return copy;
    }

    @Override
    public void clear() {
        this.code = null;
        this.message = null;
    }

    @Override
    public void setFieldValue(org.apache.thrift.TFieldIdEnum field, Object value) {
        // The cast and the value casts are unchecked: a field enum from another struct, or a value
        // of the wrong type, throws ClassCastException.
        switch ((_Fields) field) {
            case CODE:
                this.code = (ErrorCode) value;
                break;
            case MESSAGE:
                this.message = (String) value;
                break;
        }
    }

    @Override
    public Object getFieldValue(org.apache.thrift.TFieldIdEnum field) {
        switch ((_Fields) field) {
            case CODE:
                return this.code;
            case MESSAGE:
                return this.message;
        }
        throw new IllegalStateException();
    }

    @Override
    public boolean isSet(org.apache.thrift.TFieldIdEnum field) {
        // Checked first, since switching on a null enum would throw NullPointerException instead.
        if (field == null) {
            throw new IllegalArgumentException();
        }
        switch ((_Fields) field) {
            case CODE:
                return isSetCode();
            case MESSAGE:
                return isSetMessage();
        }
        throw new IllegalStateException();
    }

    @Override
    public int compareTo(Object other) {
        // Raw Comparable bridge; an argument that is not a BadgingException throws
        // ClassCastException.
        return compareTo((BadgingException)other);
    }

    public boolean isSetCode() {
        return this.code != null;
    }

    /**
     * Only false has an effect, clearing the field; presence otherwise follows from whether a
     * non-null value was assigned.
     */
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

    /**
     * Each field is checked as a pair: both unset counts as equal, exactly one unset as unequal,
     * otherwise the values are compared with equals.
     */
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
        // Every instance gets the same hash, which stays consistent with deepEquals whatever the
        // field values.
        return 0;
    }

    /**
     * Orders by class name first, then field by field: an unset field sorts before a set one, and
     * set fields compare by value. Example: this has code set and other does not, so
     * Boolean.valueOf(true).compareTo(false) gives 1 and this sorts after.
     */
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
            // Enum constants compare by declaration order through their natural ordering.
            lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.code, typedOther.code);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetMessage()).compareTo(typedOther.isSetMessage());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetMessage()) {
            lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.message, typedOther.message);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        return 0;
    }

    @Override
    public void read(TProtocol iprot) throws TException {
        // The factory builds a new scheme object on every call, so schemes hold no state between
        // reads.
        SCHEMES.get(iprot.getScheme()).getScheme().read(iprot, this);
    }

    @Override
    public void write(TProtocol oprot) throws TException {
        SCHEMES.get(oprot.getScheme()).getScheme().write(oprot, this);
    }

    @Override
    public String toString() {
        // code is always printed, as "null" when unset, while the message part appears only when
        // the message is set.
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

    /**
     * No field is required, so there is nothing to check; both standard read and write still call
     * it.
     */
    public void validate() {
    }

    /**
     * Java serialization hook: state is written as Thrift compact bytes instead of default field
     * serialization, and a TException is rethrown wrapped in an IOException.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        try {
            write(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(out)));
        } catch (TException te) {
            throw new IOException(te);
        }
    }

    /**
     * Must consume exactly the compact format writeObject produced, through the same scheme lookup
     * in read.
     */
    private void readObject(ObjectInputStream in) throws IOException {
        try {
            read(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(in)));
        } catch (TException te) {
            throw new IOException(te);
        }
    }

    private static class BadgingExceptionTupleSchemeFactory implements org.apache.thrift.scheme.SchemeFactory {
        @Override
        public BadgingExceptionTupleScheme getScheme() {
            return new BadgingExceptionTupleScheme();
        }
    }

    /**
     * Tuple encoding: a two-bit presence set, then only the present values, with no field ids or
     * types, so writer and reader must agree on field count and order.
     */
    private static class BadgingExceptionTupleScheme extends org.apache.thrift.scheme.TupleScheme<BadgingException> {

        @Override
        public void write(TProtocol oprot, BadgingException struct) throws TException {
            TTupleProtocol tupleProtocol = (TTupleProtocol) oprot;
            // Bit 0 marks code and bit 1 marks message; with code set and message null only bit 0
            // is set, and a single i32 follows.
            BitSet captor = new BitSet();
            if (struct.isSetCode()) {
                captor.set(0);
            }
            if (struct.isSetMessage()) {
                captor.set(1);
            }
            tupleProtocol.writeBitSet(captor, 2);
            // Values follow in bit order so the reader can consume them in sequence.
            if (struct.isSetCode()) {
                tupleProtocol.writeI32(struct.code.getValue());
            }
            if (struct.isSetMessage()) {
                tupleProtocol.writeString(struct.message);
            }
        }

        @Override
        public void read(TProtocol iprot, BadgingException struct) throws TException {
            TTupleProtocol tupleProtocol = (TTupleProtocol) iprot;
            BitSet captor = tupleProtocol.readBitSet(2);
            if (captor.get(0)) {
                // findByValue returns null for an integer outside 1 to 3, leaving code unset even
                // though its bit was present.
                struct.code = ErrorCode.findByValue(tupleProtocol.readI32());
                struct.setCodeIsSet(true);
            }
            if (captor.get(1)) {
                struct.message = tupleProtocol.readString();
                struct.setMessageIsSet(true);
            }
        }
    }

    private static class BadgingExceptionStandardSchemeFactory implements org.apache.thrift.scheme.SchemeFactory {
        @Override
        public BadgingExceptionStandardScheme getScheme() {
            return new BadgingExceptionStandardScheme();
        }
    }

    private static class BadgingExceptionStandardScheme extends org.apache.thrift.scheme.StandardScheme {

        @Override
        public void write(TProtocol oprot, org.apache.thrift.TBase struct) throws TException {
            write(oprot, (BadgingException) struct);
        }

        @Override
        public void read(TProtocol iprot, org.apache.thrift.TBase struct) throws TException {
            read(iprot, (BadgingException) struct);
        }

        /**
         * Reads tagged fields in whatever order they arrive until the STOP marker; unknown ids and
         * known ids with an unexpected wire type are skipped, so data from peers with a different
         * field set still decodes.
         */
        public void read(TProtocol iprot, BadgingException struct) throws TException {
            iprot.readStructBegin();
            while (true) {
                org.apache.thrift.protocol.TField schemeField = iprot.readFieldBegin();
                // field type 0 marks the end of the struct
                if (schemeField.type == org.apache.thrift.protocol.TType.STOP) {
                    iprot.readStructEnd();
                    struct.validate();
                    return;
                }
                switch (schemeField.id) {
                    case 1:
                        if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
                            // Same mapping as the tuple reader: an unknown integer leaves code
                            // null.
                            struct.code = ErrorCode.findByValue(iprot.readI32());
                            struct.setCodeIsSet(true);
                        } else { 
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 2:
                        if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
                            struct.message = iprot.readString();
                            struct.setMessageIsSet(true);
                        } else { 
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    default:
                        TProtocolUtil.skip(iprot, schemeField.type);
                }
                // Each field is closed before the next header is read, keeping the protocol's
                // field state in step.
                iprot.readFieldEnd();
            }
        }

        /**
         * Writes only non-null fields, so an unset code or message is left out entirely; the
         * closing field stop is what ends the reader's loop.
         */
        public void write(TProtocol oprot, BadgingException struct) throws TException {
            struct.validate();

            oprot.writeStructBegin(STRUCT_DESC);
            if (struct.code != null) {
                oprot.writeFieldBegin(CODE_FIELD_DESC);
                // The enum goes on the wire as its integer value, which findByValue maps back on
                // read.
                oprot.writeI32(struct.code.getValue());
                oprot.writeFieldEnd();
            }
            if (struct.message != null && struct.isSetMessage()) {
                oprot.writeFieldBegin(MESSAGE_FIELD_DESC);
                oprot.writeString(struct.message);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }
}
