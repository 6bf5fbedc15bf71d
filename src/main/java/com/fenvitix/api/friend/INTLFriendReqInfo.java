/*
 * Plain holder whose strings start empty rather than null.
 */
package com.fenvitix.api.friend;

/**
 * A friend request (a share, a message) as the core hands it to a channel's plug-in.
 */
public class INTLFriendReqInfo {
    public String media_path_ = "";
    public String extra_json_ = "";
}
