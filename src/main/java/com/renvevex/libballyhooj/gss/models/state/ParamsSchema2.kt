/*
 * Adds photo-sharing state on top of ParamsSchema1: an integer photo state, its initiator, the
 * photo resource and a per-participant lock map. The map constructor fills these fields from the
 * deserialized map, and the getters return them.
 */
package com.renvevex.libballyhooj.gss.models.state

import com.renvevex.libballyhooj.gss.models.PhotoLockType

import java.util.concurrent.ConcurrentHashMap

open class ParamsSchema2 : ParamsSchema1 {
    //region Protected Fields
    protected var photoResourceIdHolder = ""
    protected var usePhotoStateHolder = 0
    protected var usePhotoInitiatorHolder: String? = null
    protected var photoLocksHolder: MutableMap<String, PhotoLockType>? = null
    //endregion Protected Fields

    override var usePhotoState: Int
        get() = usePhotoStateHolder
        set(value) { usePhotoStateHolder = value }

    override var usePhotoInitiator: String?
        get() = usePhotoInitiatorHolder
        set(value) { usePhotoInitiatorHolder = value }

    override var usePhotoResourceId : String
        get() = if(photoResourceIdHolder.contains(BASE_PHOTO_URI_PATH))
            getResourceIdFromUri(photoResourceIdHolder) else photoResourceIdHolder
        set(value) { photoResourceIdHolder = value }

    override var photoLocks: MutableMap<String, PhotoLockType>?
        get() = photoLocksHolder
        set(value) { photoLocksHolder = value }

    //region CreatorWithJson
    /**
     * Creates the params from a deserialized map.
     */
    constructor(params: Map<String, Any>): super(params) {
        // A present value must be an Int, or the cast fails; a missing key gives 0.
        usePhotoStateHolder = if(params.containsKey("use_photo")) {
            params["use_photo"] as Int
        } else 0
        // A missing initiator becomes an empty string, not null.
        usePhotoInitiatorHolder = if(params.containsKey("use_photo_initiator")) {
            params["use_photo_initiator"] as String?
        } else ""

        // A missing key leaves the holder at its default empty string, and a null value also
        // becomes an empty string.
        if(params.containsKey("photo_uri")) {
            photoResourceIdHolder = params["photo_uri"] as String? ?: ""
        }

        // Locks are never read from the map, so every deserialized instance starts empty. The
        // no-argument constructor leaves the lock map null.
        photoLocksHolder = ConcurrentHashMap(0) // Starts with no locks
    }
    //endregion CreatorWithJson

    //region Creator
    /**
     * The creator of this models.Params.
     */
    constructor() : super()
    //endregion Creator
}
