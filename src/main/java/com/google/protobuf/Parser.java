/*
 * Declares the ways to decode one message type from a ByteString, a CodedInputStream, an
 * InputStream or a byte array, each with or without an ExtensionRegistryLite. Every parseFrom and
 * parseDelimitedFrom variant declares InvalidProtocolBufferException for bad input.
 */
package com.google.protobuf;

import java.io.InputStream;

public interface Parser<MessageType>{
  MessageType parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException;
  MessageType parseFrom(ByteString data)
      throws InvalidProtocolBufferException;

  MessageType parseFrom(CodedInputStream input)
      throws InvalidProtocolBufferException;
  MessageType parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException;

  MessageType parseFrom(InputStream input)
      throws InvalidProtocolBufferException;
  MessageType parseDelimitedFrom(InputStream input)
      throws InvalidProtocolBufferException;
  MessageType parseDelimitedFrom(InputStream input,
                                        ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException;
  MessageType parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException;

  MessageType parseFrom(byte[] data)
      throws InvalidProtocolBufferException;
  MessageType parseFrom(byte[] data,
                                 ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException;

  /**
   * Unlike every other method here, the parseUnchecked pair declares no checked exception, so
   * callers need no try block and any failure can only surface as an unchecked exception.
   */
  MessageType parseUnchecked(ByteString data, ExtensionRegistryLite extensionRegistry);
  MessageType parseUnchecked(CodedInputStream input, ExtensionRegistryLite extensionRegistry);
}
