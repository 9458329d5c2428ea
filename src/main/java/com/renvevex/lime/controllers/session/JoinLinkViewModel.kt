/*
 * Help-space connecting view model for join links; it never plays a ringtone.
 */
package com.renvevex.lime.controllers.session

class JoinLinkViewModel : ConnectingToHelpSpaceViewModel() {

    override fun shouldPlayRingtone(): Boolean {
        return false
    }
}
