package com.calroto.transport.thrift.sync;

import c.a.a.a.f_2;
import c.a.a.a.g;
import c.a.a.b.h;
import c.a.a.b.k;
import c.a.a.b.l;
import c.a.a.b.m;
import c.a.a.b.n;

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

public class CompoundStream implements c.a.a.c_2, Serializable, Cloneable, Comparable {
  private static final m STRUCT_DESC = new m("CompoundStream");
  private static final c.a.a.b.d_2 STREAM_FIELD_DESC = new c.a.a.b.d_2("stream", (byte)12, (short)1);
  private static final c.a.a.b.d_2 MUTATIONS_FIELD_DESC = new c.a.a.b.d_2("mutations", (byte)14, (short)2);

  private static final Map<Class<? extends c.a.a.c.a_2>, c.a.a.c.b_2> SCHEMES = new HashMap<Class<? extends c.a.a.c.a_2>, c.a.a.c.b_2>();

  public Stream stream; // optional
  public Set<SyncUserMutation> mutations; // optional

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields {
    STREAM((short)1, "stream"),
    MUTATIONS((short)2, "mutations");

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

  public static final Map<_Fields, c.a.a.a.b_2> META_DATA_MAP;
  static {
    SCHEMES.put(c.a.a.c.c_2.class, new CompoundStreamStandardSchemeFactory());
    SCHEMES.put(c.a.a.c.d_2.class, new CompoundStreamTupleSchemeFactory());
    Map<_Fields, c.a.a.a.b_2> tmpMap = new EnumMap<_Fields, c.a.a.a.b_2>(_Fields.class);
    tmpMap.put(_Fields.STREAM, new c.a.a.a.b_2("stream",        (byte)2, new g((byte)12, Stream.class)));
    tmpMap.put(_Fields.MUTATIONS, new c.a.a.a.b_2("mutations", (byte)2, new f_2((byte)14, new g((byte)12, SyncUserMutation.class))));
    META_DATA_MAP = Collections.unmodifiableMap(tmpMap);
    c.a.a.a.b_2.a(CompoundStream.class, META_DATA_MAP);
  }

  @Override
  public int compareTo(Object other) {
    return compareWith((CompoundStream) other);
  }

  /**
   * Returns true if field stream is set (has been assigned a value) and false otherwise
   */
  public boolean isSetStream() {
    return this.stream != null;
  }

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
    boolean streamEquals = (!thisPresentStream && !thatPresentStream) || (thisPresentStream && thatPresentStream && this.stream.isEqualTo(that.stream));
    if (!streamEquals) {
      return false;
    }

    boolean thisPresentMutations = this.isSetMutations();
    boolean thatPresentMutations = that.isSetMutations();
    boolean mutationsEquals = (!thisPresentMutations && !thatPresentMutations) || (thisPresentMutations && thatPresentMutations && this.mutations.equals(that.mutations));
    if (!mutationsEquals) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    return 0;
  }

  public int compareWith(CompoundStream typedOther) {
    int lastComparison;

    if (!getClass().equals(typedOther.getClass())) {
      return getClass().getName().compareTo(typedOther.getClass().getName());
    }
    lastComparison = Boolean.valueOf(isSetStream()).compareTo(typedOther.isSetStream());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetStream()) {
      lastComparison = c.a.a.d_2.a(this.stream, typedOther.stream);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetMutations()).compareTo(typedOther.isSetMutations());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetMutations()) {
      lastComparison = c.a.a.d_2.a(this.mutations, typedOther.mutations);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  @Override
  public void a(h iprot) throws c.a.a.g {
    SCHEMES.get(iprot.B()).b().b(iprot, this);
  }

  @Override
  public void b(h oprot) throws c.a.a.g {
    SCHEMES.get(oprot.B()).b().a(oprot, this);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("CompoundStream(");
    boolean first = true;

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
      stream.validate();
    }
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    try {
      b(new c.a.a.b.c_2(new c.a.a.d.a_2(out)));
    } catch (c.a.a.g te) {
      throw new IOException(te);
    }
  }

  private void readObject(ObjectInputStream in) throws IOException {
    try {
      a(new c.a.a.b.c_2(new c.a.a.d.a_2(in)));
    } catch (c.a.a.g te) {
      throw new IOException(te);
    }
  }

  private static class CompoundStreamStandardSchemeFactory implements c.a.a.c.b_2 {
    @Override
    public CompoundStreamStandardScheme b() {
      return new CompoundStreamStandardScheme();
    }
  }

  private static class CompoundStreamStandardScheme extends c.a.a.c.c_2<CompoundStream> {

    @Override
    public void b(h iprot, CompoundStream struct) throws c.a.a.g {
      iprot.g();
      while (true)
      {
        c.a.a.b.d_2 schemeField;
        schemeField = iprot.i();
        if (schemeField.b == 0) {
          break;
        }
        switch (schemeField.c) {
          case 1: // STREAM
            if (schemeField.b == 12) {
              struct.stream = new Stream();
              struct.stream.a(iprot);
              struct.setStreamIsSet(true);
            } else {
              k.a(iprot, schemeField.b);
            }
            break;
          case 2: // MUTATIONS
            if (schemeField.b == 14) {
              l setHeader = iprot.o();
              struct.mutations = new HashSet<SyncUserMutation>(2*setHeader.b);
              SyncUserMutation element;
              for (int i = 0; i < setHeader.b; ++i)
              {
                element = new SyncUserMutation();
                element.a(iprot);
                struct.mutations.add(element);
              }
              iprot.p();
              struct.setMutationsIsSet(true);
            } else {
              k.a(iprot, schemeField.b);
            }
            break;
          default:
            k.a(iprot, schemeField.b);
        }
        iprot.j();
      }
      iprot.h();

      struct.validate();
    }

    @Override
    public void a(h oprot, CompoundStream struct) throws c.a.a.g {
      struct.validate();

      oprot.a(STRUCT_DESC);
      if (struct.stream != null) {
        if (struct.isSetStream()) {
          oprot.a(STREAM_FIELD_DESC);
          struct.stream.b(oprot);
          oprot.b();
        }
      }
      if (struct.mutations != null) {
        if (struct.isSetMutations()) {
          oprot.a(MUTATIONS_FIELD_DESC);
          oprot.a(new l((byte)12, struct.mutations.size()));
          for (SyncUserMutation mutation : struct.mutations)
          {
            mutation.b(oprot);
          }
          oprot.f();
          oprot.b();
        }
      }
      oprot.c();
      oprot.a();
    }

  }

  private static class CompoundStreamTupleSchemeFactory implements c.a.a.c.b_2 {
    @Override
    public CompoundStreamTupleScheme b() {
      return new CompoundStreamTupleScheme();
    }
  }

  private static class CompoundStreamTupleScheme extends c.a.a.c.d_2<CompoundStream> {

    @Override
    public void a(h prot, CompoundStream struct) throws c.a.a.g {
      n oprot = (n) prot;
      BitSet optionals = new BitSet();
      if (struct.isSetStream()) {
        optionals.set(0);
      }
      if (struct.isSetMutations()) {
        optionals.set(1);
      }
      oprot.a(optionals, 2);
      if (struct.isSetStream()) {
        struct.stream.b(oprot);
      }
      if (struct.isSetMutations()) {
        oprot.a(struct.mutations.size());
        for (SyncUserMutation mutation : struct.mutations)
        {
          mutation.b(oprot);
        }
      }
    }

    @Override
    public void b(h prot, CompoundStream struct) throws c.a.a.g {
      n iprot = (n) prot;
      BitSet incoming = iprot.b(2);
      if (incoming.get(0)) {
        struct.stream = new Stream();
        struct.stream.a(iprot);
        struct.setStreamIsSet(true);
      }
      if (incoming.get(1)) {
        l setHeader = new l((byte)12, iprot.t());
        struct.mutations = new HashSet<SyncUserMutation>(2*setHeader.b);
        SyncUserMutation element;
        for (int i = 0; i < setHeader.b; ++i)
        {
          element = new SyncUserMutation();
          element.a(iprot);
          struct.mutations.add(element);
        }
        struct.setMutationsIsSet(true);
      }
    }
  }

}
