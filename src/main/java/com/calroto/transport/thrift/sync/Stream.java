/*
 * Thrift struct of the sync protocol: the stream (a conversation) that a CompoundStream carries.
 * Nothing in the app reads or sets a field of it, so it holds none: reading skips whatever fields
 * arrive, writing writes an empty struct.
 */
package com.calroto.transport.thrift.sync;

import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.scheme.TupleScheme;

import java.io.Serializable;

public class Stream implements org.apache.thrift.TBase, Serializable, Cloneable, Comparable {
  private static final TStruct STRUCT_DESC = new TStruct("Stream");

  @Override
  public void read(TProtocol iprot) throws TException {
    // The tuple scheme writes nothing for a struct without fields.
    if (iprot.getScheme() == TupleScheme.class) {
      return;
    }
    iprot.readStructBegin();
    for (TField field = iprot.readFieldBegin(); field.type != TType.STOP; field = iprot.readFieldBegin()) {
      TProtocolUtil.skip(iprot, field.type);
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();
  }

  @Override
  public void write(TProtocol oprot) throws TException {
    if (oprot.getScheme() == TupleScheme.class) {
      return;
    }
    oprot.writeStructBegin(STRUCT_DESC);
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  public void validate() {
  }

  public boolean isEqualTo(Stream that) {
    return that != null;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof Stream && isEqualTo((Stream) obj);
  }

  @Override
  public int hashCode() {
    return 0;
  }

  @Override
  public int compareTo(Object other) {
    return 0;
  }

  @Override
  public TFieldIdEnum fieldForId(int fieldId) {
    return null;
  }

  @Override
  public boolean isSet(TFieldIdEnum field) {
    throw new IllegalArgumentException("Stream has no field " + field);
  }

  @Override
  public Object getFieldValue(TFieldIdEnum field) {
    throw new IllegalArgumentException("Stream has no field " + field);
  }

  @Override
  public void setFieldValue(TFieldIdEnum field, Object value) {
    throw new IllegalArgumentException("Stream has no field " + field);
  }

  @Override
  public Stream deepCopy() {
    return new Stream();
  }

  @Override
  public void clear() {
  }
}
