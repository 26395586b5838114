// Stand-in for the EspTouch client (not served here): sends Wi-Fi settings to clocks in setup mode.
package com.espressif.iot.esptouch;

import java.util.List;

public interface IEsptouchTask {
    void setPackageBroadcast(boolean broadcast);

    List<IEsptouchResult> executeForResults(int expectTaskResultCount);

    void interrupt();
}
