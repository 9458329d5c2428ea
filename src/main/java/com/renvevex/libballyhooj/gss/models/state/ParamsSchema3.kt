package com.renvevex.libballyhooj.gss.models.state

/**
 * Always reports penOnly as false, while still storing the value set.
 */
open class ParamsSchema3 : ParamsSchema2 {
    /**
     * Reads are always false, but the written value is still kept in penOnlyHolder for subclasses.
     */
    override var penOnly: Boolean
        get() = false
        set(value) { penOnlyHolder = value }

    //region Creator with data
    constructor(params: Map<String, Any>) : super(params) {

    }
    //endregion Creator with data

    //region Creator
    /**
     * The creator of this version of session params.
     */
    constructor() : super()
    //endregion Creator
}
