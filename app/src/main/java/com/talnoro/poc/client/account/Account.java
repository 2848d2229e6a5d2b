package com.talnoro.poc.client.account;

import com.talnoro.poc.client.util.data.VectorList;

/**
 * An Account record stores a single user id.
 */
public final class Account extends VectorList {

    private String name;
    
    /**
     * @param userName to store
     */
    public Account(final String userName) {
        super();
        this.name = userName;
    }

    /**
     * @return user id
     */
    public final String getName() {
        return this.name;
    }
}
