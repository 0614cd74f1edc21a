/*
 * Bare mutable holder for one dispatcher, typed Object, unsynchronized.
 */
package app.holders;

/**
 * Holds the dispatcher that WaitAndReportTask's dispatch path hands its id and payload to.
 */
public final class ChannelHolder {
    public Object dispatcher;
}
