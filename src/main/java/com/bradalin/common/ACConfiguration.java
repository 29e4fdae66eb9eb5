package com.bradalin.common;

/**
 * Where the SDK finds the cloud. The addresses are settings: the router (HTTP services) defaults
 * to the system property bradalin.router.addr, the app gateway (WebSocket pushes) is
 * bradalin.gateway.addr.
 */
public class ACConfiguration {

    /**
     * Mode and region are kept as set; no address is derived from them, the settings name it.
     */
    private static int mode;
    private static int regional;
    private static String routerAddr;

    public static void setMode(int mode) {
        ACConfiguration.mode = mode;
    }

    public static void setRegional(int regional) {
        ACConfiguration.regional = regional;
    }

    /**
     * Replaces the router address read from the settings; null restores it.
     */
    public static void setRouterAddr(String routerAddr) {
        // The override is read on each getRouterAddr call, so setting null falls back to the
        // property at once.
        ACConfiguration.routerAddr = routerAddr;
    }

    /**
     * Base URL of the HTTP router, e.g. http://host:port.
     */
    public static String getRouterAddr() {
        // The property is read on every call, so a value set later takes effect. The result is
        // null when neither is set.
        return routerAddr != null ? routerAddr : System.getProperty("bradalin.router.addr");
    }

    /**
     * URL of the WebSocket gateway, e.g. wss://host:port.
     */
    public static String getAppGatewayAddr() {
        // There is no override. Returns null when the property is unset.
        return System.getProperty("bradalin.gateway.addr");
    }
}
