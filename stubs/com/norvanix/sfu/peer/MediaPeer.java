/*
 * STAND-IN for the participant's WebRTC media peer, which is not rebuilt here: it does the SDP
 * signalling for real (takes the client's offer, lists its tracks, answers it, and offers each
 * participant the other participants' tracks) and carries no media.
 */
package com.norvanix.sfu.peer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One participant's peer: the tracks its client publishes (from the client's offers), the other
 * participants' tracks it is to be offered, and the offer/answer state between them. Its events go
 * to its listeners; what the client is to receive goes through its ClientChannel.
 */
public class MediaPeer {
    private static final Set<String> DIRECTIONS = Set.of("a=sendrecv", "a=sendonly", "a=recvonly", "a=inactive");

    private final ClientChannel sender;
    protected final String nickname;
    private final List<MediaPeerListener> listeners = new CopyOnWriteArrayList<>();
    private final List<Track> tracks = new ArrayList<>();
    private final List<Track> remoteTracks = new ArrayList<>();
    private final Map<String, String> qualities = new HashMap<>();
    private boolean offering = false;
    private boolean answering = false;
    private String remoteOffer;
    private boolean pending = false;
    private boolean closed = false;
    private String localSdp;
    private int version = 0;

    protected MediaPeer(ClientChannel sender, String nickname) {
        this.sender = sender;
        this.nickname = nickname;
    }

    /** the participant's nickname */
    public String getNickname() {
        return nickname;
    }

    /** the tracks that the participant's client publishes */
    public synchronized List<Track> getTracks() {
        return new ArrayList<>(tracks);
    }

    /** the last offer or answer made for the client */
    public synchronized String getLocalSdp() {
        return localSdp;
    }

    public void addListener(MediaPeerListener listener) {
        listeners.add(listener);
    }

    /** sends an event to the participant's client */
    public void send(Object event) {
        sender.send(event);
    }

    private void fire(NegotiationEvent event) {
        for (MediaPeerListener listener : listeners) {
            listener.onNegotiationNeeded(this, event);
        }
    }

    private static List<List<String>> sections(String sdp) {
        List<List<String>> sections = new ArrayList<>();
        for (String line : sdp.split("\\r?\\n")) {
            if (line.startsWith("m=")) {
                sections.add(new ArrayList<>());
            }
            if (!sections.isEmpty() && !line.isBlank()) {
                sections.get(sections.size() - 1).add(line.trim());
            }
        }
        return sections;
    }

    private static String attribute(List<String> section, String name) {
        for (String line : section) {
            if (line.startsWith("a=" + name + ":")) {
                return line.substring(name.length() + 3);
            }
        }
        return null;
    }

    private static String direction(List<String> section) {
        for (String line : section) {
            if (DIRECTIONS.contains(line)) {
                return line.substring(2);
            }
        }
        return "sendrecv";
    }

    private String header() {
        return "v=0\r\no=- " + Math.abs(nickname.hashCode()) + " " + (++version) + " IN IP4 0.0.0.0\r\ns=-\r\nt=0 0\r\n";
    }

    /** a media section without its connection, mid, msid and direction lines, the port set to 9 */
    private static StringBuilder media(List<String> section) {
        String[] m = section.get(0).split(" ", 3);
        StringBuilder out = new StringBuilder(m[0] + " 9 " + m[2] + "\r\nc=IN IP4 0.0.0.0\r\n");
        for (String line : section.subList(1, section.size())) {
            if (!line.startsWith("c=") && !line.startsWith("a=mid:") && !line.startsWith("a=msid:") && !DIRECTIONS.contains(line)) {
                out.append(line).append("\r\n");
            }
        }
        return out;
    }

    /**
     * Takes the client's SDP: the answer to our offer makes the peer stable; an offer lists the
     * client's tracks (telling the listeners which came and went) and waits for createAnswer() to answer it.
     */
    public void setRemoteSdp(String sdp) throws Exception {
        List<Track> added = new ArrayList<>();
        List<Track> removed;
        synchronized (this) {
            if (closed) {
                throw new IllegalStateException("Peer " + nickname + " is closed");
            }
            if (sdp == null || !sdp.startsWith("v=0")) {
                throw new IllegalArgumentException("Not an SDP");
            }
            if (offering) {
                offering = false;
                fire(NegotiationEvent.STABLE);
                return;
            }
            removed = new ArrayList<>(tracks);
            List<Track> published = new ArrayList<>();
            for (List<String> section : sections(sdp)) {
                String direction = direction(section);
                if (direction.equals("sendrecv") || direction.equals("sendonly")) {
                    String msid = attribute(section, "msid");
                    String id = msid != null && msid.contains(" ") ? msid.split(" ")[1] : nickname + "-" + attribute(section, "mid");
                    Track known = tracks.stream().filter(t -> t.getId().equals(id)).findFirst().orElse(null);
                    String kind = section.get(0).substring(2).split(" ")[0];
                    published.add(known != null ? known : new Track(id, kind, nickname, section));
                }
            }
            removed.removeAll(published);
            for (Track track : published) {
                if (!tracks.contains(track)) {
                    added.add(track);
                }
            }
            tracks.clear();
            tracks.addAll(published);
            remoteOffer = sdp;
            answering = true;
        }
        for (MediaPeerListener listener : listeners) {
            if (!added.isEmpty()) {
                listener.onAddRemoteTracks(this, added);
            }
            if (!removed.isEmpty()) {
                listener.onRemoveRemoteTracks(this, removed);
            }
        }
        fire(NegotiationEvent.OFFER_RECEIVED);
    }

    /**
     * Answers the client's offer: it sends its tracks to the server, which sends it nothing on
     * those sections.
     */
    public void createAnswer() {
        synchronized (this) {
            StringBuilder answer = new StringBuilder(header());
            for (List<String> section : sections(remoteOffer)) {
                String direction = direction(section);
                answer.append(media(section));
                String mid = attribute(section, "mid");
                if (mid != null) {
                    answer.append("a=mid:").append(mid).append("\r\n");
                }
                answer.append(direction.equals("sendrecv") || direction.equals("sendonly") ? "a=recvonly" : "a=inactive").append("\r\n");
            }
            localSdp = answer.toString();
            answering = false;
        }
        fire(NegotiationEvent.ANSWER_CREATED);
        fire(NegotiationEvent.STABLE);
        for (MediaPeerListener listener : listeners) {
            listener.onStable(this);
        }
    }

    /**
     * Offers the client the other participants' tracks when they changed since the last offer;
     * nothing otherwise.
     */
    public void createOffer() {
        synchronized (this) {
            if (!pending || offering || answering || closed) {
                return;
            }
            pending = false;
            offering = true;
            StringBuilder offer = new StringBuilder(header());
            int mid = 0;
            for (Track track : remoteTracks) {
                offer.append(media(Track.sectionOf(track)));
                offer.append("a=mid:").append(mid++).append("\r\n");
                offer.append("a=msid:").append(track.getOwner()).append(" ").append(track.getId()).append("\r\n");
                offer.append("a=sendonly\r\n");
            }
            localSdp = offer.toString();
        }
        fire(NegotiationEvent.OFFER_CREATED);
    }

    /**
     * The layer (quality and temporal id) in which the client is to receive a track.
     *
     * @return false when the client receives no such track
     */
    public synchronized boolean setQuality(String trackId, String quality, String tid) {
        for (Track track : remoteTracks) {
            if (track.getId().equals(trackId)) {
                qualities.put(trackId, quality + "/" + tid);
                return true;
            }
        }
        return false;
    }

    /** the client is to receive these tracks too; an offer follows when the peer is stable */
    public void addRemoteTracks(List<Track> added) {
        changeRemoteTracks(added, true);
    }

    public void removeRemoteTracks(List<Track> removed) {
        changeRemoteTracks(removed, false);
    }

    private void changeRemoteTracks(List<Track> changed, boolean add) {
        boolean offerNow;
        synchronized (this) {
            List<Track> fresh = new ArrayList<>(changed);
            fresh.removeAll(remoteTracks);
            if (closed || (add ? !remoteTracks.addAll(fresh) : !remoteTracks.removeAll(changed))) {
                return;
            }
            pending = true;
            offerNow = !offering && !answering && localSdp != null;
        }
        if (offerNow) {
            fire(NegotiationEvent.STABLE);
        }
    }

    /**
     * Closes the peer; its listeners hear it once.
     */
    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        for (MediaPeerListener listener : listeners) {
            listener.onClose(this);
        }
    }

    @Override
    public String toString() {
        return "Peer{" + nickname + ", tracks=" + tracks + "}";
    }
}
