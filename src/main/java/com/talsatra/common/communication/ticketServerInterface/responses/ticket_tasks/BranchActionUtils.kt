/*
 * Pulls three fields out of a branch option: a display name, a next step id and a next step index.
 * They come from its name, split on one fixed separator. Integer lookups return -1 on any failure.
 */
package com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks

import com.talsatra.common.model.ListOption

object BranchActionUtils {
    /**
     * The whole literal, quote characters included, is the split separator, so a name without it
     * yields a single segment.
     */
    private const val BRANCH_DELIMINATOR = "'\u0001'"

    private const val POSITION_NAME = 0
    private const val POSITION_STEP_ID = 1
    private const val POSITION_STEP_INDEX = 2

    const val MISSING_STEP_VALUE = -1


    fun getClearNameFromBranchValue(listOption: ListOption): String? {
        return getValueAtPosition(listOption, POSITION_NAME)
    }

    fun getNextStepIdFromBranchValue(listOption: ListOption): Int {
        return getIntValueAtPosition(listOption, POSITION_STEP_ID)
    }

    fun getNextStepIndexFromBranchValue(listOption: ListOption): Int {
        return getIntValueAtPosition(listOption, POSITION_STEP_INDEX)
    }


    /**
     * Any failure maps to -1, the same value as MISSING_STEP_VALUE. For example, a name of "Retry"
     * has one segment, so position 1 gives null and then -1, and a segment "abc" fails toInt and
     * also gives -1.
     */
    private fun getIntValueAtPosition(listOption: ListOption, position: Int): Int {
        return try {
            getValueAtPosition(listOption, position)?.toInt() ?: -1
        } catch (exception: Exception) {
            -1
        }
    }

    /**
     * Reading an index past the end of the split list throws; it is caught here and turned into
     * null.
     */
    private fun getValueAtPosition(listOption: ListOption, position: Int): String? {
        return try {
            val values = getValuesAsList(listOption)
            values[position]
        } catch (exception: Exception) {
            null
        }
    }

    private fun getValuesAsList(listOption: ListOption): List<String> {
        val name = listOption.name
        return name.split(BRANCH_DELIMINATOR)
    }
}
