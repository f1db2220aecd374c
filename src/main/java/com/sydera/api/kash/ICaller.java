/*
 * Contract with one check, active(), which reports whether a caller is active.
 */
package com.sydera.api.kash;

public interface ICaller {
    public boolean active();
}
