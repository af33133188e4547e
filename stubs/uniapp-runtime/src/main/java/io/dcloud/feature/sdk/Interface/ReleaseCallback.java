package io.dcloud.feature.sdk.Interface;

/**
 * Part of the uni-app runtime stand-in (see README): told how unpacking a package ended, code 1
 * when it is in place, -1 with the reason otherwise.
 */
public interface ReleaseCallback {

    Object onCallBack(int code, Object data);
}
