/*
 * Broadcasts a parameterless change event to every listener registered in the shared INSTANCE's
 * public list.
 */
package app.map;

import java.util.ArrayList;

/**
 * 通用的监听器管理器。
 */
public final class ListenerHub {

    public interface ChangeListener {
        void onChanged();
    }

    public static ListenerHub INSTANCE = new ListenerHub();
    public ArrayList<ChangeListener> listeners = new ArrayList<ChangeListener>();

    /**
     * 广播变化事件。
     */
    public final void notifyListeners() {
        // Listeners are called in list order. Null entries are skipped rather than failing the
        // broadcast.
        for (ChangeListener listener : listeners) {
            if(listener != null) {
                listener.onChanged();
            }
        }
    }
}
