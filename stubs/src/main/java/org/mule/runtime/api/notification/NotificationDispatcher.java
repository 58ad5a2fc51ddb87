// Stand-in for the Mule runtime API: hands notifications to the runtime's listeners.
package org.mule.runtime.api.notification;

public interface NotificationDispatcher {

    void dispatch(CustomNotification notification);
}
