/*
 * Stand-in for TalkingData's profile (account) types, as the plugin uses them.
 */
package com.tendcloud.tenddata;

public enum TalkingDataProfileType {
    ANONYMOUS, TYPE1, TYPE2, TYPE4, TYPE5, TYPE6, TYPE7
}
