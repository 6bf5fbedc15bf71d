/*
 * Contract for friend channels. The void methods report later through the core's callback, while
 * isBackendSupported and needChannelUid answer at once through their return value.
 */
package com.fenvitix.core.friend;

import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.friend.INTLFriendReqInfo;

/**
 * A friend channel's plug-in, as the core calls it; results go back through
 * IT.onPluginRetCallback.
 */
public interface FriendInterface {
    void queryFriends(INTLBaseParams params, int methodId, int queryType, boolean isPlatform);

    boolean isBackendSupported(INTLBaseParams params, int type);

    void sendMessage(INTLBaseParams params, INTLFriendReqInfo value);

    boolean needChannelUid(INTLBaseParams params, INTLFriendReqInfo value);

    void share(INTLBaseParams params, INTLFriendReqInfo value);
}
