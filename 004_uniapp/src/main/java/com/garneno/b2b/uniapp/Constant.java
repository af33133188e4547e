/*
 * Holds the server endpoints for the full app list and for one app's update check, as mutable
 * static fields.
 */
package com.garneno.b2b.uniapp;

public class Constant {

    /**
     * @Description 该接口用于获取所有app信息
     */
    public static String loadAllAppsAddress = "";

    /**
     * @Description 获取在单个指定的app的信息，如果当前版本是最新版本，应该返回最新版本的信息。
     */
    public static String getPointAppUpdateInfoAddress = "https://203.0.113.10:8080/download/app.json";
}
