/*
 * Single, lazily created ICaller whose active() always returns true; the private constructor
 * leaves getInstance() as the only way to obtain it.
 */
package com.sydera.api.kash;

public class AlwaysActiveCaller implements ICaller {
    static AlwaysActiveCaller sAlwaysActiveCaller;
    public static AlwaysActiveCaller getInstance() {
        if (sAlwaysActiveCaller == null) {
            sAlwaysActiveCaller = new AlwaysActiveCaller();
        }
        return sAlwaysActiveCaller;
    }

    private AlwaysActiveCaller() {}

    @Override
    public boolean active() {
        return true;
    }
}
