/*
 * Builds immutable, serializable event records. Callers set fields on Event.Builder, and build()
 * hands the builder to the private constructor, which copies every field and adds a fresh random
 * UUID and the current time. Because id and time are made in the constructor, each build() from
 * the same Builder yields a distinct event. The builder checks nothing, so any field, the type
 * included, may be null.
 */
package com.oblera.spt.tracking.sdk.models;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * One tracked event, with a random id and its creation time (ISO 8601, UTC).
 */
public class Event implements Serializable {

    private final String id;
    private final String startTime;
    private final EventType type;
    private final String organizationId;
    private final Application application;
    private final Device device;
    private final String userUrn;
    private final String contentId;
    private final String category;
    private final String notificationId;
    private final String notificationSystemId;
    private final String message;

    private Event(Builder builder) {
        // A local SimpleDateFormat per event, since that class is not thread-safe and an instance
        // made here is never shared. Setting UTC is what makes the literal 'Z' in the pattern
        // true.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // randomUUID gives a version 4 UUID, 36 characters in its canonical form.
        id = UUID.randomUUID().toString();
        // The time of build(), not of the builder's creation, in 24 characters with three-digit
        // milliseconds.
        startTime = format.format(new Date());
        type = builder.eventType;
        organizationId = builder.organization;
        application = builder.application;
        device = builder.device;
        // References from the builder are stored as they are; Application and Device objects are
        // shared with the builder, not copied.
        userUrn = builder.userUrn;
        contentId = builder.contentId;
        category = builder.category;
        notificationId = builder.notificationId;
        notificationSystemId = builder.notificationSystemId;
        message = builder.message;
    }

    public String getId() {
        return id;
    }

    public EventType getType() {
        return type;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public Application getApplication() {
        return application;
    }

    public Device getDevice() {
        return device;
    }

    public String getUserUrn() {
        return userUrn;
    }

    public String getContentId() {
        return contentId;
    }

    public String getCategory() {
        return category;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public String getNotificationSystemId() {
        return notificationSystemId;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Leaves out organization, application, device, category and the notification system id;
        // null fields print as "null".
        return "Event{" + type + " " + id + " at " + startTime + ", user=" + userUrn + ", content=" + contentId
                + ", notification=" + notificationId + ", message=" + message + "}";
    }

    /**
     * Setters return this for chaining and may be called in any order or more than once: the last
     * value wins, and nothing is checked before build().
     */
    public static class Builder {
        private String organization;
        private Application application;
        private Device device;
        private EventType eventType;
        private String userUrn;
        private String contentId;
        private String category;
        private String notificationId;
        private String notificationSystemId;
        private String message;

        public Builder organization(String organization) {
            this.organization = organization;
            return this;
        }

        public Builder application(Application application) {
            this.application = application;
            return this;
        }

        public Builder device(Device device) {
            this.device = device;
            return this;
        }

        public Builder eventType(EventType eventType) {
            this.eventType = eventType;
            return this;
        }

        public Builder userUrn(String userUrn) {
            this.userUrn = userUrn;
            return this;
        }

        public Builder contentId(String contentId) {
            this.contentId = contentId;
            return this;
        }

        public Builder category(String category) {
            this.category = category;
            return this;
        }

        public Builder notificationId(String notificationId) {
            this.notificationId = notificationId;
            return this;
        }

        public Builder notificationSystemId(String notificationSystemId) {
            this.notificationSystemId = notificationSystemId;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        /**
         * Can be called repeatedly; each call makes a new event with its own id and time from the
         * builder's current state.
         */
        public Event build() {
            return new Event(this);
        }
    }
}
