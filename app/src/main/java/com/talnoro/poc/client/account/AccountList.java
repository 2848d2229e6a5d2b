package com.talnoro.poc.client.account;

import com.talnoro.poc.client.util.data.VectorList;

/**
 * AccountList handles a list of accounts (user ids).
 */
public final class AccountList extends VectorList {

    /**
     * new blank account list
     */
    public AccountList() {
        super();
    }

    /**
     * @return array of accounts
     */
    public final Account[] getAccounts() {
        Object[] objs = toArray();
        Account[] accounts = new Account[objs.length];
        System.arraycopy(objs, 0, accounts, 0, objs.length);
        return accounts;
    }

    
    /**
     * get account at index
     * 
     * @param index
     * @return account element
     */
    public final Account getAccount(int index) {
        return (Account) get(index);
    }

    /**
     * adds an account element to the list
     * @param account to add
     */
    public final void add(Account account) {
        add((Object) account);
    }

    /**
     * @return elements in list
     */
    public final int getAccountCount() {
        return size();
    }
}
