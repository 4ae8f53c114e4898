// Stand-in for the "gdt" ad network's SDK and module (see AdNetworkModule).
package io.dcloud.feature.ad.stub;

public class ADGdtModule extends AdNetworkModule {
    public ADGdtModule() {
        super("gdt", 4001);
    }
}
