/*
 * Holds only constants in a companion object: an integer request code and an extra key.
 */
package com.talsatra.baseclient.activities.annotations_activity

class AnnotationsViewActivity {
    companion object {

        const val REQUEST_CODE_ROUTER_ACTIVITY: Int = 1235

        const val TICKET: String = "ticket"
    }
}
