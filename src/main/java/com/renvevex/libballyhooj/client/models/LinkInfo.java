/*
 * Bundles the user who created a link, the workflow it starts and its session, as public final
 * fields set once.
 */
package com.renvevex.libballyhooj.client.models;

public class LinkInfo {
  public final User linkCreator;
  public final LinkWorkflow workflow;
  public final GaldrSession session;

  public LinkInfo(User linkCreator, LinkWorkflow workflow, GaldrSession session) {
    this.linkCreator = linkCreator;
    this.workflow = workflow;
    this.session = session;
  }
}
