package com.renvevex.lime.misc.toast

/** Types of toast messages we can handle. [MessageString] is a dynamic type for generic toasts */
sealed interface ToastMessage {
    data class MessageResource(val resourceId: Int) : ToastMessage
    /**
     * param fills the format argument in the resource string.
     */
    data class MessageParamResource(val resourceId: Int, val param: Any) : ToastMessage
    data class MessageString(val string: String) : ToastMessage
}
