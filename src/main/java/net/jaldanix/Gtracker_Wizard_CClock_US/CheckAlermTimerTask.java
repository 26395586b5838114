/*
 * Counts timer runs in the owning worker's m_nTime. On every fourth run it calls
 * Common.SetDevicesCallback and then restarts the count.
 */
package net.jaldanix.Gtracker_Wizard_CClock_US;

import java.util.TimerTask;

class CheckAlermTimerTask extends TimerTask {
    final CheckAlermMessage owner;

    CheckAlermTimerTask(CheckAlermMessage owner) {
        this.owner = owner;
    }

    public void run() {
        this.owner.m_nTime++;
        if (this.owner.m_nTime > 3) {
            Common.SetDevicesCallback();
            this.owner.m_nTime = 0;
        }
    }
}
