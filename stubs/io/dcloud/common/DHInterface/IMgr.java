// Stand-in for the host runtime: the kinds of manager that events are addressed to.
package io.dcloud.common.DHInterface;

public interface IMgr {
    enum MgrType { FeatureMgr }
}
