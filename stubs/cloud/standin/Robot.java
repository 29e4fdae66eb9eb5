package standin;

import com.google.gson.JsonObject;

/**
 * Stand-in: the robot as the stand-in cloud sees it. The cloud relays device messages and the
 * robot's cloud services to it, and forwards what it pushes to the subscribed app.
 */
public interface Robot {

    /** What the robot pushes while its state changes. */
    interface Listener {
        /** Robot properties (the deviceData topic, type zc-property). */
        void property(JsonObject properties);

        /** Class data, e.g. clean_realtime, forbid_area_setting, clean_area_info, robot_map_id. */
        void classData(String className, JsonObject data);
    }

    String physicalDeviceId();

    String subDomain();

    /** True once the home Wi-Fi reached the robot over UDP: only then can it be bound. */
    boolean bindable();

    boolean online();

    /** A device message relayed by the cloud; returns the robot's reply {code, payload}. */
    Object[] deviceMessage(int code, byte[] payload);

    /** The current properties, as findDeviceData returns them under "object". */
    JsonObject properties();

    /** One of the robot's cloud service methods (getRoomInfo, ...): request fields in, reply fields out. */
    JsonObject service(String method, JsonObject request);

    void setListener(Listener listener);

    /** The firmware version it runs, for the cloud's OTA check. */
    String firmwareVersion();

    /** Starts updating to targetVersion (the cloud's OTA confirm); false while it can't. */
    boolean startUpdate(String targetVersion);
}
