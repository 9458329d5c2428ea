/*
 * Call request of kind ROLLOVER, identified by numeric enterprise and group ids. The caller
 * chooses whether it starts in the mini view.
 */
package com.renvevex.lime.hlsdk.client.model;

public class HLRollOverCall extends HLAbstractCall {
    private int mEnterpriseId;
    private int mGroupId;

    public HLRollOverCall(int enterpriseId, int groupId, boolean startInMiniView) {
        super(startInMiniView);
        this.mEnterpriseId = enterpriseId;
        this.mGroupId = groupId;
    }

    public int getEnterpriseId() {
        return mEnterpriseId;
    }


    public int getGroupId() {
        return mGroupId;
    }

    @Override
    public Type getCallType() {
        return Type.ROLLOVER;
    }
}
