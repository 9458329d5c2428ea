/*
 * Builds GssStateCommand objects that address telestration state by the path
 * "telestration/<type>/<uid>", optionally followed by a field name, where type is the enum's
 * lowercase name. Each method builds its path from its arguments and returns a new command, and
 * the object keeps no state of its own. Field updates use UPDATE, the point methods choose UPDATE
 * or APPEND through sendPointsWithOperation, and whole telestrations use CREATE or DELETE.
 */
package com.renvevex.libballyhooj.gss

import com.renvevex.libballyhooj.gss.models.GssStateCommand
import com.renvevex.libballyhooj.gss.models.StateOperation

object TelestrationCommandGenerator {

    fun updateColor(telestrationType: TelestrationType, uid: String, hexColor: String): GssStateCommand {
        // For ARROWS and uid "a1" the path is "telestration/arrows/a1/color".
        val relativePath = "telestration/$telestrationType/$uid/color"
        return GssStateCommand(relativePath, StateOperation.UPDATE, listOf(hexColor))
    }

    fun updatePosition(telestrationType: TelestrationType, uid: String, position: Array<Double>): GssStateCommand {
        val relativePath = "telestration/$telestrationType/$uid/position"
        // listOf(position) yields one argument holding the whole array, not one argument per
        // coordinate; the other array updates below do the same.
        return GssStateCommand(relativePath, StateOperation.UPDATE, listOf(position))
    }

    fun updateZIndex(telestrationType: TelestrationType, uid: String): GssStateCommand {
        val relativePath = "telestration/$telestrationType/$uid/zindex"
        // Unlike the other updates, no value is supplied: the command gets an empty array as its
        // arguments.
        val args = arrayOf<String>()
        return GssStateCommand(relativePath, StateOperation.UPDATE, args)
    }

    fun updateEnd(telestrationType: TelestrationType, uid: String, end: Array<Double>): GssStateCommand {
        val relativePath = "telestration/$telestrationType/$uid/end"
        return GssStateCommand(relativePath, StateOperation.UPDATE, listOf(end))
    }

    fun updateSurfaceVertices(telestrationType: TelestrationType, uid: String, vertices: Array<Double>): GssStateCommand {
        val relativePath = "telestration/$telestrationType/$uid/surface_vertices"
        return GssStateCommand(relativePath, StateOperation.UPDATE, listOf(vertices))
    }

    fun updateSurfaceVertexIndices(
        telestrationType: TelestrationType,
        uid: String,
        vertexIndices: Array<Int>
    ): GssStateCommand {
        val relativePath = "telestration/$telestrationType/$uid/surface_vertex_indices"
        return GssStateCommand(relativePath, StateOperation.UPDATE, listOf(vertexIndices))

    }

    fun updatePose(telestrationType: TelestrationType, uid: String, pose: Array<Double>): GssStateCommand {
        val relativePath = "telestration/$telestrationType/$uid/pose"
        return GssStateCommand(relativePath, StateOperation.UPDATE, listOf(pose))
    }

    fun updateCorrectionMatrix(
        telestrationType: TelestrationType,
        uid: String,
        correctionMatrix: Array<Double>
    ): GssStateCommand {
        val relativePath = "telestration/$telestrationType/$uid/correction_matrix"
        return GssStateCommand(relativePath, StateOperation.UPDATE, listOf(correctionMatrix))
    }

    fun updateWorldPoints(
        telestrationType: TelestrationType,
        uid: String,
        points: List<List<Double>>
    ): GssStateCommand {
        // The list is passed unwrapped, so each inner point list becomes its own argument.
        return sendPointsWithOperation(
            telestrationType,
            uid,
            points,
            "world_points",
            StateOperation.UPDATE
        )
    }

    /**
     * Same shape as updateWorldPoints, but APPEND adds to the stored points instead of replacing
     * them.
     */
    fun appendWorldPoints(telestrationType: TelestrationType, uid: String, points: List<List<Double>>): GssStateCommand {
        return sendPointsWithOperation(
            telestrationType,
            uid,
            points,
            "world_points",
            StateOperation.APPEND
        )
    }

    fun append2DPoints(telestrationType: TelestrationType, uid: String, points: List<List<Double>>): GssStateCommand {
        // The points are wrapped once more, so [[1,2],[3,4]] is sent as the single argument
        // [[[1,2],[3,4]]]. appendWorldPoints would send it as the two arguments [1,2] and [3,4].
        return sendPointsWithOperation(telestrationType, uid, listOf(points), "points", StateOperation.APPEND)
    }


    /**
     * Typed List<*> so both the flat and the extra-wrapped point lists can pass through.
     */
    private fun sendPointsWithOperation(
        telestrationType: TelestrationType,
        uid: String,
        points: List<*>,
        pathEnd: String,
        operation: StateOperation
    ): GssStateCommand {
        val relativePath = "telestration/$telestrationType/$uid/$pathEnd"
        return GssStateCommand(relativePath, operation, points)
    }

    fun createTelestration(telestrationType: TelestrationType, uid: String, vararg args: Any): GssStateCommand {
        val relativePath = "telestration/$telestrationType/$uid"
        // The varargs keep their order; calling with none gives an empty argument list.
        return GssStateCommand(relativePath, StateOperation.CREATE, args.toList())
    }

    fun deleteTelestration(telestrationType: TelestrationType, uid: String): GssStateCommand {
        // With no field suffix, the path addresses the whole telestration.
        val relativePath = "telestration/$telestrationType/$uid"
        return GssStateCommand(relativePath, StateOperation.DELETE, arrayListOf<Any>())
    }

}
