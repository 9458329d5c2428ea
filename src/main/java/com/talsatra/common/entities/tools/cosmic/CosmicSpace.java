/*
 * Holds one cosmic space as Gson maps it from JSON, with its scenes, a default scene resolved by
 * id, and basic metadata, and carries it between Android components as a Parcelable. Equality and
 * hashing rest on id and updated together, and the natural order puts the most recently updated
 * spaces first. getDefaultScene finds the scene whose id matches defaultSceneId on first use and
 * caches it. The parcel constructor must read fields in exactly the order writeToParcel writes
 * them, starting with the shared static date formatter that leads the stream.
 */
package com.talsatra.common.entities.tools.cosmic;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.talsatra.common.entities.enums.EntityStatus;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class CosmicSpace extends ToolsItemListEntity<CosmicSpace> {

    /**
     * Shared by all instances; it treats updated as milliseconds since the epoch and prints
     * day-month-year with 24-hour time. The parcel constructor replaces it with the formatter read
     * from the parcel.
     */
    static SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

    @SerializedName("id")
    private Integer id;

    @SerializedName("name")
    private String name;

    @SerializedName("updated")
    private Long updated;

    @SerializedName("owner")
    private String owner;

    @SerializedName("description")
    private String description;

    @SerializedName("status")
    private EntityStatus status;

    @SerializedName("thumbnail")
    private String thumbnail;

    @SerializedName("scenes")
    private List<CosmicScene> scenes;

    /**
     * Id of the default scene as sent in JSON; getDefaultScene matches it against the ids in
     * scenes.
     */
    @SerializedName("defaultScene")
    private Integer defaultSceneId;

    /**
     * Resolved default scene; it may arrive directly or be found and cached by getDefaultScene.
     */
    @SerializedName("defaultCosmicScene")
    private CosmicScene defaultScene;

    public boolean hasScenes() {
        return scenes != null && !scenes.isEmpty();
    }

    public String getDebugString() {
        return getDebugHashMap().toString();
    }

    /**
     * The LinkedHashMap keeps these keys in insertion order when printed. scenes_num is added only
     * when there is at least one scene, so a null or empty list leaves the key out.
     */
    public LinkedHashMap<String, Object> getDebugHashMap() {
        LinkedHashMap<String, Object> debugInfoMap = new LinkedHashMap<>();
        debugInfoMap.put("id", id);
        debugInfoMap.put("name", name);
        debugInfoMap.put("owner", owner);
        debugInfoMap.put("description", description);
        if (scenes != null && !scenes.isEmpty()) {
            debugInfoMap.put("scenes_num", scenes.size());
        }
        return debugInfoMap;
    }

    public List<CosmicScene> getScenes() {
        return scenes;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Long getUpdated() {
        return updated;
    }

    @Override
    public String getOwner() {
        return owner;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public EntityStatus getStatus() {
        return status;
    }

    @Override
    public String getThumbnail() {
        return thumbnail;
    }

    public CosmicScene getDefaultScene() {
        // The lookup runs only while nothing is cached and both the list and the wanted id exist;
        // scenes with a null id are skipped. For defaultSceneId 7 and scenes with ids 3 and 7, the
        // second scene is stored and returned, and later calls return it without scanning. With no
        // match the result is null and the scan repeats on the next call.
        if (defaultScene == null && scenes != null && defaultSceneId != null) {
            for (final CosmicScene scene : scenes) {
                final Integer sceneId = scene.getId();
                if (sceneId != null && defaultSceneId.equals(sceneId)) {
                    return defaultScene = scene;
                }
            }
        }
        return defaultScene;
    }

    @Override
    public String toString() {
        if (TextUtils.isEmpty(this.name)) {
            return super.toString();
        }
        return this.name;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal spaces share a hash code.
        return new HashCodeBuilder(17, 31). // two randomly chosen prime numbers
                append(this.id).
                append(this.updated).
                toHashCode();
    }

    @Override
    public boolean equals(Object obj){
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (obj.getClass() != this.getClass())) {
            return false;
        }
         // object must be CosmicSpace at this point
        final CosmicSpace cosmicSpace = (CosmicSpace) obj;

        boolean sameId = this.getId().intValue() == cosmicSpace.getId().intValue();
        boolean sameUpdated = this.getUpdated().longValue() == cosmicSpace.getUpdated().longValue();

        return (sameId && sameUpdated);
    }

    @Override
    public int compareTo(CosmicSpace o) {
        // Other minus this sorts newest first: with this.updated at 100 and o.updated at 200, l is
        // 100 and the result 1 places this after o. Mapping the long difference to -1, 0 or 1
        // instead of casting it keeps a large gap from turning into a wrongly signed int.
        final long l = (o.updated - this.updated);
        if (l < 0) {
            return -1;
        } else if (l > 0) {
            return 1;
        } else {
            return 0;
        }
    }

    public String getUpdatedTimeFormated() {
        // The Long is formatted as a millisecond timestamp by the shared formatter.
        return df.format(getUpdated());
    }

    // START OF PARCELABLE

    protected CosmicSpace(Parcel in) {
        // Reads mirror writeToParcel step by step. A flag byte of 0 before id, updated, scenes or
        // defaultSceneId means that value was null. Assigning df here changes the formatter for
        // every instance.
        df = (SimpleDateFormat) in.readValue(SimpleDateFormat.class.getClassLoader());
        id = (in.readByte() == 0) ? null : in.readInt();
        name = in.readString();
        updated = (in.readByte() == 0) ? null : in.readLong();
        owner = in.readString();
        description = in.readString();
        status = (EntityStatus) in.readValue(EntityStatus.class.getClassLoader());
        thumbnail = in.readString();
        // Scenes go into a new ArrayList only when the writer marked the list present, so a null
        // list and an empty list stay distinct.
        if (in.readByte() == 0x01) {
            scenes = new ArrayList<>();
            in.readList(scenes, CosmicScene.class.getClassLoader());
        } else {
            scenes = null;
        }
        defaultSceneId = (in.readByte() == 0) ? null : in.readInt();
        defaultScene = (CosmicScene) in.readValue(CosmicScene.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the parcel constructor exactly. Boxed numbers and the scene
        // list get a 0 or 1 presence byte because the primitive writes cannot carry null.
        dest.writeValue(df);
        if (id == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(id);
        }
        dest.writeString(name);
        if (updated == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeLong(updated);
        }
        dest.writeString(owner);
        dest.writeString(description);
        dest.writeValue(status);
        dest.writeString(thumbnail);
        if (scenes == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(scenes);
        }
        if (defaultSceneId == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(defaultSceneId);
        }
        dest.writeValue(defaultScene);
    }

    public static final Parcelable.Creator<CosmicSpace> CREATOR = new Parcelable.Creator<CosmicSpace>() {
        @Override
        public CosmicSpace createFromParcel(Parcel in) {
            return new CosmicSpace(in);
        }

        @Override
        public CosmicSpace[] newArray(int size) {
            return new CosmicSpace[size];
        }
    };

// END OF PARCELABLE
}
