/*
 * Keeps listeners in insertion order and calls each through a FireHandler; a listener added twice
 * is fired twice.
 */
package net.jaldanix.Gtracker_Wizard_CClock_US.API;

import java.util.ArrayList;
import java.util.List;

class ListenerList<L> {
    private final List<L> listenerList = new ArrayList<>();

    public interface FireHandler<L> {
        void fireEvent(L listener);
    }

    public void add(L l) {
        listenerList.add(l);
    }

    public void fireEvent(FireHandler<L> fireHandler) {
        // iterate over a copy so handlers may add or remove listeners
        List<L> tempList = new ArrayList<>(listenerList);
        for (L l : tempList) {
            fireHandler.fireEvent(l);
        }
    }

    public void remove(L l) {
        listenerList.remove(l);
    }

    /**
     * Returns the live list, so changes through it affect later fireEvent calls.
     */
    public List<L> getListenerList() {
        return listenerList;
    }
}
