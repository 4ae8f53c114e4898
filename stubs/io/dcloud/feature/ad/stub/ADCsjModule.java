// Stand-in for the "csj" ad network's SDK and module (see AdNetworkModule).
package io.dcloud.feature.ad.stub;

public class ADCsjModule extends AdNetworkModule {
    public ADCsjModule() {
        super("csj", 4002);
    }
}
