package com.pelvavio.rainbow.topg.framework;

/**
 * Base of list view holders.
 */
public class ViewHolder {
}
