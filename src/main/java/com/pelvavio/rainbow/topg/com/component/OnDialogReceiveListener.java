/*
 * Single callback carrying an untyped payload, which the receiver casts to what the dialog sends.
 */
package com.pelvavio.rainbow.topg.com.component;

/**
 * Result of a dialog, handed back to the screen that opened it.
 */
public interface OnDialogReceiveListener {

	void receive(Object data);
}
