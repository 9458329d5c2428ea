package com.renvevex.libballyhooj.client.models;

/**
 * Pairs each workflow with a fixed integer code.
 */
public enum LinkWorkflow {
  SEND_VIDEO_REQUEST(0),
  GET_SESSION_AUTH(1);

  private final int workflow;

  LinkWorkflow(int workflow) {
    this.workflow = workflow;
  }

  public int getWorkflowInt() {
    return this.workflow;
  }

  /**
   * Only codes 0 and 1 match. Any other code, for example 7, falls back to SEND_VIDEO_REQUEST
   * instead of throwing.
   */
  public static LinkWorkflow fromInt(int workflow) {
    for (LinkWorkflow type : LinkWorkflow.values()) {
      if (type.getWorkflowInt() == workflow) {
        return type;
      }
    }

    // by default return Send Video Request
    return SEND_VIDEO_REQUEST;
  }
}
