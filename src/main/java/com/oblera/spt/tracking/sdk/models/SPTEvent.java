/*
 * Turns a tracked event and an optional location into the JSON string the data collector expects,
 * and lets the same container travel between Android components as a Parcelable.
 * dataCollectorCompatibleEvent builds the top-level object and fills it from private helpers. The
 * event type decides the actor (System for NOTIFICATION, Person otherwise) and the object
 * (Notification, Content for VIEW, Application otherwise), and device hardware fields are added
 * only for LAUNCH. The environment id is held separately from the event and reaches the output
 * only if set before serialization, and any JSONException makes the whole result null.
 */
package com.oblera.spt.tracking.sdk.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.oblera.spt.tracking.sdk.log.SPTLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container for a {@link Event} instance.
 *
 * Able to convert the Event to a structure adjusted to the SPT data collector process.
 */
public class SPTEvent implements Parcelable {

    public static final String SCHEMA_ID = "http://schema.oblera.com/events/base-event.schema.json/18.json";
    public static final String ANDROID = "Android";
    public static final String SPT_ANDROID_EVENT_TRACKER = "SPT Android Event Tracker";

    private static final String TAG = SPTEvent.class.getSimpleName();

    private Event event;
    private String environmentID;
    private String jwe;
    private Location location;
    private Device device;

    /**
     * The event must be non-null because its device is read here; location may be null, and then
     * the output simply has no location key.
     */
    public SPTEvent(Event event, Location location) {
        this.event = event;
        this.location = location;
        this.device = event.getDevice();
    }

    public void setEnvironmentID(String environmentID) {
        this.environmentID = environmentID;
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them: event, environmentID,
     * jwe, location. The device is not written; it is taken from the event again.
     */
    protected SPTEvent(Parcel in) {
        event = (Event) in.readValue(Event.class.getClassLoader());
        environmentID = in.readString();
        jwe = in.readString();
        location = (Location) in.readValue(Location.class.getClassLoader());
        // Guards against a parcel whose event value was written as null, leaving device null
        // instead of throwing.
        device = event != null ? event.getDevice() : null;
    }

    @Override
    public int describeContents() {
        // Zero tells Android the parcelled contents include no special objects such as file
        // descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue accepts null, so a missing event or location round-trips as null.
        dest.writeValue(event);
        dest.writeString(environmentID);
        dest.writeString(jwe);
        dest.writeValue(location);
    }

    public static final Parcelable.Creator<SPTEvent> CREATOR = new Parcelable.Creator<SPTEvent>() {
        @Override
        public SPTEvent createFromParcel(Parcel in) {
            return new SPTEvent(in);
        }

        @Override
        public SPTEvent[] newArray(int size) {
            return new SPTEvent[size];
        }
    };

    /**
     * Return a valid string for the data collector.
     * @return json string for datacollector or {@code null} if error
     */
    @Nullable
    public String dataCollectorCompatibleEvent(){

        JSONObject e = new JSONObject();

        try {
            e.put("@context", "http://schema.oblera.com/ns/events/0.5#");
            e.put("schema", SCHEMA_ID);
            e.put("@id", event.getId());
            e.put("@type", event.getType());
            // The published time is the event's start time.
            e.put("published", event.getStartTime());
            // The check is needed because createGeoCoordinatesObject reads the location without
            // testing it.
            if (location!=null){
                e.put("location", createGeoCoordinatesObject());
            }
            e.put("tracker", createTrackerObject());
            e.put("message", event.getMessage());
            e.put("actor", createActor());
            e.put("provider", createProvider());
            e.put("object", createObject());
            e.put("device", createDevice());

            return e.toString();
        } catch (JSONException ex) {
            SPTLog.w(TAG, "Failed to create JSON Object: " + ex.getMessage());
            return null;
        }
    }

    private JSONObject createActor() throws JSONException {
        switch (event.getType()){
            case NOTIFICATION:
                return createSystem();
            default:
                return createPerson();
        }
    }

    /**
     * Any type other than NOTIFICATION or VIEW, LAUNCH included, is described as the launching
     * application.
     */
    private JSONObject createObject() throws JSONException {
        switch (event.getType()) {
            case NOTIFICATION:
                return createNotificationObject();
            case VIEW:
                return createContentViewObject();
            default:
                return createAppLaunchObject();
        }
    }

    private JSONObject createNotificationObject() throws JSONException {
        return new JSONObject()
                .put("@type", "Notification")
                .put("@id", event.getNotificationId());
    }

    private JSONObject createAppLaunchObject() throws JSONException {
        // Only the URN part is lowercased; for an application id "MyApp" the @id is
        // "urn:spt:app:myapp" while displayName stays "MyApp".
        return new JSONObject().put("@type", "Application").put("@id", "urn:spt:app:"+event.getApplication().getId().toLowerCase()).put("displayName", event.getApplication().getId());
    }

    private JSONObject createContentViewObject() throws JSONException {
        return new JSONObject().put("@type", "Content").put("@id", event.getContentId()).put("category", event.getCategory());
    }

    private JSONObject createProvider() throws JSONException {
        return new JSONObject().put("@type", "Organization").put("@id", event.getOrganizationId());
    }

    private JSONObject createPerson() throws JSONException {
        // The URN is built and used as @id even when environmentID is null; only the
        // spt:environmentId key is skipped in that case.
        String envIdUrn = constructEnvironmentIdUrn(environmentID);

        JSONObject person = new JSONObject()
                .put("@type", "Person")
                .put("@id", envIdUrn);
        // The user agent is added only when both the application and its id are present.
        if (event.getApplication() != null && event.getApplication().getId() != null) {
            person.put("spt:userAgent", UserAgent.create(event.getApplication().getId()));
        }
        if (environmentID != null)
            person.put("spt:environmentId",envIdUrn);
        if (event.getUserUrn() != null)
            person.put("spt:userId", event.getUserUrn());

        return person;
    }

    private JSONObject createSystem() throws JSONException {
        String systemIdUrn = event.getNotificationSystemId();
        return new JSONObject().put("@type", "System").put("@id", systemIdUrn);
    }

    private JSONObject createDevice() throws JSONException {
        // jweIds: just possible to add if it is not null
        JSONObject jsonDevice = new JSONObject().put("environmentId", constructEnvironmentIdUrn(environmentID));
        // Only launch events carry the full hardware description; for other types the device
        // object holds just the environment id and, if present, jweIds.
        if (event.getType() == EventType.LAUNCH) {
            jsonDevice = jsonDevice.put("hardware", device.getHardware())
                    .put("userAgent", device.getId())
                    .put("manufacturer", device.getManufacturer())
                    .put("model", device.getModel())
                    .put("osVersion", device.getOsVersion())
                    .put("product", device.getProduct())
                    .put("release", device.getRelease())
                    .put("sdkVersion", device.getSdkVersion());
        }

        if (jwe != null)
            jsonDevice.put("jweIds", jwe);

        return jsonDevice;
    }

    private JSONObject createTrackerObject() throws JSONException {
        JSONObject application = new JSONObject();

        // One string feeds both the tracker URN and the version field, so the two always agree.
        String version = "1.1.27_playservices_8_4_0-1012799";
        application.put("@id", "urn:oblera:app:android-sdk:" + version);
        application.put("@type", "Tracker");
        application.put("type", ANDROID);
        application.put("name", SPT_ANDROID_EVENT_TRACKER);
        application.put("version", version);

        return application;
    }

    private JSONObject createPlaceObject() throws JSONException {
        JSONObject placeJsonObject = new JSONObject();
        placeJsonObject.put("@type", "Place");
        placeJsonObject.put("geo", createGeoCoordinatesObject());
        return placeJsonObject;
    }

    /**
     * Callers must ensure location is non-null; dataCollectorCompatibleEvent checks this before
     * calling.
     */
    private JSONObject createGeoCoordinatesObject() throws JSONException {
        JSONObject locationJsonObject = new JSONObject();
        locationJsonObject.put("@type", "GeoCoordinates");
        locationJsonObject.put("longitude", location.getLongitude());
        locationJsonObject.put("latitude", location.getLatitude());
        locationJsonObject.put("accuracy", location.getAccuracy());
        return locationJsonObject;
    }

    /**
     * E.g. "abc" gives "urn:oblera.com:environment:abc".
     */
    private String constructEnvironmentIdUrn(String environmentID) {
        return "urn:oblera.com:environment:" + environmentID;
    }

    @Override
    public String toString() {
        // The device is left out of this text since it comes from the event, which is already
        // printed.
        return "SPTEvent{" +
                "event=" + event +
                ", location=" + location +
                ", environmentID='" + environmentID + '\'' +
                ", jwe='" + jwe + '\'' +
                '}';
    }
}
