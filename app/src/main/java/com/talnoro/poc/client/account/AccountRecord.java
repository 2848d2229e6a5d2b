package com.talnoro.poc.client.account;

import com.talnoro.poc.client.util.data.VectorList;

/**
 * AccountRecord handles a list of accounts (user ids) known to the system.
 */
public final class AccountRecord extends VectorList {
    
    /**
     * new blank account record
     */
    public AccountRecord() {
        super();
        
        add(new AccountList());
    }
    
    /**
     * fully initialising account record
     * @param accounts list of accounts to use
     */
    public AccountRecord(final AccountList accounts) {
        this();
        setAccountList(accounts);
    }

    /**
     * returns the account list included in this record
     * @return list
     */
    public final AccountList getAccountList() {
        return (AccountList) super.get(0);
    }

    /**
     * sets the account list included in this record
     * @param accounts list of accounts to use
     */
    public final void setAccountList(final AccountList accounts) {
        set(0, accounts);
    }
}
