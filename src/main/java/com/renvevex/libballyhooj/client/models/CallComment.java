/*
 * Holds one comment on a call with its author and time, and sorts comments by their time.
 */
package com.renvevex.libballyhooj.client.models;

import java.util.Date;

public class CallComment implements Comparable<CallComment> {
    private String comment;
    private BriefContact author;
    private Date time;

    public CallComment(String comment, BriefContact author, Date time) {
        this.comment = comment;
        this.author = author;
        this.time = time;
    }

    public String getComment() {
        return comment;
    }

    /**
     * Both author getters dereference author, so it must not be null.
     */
    public String getAuthorName() {
        return author.getName();
    }

    public String getAuthorAvatarUrl() {
        return author.getAvatarUrl();
    }

    public Date getTime() {
        return time;
    }

    // Newest comments first
    @Override
    public int compareTo(CallComment o) {
        // Date.compareTo returns -1, 0 or 1, so negating it cannot overflow; a comment at 10:05
        // sorts before one at 10:00. A null time on either side throws NullPointerException.
        return -time.compareTo(o.getTime());
    }
}
