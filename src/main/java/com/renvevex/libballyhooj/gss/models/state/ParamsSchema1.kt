package com.renvevex.libballyhooj.gss.models.state

/**
 * Models for state params.
 * Represents [Params] version 1 which does not contain usePhoto.
 */
@Suppress("UNUSED")
open class ParamsSchema1: ParamsBase {
    //region Protected Fields
    protected var helperIdHolder: String? = null
    protected var receiverIdHolder: String? = null
    override var helperId: String?
        get() = helperIdHolder
        set(value) { helperIdHolder = value }
    override var receiverId: String?
        get() = receiverIdHolder
        set(value) { receiverIdHolder = value }

    /**
     * The holders are protected so a subclass can change how a property reads while still storing
     * the written value, as ParamsSchema3 does for penOnly.
     */
    protected var frozenHolder = false
    override var frozen: Boolean
        get() = frozenHolder
        set(value) { frozenHolder = value }

    protected var penOnlyHolder = false
    override var penOnly: Boolean
        get() = penOnlyHolder
        set(value) { penOnlyHolder = value }
    //endregion Protected Fields


    //region CreatorWithJson
    /**
     * Creates the params from a deserialized map.
     */
    @Suppress("UNCHECKED_CAST")
    constructor (params: Map<String, Any>) : super() {
        // A missing key gives an empty string, while a key present with a null value gives null.
        // The no-arg constructor leaves both IDs null.
        helperIdHolder = if(params.containsKey("helper")) {
            params["helper"] as String?
        } else ""
        receiverIdHolder = if(params.containsKey("receiver")) {
            params["receiver"] as String?
        } else ""
        // An absent flag reads as false. A present value that is null or not a Boolean makes the
        // cast throw.
        penOnlyHolder = params.containsKey("pen_only") && params["pen_only"] as Boolean
        frozenHolder = params.containsKey("frozen") && params["frozen"] as Boolean
    }
    //endregion CreatorWithJson

    //region Creator
    /**
     * The creator of this models.Params.
     */
    constructor() : super()
    //endregion Creator
}
