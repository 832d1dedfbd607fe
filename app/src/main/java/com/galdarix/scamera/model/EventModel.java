/*
 * Holds one row of the event list: a single recorded event, an hour group whose subEvents and
 * eventCount describe its members, or a day header. Identity is the id alone, so equals and
 * hashCode ignore every other field: two rows with the same id count as the same event in sets and
 * lookups, and two rows whose ids are both null are equal.
 */
package com.galdarix.scamera.model;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * A recorded event, a group of the events of one hour, or a day header row. For local events the
 * id is the file's absolute path.
 */
public class EventModel implements Serializable {
    /**
     * The only field equals and hashCode read, so changing it while the object sits in a hash set
     * or map breaks lookups there.
     */
    private String id;
    private String name;
    private String thumbnailLink;
    private long createdTime;
    private boolean local;
    private String localPath;
    private long durationMillis;
    private int eventCount;
    /**
     * Filled for hour groups; a single event or a header may leave it null.
     */
    private List<EventModel> subEvents;
    private boolean header;
    private boolean customMetadataFetched;
    private String customThumbnail;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getThumbnailLink() { return thumbnailLink; }
    public void setThumbnailLink(String thumbnailLink) { this.thumbnailLink = thumbnailLink; }
    public long getCreatedTime() { return createdTime; }
    public void setCreatedTime(long createdTime) { this.createdTime = createdTime; }
    public boolean isLocal() { return local; }
    public void setLocal(boolean local) { this.local = local; }
    public String getLocalPath() { return localPath; }
    public void setLocalPath(String localPath) { this.localPath = localPath; }
    public long getDurationMillis() { return durationMillis; }
    public void setDurationMillis(long durationMillis) { this.durationMillis = durationMillis; }
    public int getEventCount() { return eventCount; }
    public void setEventCount(int eventCount) { this.eventCount = eventCount; }
    public List<EventModel> getSubEvents() { return subEvents; }
    public void setSubEvents(List<EventModel> subEvents) { this.subEvents = subEvents; }
    public boolean isHeader() { return header; }
    public void setHeader(boolean header) { this.header = header; }
    public boolean isCustomMetadataFetched() { return customMetadataFetched; }
    public void setCustomMetadataFetched(boolean customMetadataFetched) { this.customMetadataFetched = customMetadataFetched; }
    public String getCustomThumbnail() { return customThumbnail; }
    public void setCustomThumbnail(String customThumbnail) { this.customThumbnail = customThumbnail; }

    @Override
    public boolean equals(Object o) {
        // Example: an event row and a header row with the same id compare equal, since the kind of
        // row is not checked.
        return o instanceof EventModel && Objects.equals(id, ((EventModel) o).id);
    }

    @Override
    public int hashCode() {
        // Matches equals: a null id hashes to 0, like every other row without an id.
        return Objects.hashCode(id);
    }
}
