/*
 * Represents a full contact as a Callable of type CONTACT, with username, email, status, token,
 * tags and enterprise ids. The constructor always passes available = true and LicenseType.EXPERT
 * to the superclass, whatever the isExpert argument says.
 */
package com.renvevex.libballyhooj.client.models;

import com.renvevex.libballyhooj.model.Callable;
import com.renvevex.libballyhooj.model.HasEmail;
import com.renvevex.libballyhooj.model.HasToken;
import com.renvevex.libballyhooj.model.HasUsername;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Contact extends Callable<Serializable> implements HasUsername, HasEmail, HasToken {

    private String mUsername;
    /**
     * This empty default is always replaced by the constructor argument, which may be null.
     */
    private String mEmail = "";
    private String mStatus;
    private String mToken;
    /**
     * The initial empty list is replaced by the constructor's tags argument, so passing null
     * leaves the tags null.
     */
    private List<String> mTags = new ArrayList<>();
    private List<Integer> mEnterpriseIds;

    public Contact(final Serializable id,
                   final String name,
                   final String username,
                   final String email,
                   final String status,
                   final Avatar avatar,
                   final String token,
                   final boolean online,
                   final List<String> tags,
                   final List<Integer> enterpriseIds,
                   final boolean isExpert) {
        super(id, name, avatar, online, CallableType.CONTACT, true, LicenseType.EXPERT, isExpert);
        this.mUsername = username;
        this.mEmail = email;
        this.mStatus = status;
        this.mToken = token;
        this.mTags = tags;
        this.mEnterpriseIds = enterpriseIds;
    }

    public boolean isAnonymous() {
        // Uses the same rule as BriefContact: a null id, or one containing "anon", counts as
        // anonymous.
        return getId() == null || getId().toString().contains("anon");
    }

    @Override
    public String getUsername() {
        return mUsername;
    }

    @Override
    public String getEmail() {
        return mEmail;
    }

    public String getStatus() {
        return mStatus;
    }

    @Override
    public String getToken() {
        return mToken;
    }

    public List<String> getTags() {
        // Returns the stored list itself, so changes made through it affect this contact.
        return mTags;
    }

    public void setTags(List<String> tags) {
        mTags = tags;
    }

    public List<Integer> getEnterpriseIds() {
        return mEnterpriseIds;
    }
}
