// Stand-in for the host runtime: the app that a webview belongs to.
package io.dcloud.common.DHInterface;

public interface IApp {
    String obtainAppId();

    String obtainAppName();
}
