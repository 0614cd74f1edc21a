/*
 * Callback contract that takes an integer id and an untyped payload.
 */
package app.dispatch;

/**
 * Receives an id and a payload from WaitAndReportTask's dispatch path.
 */
public interface Dispatcher {
    void dispatch(int id, Object payload);
}
