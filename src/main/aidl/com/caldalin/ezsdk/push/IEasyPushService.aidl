package com.caldalin.ezsdk.push;

interface IEasyPushService {
    void checkUpdate(String to_pkg, String pkgs);

    void updateMainStay();
}
