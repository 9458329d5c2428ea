/*
 * Marks a message as a response; it adds no members to Message.
 */
package com.renvevex.librcl;

public interface Response extends Message {}
