/*
 * Empty marker interface with no methods in the UI package.
 */
package com.talnoro.poc.client.ui;

public interface CancelAction {

}
