/*
 * Holds an optional Stream and an optional set of SyncUserMutation values and moves them to and
 * from Thrift protocols. A field counts as set exactly when its reference is non-null, and every
 * copy, compare, print and encode step checks that first. read and write look up a scheme factory
 * by the protocol's scheme class in SCHEMES. The standard scheme emits tagged fields 1 and 2
 * followed by a stop marker. The tuple scheme emits a two-bit presence mask and then only the
 * present fields, in id order. Java serialization goes through the same path by wrapping the
 * object stream in a compact protocol.
 */
package com.calroto.transport.thrift.sync;

import org.apache.thrift.meta_data.SetMetaData;
import org.apache.thrift.meta_data.StructMetaData;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TSet;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TTupleProtocol;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CompoundStream implements org.apache.thrift.TBase, Serializable, Cloneable, Comparable {
  /**
   * The ids 1 and 2 in these descriptors must match the _Fields constants and the case labels in
   * the standard scheme's read loop, or fields will be skipped on decode.
   */
  private static final TStruct STRUCT_DESC = new TStruct("CompoundStream");
  private static final org.apache.thrift.protocol.TField STREAM_FIELD_DESC = new org.apache.thrift.protocol.TField("stream", org.apache.thrift.protocol.TType.STRUCT, (short)1);
  private static final org.apache.thrift.protocol.TField MUTATIONS_FIELD_DESC = new org.apache.thrift.protocol.TField("mutations", org.apache.thrift.protocol.TType.SET, (short)2);

  /**
   * Filled once in the static block below with the standard and tuple factories; read and write
   * find no entry for a protocol that reports any other scheme class.
   */
  private static final Map<Class<? extends org.apache.thrift.scheme.IScheme>, org.apache.thrift.scheme.SchemeFactory> SCHEMES = new HashMap<Class<? extends org.apache.thrift.scheme.IScheme>, org.apache.thrift.scheme.SchemeFactory>();

  public Stream stream; // optional
  /**
   * Membership depends on SyncUserMutation equality, so elements that compare equal collapse into
   * one entry.
   */
  public Set<SyncUserMutation> mutations; // optional

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements org.apache.thrift.TFieldIdEnum {
    STREAM((short)1, "stream"),
    MUTATIONS((short)2, "mutations");

    /**
     * Filled by the static block below so findByName can resolve wire names such as "stream"
     * without a linear scan.
     */
    private static final Map<String, _Fields> BY_NAME = new HashMap<String, _Fields>();

    static {
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        BY_NAME.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // For example, findByThriftId(2) yields MUTATIONS, and an id such as 3 from a newer peer
      // yields null instead of failing.
      switch(fieldId) {
        case 1: // STREAM
          return STREAM;
        case 2: // MUTATIONS
          return MUTATIONS;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      // Wraps the lenient lookup for callers that treat an unknown id as a programming error.
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) {
        throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      }
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
      return BY_NAME.get(name);
    }

    private final short _thriftId;
    private final String _fieldName;

    _Fields(short thriftId, String fieldName) {
      _thriftId = thriftId;
      _fieldName = fieldName;
    }

    public short getThriftFieldId() {
      return _thriftId;
    }

    public String getFieldName() {
      return _fieldName;
    }
  }

  private _Fields fieldOrder[] = new _Fields[] {_Fields.STREAM,_Fields.MUTATIONS};

  public static final Map<_Fields, org.apache.thrift.meta_data.FieldMetaData> META_DATA_MAP;
  static {
    SCHEMES.put(org.apache.thrift.scheme.StandardScheme.class, new CompoundStreamStandardSchemeFactory());
    SCHEMES.put(org.apache.thrift.scheme.TupleScheme.class, new CompoundStreamTupleSchemeFactory());
    // An EnumMap keeps entries in _Fields declaration order, and the map is frozen before it is
    // published.
    Map<_Fields, org.apache.thrift.meta_data.FieldMetaData> tmpMap = new EnumMap<_Fields, org.apache.thrift.meta_data.FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.STREAM, new org.apache.thrift.meta_data.FieldMetaData("stream",        org.apache.thrift.TFieldRequirementType.OPTIONAL, new StructMetaData(org.apache.thrift.protocol.TType.STRUCT, Stream.class)));
    tmpMap.put(_Fields.MUTATIONS, new org.apache.thrift.meta_data.FieldMetaData("mutations", org.apache.thrift.TFieldRequirementType.OPTIONAL, new SetMetaData(org.apache.thrift.protocol.TType.SET, new StructMetaData(org.apache.thrift.protocol.TType.STRUCT, SyncUserMutation.class))));
    META_DATA_MAP = Collections.unmodifiableMap(tmpMap);
    // Registers the metadata under this class in the library's global registry, so generic code
    // can look up field types by struct class.
    org.apache.thrift.meta_data.FieldMetaData.addStructMetaDataMap(CompoundStream.class, META_DATA_MAP);
  }

  @Override
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  @Override
  public CompoundStream deepCopy() {
    // Unset fields stay null in the copy. Each mutation is deep-copied into a fresh HashSet, so
    // the copy shares no nested objects with the original.
    CompoundStream copy = new CompoundStream();
    if (isSetStream()) {
      copy.stream = this.stream.deepCopy();
    }
    if (isSetMutations()) {
      copy.mutations = new HashSet<SyncUserMutation>();
      for (SyncUserMutation mutation : this.mutations) {
        copy.mutations.add(mutation.deepCopy());
      }
    }
    return copy;
  }

  @Override
  public void clear() {
    this.stream = null;
    this.mutations = null;
  }

  @Override
  @SuppressWarnings("unchecked")
  public void setFieldValue(org.apache.thrift.TFieldIdEnum field, Object value) {
    // The casts throw ClassCastException for a foreign field enum or a wrongly typed value, and a
    // null value leaves the field unset.
    switch ((_Fields) field) {
      case STREAM:
        this.stream = (Stream) value;
        break;
      case MUTATIONS:
        this.mutations = (Set<SyncUserMutation>) value;
        break;
    }
  }

  @Override
  public Object getFieldValue(org.apache.thrift.TFieldIdEnum field) {
    switch ((_Fields) field) {
      case STREAM:
        return this.stream;
      case MUTATIONS:
        return this.mutations;
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean isSet(org.apache.thrift.TFieldIdEnum field) {
    // A null field is rejected up front, before the cast and switch are reached.
    if (field == null) {
      throw new IllegalArgumentException();
    }
    switch ((_Fields) field) {
      case STREAM:
        return isSetStream();
      case MUTATIONS:
        return isSetMutations();
    }
    throw new IllegalStateException();
  }

  @Override
  public int compareTo(Object other) {
    // Throws ClassCastException when other is not a CompoundStream.
    return compareWith((CompoundStream) other);
  }

  /**
   * Returns true if field stream is set (has been assigned a value) and false otherwise
   */
  public boolean isSetStream() {
    return this.stream != null;
  }

  /**
   * Passing true does nothing, because presence is only the non-null reference; the decoders call
   * it with true after they have already assigned the field.
   */
  public void setStreamIsSet(boolean value) {
    if (!value) {
      this.stream = null;
    }
  }

  /**
   * Returns true if field mutations is set (has been assigned a value) and false otherwise
   */
  public boolean isSetMutations() {
    return this.mutations != null;
  }

  public void setMutationsIsSet(boolean value) {
    if (!value) {
      this.mutations = null;
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }

    // instanceof also accepts subclasses, whereas compareWith orders different runtime classes by
    // name.
    if (obj instanceof CompoundStream)
      return isEqualTo((CompoundStream)obj);
    return false;
  }

  public boolean isEqualTo(CompoundStream that) {
    if (that == null) {
      return false;
    }

    boolean thisPresentStream = this.isSetStream();
    boolean thatPresentStream = that.isSetStream();
    // Two absent streams are equal. Two present streams defer to Stream.isEqualTo, and a present
    // stream never equals an absent one.
    boolean streamEquals = (!thisPresentStream && !thatPresentStream) || (thisPresentStream && thatPresentStream && this.stream.isEqualTo(that.stream));
    if (!streamEquals) {
      return false;
    }

    boolean thisPresentMutations = this.isSetMutations();
    boolean thatPresentMutations = that.isSetMutations();
    // Set.equals ignores iteration order, so the same mutations in any order compare equal.
    boolean mutationsEquals = (!thisPresentMutations && !thatPresentMutations) || (thisPresentMutations && thatPresentMutations && this.mutations.equals(that.mutations));
    if (!mutationsEquals) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Every instance returns the same value, so the result stays consistent with isEqualTo
    // whatever the field contents are.
    return 0;
  }

  public int compareWith(CompoundStream typedOther) {
    int lastComparison;

    // Objects of different runtime classes are ordered by fully qualified class name before any
    // field is looked at.
    if (!getClass().equals(typedOther.getClass())) {
      return getClass().getName().compareTo(typedOther.getClass().getName());
    }
    // Boolean ordering puts false before true, so an object without a stream sorts first. For
    // example, unset against set gives false.compareTo(true) = -1.
    lastComparison = Boolean.valueOf(isSetStream()).compareTo(typedOther.isSetStream());
    if (lastComparison != 0) {
      return lastComparison;
    }
    // This point is reached only when both sides agree on presence, so checking this side alone is
    // enough to know both streams are non-null.
    if (isSetStream()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.stream, typedOther.stream);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetMutations()).compareTo(typedOther.isSetMutations());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetMutations()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.mutations, typedOther.mutations);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  @Override
  public void read(TProtocol iprot) throws org.apache.thrift.TException {
    // The factory builds a new scheme object for each call, and the scheme then fills this
    // instance in place.
    SCHEMES.get(iprot.getScheme()).getScheme().read(iprot, this);
  }

  @Override
  public void write(TProtocol oprot) throws org.apache.thrift.TException {
    SCHEMES.get(oprot.getScheme()).getScheme().write(oprot, this);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("CompoundStream(");
    boolean first = true;

    // Only set fields are printed, with a separator only between two of them. For example, with
    // just mutations set the output is "CompoundStream(mutations:[...])".
    if (isSetStream()) {
      sb.append("stream:");
      if (this.stream == null) {
        sb.append("null");
      } else {
        sb.append(this.stream);
      }
      first = false;
    }
    if (isSetMutations()) {
      if (!first) sb.append(", ");
      sb.append("mutations:");
      if (this.mutations == null) {
        sb.append("null");
      } else {
        sb.append(this.mutations);
      }
    }
    sb.append(")");
    return sb.toString();
  }

  public void validate() {
    // check for sub-struct validity
    if (stream != null) {
      // Only the nested stream is validated; both fields are optional, so absence alone is never
      // an error here.
      stream.validate();
    }
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    try {
      // Java serialization stores the compact-protocol encoding instead of default field
      // serialization, and a TException is rethrown as an IOException to fit the
      // ObjectOutputStream contract.
      write(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(out)));
    } catch (org.apache.thrift.TException te) {
      throw new IOException(te);
    }
  }

  private void readObject(ObjectInputStream in) throws IOException {
    try {
      // The instance is filled by the same scheme dispatch as a normal Thrift read, so it decodes
      // exactly what writeObject encoded.
      read(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(in)));
    } catch (org.apache.thrift.TException te) {
      throw new IOException(te);
    }
  }

  private static class CompoundStreamStandardSchemeFactory implements org.apache.thrift.scheme.SchemeFactory {
    @Override
    public CompoundStreamStandardScheme getScheme() {
      return new CompoundStreamStandardScheme();
    }
  }

  private static class CompoundStreamStandardScheme extends org.apache.thrift.scheme.StandardScheme<CompoundStream> {

    @Override
    public void read(TProtocol iprot, CompoundStream struct) throws org.apache.thrift.TException {
      // Fields may arrive in any order; the loop runs until the STOP marker that write emits after
      // the last field.
      iprot.readStructBegin();
      while (true)
      {
        org.apache.thrift.protocol.TField schemeField;
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == org.apache.thrift.protocol.TType.STOP) {
          break;
        }
        switch (schemeField.id) {
          case 1: // STREAM
            // A known id carrying an unexpected wire type is skipped instead of raising an error,
            // which leaves the field unset.
            if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
              struct.stream = new Stream();
              struct.stream.read(iprot);
              struct.setStreamIsSet(true);
            } else {
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // MUTATIONS
            if (schemeField.type == org.apache.thrift.protocol.TType.SET) {
              TSet setHeader = iprot.readSetBegin();
              // The initial capacity is twice the element count read from the wire, which keeps
              // the set below its load factor while it fills.
              struct.mutations = new HashSet<SyncUserMutation>(2*setHeader.size);
              SyncUserMutation element;
              for (int i = 0; i < setHeader.size; ++i)
              {
                element = new SyncUserMutation();
                element.read(iprot);
                // Elements that compare equal collapse, so the final set can be smaller than the
                // count in the header.
                struct.mutations.add(element);
              }
              iprot.readSetEnd();
              struct.setMutationsIsSet(true);
            } else {
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            // Unknown field ids are skipped whole, so input carrying extra fields still decodes
            // the known ones.
            TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();

      // Validation runs after the whole struct has been consumed, so the protocol is left
      // positioned past this struct even when the check throws.
      struct.validate();
    }

    @Override
    public void write(TProtocol oprot, CompoundStream struct) throws org.apache.thrift.TException {
      // Validating before writeStructBegin means a failure leaves no partial struct on the output.
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      if (struct.stream != null) {
        if (struct.isSetStream()) {
          oprot.writeFieldBegin(STREAM_FIELD_DESC);
          struct.stream.write(oprot);
          oprot.writeFieldEnd();
        }
      }
      if (struct.mutations != null) {
        if (struct.isSetMutations()) {
          oprot.writeFieldBegin(MUTATIONS_FIELD_DESC);
          // The set header records the element type as STRUCT and the current size, which the
          // reader uses as its loop bound.
          oprot.writeSetBegin(new TSet(org.apache.thrift.protocol.TType.STRUCT, struct.mutations.size()));
          for (SyncUserMutation mutation : struct.mutations)
          {
            mutation.write(oprot);
          }
          oprot.writeSetEnd();
          oprot.writeFieldEnd();
        }
      }
      // The stop marker is what ends the reader's field loop.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class CompoundStreamTupleSchemeFactory implements org.apache.thrift.scheme.SchemeFactory {
    @Override
    public CompoundStreamTupleScheme getScheme() {
      return new CompoundStreamTupleScheme();
    }
  }

  private static class CompoundStreamTupleScheme extends org.apache.thrift.scheme.TupleScheme<CompoundStream> {

    @Override
    public void write(TProtocol prot, CompoundStream struct) throws org.apache.thrift.TException {
      TTupleProtocol oprot = (TTupleProtocol) prot;
      // Bit 0 stands for stream and bit 1 for mutations; the read side tests the same positions.
      BitSet optionals = new BitSet();
      if (struct.isSetStream()) {
        optionals.set(0);
      }
      if (struct.isSetMutations()) {
        optionals.set(1);
      }
      // Exactly two bits are written, and read must request the same width or every later value is
      // misaligned.
      oprot.writeBitSet(optionals, 2);
      if (struct.isSetStream()) {
        struct.stream.write(oprot);
      }
      if (struct.isSetMutations()) {
        // Only the element count goes out, with no element type, so the reader rebuilds the set
        // header itself.
        oprot.writeI32(struct.mutations.size());
        for (SyncUserMutation mutation : struct.mutations)
        {
          mutation.write(oprot);
        }
      }
    }

    @Override
    public void read(TProtocol prot, CompoundStream struct) throws org.apache.thrift.TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      // No field ids travel in tuple form, so the mask alone says which of the following values
      // are present.
      BitSet incoming = iprot.readBitSet(2);
      if (incoming.get(0)) {
        struct.stream = new Stream();
        struct.stream.read(iprot);
        struct.setStreamIsSet(true);
      }
      if (incoming.get(1)) {
        // The element type is assumed to be STRUCT because the tuple encoding does not carry it.
        TSet setHeader = new TSet(org.apache.thrift.protocol.TType.STRUCT, iprot.readI32());
        struct.mutations = new HashSet<SyncUserMutation>(2*setHeader.size);
        SyncUserMutation element;
        for (int i = 0; i < setHeader.size; ++i)
        {
          element = new SyncUserMutation();
          element.read(iprot);
          struct.mutations.add(element);
        }
        // Unlike the standard scheme, this read path does not call validate afterwards.
        struct.setMutationsIsSet(true);
      }
    }
  }

}
