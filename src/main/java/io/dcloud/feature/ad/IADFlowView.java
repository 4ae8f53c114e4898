package io.dcloud.feature.ad;

import android.view.View;

/** A provider's view for one flow ad, placed inside an AdFlowView. */
public interface IADFlowView {
    /**
     * The view that AdFlowView.setChildView adds as its only child.
     */
    View getView();

    void bind(Object adData);

    void renderingBind(Object adData);

    void changeDownloadStatus();
}
