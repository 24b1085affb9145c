/*
 * Request message carrying a room name, pin, nickname and SDP, each null until set. toString
 * leaves out the pin and prints only the SDP's length, for example "sdp=512 chars", or "none" when
 * there is no SDP.
 */
package com.norvanix.sfu.handler.data;

/**
 * A room request: the room's name and pin, the participant's nickname and its SDP.
 */
public class RoomConfig extends AbstractMessage {
    private String name;
    private String pin;
    private String nickname;
    private String sdp;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getPin() { return pin; }
    public void setPin(String pin) { this.pin = pin; }

    public String getNickname() { return nickname; }
    public void setNickname(String nickname) { this.nickname = nickname; }

    public String getSdp() { return sdp; }
    public void setSdp(String sdp) { this.sdp = sdp; }

    @Override
    public String toString() {
        return "RoomConfig{name='" + name + "', nickname='" + nickname + "', sdp=" + (sdp == null ? "none" : sdp.length() + " chars") + "}";
    }
}
