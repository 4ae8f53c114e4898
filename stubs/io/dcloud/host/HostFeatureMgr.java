// Stand-in for the host runtime: the feature manager, which answers a feature's question for its ad
// providers (event 4) with the map of provider name to class name that it was given.
package io.dcloud.host;

import io.dcloud.common.DHInterface.AbsMgr;

import java.util.HashMap;
import java.util.Map;

public class HostFeatureMgr extends AbsMgr {
    private final Map<String, String> providers;

    public HostFeatureMgr(Map<String, String> providers) {
        this.providers = providers;
    }

    public Object processEvent(MgrType pType, int pEvent, Object pArgs) {
        return pType == MgrType.FeatureMgr && pEvent == 4 ? new HashMap<>(providers) : null;
    }
}
