// Stand-in for the host runtime: a manager that answers events from the features.
package io.dcloud.common.DHInterface;

public abstract class AbsMgr implements IMgr {
    public abstract Object processEvent(MgrType pType, int pEvent, Object pArgs);
}
