/*
 * Immutable carrier for one Account, fixed at construction and read back through getAccount, with
 * no null check.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.libballyhooj.client.models.Account;

public class AccountInfoChangedEvent {
    private final Account account;

    public AccountInfoChangedEvent(Account account) {
        this.account = account;
    }

    public Account getAccount() {
        return account;
    }
}
