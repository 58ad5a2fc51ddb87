// Stand-in for the Mule runtime API: a notification with data of the sender's own.
package org.mule.runtime.api.notification;

public class CustomNotification {

    private final Object data;
    private final int action;

    public CustomNotification(Object data, int action) {
        this.data = data;
        this.action = action;
    }

    public Object getData() {
        return data;
    }

    public int getAction() {
        return action;
    }
}
