/*
 * Records one lookup for RdnsListener.onEvent: the hostname, the start and end times, which
 * resolver answered and whether it succeeded. Only the start time is fixed, taken when the object
 * is built, and the caller sets the rest.
 */
package me.ew.rdns.lib.rdns;

/**
 * one lookup of Rdns, fired to RdnsListener
 */
public class RdnsEvent {

    private String hostname;
    /**
     * Taken at construction, so an event built just before a lookup measures it from its start.
     */
    private final long startTime = System.currentTimeMillis();
    private long endTime;
    /** RDM, RDNS or SYSTEM */
    private String resolveMethod;
    private boolean success;

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getResolveMethod() {
        return resolveMethod;
    }

    public void setResolveMethod(String resolveMethod) {
        this.resolveMethod = resolveMethod;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
