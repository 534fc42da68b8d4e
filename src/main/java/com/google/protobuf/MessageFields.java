package com.google.protobuf;

import java.util.Map;

/**
 * Reflective view of a message. Fields are looked up by descriptor rather than through generated
 * accessors.
 */
public interface MessageFields extends MessageBase {
  /**
   * Get an instance of the type with no fields set.
   */
  DefaultMessage getDefaultInstanceForType();

  /**
   * Get the message's type's descriptor.
   */
  Descriptors.Descriptor getDescriptorForType();

  /**
   * Returns a list of which fields are set.
   */
  Map<Descriptors.FieldDescriptor, Object> getAllFields();

  /**
   * Returns the value of a field.
   */
  Object getField(Descriptors.FieldDescriptor field);

  /**
   * Returns true if the message has a field.
   */
  boolean hasField(Descriptors.FieldDescriptor field);

  /**
   * Get the {@code UnknownFieldSet} for this message.
   */
  UnknownFieldSet getUnknownFields();

}
