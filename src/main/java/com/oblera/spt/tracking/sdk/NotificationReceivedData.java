/*
 * Immutable holder of a notification's id and the id of the system it came from, fixed at
 * construction and visible only inside this package; nulls are stored unchanged.
 */
package com.oblera.spt.tracking.sdk;

/**
 * Data of a notification received event.
 */
class NotificationReceivedData {
    private final String notificationId;
    private final String notificationSystemId;

    NotificationReceivedData(String notificationId, String notificationSystemId) {
        this.notificationId = notificationId;
        this.notificationSystemId = notificationSystemId;
    }

    String getNotificationId() {
        return notificationId;
    }

    String getNotificationSystemId() {
        return notificationSystemId;
    }
}
