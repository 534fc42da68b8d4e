package com.google.protobuf;

import java.io.IOException;

/**
 * Interface implemented by protocol message objects.
 */
public interface Message extends MessageBase {

  /**
   * Serializes this message into the given coded stream. Stream failures surface as IOException.
   */
  void writeTo(CodedOutputStream output) throws IOException;

  // Get the number of bytes required to encode this message.
  int getSerializedSize();

  /**
   * Get the parser for this type of message.
   */
  Parser<? extends Message> getParserForType();

  // Serializes the message and returns it as a {@link ByteString}.
  ByteString toByteString();

  // Serializes the message and returns it as a byte array.
  byte[] toByteArray();

  /**
   * Interface implemented by protocol message builders.
   */
  interface Builder extends MessageBase, Cloneable {

    /**
     * Merges fields read from the stream into this builder. The registry is used to recognise
     * extensions. Unlike the Parser methods, this declares no checked exception.
     */
    Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry);

    /**
     * Construct the final message.
     */
    Message build();
  }

  /**
   * Constructs a new builder for this message's type.
   */
  Builder toBuilder();
}
