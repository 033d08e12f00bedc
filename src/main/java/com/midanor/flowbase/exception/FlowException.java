/*
 * Unchecked exception that keeps its own copy of the message, which getMessage returns in place of
 * the value held by Throwable, plus an optional list of parameters.
 */
package com.midanor.flowbase.exception;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlowException extends RuntimeException {
    private static final Logger log = LoggerFactory.getLogger(FlowException.class);

    private String message;
    private List<Object> param;

    public FlowException(Throwable throwable) {
        super(throwable);
        // With only a cause, super.getMessage() gives the cause's toString, or null when the cause
        // is null.
        this.setMessage(super.getMessage());
    }

    /**
     * Leaves both message and param null.
     */
    public FlowException() {
    }

    public FlowException(String message) {
        super(message, null);
        this.setMessage(message);
    }

    /**
     * A call with a single String argument resolves to the String-only constructor, so only calls
     * with at least one param log here.
     */
    public FlowException(String message, Object... param) {
        super(message, null);
        this.setMessage(message);
        this.setParam(Arrays.asList(param));
        log.error(message);
    }

    public FlowException(String message, Throwable throwable) {
        super(message, throwable);
        this.setMessage(message);
        System.out.println(message);
    }

    /**
     * Returns the field, so a later setMessage changes what callers and stack traces show.
     */
    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getParam() {
        return param;
    }

    public void setParam(List<Object> param) {
        this.param = param;
    }
}
