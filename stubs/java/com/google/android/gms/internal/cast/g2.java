package com.google.android.gms.internal.cast;

/**
 * Stand-in for a play-services-cast-framework internal (R8-renamed) analytics proto message: the receiver device info.
 * Only the builder entry point and the setters PlayerOverlayMenus.pushCastState calls; each setter
 * stores its value.
 */
public final class g2 {
    public String deviceId;
    public String model;
    public String manufacturer;
    public String productName;
    public String buildType;
    public String firmware;
    public int deviceType;

    public static h3 l() {
        return new h3(new g2());
    }

    public void m(String value) {
        this.deviceId = value;
    }

    public void n(String value) {
        this.model = value;
    }

    public void o(String value) {
        this.manufacturer = value;
    }

    public void p(String value) {
        this.productName = value;
    }

    public void q(String value) {
        this.buildType = value;
    }

    public void r(String value) {
        this.firmware = value;
    }

    public void s(int value) {
        this.deviceType = value;
    }
}
