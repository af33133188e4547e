package io.dcloud.feature.sdk.Interface;

/**
 * Part of the uni-app runtime stand-in (see README): told whether initialize succeeded.
 */
public interface InitCallback {

    void onInitFinished(boolean success);
}
