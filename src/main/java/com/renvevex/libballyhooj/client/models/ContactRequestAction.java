/*
 * Lists the three actions a contact request can receive.
 */
package com.renvevex.libballyhooj.client.models;

public enum ContactRequestAction {
    ACCEPT, REJECT, CANCEL
}
