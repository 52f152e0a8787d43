/*
 * Stand-in for a TalkingData player profile: what was set on it, shown by toString.
 */
package com.tendcloud.tenddata;

/**
 * Setters store a value and return this profile so calls chain; toString prints all four fields,
 * unset ones as null.
 */
public class TalkingDataProfile {
    private String name;
    private Object property1;
    private Object property2;
    private TalkingDataProfileType type;

    private TalkingDataProfile() {
    }

    public static TalkingDataProfile createProfile() {
        return new TalkingDataProfile();
    }

    public TalkingDataProfile setName(String name) {
        this.name = name;
        return this;
    }

    public TalkingDataProfile setProperty1(Object property1) {
        this.property1 = property1;
        return this;
    }

    public TalkingDataProfile setProperty2(Object property2) {
        this.property2 = property2;
        return this;
    }

    public TalkingDataProfile setType(TalkingDataProfileType type) {
        this.type = type;
        return this;
    }

    @Override
    public String toString() {
        return "profile name=" + name + " type=" + type + " property1=" + property1 + " property2=" + property2;
    }
}
