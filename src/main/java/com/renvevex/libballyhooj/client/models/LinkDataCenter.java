/*
 * Immutable holder of one environment string, exposed as a public final field.
 */
package com.renvevex.libballyhooj.client.models;

public class LinkDataCenter {
  public final String environment;

  public LinkDataCenter(String environment) {
    this.environment = environment;
  }
}
