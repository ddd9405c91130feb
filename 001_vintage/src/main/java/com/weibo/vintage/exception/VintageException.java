package com.weibo.vintage.exception;

import java.util.Arrays;

/**
 * The library's unchecked exception: an error kind, with any details the caller gives joined to
 * its message.
 */
public class VintageException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ExcepFactor factor;

    public VintageException(ExcepFactor factor, Object... args) {
        // With details, the message is e.g. "10001 parameter is invalid [serviceId]". With none,
        // it is just the factor text.
        super(args.length == 0 ? factor.toString() : factor + " " + Arrays.toString(args));
        this.factor = factor;
    }

    public ExcepFactor getFactor() {
        return factor;
    }
}
