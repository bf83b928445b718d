/*
 * Stand-in for xUtils 2's DbException (com.lidroid.xutils, not served by any registry):
 * the checked exception DbUtils throws when a database operation fails.
 */
package com.lidroid.xutils.exception;

public class DbException extends Exception {
    private static final long serialVersionUID = 1L;

    public DbException(String detailMessage) {
        super(detailMessage);
    }

    public DbException(Throwable throwable) {
        super(throwable);
    }

    public DbException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
